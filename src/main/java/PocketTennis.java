import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main entry point. Instantiates the game and starts the
 * display lifecycle.
 */
public class PocketTennis extends MIDlet {
	
	/** Reference to the current game display. */
    TennisGame game;

    /**
     * Called when the application starts.
     */
    public void startApp() {
		// TennisGame must exist before initGame, which creates the timer and opens the record
		// store that pauseApp and destroyApp later use. A resume after pauseApp keeps the game.
		if (game == null) {
			game = new TennisGame();
			game.initGame("tennis", this); 
		}
    	
    	// Setting the canvas current triggers showNotify, which reads the screen size and calls
    	// onEnter.
    	Display.getDisplay( this ).setCurrent( game );
    }

    /**
     * Called when the application is paused.
     */
    public void pauseApp() {
		// pauseGame cancels the shared Timer with its tasks; the game schedules them again on a
		// new Timer when startApp shows it.
		game.pauseGame();
    }

    /**
     * Called when the application is shutting down.
     * @param unconditional true if forced shutdown
     */
    public void destroyApp(boolean unconditional) {
		// closeStore also cancels the timer, so no tick reaches the game after shutdown.
		game.closeStore();
    }
}

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/* ------------------------------------------------------------------
 * TennisGame -- The tennis match played on the GameScreen canvas.
 * A portrait court with the player's racket at the bottom and the
 * phone's at the top; one set, won by the first to six games.
 * Phases: 0 title, 1 serve, 2 rally, 7 the pause after a point.
 * ------------------------------------------------------------------ */
public class TennisGame extends GameScreen {
	/* ---------------------------------------------------------- */
	/* Timing, sizes and speeds                                   */
	/* ---------------------------------------------------------- */
	private final int frameDelay = 50;
	/**
	 * The pause shown with the score call after each point, in the same unit as frameDelay.
	 */
	private final int pointDelay = 1500;
	/** Frames the phone waits before it serves. */
	private final int phoneServeFrames = 20;
	private final int racketWidth = 30;
	private final int racketHeight = 4;
	private final int ballSize = 4;
	private final int ballSpeed = 4;
	private final int playerStep = 10;
	private final int phoneSpeed = 3;
	/** Percent of the player's shots that the phone misjudges. */
	private final int phoneMissChance = 25;
	private final int gamesToWin = 6;

	/** Side indexes for points, games and record: the player and the phone. */
	private final int you = 0;
	private final int phone = 1;
	private final String[] sideNames = { "you", "phone" };
	private final String[] pointNames = { "0", "15", "30", "40" };

	private final int colorCourt = 0x2E7D32;
	private final int colorBall = 0xFFFF00;

	/* ---------------------------------------------------------- */
	/* Art: court and title, stored one after another            */
	/* ---------------------------------------------------------- */
	private final String imageResource = "/images.bin";
	/**
	 * Byte lengths of the court and title images, in the order they sit in the resource.
	 */
	private final int[] imageSizes = { 448, 448 };
	private final Image[] images = new Image[2];
	private boolean loaded;

	/* ---------------------------------------------------------- */
	/* Match state                                                */
	/* ---------------------------------------------------------- */
	int phase;
	int[] points = new int[2];
	int[] games = new int[2];
	int server;
	/** Matches won and lost, kept in the record store. */
	int[] record = new int[2];
	/** The score call shown in phase 7. */
	String call = "";
	int serveCount;

	int playerX;
	int phoneX;
	/** How far beside the ball the phone aims; not 0 when it misjudges. */
	int phoneError;
	int ballX;
	int ballY;
	int ballDx;
	int ballDy;

	boolean soundOn = true;
	boolean vibrateOn = true;

	/**
	 * Loads the art and the record the first time the canvas is shown.
	 * Each time, it starts the frame task, and the pause after a point if
	 * one is on, as a resume after pauseGame brings a new timer.
	 */
	protected void onEnter() {
		if (!loaded) {
			try {
				InputStream in = getClass().getResourceAsStream(imageResource);
				new ImageLoader().loadImages(in, imageSizes, images);
				in.close();
			} catch (IOException e) {
				logError(e);
			}
			// Slot 0 counts matches the player won and slot 1 those the phone won, matching the
			// side indexes.
			loadIntArray(record, 2);
			resetGame();
			loaded = true;
		}
		scheduleFrameTask(frameDelay, flagOn);
		// Phase 7 is left by the delay task alone, so without this line a resume during the pause
		// would never reach the next serve.
		if (phase == 7)
			scheduleDelayTask(pointDelay, flagOff);
	}

	protected boolean isReady() {
		return loaded;
	}

	/**
	 * Task 0 moves the game one frame; task 2 ends the pause after a point.
	 */
	protected synchronized void update(int taskId) {
		// A delay task that fires outside phase 7 does nothing.
		if (taskId == 2) {
			if (phase == 7)
				endPointPause();
			return;
		}
		if (state == stateNewGame) {
			newMatch();
			setState(stateIdle);
		} else if (state == stateContinue) {
			setState(stateIdle);
		}
		if (phase == 1)
			serveFrame();
		else if (phase == 2)
			rallyFrame();
		// The title is only repainted when marked dirty; every other phase repaints each frame.
		if (dirty || phase != 0) {
			dirty = false;
			repaint();
		}
	}

	protected synchronized void onKeyInput(int keyCode) {
		if (phase == 0) {
			if (keyCode == keyFive)
				newMatch();
			return;
		}
		if (keyCode == keyFour)
			playerX = onCourt(playerX - playerStep);
		else if (keyCode == keySix)
			playerX = onCourt(playerX + playerStep);
		else if (keyCode == keyFive && phase == 1 && server == you)
			serve();
		repaint();
	}

	/**
	 * Clears the score and puts the rackets and the ball back.
	 */
	protected synchronized void resetGame() {
		points[you] = points[phone] = 0;
		games[you] = games[phone] = 0;
		server = you;
		// Both rackets start at the centre, and with the player serving the ball starts there too.
		playerX = phoneX = screenWidth / 2;
		placeBall();
	}

	private void newMatch() {
		resetGame();
		startServe();
	}

	private void startServe() {
		phase = 1;
		serveCount = phoneServeFrames;
		placeBall();
	}

	/** Puts the ball in front of the server's racket. */
	private void placeBall() {
		// The ball sits at the server's racket centre, above the player's racket or below the
		// phone's.
		ballX = server == you ? playerX : phoneX;
		ballY = server == you ? playerY() - ballSize : phoneY() + racketHeight;
		ballDx = ballDy = 0;
	}

	private void serveFrame() {
		// Placing the ball every frame lets it follow the server's racket until the serve.
		placeBall();
		// With phoneServeFrames at 20 the phone serves on the 20th frame of phase 1.
		if (server == phone && --serveCount <= 0)
			serve();
	}

	/** Sends the ball from the server in a random direction. */
	private void serve() {
		ballDx = randomRange(-3, 4);
		phase = 2;
		// The player serves up the court (negative dy) and the phone serves down it.
		sendBall(server == you ? -ballSpeed : ballSpeed);
	}

	/**
	 * Sets the ball's speed down the court; a ball sent to the phone may be
	 * misjudged by it.
	 */
	private void sendBall(int dy) {
		ballDy = dy;
		phoneError = 0;
		// Only a ball heading up to the phone can be misjudged.
		if (dy < 0 && rollChance(phoneMissChance) == 1)
			phoneError = randomRange(0, 2) == 0 ? -racketWidth : racketWidth;
	}

	private void rallyFrame() {
		ballX += ballDx;
		ballY += ballDy;
		// The side lines bounce the ball back in.
		if (ballX < courtLeft()) {
			ballX = courtLeft();
			ballDx = -ballDx;
		} else if (ballX > courtRight() - ballSize) {
			ballX = courtRight() - ballSize;
			ballDx = -ballDx;
		}
		// The phone moves at most phoneSpeed toward its aim each frame: 10 to the right gives 3.
		int move = ballX + phoneError - phoneX;
		phoneX = onCourt(phoneX + Math.max(-phoneSpeed, Math.min(phoneSpeed, move)));
		// The player's racket is tested only while the ball moves down, the phone's only while it
		// moves up.
		if (ballDy > 0 && ballY + ballSize >= playerY()) {
			if (!strike(playerX))
				scorePoint(phone);
		} else if (ballDy < 0 && ballY <= phoneY() + racketHeight) {
			if (!strike(phoneX))
				scorePoint(you);
		}
	}

	/**
	 * Returns the ball if the racket centred at racketX reaches it; the
	 * further from the centre it strikes, the wider the ball goes.
	 * @return false if the racket missed the ball
	 */
	private boolean strike(int racketX) {
		// Offset of the ball's centre from the racket's centre.
		int offset = ballX + ballSize / 2 - racketX;
		// Reach is 30 / 2 + 4 / 2 = 17 either side of the centre.
		if (absValue(offset) > racketWidth / 2 + ballSize / 2)
			return false;
		// Integer division truncates toward zero: an offset of 17 gives 4, and -3 gives 0, a
		// straight return.
		ballDx = offset / 4;
		sendBall(-ballDy);
		playHitTone();
		return true;
	}

	/**
	 * Gives a point to the winner, then pauses with the score call.
	 */
	private void scorePoint(int winner) {
		int loser = 1 - winner;
		points[winner]++;
		if (loser == you && vibrateOn)
			DeviceControl.startVibra(50, 300);
		// A game needs at least four points and a two-point lead; at 4 - 3 it goes on as
		// advantage.
		if (points[winner] >= 4 && points[winner] - points[loser] >= 2) {
			// Both sides' points are cleared, so the next game starts at 0 - 0.
			points[you] = points[phone] = 0;
			games[winner]++;
			// The match ends at exactly six games, with no two-game lead: 6 - 5 wins.
			if (games[winner] == gamesToWin) {
				record[winner]++;
				saveIntArray(record, 2);
				call = (winner == you ? "You win " : "Phone wins ") + games[winner] + " - " + games[loser];
			} else {
				call = "Game " + sideNames[winner];
				// The serve changes only between games, not after the last game of a match.
				server = 1 - server;
			}
		} else if (points[you] >= 3 && points[you] == points[phone]) {
			call = "Deuce";
		} else if (points[you] >= 3 && points[phone] >= 3) {
			call = "Advantage " + sideNames[winner];
		} else {
			// Here neither side passed 3 points, so the index stays within pointNames; the
			// server's score comes first.
			call = pointNames[points[server]] + " - " + pointNames[points[1 - server]];
		}
		phase = 7;
		scheduleDelayTask(pointDelay, flagOff);
	}

	private void endPointPause() {
		if (games[you] == gamesToWin || games[phone] == gamesToWin) {
			phase = 0;
			resetGame();
		} else {
			startServe();
		}
		repaint();
	}

	private void playHitTone() {
		if (!soundOn)
			return;
		try {
			Manager.playTone(84, 40, 60);
		} catch (MediaException e) {
			logError(e);
		}
	}

	/** Keeps a racket centred at x between the side lines. */
	private int onCourt(int x) {
		// The racket centre stays 15 from each side line, so the whole racket stays on the court.
		return Math.max(courtLeft() + racketWidth / 2, Math.min(courtRight() - racketWidth / 2, x));
	}

	private int courtLeft() {
		return sizeEight;
	}

	private int courtRight() {
		return screenWidth - sizeEight;
	}

	private int courtTop() {
		return margin + sizeEight;
	}

	private int courtBottom() {
		return screenHeight - sizeEight;
	}

	private int phoneY() {
		return courtTop();
	}

	private int playerY() {
		return courtBottom() - racketHeight;
	}

	/**
	 * Draws the title screen in phase 0, else the court.
	 */
	protected void paint(Graphics g) {
		int centerX = screenWidth / 2;
		if (phase == 0) {
			drawImage(g, originX, originX, images[1]);
			setTextStyle(Font.SIZE_LARGE, colorWhite, noValue, alignCenter);
			drawText(g, centerX, screenHeight / 4, "Pocket Tennis");
			setTextStyle(Font.SIZE_MEDIUM, colorWhite, noValue, alignCenter);
			drawText(g, centerX, screenHeight / 2, "Won " + record[you] + "  Lost " + record[phone]);
			setTextStyle(Font.SIZE_SMALL, colorSilver, noValue, alignCenter);
			drawText(g, centerX, screenHeight * 3 / 4, "Press a key for the menu");
			return;
		}
		drawImage(g, originX, originX, images[0]);
		setColor(g, colorWhite);
		drawRectOutline(g, courtLeft(), courtTop(), courtRight(), courtBottom());
		drawHorizontalLine(g, courtLeft(), courtRight(), (courtTop() + courtBottom()) / 2);
		fillRectangle(g, playerX - racketWidth / 2, playerY(), playerX + racketWidth / 2, playerY() + racketHeight - 1);
		fillRectangle(g, phoneX - racketWidth / 2, phoneY(), phoneX + racketWidth / 2, phoneY() + racketHeight - 1);
		setColor(g, colorBall);
		fillCircle(g, ballX, ballY, ballSize, ballSize);

		setTextStyle(Font.SIZE_SMALL, colorWhite, colorCourt, alignLeft);
		// Points above 3 during deuce show as 40.
		drawTextWithBackground(g, courtLeft(), originX, "You " + pointNames[Math.min(points[you], 3)]
				+ " - " + pointNames[Math.min(points[phone], 3)]);
		// Only the alignment changes; size and colours carry over from the line above.
		setTextAlign(alignRight);
		drawTextWithBackground(g, courtRight(), originX, "Games " + games[you] + " - " + games[phone]);
		if (phase == 7) {
			setTextStyle(Font.SIZE_MEDIUM, colorWhite, colorDarkGray, alignCenter);
			drawTextWithBackground(g, centerX, screenHeight / 2 - margin, call);
		}
	}

	protected String getInstructionsText() {
		return "Keys 4 and 6 move your racket at the bottom, 5 serves. "
				+ "The soft keys pause the game and open the menu.\n"
				+ "Get the ball past the phone's racket. Points go 15, 30, 40, game; "
				+ "at 40 all it is deuce, and from there two points in a row win the game. "
				+ "The serve changes each game. The first to six games wins the match.";
	}

	protected String getCreditsText() {
		return "Pocket Tennis\nVersion 1.0";
	}

	protected boolean supportsVibration() {
		return true;
	}

	protected boolean shouldShowMenu() {
		return true;
	}

	protected boolean isInputEnabled() {
		return true;
	}

	protected void setSoundEnabled(boolean enabled) {
		soundOn = enabled;
	}

	protected boolean isSoundOnByDefault() {
		return true;
	}

	/** Applies the Vibrate box, settingsFlags[1]. */
	protected void onSettingsChanged() {
		vibrateOn = settingsFlags[1];
	}

	protected int getPhase() {
		return phase;
	}
}

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/* ------------------------------------------------------------------
 * GameScreen -- Abstract base class for game screens.
 * Provides the game lifecycle: menu system, input handling,
 * rendering utilities, persistent storage, timers, and sound settings.
 * Subclasses override the abstract hooks and call protected API methods
 * to draw and manage game state.
 * ------------------------------------------------------------------ */
public abstract class GameScreen extends FullCanvas
	implements CommandListener {
	/* ---------------------------------------------------------- */
	/* Lifecycle state fields used by subclasses                  */
	/* ---------------------------------------------------------- */
	protected boolean running = true;
	/**
	 * While true, onTimerTick skips update and keyPressed drops every key; showNotify clears it.
	 */
	private boolean paused;
	private Font font;
	private MIDlet midlet;
	private RecordStore recordStore;
	/**
	 * One Timer thread runs all three tasks, so their ticks never overlap one another.
	 */
	private Timer timer;
	private GameTimerTask frameTask;
	private GameTimerTask pulseTask;
	private GameTimerTask delayTask;

	/* ---------------------------------------------------------- */
	/* UI commands for the built-in navigation menus              */
	/* ---------------------------------------------------------- */
	private Command selectCommand;
	private Command backCommand;
	private Command saveCommand;
	protected List mainMenu;
	protected List settingsMenu;
	private Form infoForm;
	private Form hallOfFameForm;

	/* ---------------------------------------------------------- */
	/* Screen dimensions set during showNotify()                  */
	/* ---------------------------------------------------------- */
	protected int screenWidth;

	protected int screenHeight;

	/* ---------------------------------------------------------- */
	/* Sound and settings flags                                   */
	/* ---------------------------------------------------------- */
	protected boolean[] settingsFlags;

	/** Predefined game states. */
	protected final int stateIdle = 0;
	protected final int stateNewGame = 1;
	protected final int stateContinue = 2;

	/** White color. */
	protected final int colorWhite = 0xFFFFFF;

	/** Sentinel value. */
	protected final int noValue = -1;

	/** Flag values. */
	protected final int flagOff = 0;
	protected final int flagOn = 1;

	/** Sizes and margins. */
	protected final int sizeZero = 0;
	protected final int originX = sizeZero;
	protected final int sizeEight = 8;
	/**
	 * Sixteen pixels, twice sizeEight.
	 */
	protected final int margin = sizeEight + sizeEight;
	protected final int indexZero = 0;

	/** Text alignment constant: left-aligned. */
	protected final int alignLeft = 0;
	/** Text alignment constant: center-aligned. */
	protected final int alignCenter = 1;
	/** Text alignment constant: right-aligned. */
	protected final int alignRight = 2;

	/** Current game state, settable via {@link #setState(int)}. */
	protected int state = stateIdle;
	/** Dirty flag; set to true by {@link #markDirty()}. */
	protected boolean dirty = false;

	/** Key code constants. */
	protected final int keyOne = KEY_NUM1;
	protected final int keyTwo = KEY_NUM2;
	protected final int keyThree = KEY_NUM3;
	protected final int keyFour = KEY_NUM4;
	protected final int keyFive = KEY_NUM5;
	protected final int keySix = KEY_NUM6;
	protected final int keySeven = KEY_NUM7;
	protected final int keyEight = KEY_NUM8;
	protected final int keyNine = KEY_NUM9;
	protected final int keyZero = KEY_NUM0;
	protected final int keyStar = KEY_STAR;
	protected final int keyHash = KEY_POUND;

	/** Color constants. */
	protected final int colorSilver = 0xC0C0C0;
	protected final int colorDarkGray = 0x404040;

	/* ---------------------------------------------------------- */
	/* Hooks called by the framework for per-tick logic, input    */
	/* processing, and lifecycle events                           */
	/* ---------------------------------------------------------- */

	/**
	 * Called on each timer tick while the game is not paused.
	 *
	 * @param taskId the id of the timer task that fired
	 */
	protected abstract void update(int taskId);

	/**
	 * Called on key press. Override to handle game-specific input.
	 * @param keyCode the key code constant
	 */
	protected abstract void onKeyInput(int keyCode);

	/**
	 * Called when this screen becomes the active display.
	 */
	protected abstract void onEnter();

	/**
	 * Whether the game is ready to accept key input.
	 * @return true if the game is ready
	 */
	protected abstract boolean isReady();

	/**
	 * Reset the game to its initial state. Called when the menu is
	 * opened from the game while the game phase is 0.
	 */
	protected abstract void resetGame();

	/**
	 * Return the text to display on the instructions screen.
	 * @return instructions text
	 */
	protected abstract String getInstructionsText();

	/**
	 * Return the text to display on the credits screen.
	 * @return credits text
	 */
	protected abstract String getCreditsText();

	/**
	 * Whether this game uses vibration feedback.
	 * @return true if vibration is supported
	 */
	protected abstract boolean supportsVibration();

	/**
	 * Whether the built-in menus are used.
	 * @return true if the menus should be built and shown
	 */
	protected abstract boolean shouldShowMenu();

	/**
	 * Whether game input is accepted. Return false to suppress
	 * all key processing.
	 * @return true if input is active
	 */
	protected abstract boolean isInputEnabled();

	/**
	 * Enable or disable audio output.
	 * @param enabled true to enable sound
	 */
	protected abstract void setSoundEnabled(boolean enabled);

	/**
	 * Whether sound should be enabled by default in the settings menu.
	 * @return true if sound starts on by default
	 */
	protected abstract boolean isSoundOnByDefault();

	/**
	 * Called after the user closes the settings menu.
	 * Override to apply any changed settings.
	 */
	protected abstract void onSettingsChanged();

	/**
	 * Return the current game phase. Phase 0 and phase 7 are
	 * handled specially by the menu and key handling.
	 * @return the current phase value
	 */
	protected abstract int getPhase();

	/* ---------------------------------------------------------- */
	/* Builds the navigation menus on first timer tick            */
	/* ---------------------------------------------------------- */
	private void buildMenus() {
		// All menus are built lazily on the first timer tick rather than in the constructor, so
		// commandAction and keyPressed assume at least one tick has run before they touch
		// mainMenu.
		infoForm = new Form("");
		hallOfFameForm = new Form("Hall of fame");
		// In an IMPLICIT list choosing an item fires the select command at once; the MULTIPLE
		// list gives check boxes for settings.
		mainMenu = new List("Main menu", List.IMPLICIT);
		settingsMenu = new List("Settings", List.MULTIPLE);

		selectCommand = new Command("Select", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		saveCommand = new Command("Save", Command.BACK, 1);

		mainMenu.addCommand(selectCommand);
		mainMenu.setCommandListener(this);

		infoForm.addCommand(selectCommand);
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);

		settingsMenu.addCommand(selectCommand);
		settingsMenu.addCommand(backCommand);
		settingsMenu.setCommandListener(this);

		hallOfFameForm.addCommand(saveCommand);
		hallOfFameForm.setCommandListener(this);

		// Index 0 is sound and index 1 is vibration; settingsFlags must be allocated by initGame
		// before this runs.
		settingsFlags[indexZero] = isSoundOnByDefault();
		settingsFlags[1] = true;

		settingsMenu.append("Sound", null);
		settingsMenu.setSelectedIndex(indexZero,
		settingsFlags[indexZero]);
		// Without vibration support the list holds one entry, so setSelectedFlags with the
		// two-element array must still match the list size; settingsFlags[1] is forced false here.
		if (supportsVibration()) {
			settingsMenu.append("Vibrate", null);
			settingsMenu.setSelectedIndex(1, settingsFlags[1]);
		} else {
			settingsFlags[1] = false;
		}
		// commandAction matches these labels by string, so renaming one means changing it there
		// too.
		mainMenu.append("New game", null);
		mainMenu.append("Continue", null);
		mainMenu.append("Instructions", null);
		mainMenu.append("Settings", null);
		mainMenu.append("Credits", null);
		mainMenu.append("Exit", null);
	}

	/**
	 * Set the current game state to the given value.
	 * @param newState the target state constant
	 */
	public void setState(int newState) {
		this.state = newState;
	}

	/**
	 * Marks the screen dirty and resumes the game.
	 */
	public void resumeGame() {
		markDirty();
		setPaused(false);
	}

	/**
	 * Handles menu commands and returns to the game screen.
	 * Dispatches user selections from the main menu to
	 * start a new game, continue, open settings, or exit.
	 */
	public void commandAction(Command c, Displayable d) {
		if (d == mainMenu) {
			if (c == backCommand) {
				// Back from the main menu resumes the current game just like Continue.
				setState(stateContinue);
				Display.getDisplay(midlet).setCurrent(this);
				resumeGame();
			} else {
				int index = mainMenu.getSelectedIndex();
				// getSelectedIndex returns -1 when nothing is selected; that case is not caught by
				// this check.
				if (index >= mainMenu.size())
					return;

				String menuItem = mainMenu.getString(index);

				if (menuItem.equals("Exit")) {
					this.closeStore();
					midlet.notifyDestroyed();
				} else if (menuItem.equals("New game")) {
					setState(stateNewGame);
					Display.getDisplay(midlet).setCurrent(this);
					resumeGame();
				} else if (menuItem.equals("Continue")) {
					setState(stateContinue);
					// In phase 0 keyPressed would send any key straight back to the menu, so the
					// game is started by feeding key 5 directly instead of going through
					// keyPressed.
					if (getPhase() == 0) {
						// continue by passing key 5 to the game
						paused = false;
						onKeyInput(keyFive);
						Display.getDisplay(midlet).setCurrent(this);
						return;
					} else {
						Display.getDisplay(midlet).setCurrent(this);
						resumeGame();
					}
				} else if (menuItem.equals("Instructions")) {
					infoForm.setTitle("Instructions");
					// The same form serves Instructions and Credits, so old text is removed before
					// the new text goes in.
					clearForm(infoForm);
					infoForm.append(getInstructionsText());
					Display.getDisplay(midlet).setCurrent(infoForm);
				} else if (menuItem.equals("Settings")) {
					settingsMenu.setSelectedFlags(settingsFlags);
					Display.getDisplay(midlet).setCurrent(settingsMenu);
				} else if (menuItem.equals("Credits")) {
					infoForm.setTitle("Credits");
					clearForm(infoForm);
					infoForm.append(getCreditsText());
					Display.getDisplay(midlet).setCurrent(infoForm);
				}
			}
		} else if (d == settingsMenu) {
			// Reads the check marks back into settingsFlags, in the same index order as buildMenus
			// appended them.
			settingsMenu.getSelectedFlags(settingsFlags);
			setSoundEnabled(settingsFlags[indexZero]);
			onSettingsChanged();
			Display.getDisplay(midlet).setCurrent(mainMenu);
			// The info form is left empty whenever the main menu is shown again.
			clearForm(infoForm);
		} else {
			Display.getDisplay(midlet).setCurrent(mainMenu);
			clearForm(infoForm);
		}
		// Set after every command, including the early Exit path only when notifyDestroyed
		// returns.
		running = false;
	}

	/**
	 * Clears a Form by deleting all its items.
	 */
	private void clearForm(Form form) {
		while (form.size() > 0) {
			form.delete(indexZero);
		}
	}

	/**
	 * Initializes the game, creates the timer, and opens storage.
	 * Must be called from the MIDlet's startApp() before
	 * setting this screen on the Display.
	 *
	 * @param storeName the RMS record store name
	 * @param midlet    the owning MIDlet instance
	 */
	public final synchronized void initGame(String storeName, MIDlet midlet) {
		running = true;
		this.midlet = midlet;
		// Two flags: sound at index 0 and vibration at index 1.
		settingsFlags = new boolean[2];
		timer = new Timer();
		try {
			// Creates the store if missing; on failure recordStore stays null and load and save do
			// nothing.
			recordStore = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException e) {
			logError(e);
		}
	}

	/**
	 * Pauses the game and cancels the timer.
	 */
	public final synchronized void pauseGame() {
		paused = true;
		// Cancelling discards all scheduled tasks; later schedule calls on this Timer throw
		// IllegalStateException, so a new Timer takes the tasks of the resumed game.
		timer.cancel();
		timer = new Timer();
	}

	/**
	 * Closes the persistent storage store and cancels the timer.
	 */
	public final synchronized void closeStore() {
		try {
			// If openRecordStore failed, recordStore is null and there is no store to close.
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			logError(e);
		} catch (RecordStoreException e) {
			logError(e);
		}
		timer.cancel();
	}

	/**
	 * Called when this screen becomes the active display.
	 * Captures the full-screen dimensions, resumes the game,
	 * rebuilds the font and calls {@link #onEnter()}.
	 */
	protected final synchronized void showNotify() {
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		paused = false;
		// The font is rebuilt here because font starts out null and drawText needs it.
		updateFont();
		onEnter();
	}

	/**
	 * Returns to the main menu display if enabled by the subclass.
	 */
	protected void returnToMenu() {
		if (!shouldShowMenu())
			return;
		Display.getDisplay(midlet).setCurrent(mainMenu);
	}

	/**
	 * Routes key input to {@link #onKeyInput(int)}. Input is ignored
	 * while the game is not ready, in phase 7, paused, or while input
	 * is disabled. When menus are used, the soft keys open the main menu,
	 * and in phase 0 any key opens it.
	 *
	 * @param keyCode the key code constant
	 */
	protected final void keyPressed(int keyCode) {
		if (!isReady()) {
			return;
		}
		// Phase 7 ignores every key, including the soft keys, so the menu cannot be opened from
		// it.
		if (getPhase() == 7) {
			return;
		}
		// ignore key presses while the game is paused
		if (paused) {
			return;
		}
		if (!isInputEnabled()) {
			return;
		}
		try {
			// -6 and -7 are the left and right soft key codes on this platform. With menus on, a
			// soft key opens the menu, and in phase 0 every key does; with menus off, the game
			// gets every key.
			if (keyCode != -6 && keyCode != -7 && getPhase() != 0
					|| !shouldShowMenu()) {
				onKeyInput(keyCode);
			} else {
				// Paused before leaving so timer ticks stop updating the game while the menu is
				// shown.
				setPaused(true);
				if (getPhase() == 0) {
					resetGame();
				}
				Display.getDisplay(midlet).setCurrent(mainMenu);
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Called by the timer tasks. Builds the menus on the first tick
	 * and forwards the task id to {@link #update(int)} unless paused.
	 */
	public final void onTimerTick(int taskId) {
		// Counts every tick from every task id; only the first one builds the menus.
		tickCount++;
		// This runs on the Timer thread while commands arrive on the UI thread; there is no
		// synchronization between them.
		if (tickCount == 1 && shouldShowMenu()) {
			buildMenus();
		}
		// ignore updates while the game is paused
		if (paused) {
			return;
		}
		update(taskId);
	}

	/**
	 * Recalculates the font for the current fontSize setting.
	 */
	private final void updateFont() {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				this.fontSize);
	}

	/**
	 * Returns the absolute value of the given integer.
	 * @param value the input value
	 * @return the absolute value
	 */
	protected final int absValue(int value) {
		return Math.abs(value);
	}

	/**
	 * Returns a pseudo-random integer in the range [low, high).
	 * The range is exclusive of the upper bound.
	 *
	 * @param low  the inclusive lower bound
	 * @param high the exclusive upper bound
	 */
	protected final int randomRange(int low, int high) {
		// Time-based, so two calls within the same millisecond return the same value. Example: low
		// 0, high 100, time ending in 1234 gives 34. high equal to low divides by zero.
		return (low + Math.abs((int) System
			.currentTimeMillis() % (high - low)));
	}

	/**
	 * Returns 1 with a probability of {@code percent}/100, else 0.
	 *
	 * @param percent probability threshold (0-100)
	 * @return 1 if the random roll is below {@code percent}, else 0
	 */
	protected final int rollChance(int percent) {
		// Returns 1 for rolls 0..percent-1, so percent 0 never succeeds and 100 always does.
		if (randomRange(0, 100) < percent)
			return 1;
		else
			return 0;
	}

	/**
	 * Loads a stored int array from the first RMS record.
	 * The array length is given by the {@code length} parameter.
	 * @param array  the output array buffer
	 * @param length the number of elements to load
	 */
	protected final void loadIntArray(int[] array, int length) {
		if (recordStore == null)
			return;

		// Four bytes per int. If no record exists yet, or if reading fails, the array is filled
		// with zeros.
		byte[] data = new byte[length * 4];

		try {
			if (recordStore.getNumRecords() > 0)
				recordStore.getRecord(1, data, 0);
		} catch (RecordStoreNotOpenException e) {
			logError(e);
		} catch (InvalidRecordIDException e) {
			logError(e);
		} catch (RecordStoreException e) {
			logError(e);
		}

		for (int i = 0; i < length; i++) {
			// Big-endian decode; masks undo sign extension of bytes. Example: bytes 00 00 01 2C
			// give 300.
			array[i] = (data[i * 4] << 24) & 0xFF000000;
			array[i] |= (data[i * 4 + 1] << 16) & 0x00FF0000;
			array[i] |= (data[i * 4 + 2] << 8) & 0x0000FF00;
			array[i] |= data[i * 4 + 3] & 0x000000FF;
		}
	}

	/**
	 * Saves an int array to the first RMS record in big-endian
	 * byte order.
	 *
	 * @param array  the input array buffer
	 * @param length the number of elements to save
	 */
	protected final void saveIntArray(int[] array, int length) {
		if (recordStore == null)
			return;

		byte[] data = new byte[length * 4];

		for (int i = 0; i < length; i++) {
			// Big-endian: 300 is stored as 00 00 01 2C, matching loadIntArray.
			data[i * 4] = (byte) (array[i] >>> 24);
			data[i * 4 + 1] = (byte) (array[i] >>> 16);
			data[i * 4 + 2] = (byte) (array[i] >>> 8);
			data[i * 4 + 3] = (byte) array[i];
		}

		try {
			// The first save creates record 1; later saves overwrite it in place.
			if (recordStore.getNumRecords() < 1)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
		} catch (RecordStoreNotOpenException e) {
			logError(e);
		} catch (InvalidRecordIDException e) {
			logError(e);
		} catch (RecordStoreException e) {
			logError(e);
		}
	}

	/**
	 * Schedules the frame timer task (id 0).
	 * @param delay  delay or period in milliseconds
	 * @param repeat 0 for a single run after {@code delay}, else repeat every {@code delay} ms
	 */
	protected final void scheduleFrameTask(int delay, int repeat) {
		// Each task slot holds one task; a new schedule cancels the old one so two copies never
		// run at once.
		if (frameTask != null)
			cancelFrameTask();
		frameTask = new GameTimerTask(this, 0);
		if (repeat == 0)
			timer.schedule(frameTask, delay);
		else
			timer.schedule(frameTask, 0, delay);
	}

	/**
	 * Schedules the secondary pulse timer task (id 1).
	 *
	 * @param delay  delay or period in milliseconds
	 * @param repeat 0 for a single run after {@code delay}, else repeat every {@code delay} ms
	 */
	protected final void schedulePulseTask(int delay, int repeat) {
		if (pulseTask != null)
			cancelPulseTask();
		pulseTask = new GameTimerTask(this, 1);
		if (repeat == 0)
			timer.schedule(pulseTask, delay);
		else
			timer.schedule(pulseTask, 0, delay);
	}

	/**
	 * Schedules the delay timer task (id 2). The firing is indicated
	 * by calling {@link #onTimerTick(int)} with task id 2.
	 * Use {@link #cancelDelayTask()} to cancel.
	 *
	 * @param delay  delay or period in milliseconds
	 * @param repeat 0 for a single run after {@code delay}, else repeat every {@code delay} ms
	 */
	protected final void scheduleDelayTask(int delay, int repeat) {
		if (delayTask != null)
			cancelDelayTask();
		delayTask = new GameTimerTask(this, 2);
		if (repeat == 0)
			timer.schedule(delayTask, delay);
		else
			timer.schedule(delayTask, 0, delay);
	}

	/**
	 * Cancels the scheduled frame timer task.
	 */
	protected final void cancelFrameTask() {
		if (frameTask == null)
			return;
		// The field keeps the cancelled task, so later cancels repeat harmlessly.
		frameTask.cancel();
	}

	/**
	 * Cancels the scheduled secondary pulse timer task.
	 */
	protected final void cancelPulseTask() {
		if (pulseTask == null)
			return;
		pulseTask.cancel();
	}

	/**
	 * Cancels the scheduled delay timer task.
	 */
	protected final void cancelDelayTask() {
		if (delayTask == null)
			return;
		delayTask.cancel();
	}

	/**
	 * Draws an image at the given screen position, anchored
	 * at its top-left corner.
	 *
	 * @param g the graphics context
	 * @param x the left X coordinate
	 * @param y the top Y coordinate
	 */
	protected final void drawImage(Graphics g, int x, int y, Image img) {
		g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Fills the entire screen with white.
	 */
	protected final void clearScreen(Graphics g) {
		int previousColor = g.getColor();
		setColor(g, colorWhite);
		g.fillRect(originX, originX, screenWidth, screenHeight);
		setColor(g, previousColor);
	}

	/**
	 * Fills the entire screen with black.
	 */
	protected final void clearBlack(Graphics g) {
		int previousColor = g.getColor();
		setColor(g, 0x000000);
		g.fillRect(originX, originX, screenWidth, screenHeight);
		setColor(g, previousColor);
	}

	/**
	 * Fills the entire screen with the given color.
	 */
	protected final void clearWithColor(Graphics g, int color) {
		int previousColor = g.getColor();
		setColor(g, color);
		g.fillRect(originX, originX, screenWidth, screenHeight);
		setColor(g, previousColor);
	}

	/**
	 * Passed straight to Font.getFont as the size, so it must be a Font SIZE constant; 0 is
	 * SIZE_MEDIUM.
	 */
	private int fontSize;

	private int foreColor;

	/** Text background color; -1 draws no background. */
	private int backColor = colorWhite;

	private int textAlign;

	/**
	 * Sets the font size, text colors and text alignment.
	 */
	protected final void setTextStyle(int fs, int fg, int bg, int align) {
		this.foreColor = fg;
		this.backColor = bg;
		this.textAlign = align;
		// The font is rebuilt only when the size actually changes.
		if (fontSize != fs) {
			fontSize = fs;
			updateFont();
		}
	}

	/**
	 * Sets the font size.
	 */
	protected final void setFontSize(int size) {
		if (fontSize != size) {
			fontSize = size;
			updateFont();
		}
	}

	/**
	 * Sets the text fore and back colors.
	 */
	protected final void setColors(int fg, int bg) {
		this.foreColor = fg;
		this.backColor = bg;
	}

	/**
	 * Sets the text alignment.
	 */
	protected final void setTextAlign(int align) {
		this.textAlign = align;
	}

	/**
	 * Draws text at the given position using the current alignment.
	 * The text is drawn at {@code y} with a 1-pixel offset.
	 *
	 * @param g    the graphics context
	 * @param x    the output X coordinate
	 * @param y    the output Y coordinate
	 * @param text the string to draw
	 */
	protected final void drawText(Graphics g, int x, int y, String text) {
		int prevColor = g.getColor();
		int leftX = x;
		int w = font.stringWidth(text);
		// Alignment shifts the left edge: centred text of width 40 at x 100 starts at 80,
		// right-aligned at 60; any other value is left aligned.
		if (textAlign != alignCenter) {
			if (textAlign == alignRight)
				leftX -= w;
		} else
			leftX -= w / 2;
		g.setColor(foreColor);
		g.setFont(font);
		g.drawString(text, leftX, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(prevColor);
	}

	/**
	 * Draws text with a background fill and text color.
	 * A background color of -1 skips the fill rectangle.
	 *
	 * @param g    the graphics context
	 * @param x    the output X coordinate
	 * @param y    the output Y coordinate
	 * @param text the string to draw
	 */
	protected final void drawTextWithBackground(Graphics g, int x, int y,
			String text) {
		int prevColor = g.getColor();
		int leftX = x;
		int w = font.stringWidth(text);
		// Uses the baseline position as the box height, so descenders may reach below the fill.
		int h = font.getBaselinePosition();
		if (textAlign != alignCenter) {
			if (textAlign == alignRight)
				leftX -= w;
		} else
			leftX -= w / 2;
		if (backColor != noValue) {
			g.setColor(backColor);
			g.fillRect(leftX, y, w, h);
		}
		g.setColor(foreColor);
		g.setFont(font);
		g.drawString(text, leftX, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(prevColor);
	}

	/**
	 * Redraws the image clipped to the text area, then draws the text
	 * on an optional background.
	 *
	 * @param g    the graphics context
	 * @param ix   the X coordinate for the image
	 * @param iy   the Y coordinate for the image
	 * @param tx   the X coordinate for the text and background
	 * @param ty   the Y coordinate for the text and background
	 * @param text the string to draw
	 */
	protected final void drawImageLabel(Graphics g, int ix, int iy, Image img,
			int tx, int ty, String text) {
		int prevColor = g.getColor();
		int leftX = tx;
		int w = font.stringWidth(text);
		int h = font.getBaselinePosition();
		if (textAlign != alignCenter) {
			if (textAlign == alignRight)
				leftX -= w;
		} else
			leftX -= w / 2;
		// Clips to the text box plus a small margin so only that part of the image is redrawn
		// under the label; the clip is left set for the caller.
		g.setClip(leftX - 2, ty - 1, w + 3, h + 4);
		drawImage(g, ix, iy, img);
		if (backColor != noValue) {
			g.setColor(backColor);
			g.fillRect(leftX - 2, ty - 1, w + 3, h + 4);
		}
		g.setColor(foreColor);
		g.setFont(font);
		g.drawString(text, leftX, ty + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(prevColor);
	}

	/**
	 * Draws text with the font size setting temporarily set to Font.SIZE_MEDIUM.
	 * The current font object is not rebuilt.
	 *
	 * @param g    the graphics context
	 * @param x    the output X coordinate
	 * @param y    the output Y coordinate
	 * @param text the string to draw
	 */
	protected final void drawSmallText(Graphics g, int x, int y, String text) {
		int prevSize = this.fontSize;
		// font is not rebuilt here, so the text still draws in the current font; only the stored
		// size changes until it is restored.
		this.fontSize = Font.SIZE_MEDIUM;
		g.setFont(font);
		drawText(g, x, y, text);
		this.fontSize = prevSize;
		g.setFont(font);
	}

	/**
	 * Draws text with a background fill, with the font size setting
	 * temporarily set to Font.SIZE_MEDIUM.
	 *
	 * @param g    the graphics context
	 * @param x    the output X coordinate
	 * @param y    the output Y coordinate
	 * @param text the string to draw
	 */
	protected final void drawSmallTextWithBackground(Graphics g, int x, int y,
			String text) {
		int prevSize = this.fontSize;
		this.fontSize = Font.SIZE_MEDIUM;
		g.setFont(font);
		drawTextWithBackground(g, x, y, text);
		this.fontSize = prevSize;
		g.setFont(font);
	}

	/**
	 * Sets the drawing color on the graphics context.
	 *
	 * @param g   the graphics context
	 * @param rgb the color in 0xRRGGBB format
	 */
	protected final void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}

	/**
	 * Draws a line between two points.
	 */
	protected final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draws a horizontal line at the given Y coordinate.
	 */
	protected final void drawHorizontalLine(Graphics g, int x1, int x2, int y) {
		g.drawLine(x1, y, x2, y);
	}

	/**
	 * Draws a vertical line at the given X coordinate.
	 */
	protected final void drawVerticalLine(Graphics g, int x, int y1, int y2) {
		g.drawLine(x, y1, x, y2);
	}

	/**
	 * Draws the outline of a rectangle defined by two corners.
	 */
	protected final void drawRectOutline(Graphics g, int x1, int y1, int x2,
			int y2) {
		// Width and height are reduced by 1 because drawRect covers width+1 pixels; corners (0,0)
		// and (10,10) outline 10 by 10 pixels.
		g.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2) - 1,
				Math.abs(y1 - y2) - 1);
	}

	/**
	 * Fills a rectangle defined by two corners.
	 */
	protected final void fillRectangle(Graphics g, int x1, int y1, int x2,
			int y2) {
		// Width and height are increased by 1 so both corners are included; (0,0) and (10,10) fill
		// 11 by 11 pixels.
		g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2) + 1,
				Math.abs(y1 - y2) + 1);
	}

	/**
	 * Draws the outline of an ellipse.
	 */
	protected final void drawCircleOutline(Graphics g, int x, int y, int width,
			int height) {
		g.drawArc(x, y, width, height, 0, 360);
	}

	/**
	 * Fills an ellipse.
	 */
	protected final void fillCircle(Graphics g, int x, int y, int width,
			int height) {
		g.fillArc(x, y, width, height, 0, 360);
	}

	/**
	 * Draws the outline of a rounded rectangle.
	 */
	protected final void drawRoundRectOutline(Graphics g, int x1, int y1,
			int x2, int y2, int radius) {
		// Unlike drawRectOutline, the size is not adjusted here, so it covers one pixel more.
		g.drawRoundRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2),
				Math.abs(y1 - y2), radius, radius);
	}

	/**
	 * Fills a rounded rectangle.
	 */
	protected final void fillRoundRect(Graphics g, int x1, int y1, int x2,
			int y2, int radius) {
		g.fillRoundRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2),
				Math.abs(y1 - y2), radius, radius);
	}

	/**
	 * Sets the internal paused boolean field.
	 */
	protected final void setPaused(boolean value) {
		this.paused = value;
	}

	/**
	 * Sets the {@link #dirty} flag to true.
	 */
	protected final void markDirty() {
		this.dirty = true;
	}

	/**
	 * Error hook for caught exceptions; does nothing.
	 *
	 * @param e the caught exception
	 */
	protected final void logError(Exception e) {
	}

	/**
	 * Message hook; does nothing.
	 * @param msg the message to log
	 */
	protected final void logMessage(String msg) {
	}

	/**
	 * Counter used by {@link #onTimerTick(int)} to detect the first call,
	 * which builds the menus.
	 */
	int tickCount = 0;
}

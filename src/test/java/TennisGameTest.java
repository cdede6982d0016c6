/*
 * Boots the PocketTennis MIDlet once, headless in MicroEmulator, and keeps the started MIDlet and
 * a snapshot of its first screen. The tests then drive TennisGame through key presses, direct menu
 * commands and field edits made under the game's own lock. Frame and delay tasks run on timer
 * threads, so helpers poll with waitFor rather than expecting results at once. All tests share one
 * MIDlet and game, so each first brings it to a known state with newMatch, toTitle or openMenu.
 * The exit test and the record test start a fresh MIDlet before they return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator, headless, and plays it through
 * GameScreen's own entry points.
 */
public class TennisGameTest {
	static PocketTennis midlet;
	/**
	 * Captured in started(), right after launch, before any test changes the screen or the phase.
	 */
	static Displayable shownAtStart;
	static int phaseAtStart;
	static int titlePixel;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "PocketTennis" });
		started();
	}

	/** Takes the MIDlet that has just started and what it first shows. */
	static void started() throws Exception {
		midlet = (PocketTennis) MIDletBridge.getCurrentMIDlet();
		// The first screen appears on another thread, so it is polled for before it is read.
		waitFor("the first screen", () -> shown() != null);
		shownAtStart = shown();
		phaseAtStart = game().phase;
		// choose and openMenu read mainMenu, so the tests wait until it exists.
		waitFor("menus built", () -> game().mainMenu != null);
		// Paints the game into an off-screen image of screen size and keeps its top-left pixel;
		// masking with 0xFFFFFF drops the alpha byte that getRGB returns.
		Image screen = Image.createImage(game().screenWidth, game().screenHeight);
		game().paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		titlePixel = rgb[0] & 0xFFFFFF;
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 200 polls 25 ms apart give about five seconds before the test fails.
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(25);
		}
		fail("timed out waiting for " + what);
	}

	static void assertShown(Displayable screen) throws InterruptedException {
		waitFor("screen " + screen, () -> shown() == screen);
	}

	static TennisGame game() {
		return midlet.game;
	}

	static Displayable shown() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Picks a main menu item as the phone's select key does. */
	static void choose(String item) {
		// Selects the entry whose label matches; if none matches, the selection is left unchanged.
		List menu = game().mainMenu;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getString(i).equals(item))
				menu.setSelectedIndex(i, true);
		}
		// Called directly on the test thread, with no key event involved.
		game().commandAction(List.SELECT_COMMAND, menu);
	}

	/** Opens the menu with a soft key and starts a new match from it. */
	static void newMatch() throws InterruptedException {
		openMenu();
		choose("New game");
		// update turns stateNewGame into a new match and then sets stateIdle on the frame task, so
		// waiting for idle as well as phase 1 keeps an earlier serve from passing the check.
		waitFor("the serve", () -> game().state == game().stateIdle && game().phase == 1 && shown() == game());
	}

	static void openMenu() throws InterruptedException {
		if (shown() == game().mainMenu)
			return;
		// pointPauseDropsKeys shows the soft key does nothing in phase 7, so the key is sent only
		// once the pause is over.
		waitFor("the game screen", () -> shown() == game() && game().phase != 7);
		game().keyPressed(-6);
		assertShown(game().mainMenu);
	}

	/** Brings the game back to its title screen, as the end of a match does. */
	static void toTitle() throws InterruptedException {
		TennisGame g = game();
		// Holding the game's lock keeps a frame update from running between the phase change and
		// the reset.
		synchronized (g) {
			g.phase = 0;
			g.resetGame();
		}
		// Puts the game back on the display even when a menu was showing.
		Display.getDisplay(midlet).setCurrent(g);
		assertShown(g);
	}

	/**
	 * Sends the ball past the loser's racket and returns the score call
	 * shown in the pause after the point.
	 */
	static String losePoint(int loser) throws InterruptedException {
		TennisGame g = game();
		// With ballDx 0, the ball heads straight at the loser's line while the racket stays far to
		// the left. For the player, the offset in strike is screenWidth - 58, well beyond 17 (15 +
		// 2). The phone moves only 3 pixels a frame, and phoneError 0 makes it aim at the ball,
		// yet it cannot close that gap before the ball arrives.
		synchronized (g) {
			g.phase = 2;
			g.ballX = g.screenWidth - 30;
			g.ballDx = 0;
			if (loser == 0) {
				g.playerX = 30;
				g.ballY = g.screenHeight - 30;
				g.ballDy = 4;
			} else {
				g.phoneX = 30;
				g.phoneError = 0;
				g.ballY = 40;
				g.ballDy = -4;
			}
		}
		waitFor("the point", () -> g.phase == 7);
		// The call is set before phase 7 and is left alone by the end of the pause.
		return g.call;
	}

	/** Ends the pause after a point, as the delay task does. */
	static void endPause() {
		// Saves waiting the 1500 ms pointDelay; update ignores task 2 outside phase 7.
		game().onTimerTick(2);
	}

	@Test
	public void startShowsTitle() {
		assertSame(game(), shownAtStart);
		assertEquals(0, phaseAtStart);
		assertEquals(0x1A237E, titlePixel);
	}

	@Test
	public void imagesLoadFromStreamGivingShortReads() throws Exception {
		InputStream in = new FilterInputStream(TennisGame.class.getResourceAsStream("/images.bin")) {
			public int read(byte[] b, int off, int len) throws IOException {
				// Reads return at most 100 bytes, so the test passes only if loadImages keeps
				// reading until each 448-byte part is full.
				return super.read(b, off, Math.min(len, 100));
			}
		};
		Image[] images = new Image[2];
		new ImageLoader().loadImages(in, new int[] { 448, 448 }, images);
		int[] rgb = new int[2];
		images[0].getRGB(rgb, 0, 1, 0, 0, 1, 1);
		images[1].getRGB(rgb, 1, 1, 0, 0, 1, 1);
		assertEquals(0x2E7D32, rgb[0] & 0xFFFFFF);
		assertEquals(0x1A237E, rgb[1] & 0xFFFFFF);
	}

	@Test
	public void keyOnTitleOpensMenuAndClearsScore() throws Exception {
		toTitle();
		game().games[1] = 3;
		game().keyPressed(game().keyOne);
		assertShown(game().mainMenu);
		assertEquals(0, game().games[1]);
	}

	@Test
	public void newGameStartsAtLoveWithPlayerServing() throws Exception {
		newMatch();
		// A point is played first, so the second newMatch has a score to clear.
		losePoint(1);
		endPause();
		newMatch();
		TennisGame g = game();
		assertEquals(0, g.points[0] + g.points[1] + g.games[0] + g.games[1]);
		assertEquals(0, g.server);
		g.keyPressed(g.keyFive);
		assertEquals(2, g.phase);
		// The player serves, so serve sends the ball with -ballSpeed, up the court.
		assertTrue(g.ballDy < 0);
	}

	@Test
	public void missedReturnGivesPointPauseThenNextServe() throws Exception {
		newMatch();
		// The player serves and loses the point, so pointNames[0] + " - " + pointNames[1] gives "0
		// - 15".
		assertEquals("0 - 15", losePoint(0));
		assertEquals(1, game().points[1]);
		waitFor("the next serve", () -> game().phase == 1);
		assertEquals(1, game().points[1]);
		// startServe calls placeBall, which puts the ball at the serving player's racket, playerX.
		assertEquals(game().playerX, game().ballX);
	}

	@Test
	public void continueStartsFromTitleAndResumesMatch() throws Exception {
		toTitle();
		game().keyPressed(game().keyOne);
		choose("Continue");
		assertEquals(1, game().phase);
		assertShown(game());

		losePoint(1);
		endPause();
		openMenu();
		choose("Continue");
		waitFor("the game screen", () -> shown() == game());
		assertEquals(1, game().points[0]);
		assertEquals(1, game().phase);
		int x = game().playerX;
		game().keyPressed(game().keySix);
		// playerStep is 10, and the racket starts at the centre, well inside the side lines.
		assertEquals(x + 10, game().playerX);
	}

	@Test
	public void instructionsAndCreditsShowTextsAndBackReturns() throws Exception {
		openMenu();
		String[] items = { "Instructions", "Credits" };
		String[] texts = { game().getInstructionsText(), game().getCreditsText() };
		for (int i = 0; i < items.length; i++) {
			choose(items[i]);
			waitFor(items[i], () -> shown() instanceof Form);
			Form form = (Form) shown();
			assertEquals(items[i], form.getTitle());
			assertEquals(texts[i], ((StringItem) form.get(0)).getText());
			game().commandAction(new Command("Back", Command.BACK, 1), form);
			assertShown(game().mainMenu);
		}
	}

	@Test
	public void settingsAreApplied() throws Exception {
		openMenu();
		List settings = game().settingsMenu;
		// Each box is set on in one round and off in the other; index 1 is the Vibrate flag that
		// onSettingsChanged reads.
		boolean[][] choices = { { true, false }, { false, true } };
		for (int i = 0; i < choices.length; i++) {
			choose("Settings");
			assertShown(settings);
			settings.setSelectedFlags(choices[i]);
			game().commandAction(List.SELECT_COMMAND, settings);
			assertShown(game().mainMenu);
			assertEquals(choices[i][0], game().soundOn);
			assertEquals(choices[i][1], game().vibrateOn);
		}
	}

	@Test
	public void exitClosesStoreAndEndsMidlet() throws Exception {
		// The handle is opened before Exit; afterwards any call on it must throw
		// RecordStoreNotOpenException.
		RecordStore store = RecordStore.openRecordStore("tennis", false);
		openMenu();
		choose("Exit");
		try {
			store.getNumRecords();
			fail("the record store is still open");
		} catch (RecordStoreNotOpenException expected) {
		}
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// Starts a new MIDlet so that later tests have one.
		start();
	}

	@Test
	public void finishedMatchChangesRecordKeptAfterRestart() throws Exception {
		newMatch();
		int lost = game().record[1];
		game().games[1] = 5;
		game().points[1] = 3;
		// Trace: the phone is at 5 games and 40 - 0. Its point makes points 4 - 0 and games 6,
		// which equals gamesToWin, so record[1] is raised and saved with the call "Phone wins 6 -
		// 0".
		assertEquals("Phone wins 6 - 0", losePoint(0));
		waitFor("the title", () -> game().phase == 0);

		choose("Exit");
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started();
		// onEnter in the new MIDlet reloads the record from the store, which proves the saved
		// count survived.
		assertEquals(lost + 1, game().record[1]);
	}

	@Test
	public void resumeAfterPauseKeepsTheMatchGoing() throws Exception {
		newMatch();
		losePoint(1);
		TennisGame before = game();
		midlet.pauseApp();
		// onEnter schedules the delay task again in phase 7, so the pause ends without endPause.
		midlet.startApp();
		assertSame(before, game());
		waitFor("the next serve", () -> game().phase == 1);
		assertEquals(1, game().points[0]);
	}

	@Test
	public void withoutMenusKeysOnTitleGoToTheGame() throws Exception {
		TennisGame g = new TennisGame() {
			protected boolean shouldShowMenu() {
				return false;
			}
		};
		g.initGame("tennis-without-menus", midlet);
		g.onEnter();
		g.keyPressed(g.keyFive);
		// Closed before the assertion, so the store is closed even when the assertion fails.
		g.closeStore();
		assertEquals(1, g.phase);
	}

	@Test
	public void scoringDeuceAdvantageGameAndSet() throws Exception {
		newMatch();
		// The player serves, with calls as "player - phone". Two phone misses give 30 - 0, then
		// three player misses give 30 - 40. From 3 - 3 (Deuce) the lead swings until 7 - 5, which
		// is two clear, so the last call is "Game you".
		int[] losers = { 1, 1, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1 };
		String[] calls = { "15 - 0", "30 - 0", "30 - 15", "30 - 30", "30 - 40", "Deuce", "Advantage you",
				"Deuce", "Advantage phone", "Deuce", "Advantage you", "Game you" };
		for (int i = 0; i < losers.length; i++) {
			assertEquals(calls[i], losePoint(losers[i]));
			endPause();
		}
		TennisGame g = game();
		assertEquals(1, g.games[0]);
		assertEquals(1, g.server);
		// The serve has changed: with the server's score first, the phone's point is 15 - 0.
		assertEquals("15 - 0", losePoint(0));
		endPause();
		// startServe gives the phone phoneServeFrames, 20 frames of about 50 ms each, before it
		// serves down the court with a positive ballDy.
		waitFor("the phone's serve", () -> g.phase == 2 && g.ballDy > 0);

		g.games[0] = 5;
		g.games[1] = 5;
		g.points[0] = 3;
		g.points[1] = 0;
		// At 5 - 5 in games and 40 - 0, the player's point makes 6 games, so the call is "You win
		// 6 - 5".
		assertEquals("You win 6 - 5", losePoint(1));
		endPause();
		assertEquals(0, g.phase);
	}

	@Test
	public void softKeyDuringPlayPausesAndOpensMenu() throws Exception {
		newMatch();
		game().keyPressed(game().keyFive);
		game().keyPressed(-7);
		assertShown(game().mainMenu);
		int y = game().ballY;
		// 200 ms is four 50 ms frames, and a running rally would move ballY by ballSpeed on each
		// of them.
		Thread.sleep(200);
		assertEquals(y, game().ballY);
		assertEquals(2, game().phase);
	}

	@Test
	public void pointPauseDropsKeys() throws Exception {
		newMatch();
		losePoint(1);
		int x = game().playerX;
		game().keyPressed(game().keySix);
		game().keyPressed(-6);
		assertEquals(x, game().playerX);
		Thread.sleep(200);
		assertSame(game(), shown());
	}

	@Test
	public void rallyBouncesOffSideLineAndRacketReturnsBall() throws Exception {
		newMatch();
		TennisGame g = game();
		synchronized (g) {
			g.phase = 2;
			// One frame later the ball passes courtLeft, is clamped there, and ballDx turns
			// positive. On reaching the racket at 35, ballX + 2 - 35 is negative, so strike's
			// offset / 4 sends it back up to the left.
			g.ballX = 10;
			g.ballDx = -4;
			g.ballY = g.screenHeight - 32;
			g.ballDy = 4;
			g.playerX = 35;
		}
		// Off the left line the ball comes back to the racket, strikes left of its centre
		// and goes back up to the left.
		waitFor("the return", () -> g.ballDy < 0 || g.phase != 2);
		assertEquals(2, g.phase);
		assertTrue(g.ballDx < 0);
	}
}

/*
 * Drives SnakeGame's menu screens with key presses and checks screenState, the help scroll offset,
 * the volume level and the music and effect players. It also covers what happens when another
 * Displayable hides the game during play. In the menu '4' moves down, '6' moves up with wrapping,
 * and '5' selects, as the presses and asserted states show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends EmulatorTest {

	int scroll() throws Exception {
		return intField(game, "scrollOffset");
	}

	/** Plays, then has the host hide the game behind another screen and show it again. */
	void playHiddenThenShown() throws Exception {
		play();
		Display.getDisplay(midlet).setCurrent(new Form(""));
		// Showing a Form hides the canvas, which sets hidden and stops the music.
		waitFor("hidden", () -> game.hidden);
		waitFor("music to stop", () -> game.musicPlayer.getState() != Player.STARTED);
		Display.getDisplay(midlet).setCurrent(game);
		waitFor("shown", () -> game.isShown());
	}

	@Test
	public void helpScrollsWithinItsTextAndGoesBack() throws Exception {
		toMenu();
		press('4', '5');
		assertEquals(1, game.screenState);
		press('6');
		assertEquals(0, scroll());
		// last is the largest scroll offset; with lineCount 20 and visibleLines 12 it is 8, and a
		// ninth press stays at 8.
		int last = intField(game, "lineCount") - intField(game, "visibleLines");
		assertTrue(last > 0);
		// The loop runs one press past last to show the offset is clamped.
		for (int i = 1; i <= last + 1; i++) {
			press('4');
			assertEquals(Math.min(i, last), scroll());
		}
		press('6');
		assertEquals(last - 1, scroll());
		press('5');
		assertEquals(9, game.screenState);
	}

	@Test
	public void aboutGoesBack() throws Exception {
		toMenu();
		press('4', '4', '4', '5');
		assertEquals(3, game.screenState);
		press('#');
		assertEquals(9, game.screenState);
	}

	@Test
	public void soundLevelZeroTurnsSoundOffAndRaisingTurnsItOn() throws Exception {
		toMenu();
		press('4', '4', '5');
		assertEquals(2, game.screenState);
		// Six '2' presses take volumeLevel to 0, which also clears soundEnabled; one '8' raises it
		// to 1 and turns sound back on.
		press('2', '2', '2', '2', '2', '2');
		assertEquals(0, game.volumeLevel);
		assertFalse(((Boolean) get(game, "soundEnabled")).booleanValue());
		press('8');
		assertEquals(1, game.volumeLevel);
		assertTrue(((Boolean) get(game, "soundEnabled")).booleanValue());
		press('#');
		assertEquals(9, game.screenState);
	}

	@Test
	public void musicPlaysInPlayAndGivesWayToTheGameOverSound() throws Exception {
		play();
		waitFor("music", () -> game.musicPlayer.getState() == Player.STARTED);
		set(game, "snakeLength", Integer.valueOf(-1));
		waitFor("game over", () -> game.gameOver);
		waitFor("game-over sound", () -> game.effectPlayer.getState() == Player.STARTED);
		assertTrue(game.musicPlayer.getState() != Player.STARTED);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		toMenu();
		press('6', '5');
		// MIDletBridge no longer returning this instance shows the MIDlet has ended.
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void hiddenDuringPlayPausesThenStarResumes() throws Exception {
		playHiddenThenShown();
		// After being hidden, '*' resumes play and restarts the music.
		press('*');
		assertFalse(game.hidden);
		assertEquals(0, game.screenState);
		waitFor("music", () -> game.musicPlayer.getState() == Player.STARTED);
	}

	@Test
	public void hiddenDuringPlayThenHashEndsTheMidlet() throws Exception {
		playHiddenThenShown();
		// After being hidden, '#' ends the MIDlet instead of resuming.
		press('#');
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}

/*
 * Checks play while the game loop runs on its own thread: steering, the advancing field, coins,
 * block hits, game over with restart, pausing and the saved best score. Tests read and change
 * SnakeGame's sprite arrays and counters through reflection and stage collisions by moving sprites
 * next to the head. Because the loop moves things on its own, results are polled or timed with
 * sleeps. A new game starts with snakeLength 4, as the asserts show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest extends EmulatorTest {

	Sprite sprite(String array, int i) throws Exception {
		return ((Sprite[]) get(game, array))[i];
	}

	int length() throws Exception {
		return intField(game, "snakeLength");
	}

	/** Runs a snake of length 0 into a block, which ends the game. */
	void loseGame() throws Exception {
		set(game, "snakeLength", Integer.valueOf(0));
		blockOnHead(1);
		waitFor("game over", () -> game.gameOver);
	}

	/** Moves block i (the rest of its row out of the way) to just above the head. */
	void blockOnHead(int i) throws Exception {
		Sprite head = sprite("snakeSprites", 0);
		for (int j = 0; j < 6; j++) {
			// Indices 0 to 5 are all moved; the others go to x 500, past the 320-wide screen, and
			// block i goes 8 pixels left of the head and 32 above it, so the advancing field runs
			// it into the head.
			sprite("blockSprites", j).setPosition(j == i ? head.getX() - 8 : 500, head.getY() - 32);
		}
	}

	@Test
	public void steeringMovesTheHeadToTheSideLimitAndReleaseStraightens() throws Exception {
		play();
		Sprite head = sprite("snakeSprites", 0);
		int x = head.getX();
		display().keyPressed('2');
		waitFor("left move", () -> head.getX() < x);
		// movingLeft clears at the side limit, and then the head stays still while the key is
		// held.
		waitFor("left limit", () -> !((Boolean) get(game, "movingLeft")).booleanValue());
		int limit = head.getX();
		Thread.sleep(300);
		assertEquals(limit, head.getX());
		display().keyReleased('2');
		// The DOWN game action steers right, as the following wait shows.
		display().keyPressed(game.getKeyCode(Canvas.DOWN));
		waitFor("right move", () -> head.getX() > limit);
		Thread.sleep(250);
		display().keyReleased(game.getKeyCode(Canvas.DOWN));
		Thread.sleep(150);
		// After the key is released, body segments 1 to 3 line up with the head's x.
		for (int i = 1; i < 4; i++) {
			assertEquals(head.getX(), sprite("snakeSprites", i).getX());
		}
	}

	@Test
	public void fieldAdvancesOnceATimerTick() throws Exception {
		play();
		int y = sprite("blockSprites", 0).getY();
		Thread.sleep(1000);
		int moved = sprite("blockSprites", 0).getY() - y;
		// One second of ticks should move the blocks 20 to 100 pixels; the wide range allows for
		// timer jitter.
		assertTrue("moved " + moved, moved >= 20 && moved <= 100);
	}

	@Test
	public void coinGrowsTheSnake() throws Exception {
		play();
		Sprite head = sprite("snakeSprites", 0), coin = sprite("coinSprites", 1);
		coin.setPosition(head.getX(), head.getY() - 10);
		waitFor("coin taken", () -> !coin.isVisible());
		// Taking the coin adds its value to the starting length of 4.
		assertEquals(4 + ((int[]) get(game, "coinValues"))[1], length());
	}

	@Test
	public void blockHitTradesLengthForScoreAndRemovesTheBlock() throws Exception {
		play();
		blockOnHead(1);
		int[] values = (int[]) get(game, "blockValues");
		int value = values[1];
		// Each hit takes one from the length and one from the block's value, and the block stays
		// until its value is used up. With value 3, the length ends at 1 and the score at 3.
		waitFor("hit", () -> length() == 3);
		assertEquals(value - 1, values[1]);
		waitFor("block gone", () -> !sprite("blockSprites", 1).isVisible());
		assertEquals(4 - value, length());
		assertEquals(value, game.score);
	}

	@Test
	public void gameOverThenFiveRestartsAndHashGoesToTheMenu() throws Exception {
		play();
		loseGame();
		press('5');
		assertFalse(game.gameOver);
		// '5' after game over restarts with a fresh length of 4.
		assertEquals(4, length());
		assertEquals(0, game.screenState);
		loseGame();
		press('#');
		assertEquals(9, game.screenState);
		// '#' after game over returns to the menu with entry 0 selected.
		assertEquals(0, game.selected);
	}

	@Test
	public void starPausesAndResumes() throws Exception {
		play();
		waitFor("music", () -> game.musicPlayer.getState() == Player.STARTED);
		press('*');
		assertTrue(game.paused);
		// Pausing stops the music, which stays PREFETCHED rather than being closed.
		assertEquals(Player.PREFETCHED, game.musicPlayer.getState());
		int y = sprite("blockSprites", 0).getY();
		// Long enough for the run loop to be compiled while it waits on the pause.
		Thread.sleep(2000);
		assertEquals(y, sprite("blockSprites", 0).getY());
		press('*');
		assertFalse(game.paused);
		assertEquals(Player.STARTED, game.musicPlayer.getState());
		waitFor("scroll", () -> sprite("blockSprites", 0).getY() > y);
	}

	@Test
	public void bestScoreIsSavedByHashAndLoadedByANewGame() throws Exception {
		play();
		// '#' during play saves this score as the best, and the new SnakeGame already holds it
		// right after construction.
		game.score = 37;
		press('#');
		assertEquals(9, game.screenState);
		set(game, "running", Boolean.FALSE);
		game = new SnakeGame(midlet);
		Display.getDisplay(midlet).setCurrent(game);
		assertEquals(37, game.bestScore);
		toMenu();
		int[] shown = screen();
		// Changing bestScore must change the menu's pixels, which shows the menu draws it.
		game.bestScore = 12;
		waitFor("the menu to show the best score", () -> !Arrays.equals(shown, screen()));
	}

	int[] screen() {
		BufferedImage image = displayImage();
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}
}

/*
 * Checks the language chooser and the start sequence. Moving through languages swaps
 * GameScreen.strings at once. Picking one passes through screenStates 8 and 10 to the menu, 9, and
 * the menu selection wraps. Chooser rows are read as pixel strips from the emulator's display
 * image, and with the German resource renamed away, Spanish moves up from row 2 to row 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends EmulatorTest {

	@Test
	public void pickedLanguageShowsInTheMenu() throws Exception {
		press('4');
		assertEquals("Sprache wählen", GameScreen.strings[15]);
		press('6', '6');
		assertEquals("Scegli la lingua", GameScreen.strings[15]);
		press('5');
		waitFor("logo", () -> game.screenState == 8);
		waitFor("splash", () -> game.screenState == 10);
		waitFor("menu", () -> game.screenState == 9);
		assertEquals("Gioca", GameScreen.strings[0]);
	}

	@Test
	public void menuMovesAndWraps() throws Exception {
		toMenu();
		press('4', '4');
		assertEquals(2, game.selected);
		press('6', '6', '6');
		assertEquals(4, game.selected);
		press('4');
		assertEquals(0, game.selected);
	}

	/** The chooser's row i; the screen shows the buffer turned a quarter, so rows are columns. */
	int[] chooserRow(int i) throws Exception {
		BufferedImage image = displayImage();
		int gap = intField(game, "gap");
		// The image is turned, so row i is a strip counted from the right edge, starting
		// screenWidth/4 + i*gap in and gap-5 pixels wide.
		int x = image.getWidth() - (game.screenWidth / 4 + i * gap + gap - 5);
		return image.getRGB(x, 0, gap - 5, image.getHeight(), null, 0, gap - 5);
	}

	@Test
	public void chooserNamesTheLanguageEachRowLoadsWhenOneIsMissing() throws Exception {
		press('4', '4');
		// The selected row is drawn with pixels of colour 0xfc0a0a.
		waitFor("row 2 selected", () -> Arrays.stream(chooserRow(2)).anyMatch(p -> (p & 0xffffff) == 0xfc0a0a));
		int[] spanish = chooserRow(2);
		set(game, "running", Boolean.FALSE);
		File german = new File(getClass().getResource("/lan/lang.de").toURI());
		File aside = new File(german.getPath() + ".aside");
		// The constructor then finds no German file, and finally renames it back even if
		// construction throws.
		assertTrue(german.renameTo(aside));
		try {
			game = new SnakeGame(midlet);
		} finally {
			aside.renameTo(german);
		}
		Display.getDisplay(midlet).setCurrent(game);
		// One '4' now reaches Spanish, which moved into German's row.
		press('4');
		assertEquals("Elige el idioma", GameScreen.strings[15]);
		waitFor("row 1 to name Spanish", () -> Arrays.equals(spanish, chooserRow(1)));
	}
}

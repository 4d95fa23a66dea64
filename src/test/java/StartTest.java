import static org.junit.Assert.assertEquals;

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
}

/*
 * Base for the emulator tests. Each test boots EMidlet headless and polls until the SnakeGame
 * canvas is current and at screenState 11. Keys go through the display's access object, and settle
 * queues a callSerially task so that state is read only after the event thread has handled the
 * earlier key events. Reflection helpers reach non-public fields along the class chain, and the
 * game loop is stopped after each test by clearing its running field.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts EMidlet in MicroEmulator's headless launcher and sends keys through its display. */
public abstract class EmulatorTest {

	EMidlet midlet;
	SnakeGame game;

	@Before
	public void start() throws Exception {
		// The MIDlet starts on a resizable 320 by 240 device; the screen may not be current yet,
		// so the lines below poll.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240", "EMidlet"});
		midlet = (EMidlet) MIDletBridge.getCurrentMIDlet();
		waitFor("the game screen", () -> Display.getDisplay(midlet).getCurrent() instanceof SnakeGame);
		game = (SnakeGame) Display.getDisplay(midlet).getCurrent();
		waitFor("language screen", () -> game.screenState == 11);
	}

	@After
	public void stop() throws Exception {
		set(game, "running", false);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases each key, then waits until the display's event thread has handled them. */
	void press(int... keys) throws Exception {
		DisplayAccess display = display();
		for (int k : keys) {
			display.keyPressed(k);
			display.keyReleased(k);
		}
		settle();
	}

	void settle() throws Exception {
		CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs the countdown after events already queued, so waiting on it means
		// earlier presses have been handled.
		Display.getDisplay(midlet).callSerially(handled::countDown);
		handled.await(10, TimeUnit.SECONDS);
	}

	/** Picks English and waits for the menu after the logo and splash screens. */
	void toMenu() throws Exception {
		press('5');
		waitFor("menu", () -> game.screenState == 9);
	}

	void play() throws Exception {
		toMenu();
		press('5');
		// The menu opens with entry 0 selected, and selecting it starts play, screenState 0.
		assertEquals(0, game.screenState);
	}

	static BufferedImage displayImage() {
		return (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
				.getDisplayImage()).getImage();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 20 ms for up to ten seconds, then fails with the label in the message.
	 */
	static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	static int intField(Object o, String name) throws Exception {
		return ((Integer) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	/**
	 * getDeclaredField sees only one class's own fields, so the search climbs superclasses and the
	 * closest declaration wins.
	 */
	private static Field field(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}

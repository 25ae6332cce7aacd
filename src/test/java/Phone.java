import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the MIDlet once in MicroEmulator's headless host (240 x 320, records in files under
 * target/phone-home), presses its keys and reads its screen.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final File HOME = new File("target/phone-home").getAbsoluteFile();
	/** The screens seen from the start, each as {screen, milliseconds since the start} */
	static final List<int[]> seen = new ArrayList<int[]>();

	static String[] hostArgs()
	{
		return new String[]{"--rms", "file", "--resizableDevice", "240", "320", "--appclassloader", "system", "Init"};
	}

	/**
	 * The first start: the splash and banners run to the language list, English is chosen and the
	 * sound question answered No.
	 */
	static synchronized void start() throws Exception
	{
		if (Init.canvas != null)
			return;
		deleteAll(HOME);
		System.setProperty("user.home", HOME.getPath());
		final long t0 = System.currentTimeMillis();
		Thread watcher = new Thread()
		{
			public void run()
			{
				int last = -99;
				while (true)
				{
					if (GameCanvas.screen != last)
					{
						last = GameCanvas.screen;
						synchronized (seen)
						{
							seen.add(new int[]{last, (int) (System.currentTimeMillis() - t0)});
						}
					}
					try {Thread.sleep(5);} catch (InterruptedException e) {return;}
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
		Headless.main(hostArgs());
		waitFor("the language list", 40000, () -> GameCanvas.screen == 12);
		press(FIRE);
		waitFor("the sound question", 5000, () -> GameCanvas.screen == 16);
		press(SOFT_LEFT);
		waitFor("the menu", 5000, () -> GameCanvas.screen == 1);
	}

	static void deleteAll(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteAll(c);
		f.delete();
	}

	static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean())
		{
			assertTrue("waited " + ms + " ms for " + what + "; screen " + GameCanvas.screen, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Presses and releases a key and waits until the game has taken it and painted once. */
	static void press(int key) throws Exception
	{
		Init.canvas.keyPressed(key);
		Init.canvas.keyReleased(key);
		waitFor("key " + key + " to be taken", 5000, () -> (Integer) get(GameCanvas.class, "pendingKey") == 0 && !GameCanvas.inputBusy);
		Thread.sleep(150);
	}

	/** Brings the game to the top row of the main menu with no event. */
	static void toMainMenu() throws Exception
	{
		start();
		for (int i = 0; i < 10 && !(GameCanvas.screen == 1 && GameCanvas.screenMode == 2); i++)
		{
			int screen = GameCanvas.screen;
			if (screen == 1)
			{
				// the menu of a paused event: Quit event
				for (int k = 0; k < 3; k++)
					press(DOWN);
				press(FIRE);
			}
			else
				press(screen == 2 || screen == 16 || screen == 17 || screen == 20 ? SOFT_LEFT : FIRE);
		}
		for (int k = 0; k < 4; k++)
			press(UP);
		assertTrue(GameCanvas.screen == 1 && GameCanvas.screenMode == 2 && GameCanvas.gameStarted == 0);
	}

	/** From the top row of the main menu: the language list, its cursor moved by steps (down when positive), and fire */
	static void chooseLanguage(int steps) throws Exception
	{
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(FIRE);
		for (int i = 0; i < Math.abs(steps); i++)
			press(steps > 0 ? DOWN : UP);
		press(FIRE);
	}

	/** The colour of a pixel of the phone's screen */
	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** A field the game keeps private, of an object or (given a Class) a class */
	static Object get(Object owner, String name)
	{
		try
		{
			Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static int getInt(Object owner, String name)
	{
		return ((Number) get(owner, name)).intValue();
	}
}

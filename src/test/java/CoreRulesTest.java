/*
 * Checks, under the Phone harness started before each test, rules of small engine classes and
 * shared static state: the held-key mask that GameKeys.pressKey and releaseKey return, Localizer
 * locale bounds and text lookups, AnimatedSprite frame layout and limits, and ParticleSystem
 * bursts, drift, colours and clipping. Tests that change statics, the key mask and the locale, set
 * them back in finally blocks so later tests start from the same state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the key mask, the text tables, the sprite frames and the particles.
 */
public class CoreRulesTest
{
	@Before
	public void phone() throws Exception
	{
		Phone.start();
	}

	@Test
	public void gameKeysKeepEveryHeldKeyAsItsBits()
	{
		try
		{
			// Each press returns the whole mask of keys still held, so the expected values gather
			// bits press by press and a release returns only what is left.
			GameKeys.keyState = 0;
			// 5 is both fire and a digit
			assertEquals(0x10 | 1 << 10, GameKeys.pressKey(Canvas.KEY_NUM5));
			assertEquals(0x10 | 1 << 10 | 1, GameKeys.pressKey(Phone.UP));
			assertEquals(1, GameKeys.releaseKey(Canvas.KEY_NUM5));
			assertEquals(1 | 1 << 7, GameKeys.pressKey(Canvas.KEY_NUM2));
			// letting go of the arrow clears the up bit that 2 holds too
			assertEquals(1 << 7, GameKeys.releaseKey(Phone.UP));
			// Seven presses are OR-ed so one assertion checks that each of those keys adds its own
			// bit to the mask still holding 2's bit.
			assertEquals(1 << 7 | 0x8000 | 0x10000 | 0x20000 | 0x40000 | 4 | 8 | 2,
					GameKeys.pressKey(Canvas.KEY_STAR) | GameKeys.pressKey(Canvas.KEY_POUND) | GameKeys.pressKey(Phone.SOFT_LEFT)
					| GameKeys.pressKey(Phone.SOFT_RIGHT) | GameKeys.pressKey(Phone.LEFT) | GameKeys.pressKey(Phone.RIGHT) | GameKeys.pressKey(Phone.DOWN));
			assertFalse(GameKeys.isKeyUp(0));
			assertTrue(GameKeys.isKeyFire(Phone.FIRE) && GameKeys.isKeyFire(Canvas.KEY_NUM5) && !GameKeys.isKeyFire(Canvas.KEY_NUM6));
		}
		finally
		{
			GameKeys.keyState = 0;
		}
	}

	@Test
	public void localizerAnswersOnlyInItsLocaleAndRange()
	{
		int locale = Localizer.getLocale();
		try
		{
			// Both out-of-range locales are refused and leave the current one unchanged, while 1
			// and 4 are accepted below.
			assertFalse(Localizer.setLocale(-1));
			assertFalse(Localizer.setLocale(5));
			assertEquals(locale, Localizer.getLocale());
			assertTrue(Localizer.setLocale(1));
			assertEquals("de", Localizer.getSecondaryText());
			Localizer german = Localizer.load("main");
			assertEquals("main_de", german.baseName);
			assertEquals("Spielen", german.getText(3));
			// A bundle keeps the locale it was loaded in: after the switch, the German bundle
			// answers a fixed marker instead of its text.
			assertTrue(Localizer.setLocale(4));
			assertEquals("wrong locale", german.getText(3));
			// the language names answer in every locale
			assertEquals("Deutsch", Localizer.getTextAt(1));
			Localizer spanish = Localizer.load("main");
			// Ids 34, -1 and 0 all give the same marker, while 29 is inside the Spanish table.
			assertEquals("no text", spanish.getText(34));
			assertEquals("no text", spanish.getText(-1));
			assertEquals("no text", spanish.getText(0));
			assertEquals("S\u00ed", spanish.getText(29));
		}
		finally
		{
			Localizer.setLocale(locale);
		}
	}

	/**
	 * Reads one pixel and drops its alpha so it compares with the 24-bit cell colours.
	 */
	private static int colour(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void animatedSpriteLaysFramesAcrossRowsAndKeepsItsFramePastTheLimit()
	{
		// 100 x 40 of 32 x 20 cells: three a row, two rows; cell k coloured k + 1
		int[] rgb = new int[100 * 40];
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 100; x++)
				rgb[y * 100 + x] = 0xFF000000 | (x < 96 ? y / 20 * 3 + x / 32 + 1 : 0xFFFFFF);
		// Frames run along each row first, so frame k is column k % 3, row k / 3; frame 4 is
		// column 1, row 1, coloured 3 * 1 + 1 + 1 = 5.
		AnimatedSprite sprite = new AnimatedSprite(Image.createRGBImage(rgb, 100, 40, false), 32, 20);
		Image screen = Image.createImage(40, 30);
		Graphics g = screen.getGraphics();
		sprite.setPosition(4, 5);
		sprite.setFrame(4);
		sprite.paint(g);
		// Placed at 4, 5, the 32 x 20 frame covers 4..35 across and 5..24 down, so both corner
		// pixels take its colour.
		assertEquals(5, colour(screen, 4, 5));
		assertEquals(5, colour(screen, 35, 24));
		sprite.setFrame(5);
		sprite.paint(g);
		assertEquals(6, colour(screen, 20, 15));
		// Only six frames fit, so frame 6 is past the limit and the sprite keeps drawing frame 5.
		sprite.setFrame(6);
		sprite.paint(g);
		assertEquals(6, colour(screen, 20, 15));
	}

	@Test
	public void animatedSpritePaintsFramesPast127AndNothingFromAnImageSmallerThanAFrame()
	{
		// 200 frames of 1 x 1, frame k coloured k + 1
		int[] rgb = new int[200];
		for (int k = 0; k < 200; k++)
			rgb[k] = 0xFF000000 | k + 1;
		AnimatedSprite sprite = new AnimatedSprite(Image.createRGBImage(rgb, 200, 1, false), 1, 1);
		Image screen = Image.createImage(4, 4);
		Graphics g = screen.getGraphics();
		sprite.setFrame(130);
		sprite.paint(g);
		assertEquals(131, colour(screen, 0, 0));
		// A 10 x 10 image holds no 32 x 20 frame, so painting it leaves the pixel from frame 130
		// untouched.
		new AnimatedSprite(Image.createImage(10, 10), 32, 20).paint(g);
		assertEquals(131, colour(screen, 0, 0));
	}

	private static Particle[] run(ParticleSystem system, int updates) throws Exception
	{
		for (int i = 0; i < updates; i++)
		{
			Thread.sleep(2);
			system.update();
		}
		return (Particle[]) Phone.get(system, "particles");
	}

	private static ParticleSystem burst(int direction, int drift)
	{
		// The direction range is a single value, so every particle of a burst takes the same
		// heading and exact positions can be asserted.
		ParticleSystem system = new ParticleSystem(4);
		system.setDirectionRange(direction, direction);
		system.setDrift(drift);
		system.configure(0, 4);
		system.setBursts(2);
		system.setScale(2000);
		return system;
	}

	@Test
	public void particleBurstsCountDownToTheirEndAndMoveInTheirRange() throws Exception
	{
		ParticleSystem right = burst(0, 0);
		Particle[] particles = run(right, 1);
		// One update fires the first of the two bursts; ten more use up the second, after which
		// every particle is still active at 20, 0.
		assertEquals(1, right.burstsLeft);
		particles = run(right, 10);
		assertEquals(0, right.burstsLeft);
		for (Particle p : particles)
		{
			assertEquals(1, p.active);
			assertEquals(20, p.x);
			assertEquals(0, p.y);
		}
		// the range drifts before each burst: a quarter turn from right is up
		for (Particle p : run(burst(0, 64), 11))
		{
			assertEquals(0, p.x);
			assertEquals(-20, p.y);
		}
	}

	@Test
	public void unlitParticlesTakeTheirColourFromTheBackColours() throws Exception
	{
		ParticleSystem system = burst(0, 0);
		// colours in sequence, one a tick: age 1 takes the second
		system.setColors(new int[]{0x0000FF}, new int[]{0xFF0000, 0x00FF00}, 2, 1);
		// sparkling particles turn unlit on their next tick
		for (Particle p : run(system, 1))
			p.wobble = 1;
		for (Particle p : run(system, 1))
			assertFalse(p.isLit());
		Image screen = Image.createImage(40, 40);
		system.setEmitterPosition(20, 20);
		system.render(screen.getGraphics());
		// Two pixels right of the emitter, the unlit particle shows the second back colour.
		assertEquals(0x00FF00, colour(screen, 22, 20));
	}

	@Test
	public void particleClipBoxStopsParticlesAtItsEdge() throws Exception
	{
		ParticleSystem clipped = burst(0, 0);
		// With this clip box every particle ends at x 8 after 21 updates, where the unclipped
		// burst reaches x 20.
		clipped.setClip(10, 10, 10, 10);
		for (Particle p : run(clipped, 21))
			assertEquals(8, p.x);
	}
}

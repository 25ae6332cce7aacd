import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the four events, each event made at 240 x 320 and painted frame by frame as
 * GameMain paints it, with its keys given through keyPressed.
 */
public class EventRulesTest
{
	private Graphics g;

	@Before
	public void phone() throws Exception
	{
		Phone.start();
		if (GameMain.textBundle == null)
			GameMain.textBundle = Localizer.load("main");
		g = Image.createImage(240, 320).getGraphics();
	}

	private static void set(Object owner, String name, int value) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(owner, value);
	}

	/** A kayak run made at 240 x 320, its art loaded and the key that starts it pressed */
	private static GameScene kayak()
	{
		GameScene kayak = new GameScene(240, 320);
		kayak.load();
		kayak.stop();
		kayak.keyPressed(Phone.FIRE);
		return kayak;
	}

	@Test
	public void kayakCountsTenGatesChargesEveryMissAndThenFinishes()
	{
		GameScene kayak = kayak();
		// 4 alone steers to the right bank, outside every gate
		for (int tick = 0; kayak.getState() != 4; tick++)
		{
			assertTrue(tick < 20000);
			kayak.keyPressed(Canvas.KEY_NUM4);
			kayak.paint(g);
			assertTrue(Phone.getInt(kayak, "gatesPassed") == 10 || Phone.getInt(kayak, "phase") < 3);
		}
		assertEquals(10, Phone.getInt(kayak, "gatesPassed"));
		assertEquals(10, Phone.getInt(kayak, "gatesMissed"));
		assertEquals(2000, Phone.getInt(kayak, "penaltyTicks"));
		assertEquals(6600, Phone.getInt(kayak, "distance"));
		assertEquals((Phone.getInt(kayak, "elapsedTicks") + 2000) / 2, kayak.getResults()[0]);
	}

	@Test
	public void kayakSplashStartsAtTheRockTheBoatHitsWhereverTheCameraIs() throws Exception
	{
		GameScene kayak = kayak();
		for (int tick = 0; Phone.getInt(kayak, "phase") != 2; tick++)
		{
			assertTrue(tick < 2000);
			kayak.paint(g);
		}
		// the rock right under the boat
		set(kayak, "rockX", Phone.getInt(kayak, "playerX"));
		set(kayak, "rockY", Phone.getInt(kayak, "playerY"));
		kayak.paint(g);
		ParticleSystem splash = ((ParticleSystem[]) Phone.get(kayak, "splashes"))[0];
		assertNotNull(splash);
		int cameraX = Phone.getInt(kayak, "cameraX");
		assertTrue(cameraX != 0);
		assertEquals(Phone.getInt(kayak, "rockX") + cameraX, Phone.getInt(splash, "emitterX"));
	}

	/** A diving round with the shown key pressed at the given frame of each step, 0 for never */
	private int[] dive(int pressAt)
	{
		DivingScene diver = new DivingScene(240, 320);
		diver.load();
		diver.start();
		diver.keyPressed(Phone.FIRE);
		for (int tick = 0; diver.getState() != 4; tick++)
		{
			assertTrue(tick < 5000);
			diver.paint(g);
			if (pressAt > 0 && Phone.getInt(diver, "phase") == 3 && Phone.getInt(diver, "stepFrame") == pressAt)
			{
				int entry = ((int[]) Phone.get(diver, "jumpSequence"))[Phone.getInt(diver, "sequenceIndex") + 1];
				int key = (entry & 0x04) != 0 ? Phone.FIRE : (entry & 0x10) != 0 ? Phone.RIGHT : (entry & 0x40) != 0 ? Phone.LEFT
						: (entry & 0x08) != 0 ? Phone.UP : Phone.DOWN;
				if ((entry & 2) == 0)
					diver.keyPressed(key);
			}
		}
		int[] scores = (int[]) Phone.get(diver, "scores");
		assertEquals(scores[0] + scores[1] + scores[2], diver.getResults()[0]);
		return scores;
	}

	@Test
	public void divingPaysTheKeyOnTheMarkBestAndScoresTheRoundFromTheAverage()
	{
		// on the mark every key is worth 100, the most: 6.0 less up to 0.4 a judge
		for (int score : dive(5))
			assertTrue(score >= 56 && score <= 60);
		// two frames early 75: 4.5 give or take 0.4
		for (int score : dive(3))
			assertTrue(score >= 41 && score <= 49);
		for (int score : dive(0))
			assertTrue(score >= 0 && score <= 4);
	}

	/** Throws once, stopping the aim when |aimMeter| is in aimFrom..aimTo and the power at |powerMeter| power; returns the score */
	private int shoot(BasketScreen basket, int aimFrom, int aimTo, int powerAt)
	{
		boolean flown = false;
		for (int tick = 0; !flown || Phone.getInt(basket, "ballState") != 0; tick++)
		{
			assertTrue(tick < 400);
			basket.paint(g);
			flown |= Phone.getInt(basket, "ballState") != 0;
			int aim = Math.abs(Phone.getInt(basket, "aimMeter"));
			int power = Math.abs(Phone.getInt(basket, "powerMeter"));
			switch (Phone.getInt(basket, "shotState"))
			{
				case 0:
					if (aim >= aimFrom && aim <= aimTo)
						basket.keyPressed(Phone.FIRE);
					break;
				case 1:
					if (power == powerAt)
						basket.keyPressed(Phone.FIRE);
					break;
				case 3:
					if (Phone.getInt(basket, "swayOffset") == -3)
					{
						GameKeys.pressKey(Phone.FIRE);
						basket.keyPressed(Phone.FIRE);
					}
					break;
				case 4:
					// let go of fire high in the jump
					if (Phone.getInt(basket, "animIndex") == 8)
						GameKeys.releaseKey(Phone.FIRE);
					break;
			}
		}
		return basket.getResults()[0];
	}

	@Test
	public void basketballScoresAStraightThrowWithBonusTimeAndMissesWithSpin()
	{
		BasketScreen basket = new BasketScreen(240, 320);
		basket.load();
		basket.start();
		try
		{
			assertEquals(1, shoot(basket, 4, 6, 4));
			assertNotNull("confetti for the bonus", Phone.get(basket, "leftConfetti"));
			// the bonus held the clock and gave 75 ticks back
			assertEquals(1000 + 75 + 9, Phone.getInt(basket, "timeLeft") + Phone.getInt(basket, "frameCount"));
			assertEquals(1, shoot(basket, 10, 10, 4));
			// straight but too flat, the ball comes down 84% of the way and stays where it fell
			assertEquals(1, shoot(basket, 4, 6, 9));
			assertEquals(84, Phone.getInt(basket, "lastResult"));
			assertEquals(25, Phone.getInt(basket, "lastFrame"));
		}
		finally
		{
			GameKeys.keyState = 0;
		}
	}

	/** A bout made and painted to the end of its countdown, both fencers standing still */
	private WhackGameScreen bout()
	{
		WhackGameScreen bout = new WhackGameScreen(240, 320);
		bout.load();
		bout.start();
		for (int tick = 0; Phone.getInt(bout, "phase") != 2; tick++)
		{
			assertTrue(tick < 100);
			bout.paint(g);
		}
		return bout;
	}

	private void paint(WhackGameScreen bout, int frames)
	{
		for (int i = 0; i < frames; i++)
			bout.paint(g);
	}

	@Test
	public void fencingStepsInAndBackOutOfReach()
	{
		WhackGameScreen bout = bout();
		int x = Phone.getInt(bout, "playerX");
		bout.keyPressed(Canvas.KEY_NUM6);
		paint(bout, 6);
		assertEquals(x + 9, Phone.getInt(bout, "playerX"));
		bout.keyPressed(Canvas.KEY_NUM4);
		paint(bout, 6);
		assertEquals(x, Phone.getInt(bout, "playerX"));
		assertEquals(0, bout.getResults()[0]);
	}

	@Test
	public void fencingHitsScoreThreeOnALitPartAndABlockStopsThem() throws Exception
	{
		// 88 px apart the opponent attacks high at once
		WhackGameScreen bout = bout();
		set(bout, "enemyX", Phone.getInt(bout, "playerX") + 88);
		paint(bout, 11);
		assertEquals(-3, bout.getResults()[0]);

		bout = bout();
		set(bout, "enemyX", Phone.getInt(bout, "playerX") + 88);
		paint(bout, 1);
		bout.keyPressed(Canvas.KEY_NUM1);
		paint(bout, 10);
		assertEquals(0, Phone.getInt(bout, "enemyScore"));
		assertEquals(0, Phone.getInt(bout, "score"));

		// striking first, the player's middle attack lands
		bout = bout();
		set(bout, "enemyX", Phone.getInt(bout, "playerX") + 88);
		paint(bout, 1);
		bout.keyPressed(Canvas.KEY_NUM6);
		paint(bout, 4);
		assertEquals(3, bout.getResults()[0]);
	}
}

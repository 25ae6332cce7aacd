import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Each event played through GameMain from the selection over two rounds to the results, and the
 * pause, continue and quit of an event. Frames run at 10 ms instead of 50 to keep the suite short.
 */
public class EventPlayTest
{
	interface Hands
	{
		/** The key to press on this turn, or 0 */
		int key(int turn);
	}

	/**
	 * Plays the event on the given row of the selection: every round's popup and result is taken
	 * with fire, the hands play the rounds. Returns the standings, best first.
	 */
	private static int[] playToResults(int row, Class<?> kind, long ms, Hands hands) throws Exception
	{
		Phone.toMainMenu();
		GameMain.frameRate = 10;
		try
		{
			Phone.press(Phone.FIRE);
			for (int i = 0; i < row; i++)
				Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			assertEquals(2, GameCanvas.screen);
			Playable event = (Playable) Phone.get(GameMain.class, "event");
			assertTrue(kind.isInstance(event));
			int popups = 0;
			long end = System.currentTimeMillis() + ms;
			for (int turn = 0; GameCanvas.screen != 50; turn++)
			{
				assertTrue("results within " + ms + " ms", System.currentTimeMillis() < end);
				if ((Boolean) Phone.get(GameMain.class, "popupVisible"))
				{
					assertEquals(GameMain.textBundle.getText(24 + row), Phone.get(GameMain.class, "popupText"));
					popups++;
					Phone.press(Phone.FIRE);
				}
				else if (event.getState() == 4)
					Phone.press(Phone.FIRE);
				else
				{
					int key = hands.key(turn);
					if (key != 0)
					{
						Init.canvas.keyPressed(key);
						Init.canvas.keyReleased(key);
					}
					Thread.sleep(15);
				}
			}
			assertEquals(2, popups);
			assertEquals(2, Phone.getInt(GameMain.class, "roundsPlayed"));
			int[] totals = (int[]) Phone.get(GameMain.class, "totals");
			int[] ranking = ((int[]) Phone.get(GameMain.class, "ranking")).clone();
			int[] who = ranking.clone();
			Arrays.sort(who);
			assertEquals("each of the six once", "[0, 1, 2, 3, 4, 5]", Arrays.toString(who));
			// Kayak times rank the lowest first, every other event's results the highest first.
			for (int i = 0; i < 5; i++)
				assertTrue(Arrays.toString(totals), row == 1 ? totals[ranking[i]] <= totals[ranking[i + 1]] : totals[ranking[i]] >= totals[ranking[i + 1]]);
			// frames repaint every 10 ms, so a single read may fall in the middle of one
			Phone.waitFor("the results panel", 2000, () -> Phone.pixel(12, 160) == 0x404040);
			Phone.press(Phone.FIRE);
			assertEquals(1, GameCanvas.screen);
			assertEquals(2, GameCanvas.screenMode);
			assertNull(Phone.get(GameMain.class, "event"));
			return ranking;
		}
		finally
		{
			GameMain.frameRate = 50;
		}
	}

	@Test
	public void divingIdleDiverEndsLastOfTheScoresRankedHighestFirst() throws Exception
	{
		int[] ranking = playToResults(0, DivingScene.class, 60000, turn -> 0);
		assertEquals(0, ranking[5]);
	}

	@Test
	public void kayakPaddlesTwoRunsToTimesRankedLowestFirst() throws Exception
	{
		// 4 and 6 in turn paddle straight on
		playToResults(1, GameScene.class, 60000, turn -> turn % 2 == 0 ? 52 : 54);
	}

	@Test
	public void basketballPlaysTwoTimedRoundsWithItsThrowKey() throws Exception
	{
		playToResults(2, BasketScreen.class, 90000, turn -> turn % 8 == 0 ? 53 : 0);
	}

	@Test
	public void fencingPlaysTwoBoutsWithItsKeys() throws Exception
	{
		final int[] keys = {54, 51, 57, 49, 52, 55};
		playToResults(3, WhackGameScreen.class, 60000, turn ->
		{
			// each bout's clock of a minute is moved on to its last five seconds
			try
			{
				Object bout = Phone.get(GameMain.class, "event");
				java.lang.reflect.Field clock = bout.getClass().getDeclaredField("elapsedMs");
				clock.setAccessible(true);
				if (Phone.getInt(bout, "phase") == 2 && clock.getLong(bout) < 55000)
					clock.setLong(bout, 55000);
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
			return turn % 4 == 0 ? keys[turn / 4 % 6] : 0;
		});
	}

	@Test
	public void pauseKeepsTheEventWhereItStoodAndQuitDisposesIt() throws Exception
	{
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the round popup", 5000, () -> (Boolean) Phone.get(GameMain.class, "popupVisible"));
		Phone.press(Phone.FIRE);
		Playable kayak = (Playable) Phone.get(GameMain.class, "event");
		Phone.waitFor("the intro to scroll", 5000, () -> Phone.getInt(kayak, "sceneIntroOffset") < 400);

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, GameCanvas.screen);
		assertEquals(1, GameCanvas.screenMode);
		int stood = Phone.getInt(kayak, "sceneIntroOffset");
		assertEquals(1, Phone.getInt(kayak, "paused"));
		Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.screen);
		assertEquals(0, Phone.getInt(kayak, "paused"));
		Phone.waitFor("the intro to go on", 5000, () -> Phone.getInt(kayak, "sceneIntroOffset") < stood);
		assertTrue(Phone.getInt(kayak, "sceneIntroOffset") > stood - 100);

		Init.canvas.hideNotify();
		Phone.waitFor("the pause on hiding", 2000, () -> GameCanvas.screen == 1);
		assertEquals(1, GameCanvas.screenMode);
		assertEquals(1, Phone.getInt(kayak, "paused"));
		Init.canvas.showNotify();

		for (int i = 0; i < 3; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, GameCanvas.screen);
		assertEquals(2, GameCanvas.screenMode);
		assertEquals(0, GameCanvas.gameStarted);
		assertEquals(7, kayak.getState());
		assertNull(Phone.get(GameMain.class, "event"));
	}
}

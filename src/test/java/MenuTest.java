/*
 * Drives the running MIDlet with Phone.press and reads GameCanvas's statics: screen (1 the menu, 3
 * help, 12 the language list, 17 the exit question, 20 event selection, 2 a running event) and
 * screenMode. On screen 1 the test reads screenMode 2 as the main menu and 1 as the menu of a
 * paused event; on screen 20 screenMode is the chosen event. Each test begins with
 * Phone.toMainMenu, so none depends on what an earlier one left. Soft-key labels are found by
 * reading one screen pixel and comparing it with BACKGROUND or LABEL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The menus, the language list, the questions, help, the soft-key labels and the menu tune, played
 * through the running MIDlet.
 */
public class MenuTest
{
	/**
	 * RGB colours as Phone.pixel returns them, alpha masked off.
	 */
	private static final int BACKGROUND = 0x3598a6, LABEL = 0x63bac6;

	private static void choose(int row) throws Exception
	{
		// Rows are counted from wherever the cursor stands, so callers rely on the menu being on
		// its top row.
		for (int i = 0; i < row; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	/** Takes a row of the menu, checks the screen it opens, leaves that with the key and checks the menu's mode */
	private static void visit(int row, int screen, int leaveKey, int mode) throws Exception
	{
		choose(row);
		assertEquals(screen, GameCanvas.screen);
		Phone.press(leaveKey);
		// Leaving each screen returns to the menu, and the mode shows whether it is the main menu
		// or the paused one.
		assertEquals(1, GameCanvas.screen);
		assertEquals(mode, GameCanvas.screenMode);
	}

	/** The sound row turns the sound over and, taken again, back */
	private static void toggleSound() throws Exception
	{
		// Sound is kept as 0 or 1, so 1 - muted is the flipped value.
		int muted = GameCanvas.soundMuted;
		choose(2);
		assertEquals(1 - muted, GameCanvas.soundMuted);
		// The cursor is still on the sound row, so fire alone toggles it back.
		Phone.press(Phone.FIRE);
		assertEquals(muted, GameCanvas.soundMuted);
		assertEquals(1, GameCanvas.screen);
	}

	@Test
	public void mainMenuRowsLeadToHelpSoundLanguagePlayAndExit() throws Exception
	{
		Phone.toMainMenu();
		// Rows 1 help, 3 language list, 0 event selection and 4 exit question, each counted from
		// the top, so every exit must leave the cursor back on row 0; event selection leaves with
		// the right soft key, the exit question with the left one (No).
		visit(1, 3, Phone.FIRE, 2);
		toggleSound();
		Phone.toMainMenu();
		visit(3, 12, Phone.FIRE, 2);
		visit(0, 20, Phone.SOFT_RIGHT, 2);
		visit(4, 17, Phone.SOFT_LEFT, 2);
	}

	@Test
	public void eventSelectionMovesWithinTheFourEventsAndStartsTheChosenOne() throws Exception
	{
		Phone.toMainMenu();
		choose(0);
		assertEquals(20, GameCanvas.screen);
		assertEquals(1, GameCanvas.screenMode);
		// The selection stops at both ends: up from 1 stays 1, and five downs stop at 4.
		Phone.press(Phone.UP);
		assertEquals(1, GameCanvas.screenMode);
		for (int i = 0; i < 5; i++)
			Phone.press(Phone.DOWN);
		assertEquals(4, GameCanvas.screenMode);
		// Two ups from 4 choose event 2, which starts a GameScene with the main menu as its back
		// target.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.screen);
		assertEquals(1, GameCanvas.backTarget);
		assertTrue(Phone.get(GameMain.class, "event") instanceof GameScene);
		Phone.toMainMenu();
	}

	@Test
	public void pausedEventMenuOffersContinueHelpSoundQuitAndExit() throws Exception
	{
		Phone.toMainMenu();
		choose(0);
		// Fire on event 1 starts it; the left soft key during the round's popup pauses it and
		// opens the paused menu.
		Phone.press(Phone.FIRE);
		Phone.waitFor("the diving round popup", 5000, () -> (Boolean) Phone.get(GameMain.class, "popupVisible"));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(1, GameCanvas.screen);
		assertEquals(1, GameCanvas.screenMode);

		// The paused menu keeps mode 1 after help and the exit question.
		visit(1, 3, Phone.FIRE, 1);
		visit(4, 17, Phone.SOFT_LEFT, 1);
		toggleSound();

		// Two ups from the sound row reach row 0, Continue, which resumes the event unpaused with
		// subState 0.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.screen);
		assertEquals(0, Phone.getInt(GameCanvas.class, "subState"));
		assertEquals(Boolean.FALSE, Phone.get(Phone.get(GameMain.class, "event"), "paused"));
		Phone.toMainMenu();
		// Leaving for the main menu quits the paused event and drops it.
		assertNull(Phone.get(GameMain.class, "event"));
	}

	@Test
	public void languageListChoosesAmongFiveAndReloadsTheTexts() throws Exception
	{
		Phone.toMainMenu();
		choose(3);
		assertEquals(12, GameCanvas.screen);
		String[] names = {"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
		for (int i = 0; i < 5; i++)
			assertEquals(names[i], Localizer.getTextAt(i));
		// The right label sits flush with the screen's right edge.
		assertEquals(240, GameCanvas.rightLabelX + GameCanvas.rightLabelWidth);
		Phone.waitFor("the OK label", 500, () -> Phone.pixel(GameCanvas.rightLabelX, GameCanvas.rightLabelY + GameCanvas.rightLabelHeight / 2) == LABEL);
		// Up on the first language stays there; two downs reach index 2.
		Phone.press(Phone.UP);
		assertEquals(0, GameCanvas.language);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(2, GameCanvas.language);
		// The right soft key confirms and reloads the texts from the French bundle.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, GameCanvas.screen);
		assertEquals("main_fr", GameCanvas.bundle.baseName);
		assertEquals("Jouer", GameCanvas.bundle.getText(3));

		// Two steps up return to English, so later tests read English texts.
		Phone.chooseLanguage(-2);
		assertEquals("main_en", GameCanvas.bundle.baseName);
	}

	@Test
	public void exitQuestionIsCentredWithNoOnTheLeftAndYesOnTheRight() throws Exception
	{
		Phone.toMainMenu();
		choose(4);
		assertEquals(17, GameCanvas.screen);
		Phone.waitFor("the left label", 500, () -> Phone.pixel(0, GameCanvas.leftLabelY + GameCanvas.leftLabelHeight / 2) == LABEL);
		Phone.waitFor("the right label", 500, () -> Phone.pixel(239, GameCanvas.rightLabelY + GameCanvas.rightLabelHeight / 2) == LABEL);
		// the question's text, white, spans columns that mirror each other about the centre
		int left = 240, right = -1, top = 320, bottom = -1;
		// The rows above the labels, scanned for the question's white text.
		for (int y = 0; y < GameCanvas.leftLabelY; y++)
			for (int x = 0; x < 240; x++)
				if (Phone.pixel(x, y) == 0xffffff)
				{
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
		assertTrue("text drawn", right > left);
		// Equal side margins within 2 px: left 40 and right 199 give 40 and 239 - 199 = 40.
		assertTrue(Math.abs(left - (239 - right)) <= 2);
		// Roughly centred vertically in the area above the labels, allowing one label height plus
		// 4 px.
		assertTrue(Math.abs(top - (GameCanvas.leftLabelY - 1 - bottom)) <= GameCanvas.leftLabelHeight + 4);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(1, GameCanvas.screen);
	}

	@Test
	public void helpWrapsItsTextAndScrollsByLineAndPage() throws Exception
	{
		Phone.toMainMenu();
		choose(1);
		assertEquals(3, GameCanvas.screen);
		// Waits until the help text has been laid out.
		Phone.waitFor("the help text", 2000, () -> GameCanvas.textPanel.contentHeight > 0);
		TextPanel panel = GameCanvas.textPanel;
		for (int i = 0; i < panel.lines.size(); i++)
			assertTrue(panel.font.stringWidth((String) panel.lines.elementAt(i)) <= 232);
		int page = panel.visibleLines;
		// last is the highest top line, where the final page fills the view.
		int last = panel.lines.size() - page;
		assertTrue("more than a page", last > 1);
		Phone.press(Phone.UP);
		assertEquals(0, Phone.getInt(panel, "topLine"));
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.getInt(panel, "topLine"));
		Phone.press(Phone.RIGHT);
		assertEquals(Math.min(1 + page, last), Phone.getInt(panel, "topLine"));
		// Enough presses to hit the end however long the text is; further presses stay at last.
		for (int i = 0; i <= last / page; i++)
			Phone.press(Phone.RIGHT);
		assertEquals(last, Phone.getInt(panel, "topLine"));
		Phone.press(Phone.LEFT);
		assertEquals(Math.max(0, last - page), Phone.getInt(panel, "topLine"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, GameCanvas.screen);
	}

	@Test
	public void softKeyLabelSlidesOutOfSightAfterSevenAndAHalfSeconds() throws Exception
	{
		Phone.toMainMenu();
		choose(1);
		long pressed = System.currentTimeMillis();
		Phone.press(Phone.DOWN);
		int x = GameCanvas.rightLabelX, y = GameCanvas.rightLabelY + GameCanvas.rightLabelHeight / 2;
		Phone.waitFor("the label", 500, () -> Phone.pixel(x, y) == LABEL);
		// Sleeps until 6.3 s after the key, when the label must still show.
		Thread.sleep(Math.max(0, 6300 - (System.currentTimeMillis() - pressed)));
		Phone.waitFor("the label still", 200, () -> Phone.pixel(x, y) == LABEL);
		// Allows 7.5 s, then 125 ms for each pixel of the label's height, then 2 s of slack,
		// counted from the key press.
		Phone.waitFor("the label to slide away", 7500 + 125 * GameCanvas.rightLabelHeight + 2000 - (System.currentTimeMillis() - pressed),
				() -> Phone.pixel(x, y) == BACKGROUND);
		// The label must not be gone before 7.5 s.
		assertTrue(System.currentTimeMillis() - pressed > 7500);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void menuTuneLoopsOnTheMenuStopsForAnEventAndIsSilentWhenOff() throws Exception
	{
		Phone.toMainMenu();
		// Turns the sound on if an earlier test left it off.
		if (GameCanvas.soundMuted == 1)
			choose(2);
		assertEquals(0, GameCanvas.soundMuted);
		assertTrue("the tune was made", GameCanvas.menuMusic >= 0);
		// menuMusic indexes the Player array the sound object holds.
		Player tune = ((Player[]) Phone.get(GameCanvas.sound, "players"))[GameCanvas.menuMusic];
		Phone.toMainMenu();
		Phone.waitFor("the tune", 2000, () -> tune.getState() == Player.STARTED);

		choose(0);
		// Starting an event stops the tune.
		Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.screen);
		assertNotEquals(Player.STARTED, tune.getState());

		Phone.toMainMenu();
		Phone.waitFor("the tune again", 2000, () -> tune.getState() == Player.STARTED);
		choose(2);
		assertEquals(1, GameCanvas.soundMuted);
		// Muting stops the tune, and it is still stopped 300 ms later, so it does not start again
		// by itself.
		assertNotEquals(Player.STARTED, tune.getState());
		Thread.sleep(300);
		assertNotEquals(Player.STARTED, tune.getState());
	}
}

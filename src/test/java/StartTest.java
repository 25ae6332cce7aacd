/*
 * Checks the first start's order of screens, as Phone's watcher thread recorded it, and runs
 * SecondStart in a JVM of its own with the same records. The child reports through lines on its
 * output that begin "second start: ". This test sets French first, asserts what the child says,
 * then reads the Cfg record that the child's exit wrote, and switches back to English.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The first start, and a second start of the program in a JVM of its own that reads the settings
 * the first one saved.
 */
public class StartTest
{
	@Test
	public void firstStartShowsSplashThenBannersThenLanguageListAndSoundQuestion() throws Exception
	{
		Phone.start();
		List<Integer> screens = new ArrayList<Integer>();
		int bannersFrom = -1, bannersTo = -1;
		synchronized (Phone.seen)
		{
			for (int[] s : Phone.seen)
			{
				screens.add(s[0]);
				// bannersFrom ends as the time the banners were last entered and bannersTo as the
				// time the language list was last entered.
				if (s[0] == 11)
					bannersFrom = s[1];
				if (s[0] == 12)
					bannersTo = s[1];
			}
		}
		assertEquals("[0, 11, 12, 16, 1]", screens.subList(0, 5).toString());
		// three banners of 3 s each
		assertTrue("banners for " + (bannersTo - bannersFrom) + " ms", bannersTo - bannersFrom > 8500);
	}

	@Test
	public void secondStartAsksOnlyTheSoundQuestionInTheChosenLanguageAndExitSaves() throws Exception
	{
		Phone.toMainMenu();
		// French is chosen here so that its index is in the records before the child starts.
		Phone.chooseLanguage(2);
		assertEquals("main_fr", GameCanvas.bundle.baseName);
		String question = GameCanvas.bundle.getText(2);
		try
		{
			// Same Java, class path and user.home, so the child reads the records this JVM wrote.
			Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
					"-Duser.home=" + Phone.HOME.getPath(), "SecondStart").redirectErrorStream(true).start();
			List<String> said = new ArrayList<String>();
			BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream(), "UTF-8"));
			for (String line; (line = out.readLine()) != null;)
				if (line.startsWith("second start: "))
					said.add(line.substring(14));
			assertEquals(0, second.waitFor());
			assertEquals(3, said.size());
			// The first report is "banners " (8 characters) and then milliseconds; skipping them
			// with fire must take less than 3 s.
			assertTrue(said.get(0), Integer.parseInt(said.get(0).substring(8)) < 3000);
			// Only the sound question (16) appears, not the language list, and in French, locale
			// 2.
			assertEquals("screen 16, locale 2: " + question, said.get(1));
			assertEquals("destroyed", said.get(2));

			// the exit saved the sound that the second start answered Yes to
			DataInputStream record = new DataInputStream(new ByteArrayInputStream(GraphicsUtil.readRecord("Cfg")));
			assertEquals(1, record.readByte());
			// The int matches the language index 2 set above.
			assertEquals(2, record.readInt());
			assertEquals(0, record.readByte());
		}
		finally
		{
			// Restores English even when an assertion fails.
			Phone.chooseLanguage(-2);
		}
		assertEquals("main_en", GameCanvas.bundle.baseName);
	}
}

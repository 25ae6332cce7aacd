import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.microemu.app.Headless;

/**
 * StartTest's second start, in a JVM of its own with the first start's records: skips the banners
 * with a key, tells the question asked and its language, answers Yes and leaves through Exit.
 */
public class SecondStart
{
	public static void main(String[] args) throws Exception
	{
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		Headless.main(Phone.hostArgs());
		Phone.waitFor("the banners", 30000, () -> GameCanvas.screen == 11);
		long banners = System.currentTimeMillis();
		while (GameCanvas.screen == 11)
		{
			Init.canvas.keyPressed(Phone.FIRE);
			Init.canvas.keyReleased(Phone.FIRE);
			Thread.sleep(300);
		}
		out.println("second start: banners " + (System.currentTimeMillis() - banners));
		Phone.waitFor("a question", 5000, () -> GameCanvas.screen == 16 || GameCanvas.screen == 12);
		out.println("second start: screen " + GameCanvas.screen + ", locale " + Localizer.getLocale() + ": "
				+ GameCanvas.textPanel.paragraphs.elementAt(0));
		Phone.press(Phone.SOFT_RIGHT);
		for (int i = 0; i < 4; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Init.canvas.keyPressed(Phone.SOFT_RIGHT);
		Phone.waitFor("the end", 5000, () -> Init.canvas == null);
		out.println("second start: destroyed");
		System.exit(0);
	}
}

import javax.microedition.lcdui.Display;

/**
 * Keeps the MIDlet's Display.
 */
public final class ScreenHelper
{
	public Display display;

	public ScreenHelper(Display display)
	{
		this.display = display;
	}
}

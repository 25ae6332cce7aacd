import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paragraphs of text, laid out into lines by GraphicsUtil.layoutPanel and shown a page at a time.
 */
public final class TextPanel
{
	Vector paragraphs = new Vector();
	Vector lines = new Vector();
	Font font;
	int width;
	int height;
	int lineHeight = 1;
	int visibleLines = 1;
	private int topLine;
	/** Pixels of the laid-out text */
	public int contentHeight;

	public final void clear()
	{
		paragraphs.removeAllElements();
		lines.removeAllElements();
		topLine = 0;
		contentHeight = 0;
	}

	public final void appendText(String s)
	{
		paragraphs.addElement(s);
	}

	/**
	 * Draws the visible lines. Each line is centred on the width when centreX is set, and a block
	 * shorter than the panel is centred on the height when centreY is set. The text is laid out
	 * again when the font has changed since the last layout.
	 */
	public final void draw(Graphics g, boolean centreX, boolean centreY)
	{
		if (font != GraphicsUtil.getFont(g))
			GraphicsUtil.layoutPanel(this, width, height);
		int count = Math.min(visibleLines, lines.size() - topLine);
		int y = 0;
		if (centreY && count < visibleLines)
			y = (height - lineHeight - count * lineHeight) / 2;
		for (int i = 0; i < count; i++)
		{
			String line = (String) lines.elementAt(topLine + i);
			GraphicsUtil.drawString(g, line, centreX ? 0 : 4, y + i * lineHeight, centreX ? Graphics.HCENTER : 0);
		}
	}

	/**
	 * Moves the first visible line by the given count, kept within the text.
	 */
	public final void scroll(int count)
	{
		int top = Math.max(0, Math.min(topLine + count, lines.size() - visibleLines));
		if (top != topLine)
			GameCanvas.needsRepaint = true;
		topLine = top;
	}

	public final void pageBack()
	{
		scroll(-visibleLines);
	}

	public final void pageForward()
	{
		scroll(visibleLines);
	}
}

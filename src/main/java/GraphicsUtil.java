import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static drawing, font, resource and record helpers. One instance, GameCanvas.assets, holds the
 * images that GameMain draws from.
 */
public final class GraphicsUtil
{
	private static Canvas canvas;
	private static Font font = Font.getDefaultFont();

	public Image icons;
	public Image popups;

	public GraphicsUtil()
	{
		reloadAssets();
	}

	public final void reloadAssets()
	{
		icons = loadImage("/icons");
		popups = loadImage("/popups");
	}

	public static void initGraphics(Canvas c)
	{
		canvas = c;
	}

	// HCENTER makes x an offset from centring w on the canvas width, VCENTER y likewise on its
	// height. Any other anchor bit leaves x, y as the top left corner.
	private static int anchorX(int x, int w, int anchor)
	{
		return (anchor & Graphics.HCENTER) != 0 ? x + (canvas.getWidth() - w) / 2 : x;
	}

	private static int anchorY(int y, int h, int anchor)
	{
		return (anchor & Graphics.VCENTER) != 0 ? y + (canvas.getHeight() - h) / 2 : y;
	}

	public static Font createFont(int face, int style, int size)
	{
		return Font.getFont(face, style, size);
	}

	public static void setFont(Graphics g, Font f)
	{
		setFont(f);
		g.setFont(font);
	}

	public static void setFont(Font f)
	{
		if (f != null)
			font = f;
	}

	public static Font getFont(Graphics g)
	{
		return font;
	}

	public static Font currentFont(Graphics g)
	{
		return font;
	}

	public static int stringWidth(Font f, String s)
	{
		return (f == null ? font : f).stringWidth(s);
	}

	public static int charWidth(Font f, char c)
	{
		return (f == null ? font : f).charWidth(c);
	}

	public static int fontHeight(Font f)
	{
		return (f == null ? font : f).getHeight();
	}

	public static int getFontHeight(Font f)
	{
		return fontHeight(f);
	}

	public static void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		g.setFont(font);
		g.drawString(s, anchorX(x, font.stringWidth(s), anchor), anchorY(y, font.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		drawString(g, s, x, y, anchor);
	}

	public static void drawChar(Graphics g, char c, int x, int y, int anchor)
	{
		g.setFont(font);
		g.drawChar(c, anchorX(x, font.charWidth(c), anchor), anchorY(y, font.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor)
	{
		g.drawImage(img, anchorX(x, img.getWidth(), anchor), anchorY(y, img.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
	}

	public static void setColor(Graphics g, int rgb)
	{
		g.setColor(rgb);
	}

	public static void setRgb(Graphics g, int r, int gr, int b)
	{
		g.setColor(r, gr, b);
	}

	public static void fillBackground(Graphics g, int rgb)
	{
		g.setColor(rgb);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH)
	{
		g.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Returns null when the resource is missing or can't be decoded.
	 */
	public static Image loadImage(String name)
	{
		try
		{
			return Image.createImage(name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Counts prefix0, prefix1, ... up to the first resource that is missing.
	 */
	public static int countImages(String prefix)
	{
		int n = 0;
		InputStream in;
		while ((in = GraphicsUtil.class.getResourceAsStream(prefix + n)) != null)
		{
			try {in.close();} catch (Exception e) {}
			n++;
		}
		return n;
	}

	/**
	 * The resource's bytes as unsigned values 0..255, or null when it is missing.
	 */
	public static int[] loadData(String name)
	{
		InputStream in = GraphicsUtil.class.getResourceAsStream(name);
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			int b;
			while ((b = in.read()) >= 0)
				out.write(b);
			in.close();
		}
		catch (Exception e) {}
		byte[] bytes = out.toByteArray();
		int[] data = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = bytes[i] & 0xFF;
		return data;
	}

	/**
	 * Record 1 of the named record store, or null when there is none.
	 */
	public static byte[] readRecord(String name)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void writeRecord(String name, byte[] data) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try
		{
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	/**
	 * Wraps the panel's paragraphs into lines that fit w less a margin in the current font,
	 * breaking at spaces and '\n'. The bottom line of the height stays free for the soft-key
	 * labels.
	 */
	public static void layoutPanel(TextPanel panel, int w, int h)
	{
		Font f = font;
		Vector lines = new Vector();
		int maxW = w - 8;
		for (int p = 0; p < panel.paragraphs.size(); p++)
		{
			String text = (String) panel.paragraphs.elementAt(p);
			int start = 0;
			while (start <= text.length())
			{
				int nl = text.indexOf('\n', start);
				int end = nl < 0 ? text.length() : nl;
				String line = text.substring(start, end);
				// Breaks at the last space that fits; a word longer than the width is cut.
				while (f.stringWidth(line) > maxW)
				{
					int cut = line.length() - 1;
					while (cut > 0 && f.stringWidth(line.substring(0, cut)) > maxW)
						cut--;
					int space = line.lastIndexOf(' ', cut);
					if (space > 0)
						cut = space;
					else if (cut == 0)
						cut = 1;
					lines.addElement(line.substring(0, cut));
					line = line.substring(cut).trim();
				}
				lines.addElement(line);
				start = end + 1;
			}
		}
		panel.lines = lines;
		panel.font = f;
		panel.width = w;
		panel.height = h;
		panel.lineHeight = f.getHeight();
		panel.visibleLines = Math.max(1, h / panel.lineHeight - 1);
		panel.contentHeight = lines.size() * panel.lineHeight;
		panel.scroll(0);
	}

	public static void setSoundEnabled(boolean on)
	{
		GameCanvas.sound.setMuted(!on);
	}
}

/*
 * Checks three helpers on the emulated phone that Phone.start brings up once:
 * GraphicsUtil.drawImage's anchors, the line wrapping GraphicsUtil.layoutPanel applies to a
 * TextPanel, and GraphicsUtil's record store reads and writes. The drawing cases paint an
 * all-white 20 x 10 image on a black 240 x 320 image and compare the bounding box that white()
 * finds. The layout case joins the wrapped lines back together and checks that they rebuild the
 * text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that GraphicsUtil and TextPanel carry: anchors, wrapping and records; help's test
 * scrolls.
 */
public class HelperRulesTest
{
	@Before
	public void phone() throws Exception
	{
		Phone.start();
	}

	/** The bounds {left, top, right, bottom} of the white pixels of the image */
	private static int[] white(Image image)
	{
		int w = image.getWidth(), h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		// The box starts inverted, so the first white pixel sets all four sides; with no white
		// pixel, right stays below left.
		int[] box = {w, h, -1, -1};
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF)
			{
				// The array is row by row, so i % w is the column and i / w the row: with w 240, i
				// 481 is column 1, row 2.
				box[0] = Math.min(box[0], i % w);
				box[1] = Math.min(box[1], i / w);
				box[2] = Math.max(box[2], i % w);
				box[3] = Math.max(box[3], i / w);
			}
		return box;
	}

	private static int[] drawn(int x, int y, int anchor)
	{
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// Opaque white, so every pixel of the 20 x 10 image counts in white().
		int[] rgb = new int[20 * 10];
		java.util.Arrays.fill(rgb, 0xFFFFFFFF);
		GraphicsUtil.drawImage(g, Image.createRGBImage(rgb, 20, 10, false), x, y, anchor);
		return white(screen);
	}

	@Test
	public void centringAnchorsCentreOnTheCanvasAndOffsetByXAndY()
	{
		// Centred on the 240 x 320 canvas: left (240 - 20) / 2 = 110, top (320 - 10) / 2 = 155,
		// right 110 + 19 = 129, bottom 164; the next case moves that by x 5 and y -3.
		assertArrayEquals(new int[]{110, 155, 129, 164}, drawn(0, 0, Graphics.HCENTER | Graphics.VCENTER));
		assertArrayEquals(new int[]{115, 152, 134, 161}, drawn(5, -3, Graphics.HCENTER | Graphics.VCENTER));
		// the language list's 129 centres across only
		assertArrayEquals(new int[]{110, 7, 129, 16}, drawn(0, 7, 129));
		assertArrayEquals(new int[]{3, 7, 22, 16}, drawn(3, 7, Graphics.TOP | Graphics.LEFT));
		// Anchor 0 places the image exactly as TOP | LEFT does.
		assertArrayEquals(new int[]{3, 7, 22, 16}, drawn(3, 7, 0));
	}

	private static TextPanel laidOut(int lines, String... paragraphs)
	{
		TextPanel panel = new TextPanel();
		for (String p : paragraphs)
			panel.appendText(p);
		GraphicsUtil.setFont(Font.getDefaultFont());
		// Room for lines + 1 rows of the default font, 100 px wide.
		GraphicsUtil.layoutPanel(panel, 100, (lines + 1) * Font.getDefaultFont().getHeight());
		return panel;
	}

	@Test
	public void layoutWrapsAtSpacesAndNewLinesWithinTheWidth()
	{
		String text = "one two three four five six seven eight nine ten eleven twelve";
		TextPanel panel = laidOut(3, text, "a\nb");
		StringBuffer words = new StringBuffer();
		int n = panel.lines.size();
		for (int i = 0; i < n - 2; i++)
		{
			String line = (String) panel.lines.elementAt(i);
			// Each wrapped line of the first paragraph must measure at most 92 px.
			assertTrue(line, panel.font.stringWidth(line) <= 92);
			// Rejoining with single spaces must give the text back, so breaks fall only at spaces,
			// and each break drops its space.
			words.append(i > 0 ? " " : "").append(line);
		}
		assertTrue(n > 4);
		assertEquals(text, words.toString());
		// The newline in the second paragraph ends a line even though "a b" would fit.
		assertEquals("a", panel.lines.elementAt(n - 2));
		assertEquals("b", panel.lines.elementAt(n - 1));
		assertEquals(n * panel.lineHeight, panel.contentHeight);
	}

	@Test
	public void recordsRoundTripInRecordOne() throws Exception
	{
		assertNull(GraphicsUtil.readRecord("NoSuchStore"));
		GraphicsUtil.writeRecord("RoundTrip", new byte[]{1, 2, 3});
		assertArrayEquals(new byte[]{1, 2, 3}, GraphicsUtil.readRecord("RoundTrip"));
		// A second write replaces the record and does not add one, so the store keeps a single
		// record.
		GraphicsUtil.writeRecord("RoundTrip", new byte[]{9});
		assertArrayEquals(new byte[]{9}, GraphicsUtil.readRecord("RoundTrip"));
		RecordStore store = RecordStore.openRecordStore("RoundTrip", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}
}

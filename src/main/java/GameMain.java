import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The menus and the events: the main menu and the event selection, the rounds of the event being
 * played with their popup, and the results screen (50).
 */
public final class GameMain
{
	/** Milliseconds a frame while playing */
	public static int frameRate = 50;
	/** The main bundle as it was when the event started */
	public static Localizer textBundle;
	public static Font bigFont;
	public static Font smallFont;

	private static final int ROUNDS = 2;
	// Text numbers of the menu rows with an event paused (screenMode 1) and without one, and the
	// screen each row leads to. 10 toggles the sound and -1 quits the paused event.
	private static final int[] PAUSE_ROWS = {4, 5, 6, 9, 10};
	private static final int[] PAUSE_TARGETS = {4, 3, 10, -1, 17};
	private static final int[] MAIN_ROWS = {3, 5, 6, 8, 10};
	private static final int[] MAIN_TARGETS = {2, 3, 10, 12, 17};

	private static int screenWidth;
	private static int screenHeight;
	private static int menuIndex;

	private static Playable event;
	private static int roundsPlayed;
	/** Totals of the rounds: [0] the player's, [1..5] the computer opponents' */
	private static int[] totals = new int[6];
	/** Indices into totals, best first */
	private static int[] ranking = new int[6];

	private static boolean popupVisible;
	private static String popupText;
	private static int popupX;
	private static int popupY;
	private static int popupStyle;
	private static int popupTicks;
	private static int popupPad;

	public static void initGame()
	{
		bigFont = GraphicsUtil.createFont(0, 1, 16);
		smallFont = GraphicsUtil.createFont(0, 0, 8);
	}

	public static void setScreenSize(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Screen 1 shows the menu of screenMode, screen 20 the four events with the cursor on
	 * screenMode - 1.
	 */
	public static void paintMenu(Graphics g, boolean repaint)
	{
		boolean events = GameCanvas.screen == 20;
		int count = events ? 4 : 5;
		int cursor = events ? GameCanvas.screenMode - 1 : menuIndex;
		int rowHeight = GraphicsUtil.fontHeight(null) * 3 / 2;
		int top = (screenHeight - count * rowHeight) / 2;
		GraphicsUtil.setColor(g, 0x3598a6);
		GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
		for (int i = 0; i < count; i++)
		{
			int text = events ? 11 + i : (GameCanvas.screenMode == 1 ? PAUSE_ROWS : MAIN_ROWS)[i];
			if (text == 6 && GameCanvas.soundMuted == 1)
				text = 7;
			GraphicsUtil.setColor(g, i == cursor ? 0xffe040 : 0xffffff);
			GraphicsUtil.drawString(g, GameCanvas.bundle.getText(text), 0, top + i * rowHeight, Graphics.HCENTER);
		}
	}

	public static void handleSelectKey(int key)
	{
		if (GameKeys.isKeyUp(key))
		{
			if (menuIndex > 0)
				menuIndex--;
		}
		else if (GameKeys.isKeyDown(key))
		{
			if (menuIndex < 4)
				menuIndex++;
		}
		else if (GameKeys.isKeyFire(key))
		{
			int target = (GameCanvas.screenMode == 1 ? PAUSE_TARGETS : MAIN_TARGETS)[menuIndex];
			if (target == -1)
			{
				disposeEvent();
				GameCanvas.resetToMenu();
			}
			else
				GameCanvas.changeScreen(target);
		}
	}

	public static void resetMenu()
	{
		menuIndex = 0;
	}

	/**
	 * GameCanvas sets its soft-key labels on its own screens, the ones below 50.
	 */
	public static boolean hasLabels(int screen)
	{
		return screen < 50;
	}

	/**
	 * Keys of the event selection (20) and the results (50). Returns the next screen, or -1.
	 */
	public static int handleKey(int key, int screen)
	{
		boolean softKey = GameKeys.isKeySoftLeft(key) || GameKeys.isKeySoftRight(key);
		if (screen == 20)
		{
			if (GameKeys.isKeyUp(key) && GameCanvas.screenMode > 1)
				GameCanvas.screenMode--;
			else if (GameKeys.isKeyDown(key) && GameCanvas.screenMode < 4)
				GameCanvas.screenMode++;
			else if (GameKeys.isKeyFire(key))
				return 2;
			else if (softKey)
				return 127;
		}
		else if (screen == 50 && (softKey || GameKeys.isKeyFire(key)))
		{
			disposeEvent();
			// back from play, so the menu tune starts again
			GameCanvas.resumeFlag = 1;
			GameCanvas.resetToMenu();
		}
		return -1;
	}

	public static int changeScreen(int from, int to)
	{
		if (to == 50)
			rankStandings();
		return to;
	}

	/**
	 * Kayak times rank the lowest first, every other event's results the highest first. Equal
	 * results keep the player ahead.
	 */
	private static void rankStandings()
	{
		boolean lowestFirst = GameCanvas.backTarget == 1;
		for (int i = 0; i < 6; i++)
		{
			int j = i;
			while (j > 0 && (lowestFirst ? totals[ranking[j - 1]] > totals[i] : totals[ranking[j - 1]] < totals[i]))
			{
				ranking[j] = ranking[j - 1];
				j--;
			}
			ranking[j] = i;
		}
	}

	/**
	 * The results (50): the event's backdrop and a panel with the event's name and the six
	 * standings.
	 */
	public static boolean paintState(Graphics g, int screen)
	{
		event.paint(g);
		GraphicsUtil.setFont(g, bigFont);
		int rowHeight = GraphicsUtil.fontHeight(null) + 4;
		int x = 8;
		int w = screenWidth - 2 * x;
		int y = (screenHeight - 8 * rowHeight) / 2;
		drawBox(g, x, y, w, 8 * rowHeight, 0x0401);
		GraphicsUtil.setColor(g, 0xffffff);
		GraphicsUtil.drawString(g, textBundle.getText(11 + GameCanvas.backTarget), 0, y + rowHeight / 2, Graphics.HCENTER);
		for (int i = 0; i < 6; i++)
		{
			int who = ranking[i];
			int total = totals[who];
			String name = who == 0 ? textBundle.getText(16) : textBundle.getText(17) + " " + who;
			// Diving and Kayak count in tenths.
			String result = GameCanvas.backTarget < 2 ? total / 10 + "." + total % 10 : String.valueOf(total);
			int rowY = y + (2 * i + 3) * rowHeight / 2;
			GraphicsUtil.setColor(g, who == 0 ? 0xffe040 : 0xffffff);
			GraphicsUtil.drawString(g, (i + 1) + ". " + name, x + 8, rowY, 0);
			GraphicsUtil.drawString(g, result, x + w - 8 - GraphicsUtil.stringWidth(null, result), rowY, 0);
		}
		return true;
	}

	/**
	 * Makes the event of GameCanvas.backTarget; its art loads in loadResources.
	 */
	public static void startEvent()
	{
		disposeEvent();
		switch (GameCanvas.backTarget)
		{
			case 0:
				event = new DivingScene(screenWidth, screenHeight);
				break;
			case 1:
				event = new GameScene(screenWidth, screenHeight);
				break;
			case 2:
				event = new BasketScreen(screenWidth, screenHeight);
				break;
			default:
				event = new WhackGameScreen(screenWidth, screenHeight);
		}
		roundsPlayed = 0;
		totals = new int[6];
		popupVisible = false;
		textBundle = GameCanvas.bundle;
	}

	private static void disposeEvent()
	{
		if (event != null)
			event.dispose();
		event = null;
	}

	public static void loadResources()
	{
		if (event.getState() == 0)
		{
			event.load();
			event.nextRound(0);
		}
	}

	public static boolean hasMoreRounds()
	{
		return roundsPlayed < ROUNDS;
	}

	public static void showPopup(String text, int x, int y, int style)
	{
		popupText = text;
		popupX = x;
		popupY = y;
		popupStyle = style;
	}

	public static void setPopup(boolean visible, int ticks, int pad)
	{
		popupVisible = visible;
		popupTicks = ticks;
		popupPad = pad;
	}

	private static void startRound()
	{
		popupVisible = false;
		event.start();
	}

	/**
	 * The event, then the round popup while it shows; the round starts when its time runs out.
	 */
	public static boolean paintGame(Graphics g, boolean repaint)
	{
		// an event is drawn once its art is loaded
		if (event.getState() != 0)
			event.paint(g);
		if (popupVisible)
		{
			GraphicsUtil.setFont(g, bigFont);
			int w = GraphicsUtil.stringWidth(null, popupText) + 2 * popupPad;
			int h = GraphicsUtil.fontHeight(null) + 2 * popupPad;
			int x = (screenWidth - w) / 2 + popupX;
			int y = (screenHeight - h) / 2 + popupY;
			drawBox(g, x, y, w, h, popupStyle);
			GraphicsUtil.setColor(g, 0xffffff);
			GraphicsUtil.drawString(g, popupText, x + popupPad, y + popupPad, 0);
			if (--popupTicks <= 0)
				startRound();
		}
		return true;
	}

	/**
	 * A soft key pauses; fire starts the round while its popup shows, and takes the round's result
	 * once it is on screen (state 4). Every other key goes to the event.
	 */
	public static void handleGameKey(int key)
	{
		if (GameKeys.isKeySoftLeft(key) || GameKeys.isKeySoftRight(key))
		{
			// paint() finishes the pause and shows the menu
			GameCanvas.pendingGameAction = 1;
		}
		else if (popupVisible && GameKeys.isKeyFire(key))
			startRound();
		else if (event.getState() == 4 && GameKeys.isKeyFire(key))
		{
			int[] data = event.getResults();
			for (int i = 0; i < 6; i++)
				totals[i] += data[i];
			roundsPlayed++;
			event.nextRound(key);
		}
		else
			event.keyPressed(key);
	}

	public static int pauseGameNow()
	{
		event.pause();
		return -1;
	}

	public static void resetInput()
	{
		GameKeys.keyState = 0;
		event.resume();
	}

	public static void showFinished()
	{
		GameCanvas.changeScreen(50);
	}

	/**
	 * A filled round-cornered box: fill colorCycle[style & 0xFF], border
	 * colorCycle[(style >> 8) & 0xFF], which stays the colour.
	 */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int style)
	{
		GraphicsUtil.setColor(g, GameCanvas.colorCycle[style & 0xFF]);
		GraphicsUtil.fillRoundRect(g, x, y, w, h, 10, 10);
		GraphicsUtil.setColor(g, GameCanvas.colorCycle[(style >> 8) & 0xFF]);
		g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
	}

	/**
	 * Cell (frame, type) of the 7 x 5 icon sheet, centred on x, y.
	 */
	public static void drawBonusIcon(Graphics g, int x, int y, int type, int frame)
	{
		Image icons = GameCanvas.assets.icons;
		int w = icons.getWidth() / 7;
		int h = icons.getHeight() / 5;
		drawCell(g, icons, frame, type, w, h, x - w / 2, y - h / 2);
	}

	/**
	 * Cell (frame, type) of the 7 x 4 popup sheet, its top left at x, y.
	 */
	public static void paintPopup(Graphics g, int x, int y, int type, int frame)
	{
		Image popups = GameCanvas.assets.popups;
		drawCell(g, popups, frame, type, popups.getWidth() / 7, popups.getHeight() / 4, x, y);
	}

	private static void drawCell(Graphics g, Image sheet, int column, int row, int w, int h, int x, int y)
	{
		g.drawRegion(sheet, column * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}

/*
 * Runs a full-screen game: the constructor starts a thread that sleeps briefly, runs one-time
 * loading, then loops roughly every frameDelay milliseconds, handling one buffered key, loading
 * game resources and forcing a repaint on each pass. All state is static and shared between that
 * thread and the system callbacks (paint, keys, visibility), with the painting and inputBusy flags
 * keeping key handling and painting apart. The integer screen selects both what paint() draws and
 * where handlePendingKey() sends keys, and changeScreen() performs the moves between screens,
 * updating labels, texts, sound and the saved return screen. Language, mute and vibrate settings
 * live in one small record that is read at start and written on change and on exit.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{	
	/**
	 * Screen that was active before the most recent change, with savedMode holding the screenMode
	 * of that moment; the language list returns to it only when it is 50 or more.
	 */
	private static int lastScreen = -1;
	private static Graphics graphics;
	public static Init app; 
	/**
	 * Last non-zero key code from keyPressed, consumed once by handlePendingKey; a second press
	 * before that overwrites it.
	 */
	private static int pendingKey = 0;
	private static int initDone;
	public static GameCanvas instance;
	public static Thread gameThread;

	public static Font titleFont;
	public static Font menuFont;
	public static ScreenHelper screenHelper;
	public static MenuScreen sound;
	public static Localizer bundle;
	public static GraphicsUtil assets = null;
	public static TextPanel textPanel;

	public Display display;
	public static int canvasWidth;
	public static int canvasHeight;

	/**
	 * Target milliseconds per pass of the run() loop; replaced by GameMain.frameRate while the
	 * game screen paints or when play starts.
	 */
	private static int frameDelay = 80;
	private static int paintCount = 0;
	private static int loadProgress;

	/**
	 * Sixteen grey levels rising to white and falling back, indexed modulo the length to pulse the
	 * selected entry.
	 */
	public static final int colorCycle[] = {0x202020,0x404040,0x606060, 0x808080,0xa0a0a0,0xc0c0c0,0xe0e0e0,0xf0f0f0,0xffffff,0xf0f0f0,0xe0e0e0,0xc0c0c0,0xa0a0a0,0x808080,0x606060,0x404040,};
	private static int pendingSound;
	
	public static int language;
	private static int lastLanguage;

	private static int listStartYPos;

	private static int lineGap = -1;

	private static byte[] animDelta;
	public static int backTarget;
	public static int menuMusic = -1;
	/**
	 * Set to 1 while a game runs or is paused and to 2 otherwise; changeScreen derives backTarget
	 * from it.
	 */
	public static int screenMode = 2;
	public static int savedMode;

	private static int badExit;
	private static String okLabel,  menuLabel, yesLabel, noLabel;
	private static boolean firstRun = true;
	private static int keyState = 0;
	private static String leftLabelText,  rightLabelText;

	public static int leftLabelX,  leftLabelY,  leftLabelWidth,  leftLabelHeight;
	public static int rightLabelX,  rightLabelY,  rightLabelWidth,  rightLabelHeight;
	private static int lineHeight, stringPad;
	private static long labelTimerStart;
	private static int labelOffset;
	
	public static int screen;
	
	public static int subState;
	public static int soundMuted;
	public static int playingSound;
	public static int vibrate;	
	public static int gameStarted;
	private static int validSettings;

	
	/**
	 * Set to 1 on screen changes and resizes so the help screen rebuilds its text layout once.
	 */
	private static int needsRedraw = 1;
	/**
	 * When 1, paint() draws even while input is busy, and the loop reloads assets and then clears
	 * it.
	 */
	public static int deferredTaskFlag = 0;

	/**
	 * 1 while paint() runs; the loop spins on it and key handling waits until it is 0.
	 */
	private static int painting;

	/**
	 * Starts true so paint() draws nothing until run() has read the canvas size; it is also true
	 * while a key is dispatched.
	 */
	public static boolean inputBusy = true;	

	public static boolean needsRepaint = true;

	private static int exitRequested;

	public static int pendingGameAction;

	private static Image logoImg;
	private static Image barImg;
	private static long splashStart;
	private static Image splashImg;
	private static long splashTimer;
	private static int splashIndex;
	private static boolean splashAdvance;
	public static int resumeFlag;
	private static int paletteIndex;
	private static int maxCharWidth;
	private static int textOffsetBase = 0;
	private static int textX;
	private static int animIndex;
	/**
	 * Set by changeScreen: 1 enters play and 2 enters play after resetting input; pendingResume 1
	 * also restarts the game event.
	 */
	private static int pendingTransition;
	private static int pendingResume;

	/**
	 * The two splash images load before the thread starts so drawSplash can show them while
	 * initGame runs; the canvas is made current first so the thread's repaints reach it.
	 */
	public GameCanvas(Init midlet, Display display)
	{
		instance = this;
		logoImg = GraphicsUtil.loadImage("/de1.png");
		barImg = GraphicsUtil.loadImage("/de2.png");
		GraphicsUtil.initGraphics(this);
		GameKeys.initKeys(this);
		app = midlet;
		this.display = display; 
		this.display.setCurrent(this); 
		System.gc(); 
		gameThread = new Thread(this);
		gameThread.start();
	}
	
	/**
	 * When hidden during active play the game is paused; held keys are cleared and sound is
	 * stopped and muted, and that mute stays after the canvas returns.
	 */
	public final void hideNotify() 
	{		
		int nextMode = -1;
		needsRepaint = true;		
		if (screen == 2 && subState == 0)
		{
			nextMode = pauseGame();
			
			resumeFlag = 0;
		}
		GameKeys.keyState = 0;

		
		stopSound();		 
		if (soundMuted == 0)
		{
			soundMuted = 1;
			if (sound != null)
				sound.setMuted(true);
		}
		
		if (nextMode != -1) 
		changeScreen(nextMode);
	}

		/**
		 * On return a game screen is paused (pauseGame acts only while subState is 0), and
		 * resumeFlag lets menu, help and language screens restart the menu music.
		 */
		public final void showNotify()
		{
			int nextMode = -1;
			needsRepaint = true;
			if (screen == 2)
				nextMode = pauseGame();			
			resumeFlag = 1;	
			GameKeys.keyState = 0;
			if (nextMode != -1)
				changeScreen(nextMode);
		}
		
	/**
	 * Nothing is drawn after exit is requested, and unless a deferred task is flagged a paint is
	 * skipped while another runs or a key is being handled. Soft-key labels are drawn last, over
	 * the screen, unless the game painter returned false.
	 */
	public final void paint(Graphics g) 
	{	
		paintCount++;	
		boolean drawMenu = true;
		if (exitRequested == 1) 
		{
			painting = 0;
			return;
		}
		if (deferredTaskFlag == 0) 
		{
			if (painting == 1 || inputBusy) 
				return;
		}
		painting = 1;
		graphics = g;
		
		if (titleFont != null)
			GraphicsUtil.setFont(graphics, titleFont);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		if (screen != -1) 
		{

			if(screen == 0) 
				drawSplash(graphics);
			else if (screen == 11)
				drawBanner(graphics);
			else if(screen == 12) 	
				drawLanguageList(graphics);
			else if (screen == 1 || screen == 20) 
			{			
				// Menu music restarts only on screen 1, once per resume, and forces a full menu
				// repaint.
				if(screen == 1 && resumeFlag==1 && soundMuted==0)
				{
					resumeFlag = 0;
					playSound(menuMusic, 0);
					needsRepaint =  true;
				}	
					
				
				GameMain.paintMenu(graphics, needsRepaint);
				
				paletteIndex++;
				paletteIndex%=colorCycle.length;

				
				
			}			
			else if(screen == 3) 
				drawHelpScreen(graphics );					
				else if (screen == 16 || screen == 17) 
			{
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				GraphicsUtil.setColor(graphics, 0x3598a6);
				GraphicsUtil.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
				GraphicsUtil.setColor(graphics, 0xffffff);
				textPanel.draw(graphics, true, true);
			}
			else if (screen == 2) 
			{
				if (subState == 0) 
				{
					drawMenu &= GameMain.paintGame(graphics, needsRepaint);					
					// paintGame can change the screen, so frame timing and the repaint flag are
					// updated only if play continues.
					if (screen == 2) 
					{
						needsRepaint = false;
						frameDelay = GameMain.frameRate;
					}
				}				
			}
			else if(screen == 5)
			{
				if (needsRepaint) 
				{
					GraphicsUtil.setRgb(graphics, 0, 0, 0);
					GraphicsUtil.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
				}
				// Black is painted once and exit is requested; run() then leaves its loop, saves
				// settings and destroys the application.
				exitRequested = 1;
				return;				
			}
			else
			{
				drawMenu &= GameMain.paintState(g, screen);
				
			}			
		}
		if (drawMenu) 
		{
			drawLabel(g,0);
			drawLabel(g,1);
		}
		// A pause requested while painting (see pauseGame) is completed here after the frame; if
		// the game gives no target, the menu is shown in mode 1.
		if(pendingGameAction == 1)
		{
			int mv = GameMain.pauseGameNow();
			pendingGameAction = 0;
			if (mv != -1) 
				changeScreen(mv);
			else {
				screenMode = 1;
				changeScreen(1);
			}
		}
		painting = 0;
	}

	/**
	 * Zero codes still reach GameKeys but are not buffered for dispatch.
	 */
	public final void keyPressed(int code) 
	{
		GameKeys.pressKey(code);
		if (code != 0) 
			pendingKey = code;
	}
	
	public final void keyReleased(int code)
	{
		GameKeys.releaseKey(code);
	}
	
	public final void sizeChanged(int width, int height) 
	{
		GameMain.setScreenSize(width, height);
		canvasWidth = width;
		canvasHeight = height;
		needsRepaint = true;
		needsRedraw = 1;
	
	}
	/**
	 * On screens 4, -1, 3 and 2 the right label shows the menu text only while keyState is 0;
	 * screen 12 gets the OK text on the right, and screens 16 and 17 get the no text left and yes
	 * text right.
	 */
	private static void refreshLabels() 
	{
		if (screen == 4  || screen == -1 
			||  screen == 3 
			|| screen == 2) 
		{
			if (GameCanvas.keyState == 0) 
			{
				setLabel(GameCanvas.menuLabel, 1);				
				return;
			}
		} 
		else if ((screen == 12)) 
		{
			setLabel(GameCanvas.okLabel, 1);
		} 
		else if (screen == 16 || screen == 17) 
		{
			GameCanvas.setLabel(GameCanvas.noLabel, 0);
			GameCanvas.setLabel(GameCanvas.yesLabel, 1);
		}		
	}
	/**
	 * Labels sit in the bottom corners; when the other side already has text both take the larger
	 * width so they match. Example: right text 30 px wide plus stringPad 4 against a left width of
	 * 40 gives both width 40 and rightLabelX = canvasWidth - 40. Null content clears that side and
	 * returns before the slide timer is reset.
	 */
	private static void setLabel(String content, int position) 
	{		
		int strWidth = 0;
		if (position == 0) 
		{
			leftLabelText = content;			
			if(leftLabelText==null) return;
			strWidth = GraphicsUtil.stringWidth(menuFont, leftLabelText); 
			if (rightLabelText != null) 
			{
				leftLabelWidth = Math.max(strWidth + stringPad, rightLabelWidth);
				rightLabelWidth = leftLabelWidth;
				 rightLabelX = GameCanvas.canvasWidth - rightLabelWidth;
				 rightLabelY = GameCanvas.canvasHeight - rightLabelHeight;
			} 
			else leftLabelWidth = strWidth + stringPad;
			leftLabelHeight = lineHeight;
			leftLabelX = 0;
			leftLabelY = canvasHeight - leftLabelHeight;
		} 
		else if(position==1) 
		{
			rightLabelText = content;
			if(rightLabelText==null) return;
			strWidth = GraphicsUtil.stringWidth(menuFont, rightLabelText); 
			if (leftLabelText != null) 
			{
				rightLabelWidth = Math.max(strWidth + stringPad, leftLabelWidth);
				leftLabelWidth = rightLabelWidth;
				leftLabelX = 0;
				leftLabelY = canvasHeight - leftLabelHeight;
			} else rightLabelWidth = strWidth + stringPad;
			rightLabelHeight = lineHeight;			
			rightLabelX = canvasWidth - rightLabelWidth;
			rightLabelY = canvasHeight - rightLabelHeight;			
		} 
		
		labelTimerStart = 0;
		labelOffset = 0;
	}
			
	private static void clearLabel(int label) {
		if (label == 0) leftLabelText = null;
		else if (label == 1) rightLabelText = null;
	}
	/**
	 * The slide offset is one pixel per 125 ms after the first 7.5 s; for example 8.5 s after the
	 * timer starts the offset is 8, so the box is drawn 8 px lower and clipped to h - 8.
	 */
	private static void drawLabel(Graphics g, int label)
	{
		int x = 0,y = 0, w =0,h=0,deltaW =0;
		String str = null;
		int strW = -1;
		if (label == 0)
		{	x = leftLabelX;
			y = leftLabelY;
			w = leftLabelWidth;
			h = leftLabelHeight;
		 str = leftLabelText;
		}
		else 
		{	x = rightLabelX;
			y = rightLabelY;
			w = rightLabelWidth;
			h = rightLabelHeight;
		 str = rightLabelText;
		}
		if (str == null) return;
		if(labelOffset<0) 
			return; 

		// labels slide out of view 7.5 s after the last key press
		if (labelTimerStart != 0) 
		{			
			long now = System.currentTimeMillis();
			if (now - labelTimerStart > 7500) labelOffset = (int)((System.currentTimeMillis() - labelTimerStart - 7500) / 125);
			
			// When the offset reaches the taller label's height, labelOffset becomes -1. Both
			// labels then stay hidden until setLabel() or changeScreen() sets it back to 0.
			if (labelOffset >= Math.max(leftLabelHeight, rightLabelHeight))
			{				
				labelOffset = -1;				
				labelTimerStart = 0;
				return;
			}
		}
		if(str!=null)		
			 strW = GraphicsUtil.stringWidth(menuFont, str); 		
		// The caller's clip is saved and restored at the end so this label's clip does not limit
		// later drawing.
		int clipX = g.getClipX(),clipY = g.getClipY(),clipW = g.getClipWidth(),clipH = g.getClipHeight();		
		g.setClip(x, y+labelOffset, w, h-labelOffset);
		GraphicsUtil.setColor(g, 0x63bac6);
		GraphicsUtil.fillRoundRect(g, x, y+labelOffset, w, h-labelOffset,5,5);
		GraphicsUtil.setColor(g, 0xffffff);
		GraphicsUtil.setFont(g, menuFont);
		// Text is centred horizontally in the box and vertically within lineHeight, moving down
		// with the slide offset.
		GraphicsUtil.drawString(g, str,deltaW+x+(w-strW)/2, deltaW+labelOffset+y+(h-lineHeight)/2, deltaW);		
		g.setClip(clipX, clipY, clipW, clipH); 
	}
	/**
	 * The first repaint happens while inputBusy is still true, so paint() skips it, and the size
	 * is read after it has been served. Each later pass sleeps off the rest of frameDelay: with 80
	 * ms and 30 ms of work it sleeps 50 ms, and a pass over 80 ms does not sleep.
	 */
	public final void run() 
	{
		pendingGameAction = 0;
		
		try{Thread.sleep(1000);}catch(Throwable t){}

		this.repaint();
		this.serviceRepaints();
		canvasWidth = getWidth();
		canvasHeight = getHeight();		
		textPanel = new TextPanel();
		GameMain.setScreenSize(canvasWidth, canvasHeight);
		inputBusy = false;
		initGame(); 
		while (exitRequested == 0)
		{
			long timeKeeper = System.currentTimeMillis();
			while(painting == 1)
				{Thread.yield();}
			handlePendingKey();
			if(GameCanvas.screen == 2 && subState == 0)
				GameMain.loadResources();
			if (deferredTaskFlag == 1) 
			{
				assets.reloadAssets();
				deferredTaskFlag = 0;
				needsRepaint = true;
			}
			this.repaint();
			this.serviceRepaints();			
			timeKeeper=System.currentTimeMillis()-timeKeeper;
			if(timeKeeper<frameDelay) {
				try{Thread.sleep(frameDelay-timeKeeper);}catch(Exception e){}
			}
		}
		// After the loop ends, sound stops and settings are written before the application is
		// destroyed.
		stopSound();
		saveSettings();
		
		try {
			app.destroyApp(false);
		}catch(Exception e) {
		}
	}
	/**
	 * Returns with the key still buffered while painting or busy, so a later pass handles it. The
	 * key is cleared before dispatch, and inputBusy keeps paint() out until dispatch ends.
	 */
	private static void handlePendingKey() 
	{
		int ret = -1;
		if (pendingKey == 0 || painting==1 || inputBusy)
			return;		
		int cmd = pendingKey;
		pendingKey = 0;
		inputBusy = true;
		// The first key on the game or text screen starts the timer that slides the labels away.
		if ((screen == 2 || screen == 3) && labelTimerStart == 0)
		{
			labelTimerStart = System.currentTimeMillis();
		}
		switch(screen)
		{
			case 0:
				handleSplashKey(cmd);
				break;
			case 1:
				GameMain.handleSelectKey(cmd);
				break;				
			case 2:
				handleGameKey(cmd);
				break;
			case 3:
				handleTextKey(cmd);
				break;
			case 5:
				exitRequested = 1;
				return;
			case 11:
				skipSplash();
				break;
			case 12:
				handleLanguageKey(cmd);
				break;
			// Right soft key or fire turns sound on and left soft key keeps it off; any other key
			// leaves the prompt open.
			case 16:
				if(GameKeys.isKeySoftRight(cmd) || GameKeys.isKeyFire(cmd)) {
					soundMuted = 0;
					sound.setMuted(false);
				} else if(GameKeys.isKeySoftLeft(cmd)) {
					soundMuted = 1;
					sound.setMuted(true);
				}
				else break;
				textPanel.clear();
				firstRun = false;
				changeScreen(1);
				break;
			// Right soft key goes to the exit screen; left re-enables sound if pendingSound is 1
			// and returns to the menu in mode 1 if a game has started, else mode 2.
			case 17:
				if	(GameKeys.isKeySoftRight(cmd))
					ret = 5;
					else if(GameKeys.isKeySoftLeft(cmd))
					{
							if (pendingSound == 1) GraphicsUtil.setSoundEnabled(true);
							pendingSound = 0;
							if (gameStarted==1) screenMode = 1;
							else screenMode = 2;
							ret = 1;
					}
				break;
			default:
				ret = GameMain.handleKey(cmd, screen);				
		}
		if (ret > -1)
			changeScreen(ret);
		inputBusy = false;
		// Held key state is kept only during play.
		if(screen != 2) 
	    	GameKeys.keyState = 0;
	}
	/**
	 * Progress only rises and is capped at 100: after 15 a call with 14 does nothing, and 120
	 * stores 100. Each accepted value repaints at once so the splash bar moves while initGame runs
	 * on the game thread.
	 */
	public static void setLoadProgress(int progress) 
	{
		if (progress <= loadProgress) return;
		if (progress > 100) loadProgress = 100;
		else loadProgress = progress;
		instance.repaint();
		instance.serviceRepaints();
	}
	private static void initGame() {
		// Initialisation runs once. initDone is set only at the very end, so splash keys are
		// ignored until loading completes.
		if (initDone == 1) 
			return;
		GameCanvas.playingSound = -2;
		menuFont = GraphicsUtil.createFont(0, 0, 8);	
		// The title font depends on canvas size: one setting when both sides exceed 230, another
		// when both exceed 120, otherwise the same setting as the menu font.
		if (canvasHeight > 120 && canvasWidth > 120) 
		{
			if (canvasHeight > 230 && canvasWidth > 230) 
			titleFont = GraphicsUtil.createFont(0, 1, 16);
			else titleFont = GraphicsUtil.createFont(0, 1, 0);
		} else titleFont = GraphicsUtil.createFont(0, 0, 8);
		setLoadProgress(0);			
		// A fixed text is used until a bundle is loaded; it is replaced from the bundle below.
		GameCanvas.menuLabel = "Stop";
		setLoadProgress(5);
		validSettings = loadSettings();
		setLoadProgress(10);	
		sound = new MenuScreen(13);
		sound.setSoundLevel(20);
		
		// A saved mute reaches the sound object only when the settings record was valid.
		if (validSettings == 1 && soundMuted == 1) sound.setMuted(true);
		setLoadProgress(15);
		setLoadProgress(14);		
		screenHelper = new ScreenHelper(instance.display);	
		setLoadProgress(17);		
		setLoadProgress(21);
		animDelta = new byte[5];
		for (int i = 1; i < animDelta.length - 2; ++i)
		animDelta[i] = (byte)(i - 1);
		animDelta[0] = (byte) - 1;
		animDelta[animDelta.length - 2] = (byte)127;
		animDelta[animDelta.length - 1] = (byte) - 1;
		assets = new GraphicsUtil();		
		setLoadProgress(42);

		// The default locale's main bundle is loaded first so texts are available even without
		// saved settings.
		Localizer.init("config_cfg");
		
		Localizer.setLocale(0);
		bundle = Localizer.load("main");		
		setLoadProgress(49);
		// A saved language below 5 becomes the locale. The main bundle is reloaded only if its base
		// name does not match "main_" plus the locale's secondary text.
		if (validSettings == 1 && language < 5)
		{
			Localizer.setLocale(language);
			if (bundle == null || !"main_".concat(Localizer.getSecondaryText()).equals(bundle.baseName)) 
			{
				bundle = Localizer.load("main");			
			}
		}
		// Label texts come from fixed indices of the main bundle, so each loaded main bundle must
		// provide 22, 23, 29 and 30.
		GameCanvas.okLabel = GameCanvas.bundle.getText(23);
		GameCanvas.menuLabel = GameCanvas.bundle.getText(22);
		GameCanvas.yesLabel = GameCanvas.bundle.getText(29);
		GameCanvas.noLabel = GameCanvas.bundle.getText(30);
		setLoadProgress(56);		
		setLoadProgress(59);		
		// The first banner image is loaded here; finishSplash shows banners only if it loaded.
		splashIndex = 1;
		splashImg = GraphicsUtil.loadImage(new StringBuffer().append("/bi").append(GameCanvas.splashIndex).toString());
		setLoadProgress(70);		
		setLoadProgress(63);
		GameCanvas.menuMusic = GameCanvas.sound.loadMusic("/menu.mid");
		GameMain.initGame();
		setLoadProgress(100);
		System.gc();
		// splashStart is set last, so drawSplash's one-second wait counts from the end of loading.
		splashStart = System.currentTimeMillis();
		resumeFlag = 1;
		paintCount = 0;
		initDone = 1;
	}

	/**
	 * Same-screen requests only clear the pending flags. 10 toggles sound and saves at once. From
	 * the menu, 2 becomes 20; leaving 20 goes to the menu on 127 or otherwise resumes play. When
	 * pendingTransition is set, the target is replaced by screen 2 and, with pendingResume, the
	 * game event restarts.
	 */
	public static void changeScreen(int newScreen)
	{	
		pendingTransition = 0;
		pendingResume = 0;
		if (screen == newScreen) return;
        // Records the outgoing screen before any branch runs, except when leaving 20 or for
        // targets 10 and -1.
        if (screen != 20  && lastScreen != screen && newScreen != 10 && newScreen != -1) {
            lastScreen = screen;
            savedMode = screenMode;
        }
		// Returning to the menu restores the saved mode from screens above 50, or from screens
		// above 4 while no game has started.
		if (screen > 50 && newScreen == 1) screenMode = savedMode;
		else if (screen > 4 && newScreen == 1 && gameStarted == 0)
			screenMode = savedMode;
		// 10 toggles the sound instead of switching screens
		if (newScreen == 10) 
		{
			if (soundMuted == 1) 
			{
				soundMuted = 0;
				sound.setMuted(false);
				sound.setSoundLevel(20);
				resumeFlag = 1;
			} 
			else 
			{
				sound.setSoundLevel(0); 
				soundMuted = 1;
				sound.setMuted(true);
				stopSound();
				resumeFlag = 0;
			}
			saveSettings();
			return;
		}
		try {Thread.sleep(100);}catch (Exception e){}
		clearLabel(0);
		clearLabel(1);
		keyState = 0;
		// Starting play from the menu goes to screen 20 in mode 1.
		if(newScreen == 2 && screen ==  1)
		{
			newScreen = 20;
			screenMode = 1;
		}
		else if (screen == 20) 
		{
			if (newScreen == 127)
			{
				newScreen = 1;
				loadMainBundle();
				screenMode = 2;
			}
			else
			{
				// backTarget is one less than the mode, so mode 2 gives 1.
				backTarget = screenMode - 1;
				pendingTransition = 1;
				pendingResume = 1;
			}
		}
		
		else if (newScreen == 5) stopSound();		
		
		else if(newScreen == 17 || newScreen == 16)
		{		
			refreshLabels();					
			textPanel.clear();
			if(newScreen == 16)textPanel.appendText(bundle.getText(2));
			else textPanel.appendText(bundle.getText(1));
			GraphicsUtil.layoutPanel(textPanel, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		}
		
		else if (newScreen == 1) loadMainBundle();
		
		else if(newScreen == 12) prepareLanguageList();	
		
		else if(newScreen == 3) openHelp();
		
		else if (newScreen == 4) 
		{
			stopSound();
			pendingTransition = 2;
		}		
		else if(newScreen != 11)
			{
			if(screen==1) savedMode = screenMode;
			newScreen = GameMain.changeScreen(screen, newScreen);
			if (newScreen == 2) 
			{
				pendingTransition = 1;
				pendingResume = 1;
			}
		}
		// Unlike the earlier check, this one also records screen 20, using screenMode as changed
		// above.
		if (lastScreen != screen && newScreen != 10 && newScreen != -1) 
		{
			lastScreen = screen;
			savedMode = screenMode;
		}
		screen = newScreen;
		if (GameMain.hasLabels(newScreen))
			refreshLabels();
		needsRepaint = true;
		labelTimerStart = 0;
		labelOffset = 0;		
		needsRedraw = 1;
		// The transition overrides the target to screen 2 after labels and timers have been reset
		// for the requested one.
		if (pendingTransition > 0) 
		{
			collectGarbage();
			if (pendingTransition == 2) 			
			GameMain.resetInput();			
			pendingTransition = 0;
			frameDelay = GameMain.frameRate;
			screen = 2;
			if (GameMain.hasLabels(newScreen))
			refreshLabels();
			subState = 0;
			if (pendingResume == 1)
			{
				pendingResume = 0;
				stopSound();
				restartGame();
			}
		}
		System.gc();
	}
	private static void restartGame() 
	{	
		GameMain.startEvent();
		subState = 0;
		gameStarted = 1;
	}
	/**
	 * Acts only while subState is 0 and sets it to 1. Returns GameMain's chosen screen, or -1
	 * after either deferring the pause to the end of paint() or showing the menu itself.
	 */
	private static int pauseGame()
	{
		if(subState == 0)
		{
			subState = 1;
			// while painting, the pause is finished at the end of paint()
			if (painting == 1) 
			{
				pendingGameAction = 1;
				return -1;
			} 
			int i = GameMain.pauseGameNow();
			if (i != -1) return i;
			screenMode = 1;
			changeScreen(1);
		}
		return -1;
	}
	/**
	 * gameStarted is cleared before the change so changeScreen restores savedMode when arriving at
	 * the menu.
	 */
	public static void resetToMenu() 
	{
		clearLabel(0);
		clearLabel(1);		
		gameStarted = 0;
		screenMode = 2;
		loadMainBundle();
		changeScreen(1);
	}
	private static void handleGameKey(int key)
	{
		GameMain.handleGameKey(key);
	}
	/**
	 * Label metrics are taken from menuFont here, after initGame created it, and setLabel relies
	 * on them. The next screen is the banners if the first one loaded, else the sound prompt 16
	 * with a valid saved language, else the language list.
	 */
	private static void finishSplash() 
	{		
		stringPad = GraphicsUtil.charWidth(menuFont, ' ');
		lineHeight = GraphicsUtil.fontHeight(menuFont);
		if (splashImg != null) 
		{
			splashTimer = 0;
			GameCanvas.changeScreen(11);
		} 
		else if (validSettings == 1 && language < 5) 
		GameCanvas.changeScreen(16);
		else 
		{			
			language = Localizer.getLocale();
			GameCanvas.changeScreen(12);
			lastScreen = 16;
			savedMode = 2;
		}
		logoImg = null;
		barImg = null;
		System.gc();
	}	
	/**
	 * The right soft key exits even during loading; other keys leave the splash only after
	 * initialisation.
	 */
	private static void handleSplashKey(int key) 
	{		
		if (GameKeys.isKeySoftRight(key)) 
		{
			stopSound();
			exitRequested = 1;
			return;
		} 		
		if (initDone == 1) 		
		finishSplash();
	}

	private static final void drawSplash(Graphics graphics)
	{
		handlePendingKey();
		int width = instance.getWidth(),height = instance.getHeight();
		GraphicsUtil.setColor(graphics, 0xffffff);
		GraphicsUtil.fillRect(graphics, 0, 0, width, height);		
		// Once loading has finished the splash ends by itself one second later.
		if (splashStart != 0 && (splashStart + 1000) < System.currentTimeMillis())
		{
			finishSplash();return;
		}
		if (logoImg == null || barImg == null) {
		return;
		}
		GraphicsUtil.drawImage(graphics, logoImg, 0, (height - (logoImg.getHeight() + 3 + barImg.getHeight())) / 2, Graphics.HCENTER);
		if (loadProgress != 0) 
		{
			// The full bar is drawn, then white strips cover both ends so the middle loadProgress
			// percent shows: width 100 at 40 percent covers 30 px on each side.
			int progressRounded = (barImg.getWidth() - barImg.getWidth() * loadProgress / 100) / 2;
			int baseX = (width - barImg.getWidth()) / 2;
			int baseY = (height - (logoImg.getHeight() + 3 + barImg.getHeight())) / 2 + (logoImg.getHeight() + 3);
			GraphicsUtil.drawImage(graphics, barImg, baseX, baseY, 0);
			if (loadProgress < 100) {
				GraphicsUtil.setColor(graphics, 0xffffff);
				GraphicsUtil.fillRect(graphics,baseX,baseY,progressRounded,barImg.getHeight());
				GraphicsUtil.fillRect(graphics,(baseX + barImg.getWidth() - progressRounded), baseY,progressRounded, barImg.getHeight());
			}
		}
	}
	/**
	 * While splashIndex is at most 3 the timer is reset and a redraw requested so the loaded image
	 * shows; past that the sequence ends and its image is released.
	 */
	private static void advanceSplash() 
	{
		if (splashIndex <= 3) 
		{			
			splashTimer = 0;
			needsRepaint = true;
		} 
		else 
		{
			if (validSettings == 1 && language < 5) 
			{
				GameCanvas.changeScreen(16);
			} 
			else 
			{
				language = 0;
				GameCanvas.changeScreen(12);
				lastScreen = 16;
				savedMode = 2;
			}
			splashImg = null;
			System.gc();
		}
	}
	/**
	 * Each banner stays about three seconds: it is drawn once, the next image is loaded on the
	 * following frame with the timer restarted, and when that timer expires advanceSplash either
	 * shows it or ends the sequence.
	 */
	private static void drawBanner(Graphics graphics)
	{
		if (splashTimer == 0L) splashTimer = System.currentTimeMillis();
		if (splashTimer != 0L && ((splashTimer + 3000) < System.currentTimeMillis())) {
			advanceSplash();
			return;
		}
		if (needsRepaint && splashImg != null) 
		{
			needsRepaint = false;
			GraphicsUtil.setColor(graphics, 0xffffff);
			GraphicsUtil.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
			GraphicsUtil.drawImage(graphics, splashImg, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
			splashAdvance = true;
			return;
		}
		if (splashAdvance) 
		{
			splashTimer = 0;
			splashImg = GraphicsUtil.loadImage(new StringBuffer().append("/bi").append(++splashIndex).toString());
			System.gc();
			splashAdvance = false;
		}
	}
	/**
	 * A key skips the remaining wait of the current banner.
	 */
	private static void skipSplash() 
	{		
		advanceSplash();
	}
	/**
	 * Loads the help bundle unless the current bundle already matches "help_" plus the locale's
	 * secondary text; loadMainBundle swaps the main bundle back.
	 */
	private static void openHelp() 
	{
		if (bundle == null || !"help_".concat(Localizer.getSecondaryText()).equals(bundle.baseName)) 
		{
			bundle = Localizer.load("help");			
		}
	}
	private static void drawHelpScreen(Graphics graphics) 
	{		
		// Frames keep repainting while the labels slide out.
		if(labelOffset>0 && labelTimerStart!=0) needsRepaint = true;
		if(resumeFlag==1)
		{
			resumeFlag = 0;
			playSound(menuMusic, 0);
		}
		if (needsRedraw == 1) 
		{
			lastTextHeight = -1;
			needsRedraw = 0;
			textPanel.clear();
			textPanel.appendText(bundle.getText(0));
			textPanel.appendText( "GAME_HELP_ABOUT_LINE");
			GraphicsUtil.layoutPanel(textPanel, canvasWidth, canvasHeight);
		}
			// The panel is redrawn when a repaint is flagged or its content height changed since
			// the last draw.
			if(needsRepaint || lastTextHeight != textPanel.contentHeight)
		{
			lastTextHeight = textPanel.contentHeight;
			needsRepaint = false;
			GraphicsUtil.setColor(graphics, 0x3598a6);
			GraphicsUtil.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
			GraphicsUtil.setColor(graphics, 0xffffff);
			textPanel.draw(graphics, true, true);
		}
	}	

	private static int lastTextHeight = -1;
	private static String lastItem;
	
	/**
	 * Up and down scroll by one step and left and right by a page; fire or the right soft key
	 * return to the menu.
	 */
	private static void handleTextKey(int key) 
	{
		if(GameKeys.isKeyUp(key)) textPanel.scroll(-1);
		else if(GameKeys.isKeyDown(key)) textPanel.scroll(1);
		else if(GameKeys.isKeyLeft(key)) textPanel.pageBack();
		else if(GameKeys.isKeyRight(key)) textPanel.pageForward();
		else if(GameKeys.isKeyFire(key) || GameKeys.isKeySoftRight(key))
		{
			textPanel.clear();
			changeScreen(1);
			return;
		}		
	}
	
	/**
	 * The OK text falls back to a literal when no locale is set, settings are invalid or the
	 * language is below 5. maxCharWidth is the width of 'x' in the title font.
	 */
	private static void prepareLanguageList() 
	{
		if (Localizer.getLocale() < 0 || validSettings == 0 || language < 5) 
			GameCanvas.okLabel = "Ok";
		maxCharWidth = Math.max(GraphicsUtil.charWidth(GameCanvas.titleFont,'x'),
				GraphicsUtil.charWidth(GameCanvas.titleFont,'x'));
		
	}
	
	public static void reloadLanguage() 
	{		
		// The locale and texts are reloaded only when settings are invalid, no locale is set, or
		// the locale differs from language. Settings are saved after a reload.
		if (!(GameCanvas.validSettings == 0
			|| Localizer.getLocale() < 0 || Localizer.getLocale() != GameCanvas.language))
			return;		
		Localizer.setLocale(GameCanvas.language);
		GameCanvas.bundle = Localizer.load("main");
		GameCanvas.menuLabel = GameCanvas.bundle.getText(22);
		GameCanvas.okLabel = GameCanvas.bundle.getText(23);
		GameCanvas.yesLabel = GameCanvas.bundle.getText(29);
		GameCanvas.noLabel = GameCanvas.bundle.getText(30);		
		saveSettings();
	}

	/**
	 * Confirming reloads the language, then returns to a remembered screen of 50 or more with its
	 * saved mode, otherwise to the sound prompt on first run, otherwise to the menu.
	 */
	private static void handleLanguageKey(int key) 
	{		
		if (GameKeys.isKeyUp(key)) 
		{
			// language stays within 0..4, one entry per row of the five-row language list.
			if(language>0)
				language--;
			return;
		} 
		if(GameKeys.isKeyDown(key)) 
		{
			// Down stops at 4 and returns without further work at the bottom.
			language++;
			if (language >= 5) {
				language = 4;
				return;
			}
		} 
		else if (GameKeys.isKeySoftLeft(key) || GameKeys.isKeyFire(key) || GameKeys.isKeySoftRight(key)) 
		{			
			reloadLanguage();
			if (lastScreen >= 50) 
			{
				GameCanvas.changeScreen(lastScreen);
				GameCanvas.screenMode = savedMode;
				return;
			}
			if (firstRun) 
			{
				GameCanvas.changeScreen(16);
				return;
			}
			GameCanvas.changeScreen(1);
		}
	}
	private static void drawLanguageList(Graphics graphics) 
	{	
		
		if (validSettings == 1 && resumeFlag==1 && soundMuted==0) 
		{
			resumeFlag = 0;
			playSound(menuMusic, 0);
		needsRepaint =  true;}
		if (needsRepaint || language != lastLanguage || (labelOffset > 0 && labelTimerStart != 0))
		{			
			Font font;
			int lf =  GraphicsUtil.fontHeight(font = GraphicsUtil.getFont(graphics));
			Vector strings = new Vector( 5);
			for(int i=0;i<5;i++){
				strings.addElement(Localizer.getTextAt(i));
			}
			
			lastLanguage = language;
			needsRepaint = false;		
			// The row gap is computed once: spare height is split over four gaps, capped at the
			// font height and kept at least 0. With height 208 and font 16 the gap is 32, capped
			// to 16, and the list starts at (208 - 80 - 64) / 2 = 32.
			if (lineGap < 0) 
			{
				lineGap = ( canvasHeight - lf * 5) / 4;
				if (lineGap > lf) 
					lineGap = lf;
				else if (lineGap < 0) 
					lineGap = 0;
			}
			listStartYPos = ((canvasHeight - lf * 5) - 4 * lineGap) / 2;
			if (listStartYPos < 0)
				listStartYPos = 0;		
			GraphicsUtil.setColor(graphics, 0x3598a6);
			GraphicsUtil.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);		
			GraphicsUtil.setColor(graphics, 0xffffff);
			for (int i = 0; i < 5; ++i) 
			{
				String string = (String)strings.elementAt(i);
				if (i == language) 
				{
					// The selected row gets centred decorations in the list font.
					GameCanvas.drawScrollingItem(graphics, 1, 'x', 'x', 
					listStartYPos + i * (lf + lineGap), maxCharWidth, 
					string, GameCanvas.colorCycle, true, 1, GameCanvas.canvasWidth, 0);
					lastItem = string;
				}
				GraphicsUtil.setColor(graphics,0xffffff);			
				GraphicsUtil.drawString(graphics, string, 0, (listStartYPos + i * (lf + lineGap)), 129);
			}		
			// listStartYPos now holds the selected row's y, used by the per-frame redraw below.
			listStartYPos +=  language * (lf + lineGap);		
		}
		// the selected entry is redrawn every frame with a cycling color
		paletteIndex++;
		paletteIndex%=colorCycle.length;
		GraphicsUtil.setColor(graphics, colorCycle[paletteIndex]);
		GraphicsUtil.drawString(graphics, lastItem, 0, listStartYPos, 129);
		GameCanvas.drawScrollingItem(graphics, 1, 'x', 'x', listStartYPos, maxCharWidth, lastItem, GameCanvas.colorCycle, true, 0, GameCanvas.canvasWidth, 0);
	}	
	/**
	 * resumeFlag is set when coming from play, or from a screen below 1 while badExit is 0, so
	 * menu music restarts.
	 */
	private static void loadMainBundle() 
	{
		if (bundle == null || !"main_".concat(Localizer.getSecondaryText()).equals(bundle.baseName)) 
		{
			bundle = Localizer.load("main");
		}
		clearLabel(0);
		clearLabel(1);
		if(screen == 2 || (screen<1  && badExit==0)) 
			resumeFlag = 1;		
		GameMain.resetMenu();
	}
	static void collectGarbage() {System.gc();}
	private static int loadSettings() 
	{
		int valid = 0;
		byte[] buf;
		// The record holds a flag byte, language as an int, then soundMuted and vibrate as bytes. A
		// missing record or a zero flag returns 0. A failed read can leave language already changed.
		if ((buf = GraphicsUtil.readRecord("Cfg")) == null) return 0;
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(bais);
		try { if (dis.readByte() != 0) {
				language = dis.readInt();
				soundMuted = dis.readByte();
				vibrate = dis.readByte();
				valid = 1;
			}
		} catch (Exception e) {}
		// Streams are closed whether or not the read succeeded.
		try { dis.close();} catch (Exception ex) {}
		try {bais.close(); } catch (Exception ex) {}
		return valid;
	}
	/**
	 * Writes the same layout that loadSettings reads; validSettings becomes 1 only if writing did
	 * not throw.
	 */
	static void saveSettings() 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try 
		{
			dos.writeByte(1);
			dos.writeInt(language);
			dos.writeByte(soundMuted);
			dos.writeByte(vibrate);
			GraphicsUtil.writeRecord("Cfg", baos.toByteArray());
			validSettings = 1;
		} catch (Exception e) {}
		try { dos.close();} catch (Exception ex) {}
		try {baos.close();} catch (Exception ex) {}
	}
	/**
	 * Draws count copies of leftChar and rightChar on either side of str, each colored from
	 * colorCycle by two indices walking in opposite directions from animIndex, which advances one
	 * step per call so the colors appear to travel. Mode 1 recentres textX on str within the area;
	 * rightToLeft swaps the characters and color directions.
	 */
	private static void drawScrollingItem(Graphics graphics,int count,char leftChar,char rightChar,int yPosition ,int maxCharWidth,String str,int[] colorCycle,boolean rightToLeft,int mode,int areaWidth,int areaX)
	{
		if (GameCanvas.maxCharWidth == 0) 
			GameCanvas.maxCharWidth = Math.max(GraphicsUtil.charWidth(GameCanvas.titleFont, leftChar), GraphicsUtil.charWidth(GameCanvas.titleFont,rightChar));
		if (mode == 1) 
			GameCanvas.textX = (areaWidth - GraphicsUtil.stringWidth(GraphicsUtil.getFont(graphics), str)) / 2 + areaX;
		
		// A count of 0 fills the space left of the text.
		if (count == 0) 
			count = GameCanvas.textX / GameCanvas.maxCharWidth + 1;
		++GameCanvas.animIndex;
		GameCanvas.animIndex %=  colorCycle.length;
		if (rightToLeft) 
		{
			char swap = leftChar;
			leftChar = rightChar;
			rightChar = swap;
		}
		int colorIndex1 = animIndex;
		int colorIndex2;
		// Wraps animIndex + count into range: animIndex 15, count 1 and 16 colors give index 0.
		for (colorIndex2 = animIndex + count; colorIndex2 >= colorCycle.length; colorIndex2 -= colorCycle.length) {}
		// With textOffsetBase 0 and equal widths w, one copy lands at textX - 2w and the other at
		// textX + stringWidth + w, leaving a one-character gap each side: textX 50, w 8 and text
		// width 40 give 34 and 98.
		int leftX = GameCanvas.textX + GameCanvas.textOffsetBase - maxCharWidth - GameCanvas.maxCharWidth;
		int rightX = GameCanvas.textX - GameCanvas.textOffsetBase + maxCharWidth - GameCanvas.maxCharWidth
                + GraphicsUtil.stringWidth(GraphicsUtil.getFont(graphics), str) + count * GameCanvas.maxCharWidth;
		for (int i = 0; i < count; ++i) 
		{
			colorIndex1++;
			colorIndex1 %= colorCycle.length;
			if (--colorIndex2 < 0) 
				colorIndex2 = colorCycle.length - 1;
			int leftColor;
			int rightColor;
			if (rightToLeft)
			{
				rightColor = colorIndex1;
				leftColor = colorIndex2;
			}
			else
			{
				leftColor = colorIndex1;
				rightColor = colorIndex2;
			}
			int offset = (i + 1 - count) * GameCanvas.maxCharWidth;
			int charRightX = rightX + offset;
			int charLeftX = offset + leftX;
			GraphicsUtil.setColor(graphics, colorCycle[leftColor]);
			GraphicsUtil.drawChar(graphics, leftChar, charLeftX, yPosition, 0);
			GraphicsUtil.setColor(graphics, colorCycle[rightColor]);
			GraphicsUtil.drawChar(graphics, rightChar, charRightX, yPosition, 0);
		
			}
	}

	
	/**
	 * A non-music request for the id already playing is ignored, while music requests always
	 * proceed. playingSound changes only when sound is unmuted, and after a music request it drops
	 * back to -1 if it held an id.
	 */
	public static void playSound(int id, int music) 
	{
		if (!(music != 0 || playingSound != id) || GameCanvas.sound == null)
			return;
		if (GameCanvas.soundMuted == 0)
		{			
			GameCanvas.playingSound = id;
			GameCanvas.sound.play(id, music);
		}
		if (music != 0 && playingSound > -1) 
			playingSound = -1;
	}
	
		public static void stopSound() 
		{
		// -2 marks the sound as stopped, so the next playSound() call always applies.
		playingSound = -2;
		if (sound != null)
			sound.stopAll();
	}
}

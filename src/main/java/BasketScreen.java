/*
 * Runs a basketball shooting mini-game in which each paint call first advances the simulation
 * through updateGame and then draws the screen for the current state. Fire presses in keyPressed
 * move shotState from SHOT_NONE through SETUP1 and SETUP3 to SHOOTING. updateGame then plays the
 * jump and reaches SHOT_FINISHED, where launchBall turns the aim meter, power meter and release
 * timing into angle, spin and power. From there updateFlight moves the ball each frame and
 * landBall decides between a basket, a rim bounce or a miss. After each ball, resetBall serves the
 * next one, or the state becomes STATE_ANIM_SCORE once the clock is spent. load must run before
 * drawing, because every draw method reads the images it sets.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Basketball mini-game screen.
 */
public final class BasketScreen implements Playable {


	/**
	 * Used only for the confetti scale and the filler entries of getResults.
	 */
	private java.util.Random random;
	
	/**
	 * Changed only through setState, which ignores a request for the state already held.
	 */
	private int state;
	public static final int
	STATE_NULL = 0,
	STATE_LOADING = 1,
	STATE_GAMEOVER = 2,
	STATE_GAME = 3,
	STATE_ANIM_SCORE = 4,
	STATE_SCORE = 5,
	STATE_ROUND_OVER = 6,
	STATE_LEVEL_UP = 8;
	private boolean paused;
	/**
	 * keyPressed advances the first three stages and updateGame the rest. SHOT_SETUP2 is reached
	 * after the player lands, or is forced by setState(STATE_ANIM_SCORE), and in it only
	 * updateFlight runs.
	 */
	private byte shotState;
	
		// player shot stages
		private static final byte
		SHOT_NONE = 0,
		SHOT_SETUP1 = 1,
		SHOT_SETUP2 = 2,
		SHOT_SETUP3 = 3,
		SHOT_SHOOTING = 4,
		SHOT_BALL = 5,
		SHOT_FINISHED = 6;
	
	
	/**
	 * Counts unpaused updateGame calls. frameCount/3 % 4 sets the dribble phase, frameCount/3 & 1
	 * the ball's spin row, and frameCount % 5 the sway step.
	 */
	private int frameCount;
	
	private int screenWidth;
	private int screenHeight;
	/**
	 * Centre a 240x320 layout on the real screen, so they go negative on smaller screens; a
	 * 176x208 screen gives xOffset -32 and yOffset -56.
	 */
	private int xOffset;
	private int yOffset;

	private int playerX;
	private int playerY;
	private byte animIndex;

	
	/**
	 * Clock in ticks, started at 1000. drawHud shows timeLeft*60/1000 + 1, so after the first
	 * update (999) it reads 60.
	 */
	private int timeLeft;
	/**
	 * Ticks still to be added to timeLeft; while it is positive the clock does not run down.
	 */
	private byte bonusCharge;
	private int score;
	
	/**
	 * Horizontal drift, grown by spin every flight frame.
	 */
	private int ballVx;
	/**
	 * Current height term of the parabola, recomputed each frame in updateFlight.
	 */
	private int ballVy;
	private int ballStartX;
	private int ballY;
	/**
	 * Frames since launch or since the last bounce. It is the t of the flight formulas.
	 */
	private byte flightFrames;
	private int power;
	/**
	 * power*370/1000, so 1100 gives 407; flightFrames*maxDistance/120 is the percentage of the
	 * path flown.
	 */
	private int maxDistance;
	private int spin;
	/**
	 * Fixed at 270 by launchBall; landBall zeroes it for a clean basket, and drawBall tests for
	 * that zero.
	 */
	private int baseAngle;
	private byte launchAngle;

	private byte ballState;
	private static final byte
	BALL_NONE = 0,
	BALL_FLYING = 1,
	BALL_FINISHED = 2;
	
	
	
	private byte lastResult;	// time factor of the ball when it came down
	/**
	 * flightFrames at a miss; updateFlight ends the ball 15 frames later.
	 */
	private byte lastFrame;

	/**
	 * |swayOffset| captured when the shot starts, 0 to 3; only 3 can earn the bonus.
	 */
	private byte savedAim;
	/**
	 * animIndex at which the fire key was released during the jump, or 0 while it is still held;
	 * it selects power in launchBall.
	 */
	private byte chargeLevel;
	/**
	 * Both meters step once per meterTick cycle of 3 frames through -10..9, and only their
	 * absolute value is used, so each sweeps 10 down to 0 and back up to 9.
	 */
	private int powerMeter;
	private int aimMeter;
	private int meterTick;
	/**
	 * Cycles -3, -2, ..., 2 one step every 5 frames, giving a breath frame of 0 to 3.
	 */
	private int swayOffset;

	// resources
	private Image bgImage;
	private Image boardImage;
	private Image numbersImage;
	private Image breathImage;
	private Image playerImage;
	private Image ballImage;
	private Image basketImage;
	private Image basketClearImage;
	private Image lightsImage;
	private Image cannonImage;
	private Image shadowImage;
	private Image crowdImage;

	// special-effects
	private ParticleSystem leftConfetti;
	private ParticleSystem rightConfetti;

	
	

	/** Create a new BasketScreen.
	 */
	public BasketScreen(int w, int h) {
		random = new java.util.Random();
		screenWidth = w;
		screenHeight = h;
		// For example, w = 240 gives xOffset 0.
		xOffset = (screenWidth - 240) / 2;
		yOffset = (h - 320) / 2;
		System.out.println("yoff: " + yOffset);
		paused = false;
		// state already defaults to STATE_NULL, so this call returns at once.
		setState(STATE_NULL);
	}

	
	

	
	/**
	 * Loads every image the draw methods read, then enters STATE_LOADING, in which paint draws
	 * nothing until start or stop switches to STATE_GAME.
	 */
	public final void load() {
		boardImage = GraphicsUtil.loadImage("/board");
		ballImage = GraphicsUtil.loadImage("/ball");
		basketImage = GraphicsUtil.loadImage("/basket");
		basketClearImage = GraphicsUtil.loadImage("/bclear");
		numbersImage = GraphicsUtil.loadImage("/numbers");
		lightsImage = GraphicsUtil.loadImage("/lights");
		cannonImage = GraphicsUtil.loadImage("/canon");
		shadowImage = GraphicsUtil.loadImage("/shadow");
		crowdImage = GraphicsUtil.loadImage("/b_crowd");
		bgImage = GraphicsUtil.loadImage("/bg");
		
		playerImage = GraphicsUtil.loadImage("/player");
		breathImage = GraphicsUtil.loadImage("/breath");

		setState(STATE_LOADING);
	}
	
	
	/**
	 * Clears the whole round like stop does, including score and clock, but enters STATE_LEVEL_UP,
	 * which raises a popup, rather than STATE_GAME.
	 */
	public final void nextRound(int keyCode) {
		playerX = screenWidth / 2 - 25;
		playerY = yOffset + 189;
		ballVx = 0;
		ballVy = 0;
		
		savedAim = 0;
		chargeLevel = 0;
		
		score = 0;
		timeLeft = 1000;
		bonusCharge = 0;
		
		ballState = BALL_NONE;
		shotState = SHOT_NONE;
		powerMeter = 0;
		aimMeter = 0;
		meterTick = 3;
		
		// With no more rounds left, keyCode 3 leaves the state as it is.
		if (GameMain.hasMoreRounds()) {
			setState(STATE_LEVEL_UP);
		} else {
			if (keyCode != 3) {
				setState(STATE_GAMEOVER);
				GameMain.showFinished();
			}
		}
	}
	
	
	/**
	 * Both start and stop reset the round and put the screen straight into play.
	 */
	public final void start() {
		stop();
	}
	
	
	public final void stop() {
		playerX = screenWidth / 2 - 25;
		playerY = yOffset + 189;
		ballVx = 0;
		ballVy = 0;
		
		savedAim = 0;
		chargeLevel = 0;
		
		score = 0;
		timeLeft = 1000;
		bonusCharge = 0;
		
		ballState = BALL_NONE;
		shotState = SHOT_NONE;
		powerMeter = 0;
		aimMeter = 0;
		meterTick = 3;

		setState(STATE_GAME);
	}
	
	
	public final void pause() {
		paused = true;
	}
	
	
	public final void resume() {
		paused = false;
	}
	
	
	/**
	 * The update runs before the state switch, so a state change made during this update is
	 * already drawn in this frame.
	 */
	public final void paint(Graphics g) {
		updateGame();

		switch (state) {
		case STATE_NULL:
			return;
		case STATE_LOADING:
			return;
		case STATE_LEVEL_UP:
		case STATE_GAMEOVER:
			drawBackground(g);
			drawBasket(g);
			break;
		case STATE_GAME:
			drawBackground(g);
			drawBasket(g);
			// Confetti is drawn behind the ball and player, and only while both systems exist.
			if (leftConfetti != null && rightConfetti != null) {
				leftConfetti.render(g);
				rightConfetti.render(g);
			}
			drawBall(g);
			drawPlayer(g);
			drawHud(g);
			break;
		case STATE_ANIM_SCORE:
			drawBackground(g);
			drawBasket(g);
			if (leftConfetti != null && rightConfetti != null) {
				leftConfetti.render(g);
				rightConfetti.render(g);
			}
			drawPlayer(g);
			// The score box replaces the ball while the result is shown.
			drawResult(g);
			drawHud(g);
			break;
		case STATE_SCORE:
			return;
		case STATE_ROUND_OVER:
			return;
		}


	}
	
	
	private void drawBackground(Graphics g) {
		int cw = crowdImage.getWidth();
		int ch = crowdImage.getHeight();
		// Enough tiles to cover the width, centred; crowd width 100 on a 240 screen gives 3 tiles
		// and cxoff -30.
		int tiles = (screenWidth + cw + 1) / cw;
		int cxoff = (screenWidth - tiles * cw) / 2;

		int bgh = bgImage.getHeight();
		// Stacks the crowd band above the background and centres the pair vertically.
		int cyoff = (screenHeight - ch - bgh) / 2;
		GraphicsUtil.setColor(g, 0);
		GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
		GraphicsUtil.drawImage(g, bgImage, 0, cyoff + ch, Graphics.HCENTER);
		for (int i = 0; i < tiles; ++i) {
			GraphicsUtil.drawImage(g, crowdImage, cxoff + i * cw, cyoff, 0);
		}
		// These two positions match the confetti emitters, which sit 13 right and 4 down from each
		// cannon.
		GraphicsUtil.drawImage(g, cannonImage, xOffset + 6, yOffset + 150, 0);
		GraphicsUtil.drawImage(g, cannonImage, xOffset + 208, yOffset + 150, 0);
	}
	
	
	private void drawBasket(Graphics g) {
		int yoff = 44;
		GraphicsUtil.drawImage(g, basketImage, 0, yOffset + yoff, Graphics.HCENTER);
		drawLights(g);
		
		// Outside play, the first net frame is laid over the basket, since drawBall does not run
		// in those states.
		if (state != STATE_GAME) {
			// clip to the net area and draw the net over it
			int nlx = 20; int nly = 40;
			g.setClip((screenWidth - basketImage.getWidth()) / 2 + nlx, yOffset + yoff + nly, basketClearImage.getWidth() / 3, basketClearImage.getHeight());
			GraphicsUtil.drawImage(g, basketClearImage, (screenWidth - basketImage.getWidth()) / 2 + nlx, yOffset + yoff + nly, 0);
		}
		// The full clip is restored because later draws rely on it.
		g.setClip(0, 0, screenWidth, screenHeight);

	}
	
	
	/**
	 * playerImage is a sheet of 61x127 cells; clipping to one cell and shifting the sheet left by
	 * columns and up by rows picks the frame.
	 */
	private void drawPlayer(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// The shadow stays on the floor line while playerY rises during the jump.
		GraphicsUtil.drawImage(g, shadowImage, playerX + 3, yOffset + 189 + 114, 0);
		
		if (state == STATE_ANIM_SCORE) {
			g.setClip(playerX, playerY, 61, 127);
			GraphicsUtil.drawImage(g, playerImage, playerX, playerY - 2 * 127, 0);
		} else { // other states, depending on shotState
			switch (shotState) {
			case SHOT_NONE:	case SHOT_SETUP1:
				g.setClip(playerX, playerY, 61, 127);
				// Column 2 on the second of every four 3-frame dribble phases, and column 1
				// otherwise.
				GraphicsUtil.drawImage(g, playerImage, playerX - 61 * (frameCount / 3 % 4 == 1 ? 2 : 1), playerY, 0);
				break;
			case SHOT_SETUP2:
				if (ballState != BALL_FLYING && ballState != BALL_FINISHED) {
					g.setClip(playerX, playerY, 61, 127);
					GraphicsUtil.drawImage(g, playerImage, playerX, playerY - 127, 0);
					break;
				}
				g.setClip(playerX, playerY, 61, 127);
				GraphicsUtil.drawImage(g, playerImage, playerX, playerY - 2 * 127, 0);
				break;
			case SHOT_SETUP3:
				g.setClip(playerX, playerY, 61, 127);
				GraphicsUtil.drawImage(g, playerImage, playerX + 0 * 61, playerY - 127, 0);
				break;
			case SHOT_SHOOTING:
				g.setClip(playerX, playerY, 61, 127);
				GraphicsUtil.drawImage(g, playerImage, playerX - 1 * 61, playerY - 127, 0);
				break;
			case SHOT_BALL:
				g.setClip(playerX, playerY, 61, 127);
				// The column switches halfway through the landing countdown of animIndex.
				GraphicsUtil.drawImage(g, playerImage, playerX - 61 * (animIndex < 5 ? 1 : 2), playerY - 127, 0);
				break;
			case SHOT_FINISHED:
				g.setClip(playerX, playerY, 61, 127);
				GraphicsUtil.drawImage(g, playerImage, playerX - 61 * (ballState == BALL_FLYING ? 2 : 1), playerY - 127, 0);
				break;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	
	private void drawResult(Graphics g) {
		GraphicsUtil.setFont(GameMain.bigFont);

		int margin = screenWidth / 6;
		int w = screenWidth - 2 * margin;
		// The box is at least 42 pixels high and two-thirds of the screen wide.
		int h = Math.max(GraphicsUtil.fontHeight(null), 42);
		int y = (screenHeight - h) / 2;
		
		GameMain.drawBox(g, margin, y, w, h, 1025);
		GraphicsUtil.drawString(g, GameMain.textBundle.getText(31) + ": " + score, 0, y + (h - GraphicsUtil.fontHeight(null)) / 2, Graphics.HCENTER);
	}
	
	
	
	private void drawHud(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		GraphicsUtil.drawImage(g, boardImage, xOffset + 165, 8, 0);
		drawNumber(g, score, xOffset + 165 + 2, 8 + 13, false);
		// The clock digits use the bold row while bonus time is being paid in.
		drawNumber(g, timeLeft * 60 / 1000 + (state == STATE_ANIM_SCORE ? 0 : 1), xOffset + 165 + 34, 8 + 13, bonusCharge > 0);

		// The breath sheet has four frames, chosen by |swayOffset|.
		g.setClip(xOffset + 7, 8, breathImage.getWidth() / 4, breathImage.getHeight());
		GraphicsUtil.drawImage(g, breathImage, xOffset + 7 - breathImage.getWidth() / 4 * Math.abs(swayOffset), 8, 0);
		g.setClip(0, 0, screenWidth, screenHeight);

		GraphicsUtil.setColor(g, 0xFF0000);
		int xoff = 20;
		int yoff = 44;
		// Aim marker slides across 26 pixels of the net; aimMeter -7 gives 26*70/100 = 18, drawn
		// from 17.
		GraphicsUtil.fillRect(g, (screenWidth - basketImage.getWidth()) / 2 + xoff + 26 * (Math.abs(aimMeter) * 100 / 10) / 100 - 1, yOffset + yoff + 21, 3, 21);
		if (shotState > SHOT_NONE) {
			// Power bar moves down 21 pixels; powerMeter 5 gives 50*21/100 = 10.
			GraphicsUtil.fillRect(g, (screenWidth - basketImage.getWidth()) / 2 + xoff, yOffset + yoff + 21 + ((Math.abs(powerMeter) * 100 / 10) * 21) / 100 - 1, 26, 3);
		}

	}
	
	
	/**
	 * Draws only the last two digits, so 105 shows as 05. The sheet has 10 columns and 2 rows, and
	 * row 1 is the bold style.
	 */
	private void drawNumber(Graphics g, int value, int x, int y, boolean bold) {
		int tens = value % 100 / 10;
		int units = value % 10;
		int lit = bold ? 1 : 0;

		int cw = numbersImage.getWidth() / 10;
		int ch = numbersImage.getHeight() / 2;
		g.setClip(x, y, cw, ch);
		GraphicsUtil.drawImage(g, numbersImage, x - cw * tens, y - ch * lit, 0);
		g.setClip(x + cw, y, cw, ch);
		GraphicsUtil.drawImage(g, numbersImage, x + cw - cw * units, y - ch * lit, 0);
	}
	
	
	/**
	 * The light sheet has 6 columns: column 0 is dark and columns 1 to 5 are lit styles for each
	 * position.
	 */
	private void drawLights(Graphics g) {
		int cw = lightsImage.getWidth() / 6;
		int ch = lightsImage.getHeight();
		int x = (screenWidth - basketImage.getWidth()) / 2 + (basketImage.getWidth() - 4 * 3 - 5 * cw) / 2;
		int yoff = 44;
		int y = yOffset + yoff + 5;

		byte chargeInstance;
		if (shotState == SHOT_SHOOTING) {
			// During the jump, the lights track the running animIndex until the key is released,
			// then freeze at chargeLevel.
			chargeInstance = chargeLevel > 0 ? chargeLevel : animIndex;
		} else if (shotState == SHOT_FINISHED || shotState == SHOT_BALL) {
			// A shot made without releasing fire (chargeLevel 0) shows as 20, lighting all five in
			// column 1.
			chargeInstance = chargeLevel > 0 ? chargeLevel : 20;
		} else {
			chargeInstance = 0;
		}

		// Thresholds 1, 3, 5, 7 and 9 light one more lamp each; chargeLevel 6 lights three.
		int rowLightRects = 5;
		if (chargeInstance >= 20) {
			rowLightRects = 5;
		} else if (chargeInstance >= 9) {
			rowLightRects = 5;
		} else if (chargeInstance >= 7) {
			rowLightRects = 4;
		} else if (chargeInstance >= 5) {
			rowLightRects = 3;
		} else if (chargeInstance >= 3) {
			rowLightRects = 2;
		} else if (chargeInstance >= 1) {
			rowLightRects = 1;
		} else {
			rowLightRects = 0;
		}
		
		for (int i = 0; i < 5; ++i) {
			// vertical offset in tenths of the light height
			int row = 0;
			// Positions 0 and 4 sit 1.5 lamp heights down, 1 and 3 half a height, and 2 at the
			// top, forming an arc.
			if (i % 4 == 0) {
				row = 15;
			} else if (i == 2) {
				row = 0;
			} else {
				row = 5;
			}
			g.setClip(x, y + ch * row / 10, cw, ch);
			if (chargeInstance >= 20) {
				GraphicsUtil.drawImage(g, lightsImage, x - cw, y + ch * row / 10, 0);
			} else if (i < rowLightRects) { // lit
				GraphicsUtil.drawImage(g, lightsImage, x - cw * (i + 1), y + ch * row / 10, 0);
			} else { // dark
				GraphicsUtil.drawImage(g, lightsImage, x, y + ch * row / 10, 0);
			}
			x += 3 + cw;
		}
	}
	
	
	private void drawBall(Graphics g) {
		// ballImage has 3 size columns and 2 spin rows.
		int w = ballImage.getWidth() / 3;
		int h = ballImage.getHeight() / 2;
		

		int yoff = 44;
		int netFrame = 0;

		// The net is drawn before the ball, so the ball appears in front of it unless the net is
		// drawn again.
		if (ballState != BALL_FINISHED) {
			g.setClip((screenWidth - basketImage.getWidth()) / 2 + 20, yOffset + yoff + 40, basketClearImage.getWidth() / 3, basketClearImage.getHeight());
			GraphicsUtil.drawImage(g, basketClearImage, (screenWidth - basketImage.getWidth()) / 2 + 20, yOffset + yoff + 40, 0);
		}
		
		if (ballState == BALL_FLYING) {
			// Percentage of the path flown; maxDistance 407 at frame 15 gives 407*15*100/12000 =
			// 50.
			int timeFactor = maxDistance * flightFrames * 100 / 12000;
			int yfactor = 60;
			int x = ballStartX + ballVx * (yfactor * timeFactor / 100) / 1000 - w / 2;
			int y = ballY - 25 * timeFactor / 100;
			y -= ballVy * (yfactor * timeFactor / 100) / 1000 + h / 2;
			g.setClip(x, y, w, h);
			// Column 3*timeFactor/100 shrinks the ball as it travels: 0 up to 33%, 1 up to 66%,
			// then 2.
			GraphicsUtil.drawImage(g, ballImage, x - w * (3 * timeFactor / 100), y - h * (frameCount / 3 & 1), 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			
			// Once the ball is near the end of its path and falling, the net is drawn over it so
			// it appears to drop inside.
			if (flightFrames > 5 && timeFactor >= 90 && ballVy <= 1000) {
				g.setClip((screenWidth - basketImage.getWidth()) / 2 + 20, yOffset + yoff + 40, basketClearImage.getWidth() / 3, basketClearImage.getHeight());
				GraphicsUtil.drawImage(g, basketClearImage, (screenWidth - basketImage.getWidth()) / 2 + 20, yOffset + yoff + 40, 0);
			}

		} else if (ballState == BALL_FINISHED) {
			// The net goes under the ball for a miss or a rim bounce, and only a clean basket
			// skips it.
			if (baseAngle != 0 || lastResult < 90) {
				g.setClip((screenWidth - basketImage.getWidth()) / 2 + 20, yOffset + yoff + 40, basketClearImage.getWidth() / 3, basketClearImage.getHeight());
				GraphicsUtil.drawImage(g, basketClearImage, (screenWidth - basketImage.getWidth()) / 2 + 20, yOffset + yoff + 40, 0);
			}
			
			int yfactor = 60;
			int x = ballStartX + ballVx * (yfactor * lastResult / 100) / 1000 - w / 2;
			int y = ballY;
			y -= ballVy * (yfactor * lastResult / 100) / 1000 + h / 2;
			g.setClip(x, y, w, h);
			GraphicsUtil.drawImage(g, ballImage, x - w * 2, y - h * (frameCount / 3 & 1), 0);
			g.setClip(0, 0, screenWidth, screenHeight);

			if (lastResult >= 90) {
				// pick the net frame by the vertical speed of the ball
				if (baseAngle == 0) {
					// After a clean basket ballVy is -10·t², so t=4..6 (-160 to -360) gives frame
					// 1, t=7 (-490) frame 2, and otherwise frame 0.
					if (ballVy < -500) {
						netFrame = 0;
					} else if (ballVy < -400) {
						netFrame = 2;
					} else if (ballVy < -100) {
						netFrame = 1;
					}
				}
				g.setClip((screenWidth - basketImage.getWidth()) / 2 + 20, yOffset + yoff + 40, basketClearImage.getWidth() / 3, basketClearImage.getHeight());
				GraphicsUtil.drawImage(g, basketClearImage, (screenWidth - basketImage.getWidth()) / 2 + 20 - basketClearImage.getWidth() / 3 * netFrame, yOffset + yoff + 40, 0);
			}

		} else {
			switch (shotState) {
			case SHOT_NONE:	case SHOT_SETUP1:
				int bx, by;
				// Four 3-frame dribble heights, the ball dropping 1, 11, 39, then 11 pixels below
				// the hand.
				if (frameCount / 3 % 4 == 0)      {
					bx = playerX + 56;           by = playerY + 75 + 1;
				}
				else if (frameCount / 3 % 4 == 1) {
					bx = playerX + 56;           by = playerY + 75 + 11;
				}
				else if (frameCount / 3 % 4 == 2) {
					bx = playerX + 56;           by = playerY + 75 + 39;
				}
				else {
					bx = playerX + 56;           by = playerY + 75 + 11;
				}
				g.setClip(bx - w / 2, by - h / 2, w, h);
				GraphicsUtil.drawImage(g, ballImage, bx - w / 2, by - h / 2 - h * (frameCount / 3 & 1), 0);
				break;
			case SHOT_SETUP2:
				bx = playerX + 45;			  by = playerY + 64;
				g.setClip(bx - w / 2, by - h / 2, w, h);
				GraphicsUtil.drawImage(g, ballImage, bx - w / 2, by - h / 2, 0);
				break;
			case SHOT_SETUP3:
				bx = playerX + 26;           by = playerY + 45;
				g.setClip(bx - w / 2, by - h / 2, w, h);
				GraphicsUtil.drawImage(g, ballImage, bx - w / 2, by - h / 2, 0);
				break;
			case SHOT_SHOOTING:
				bx = playerX + 25;           by = playerY + 1;
				g.setClip(bx - w / 2, by - h / 2, w, h);
				GraphicsUtil.drawImage(g, ballImage, bx - w / 2, by - h / 2, 0);
				break;
			case SHOT_BALL:
				break;
			case SHOT_FINISHED:
				bx = playerX + 25;           by = playerY + 1;
				g.setClip(bx - w / 2, by - h / 2, w, h);
				GraphicsUtil.drawImage(g, ballImage, bx - w / 2, by - h / 2, 0);
				break;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}
	
	
	/**
	 * Only fire is handled, and only in STATE_GAME. Stage SETUP1 jumps straight to SETUP3, and
	 * stage SETUP3 records the sway and starts the jump at animIndex 0.
	 */
	public final void keyPressed(int keyCode) {
		switch (state) {
		case STATE_GAME:
			switch (shotState) {
			case SHOT_NONE:
				if (GameKeys.isKeyFire(keyCode)) {
					meterTick = 3;
					shotState = SHOT_SETUP1;
				}
				break;
			case SHOT_SETUP1:
				if (GameKeys.isKeyFire(keyCode)) {
					shotState = SHOT_SETUP3;
				}
				break;
			case SHOT_SETUP3:
				if (GameKeys.isKeyFire(keyCode)) {
					savedAim = (byte)Math.abs(swayOffset);
					animIndex = 0;
					shotState = SHOT_SHOOTING;
				}
				break;
			}
			break;
		case STATE_ROUND_OVER:
			break;
		}
	}
	
	
	/**
	 * Drops the image and confetti references and asks for a collection, so load must run again
	 * before this screen draws.
	 */
	public final void dispose() {
		boardImage = null;
		ballImage = null;
		basketImage = null;
		basketClearImage = null;
		numbersImage = null;
		lightsImage = null;
		cannonImage = null;
		shadowImage = null;
		bgImage = null;

		playerImage = null;
		breathImage = null;

		leftConfetti = null;
		rightConfetti = null;

		GameCanvas.collectGarbage();
	}
	
	
	public final int getState() {
		return state;
	}


	/**
	 * Slot 0 holds the score; slots 1 to 5 are filled with 4 + (|random| mod 10).
	 */
	public final int[] getResults() {
		int[] data = new int[6];
		data[0] = score;
		for (int i = 1; i < data.length; ++i) {
			data[i] = 4 + Math.abs(random.nextInt()) % 10;
		}
		return data;
	}
	
	
	
	private void updateGame() {
		if (paused) return;

		++frameCount;


		if (state == STATE_GAME) {
			// 83 bonus ticks pay 9 per frame for 8 frames, leave 3, and the ninth frame adds those
			// 3, so the counter ends at -7.
			if (bonusCharge > 0) { // convert bonus into extra time
				if (bonusCharge < 10) {
					timeLeft += bonusCharge;
				} else {
					timeLeft += 9;
				}
				bonusCharge -= 10;
				
			} else if (timeLeft > 0) {
				--timeLeft;
			}

			// The round does not end while a shot or ball is in progress; updateFlight ends it
			// when that ball finishes.
			if (timeLeft <= 0 && shotState != SHOT_SHOOTING && shotState != SHOT_FINISHED && ballState != BALL_FLYING && ballState != BALL_FINISHED) {
				setState(STATE_ANIM_SCORE);
			}
		}

		if (leftConfetti != null && rightConfetti != null) {
			updateConfetti();
		}
		
		switch (state) {
		case STATE_NULL:
			return;
		case STATE_LOADING:
			return;
		case STATE_LEVEL_UP:
			break;
		case STATE_GAMEOVER:
			break;
		case STATE_GAME:
			switch (shotState) {
			case SHOT_NONE:
				swayAim();
				--meterTick;
				if (meterTick <= 0) {
					meterTick = 3;
					++aimMeter;
					if (aimMeter >= 10) {
						aimMeter = -10;
					}
				}
				break;
			case SHOT_SETUP1:
				swayAim();
				--meterTick;
				if (meterTick <= 0) {
					meterTick = 3;
					++powerMeter;
					if (powerMeter >= 10) {
						powerMeter = -10;
					}
				}
				break;
			case SHOT_SETUP2:
				updateFlight();
				break;
			case SHOT_SETUP3:
				swayAim();
				break;
			case SHOT_SHOOTING:
				// animIndex 1..9 lifts the player by factors[animIndex] percent of 53 pixels,
				// which is 53 at index 9; at 10 the shot is released.
				if (++animIndex < 10) {
					byte[] factors = { 25, 45, 60, 70, 80, 85, 90, 94, 97, 100 };
					playerY = yOffset + 189 - 53 * factors[animIndex] / 100;
					// Bit 0x10 of GameKeys.keyState is read here as the held fire key; chargeLevel
					// keeps the first frame it is clear.
					if (chargeLevel <= 0 && (GameKeys.keyState & 0x10) == 0) {
						chargeLevel = animIndex; // mark the time the fire-key is released
					}
				} else {
					shotState = SHOT_FINISHED;
				}
				break;
			case SHOT_BALL:
				updateFlight();
				// animIndex arrives at 10 from the jump, so the descent takes nine frames; 5 gives
				// 53*5/10 = 26 pixels up.
				if (--animIndex > 0) {
					// lower the player back in 1/10 steps of 53 pixels
					playerY = yOffset + 189 - 53 * animIndex / 10;
				} else {
					playerY = yOffset + 189;
					shotState = SHOT_SETUP2;
				}
				break;
			case SHOT_FINISHED:
				// launchBall runs on the first frame here, and the next frame moves on, because
				// ballState is then FLYING.
				if (ballState == BALL_NONE) {
					launchBall();
				} else {
					shotState = SHOT_BALL;
				}
				break;
			}
			break;
		case STATE_ANIM_SCORE:
			break;
		case STATE_SCORE:
			break;
		case STATE_ROUND_OVER:
			break;
		}
	}
	
	
	private void createConfetti() {
		// Left and right emitters differ only in position and the first configure argument.
		leftConfetti = new ParticleSystem(50);
		leftConfetti.setEmitterPosition(xOffset + 6 + 13, yOffset + 150 + 4);
		leftConfetti.setDirectionRange(60, 60 + 8);
		leftConfetti.setBursts(50);
		leftConfetti.configure(120, 5);
		leftConfetti.setMaxAge(250);
		// Random.nextInt() % 1000 may be negative, so the scale falls between 3001 and 4999.
		leftConfetti.setScale(4000 + random.nextInt() % 1000);
		int[] leftFront = DivingScene.makeGradient(10, 0x00f9f909, 0x00f906da);
		int[] leftBack = DivingScene.makeGradient(10, 0x00f906da, 0x00f9f909);
		leftConfetti.setColors(leftFront, leftBack, 1, 0);

		rightConfetti = new ParticleSystem(50);
		rightConfetti.setEmitterPosition(xOffset + 208 + 13, yOffset + 150 + 4);
		rightConfetti.setDirectionRange(60, 60 + 8);
		rightConfetti.setBursts(50);
		rightConfetti.configure(60, 5);
		rightConfetti.setMaxAge(250);
		rightConfetti.setScale(4000 + random.nextInt() % 1000);
		int[] rightFront = DivingScene.makeGradient(10, 0x00f9f909, 0x00f906da);
		int[] rightBack = DivingScene.makeGradient(10, 0x00f906da, 0x00f9f909);
		rightConfetti.setColors(rightFront, rightBack, 1, 0);
	}

	
	private void updateConfetti() {
		// The right system's lifetime is tied to the left one; both are dropped together.
		if (leftConfetti.burstsLeft == 0) {
			leftConfetti = null;
			rightConfetti = null;
		} else {
			leftConfetti.update();
			rightConfetti.update();
		}
	}
	
	
	/**
	 * Serves a new ball like stop does, but keeps score, clock and bonus.
	 */
	private void resetBall() {
		playerX = screenWidth / 2 - 25;
		playerY = yOffset + 189;
		ballVx = 0;
		ballVy = 0;

		savedAim = 0;
		chargeLevel = 0;

		ballState = BALL_NONE;
		shotState = SHOT_NONE;
		powerMeter = 0;
		aimMeter = 0;
		meterTick = 3;
		
		setState(STATE_GAME);
	}

	
	private void swayAim() {
		if (frameCount % 5 == 0) {
			if (++swayOffset >= 3) {
				swayOffset = -3;
			}
		}
	}
	

	private void updateFlight() {
		// Spin 4 adds 40 to ballVx over 10 frames.
		ballVx += spin;
		// ballVy is recomputed from scratch each frame as a height curve, not integrated:
		// (power·t·(baseAngle+launchAngle) − 10000·t²)/1000. With power 1100, baseAngle 270 and launchAngle
		// 0 it is 287 at t=1, peaks near 2200 around t=15 and is 476 at t=28.
		ballVy = ((power * flightFrames * (baseAngle + launchAngle)) - (10000 * (flightFrames * flightFrames))) / 1000;
		++flightFrames;
		
		if (ballState == BALL_FLYING) { // ball on its way to the basket
			// A falling ball is clamped to 600 so landBall sees it as coming down.
			if (flightFrames > 5 && ballVy <= 600) {
				ballVy = 600;
				landBall();
			} else if (flightFrames * maxDistance >= 100 * 120) {
				landBall();
			}
		} else if (ballState == BALL_FINISHED) {
			if (ballVy <= -2500) {
				// When time has run out the round ends here instead of serving a new ball. updateGame
				// leaves this to updateFlight while a ball is flying or finished.
				if (timeLeft <= 0) {
					setState(STATE_ANIM_SCORE);
				} else {
					resetBall();
				}
			} else if (flightFrames >= lastFrame + 15) {
				if (timeLeft <= 0) {
					setState(STATE_ANIM_SCORE);
				} else {
					resetBall();
				}
			}
		}
	}

	
	private void launchBall() {

		// The aim and power levels map into bands whose centres give a straight shot: only
		// |powerMeter| 4 or 5 gives launchAngle 0, and |aimMeter| 4 to 6 gives spin 0.
		int powerLevel = Math.abs(powerMeter);

		int aimLevel = Math.abs(aimMeter);
		byte lowBounds = 4;
		byte midBounds = 6;
		byte highBounds = 9;

		ballState = BALL_FLYING;
		ballStartX = playerX + 25;
		ballY = playerY + 1;
		ballVx = 0;
		ballVy = 0;
		baseAngle = 90 * 2 + 90;
		// |powerMeter| 6 or 7 gives -10, 8 gives -20, 9 gives -30 and 10 gives -50; 3, 2, 1 and 0
		// give 10, 20, 30 and 50.
		if (powerLevel > highBounds + 0) {
			launchAngle = -50;
		} else if (powerLevel > highBounds - 1) {
			launchAngle = -30;
		} else if (powerLevel > highBounds - 2) {
			launchAngle = -20;
		} else if (powerLevel >= highBounds - 3) {
			launchAngle = -10;
		} else if (powerLevel >= lowBounds && powerLevel <= midBounds) {
			launchAngle = 0;
		} else if (powerLevel >= lowBounds - 1) {
			launchAngle = 10;
		} else if (powerLevel >= lowBounds - 2) {
			launchAngle = 20;
		} else if (powerLevel >= lowBounds - 3) {
			launchAngle = 30;
		} else {
			launchAngle = 50;
		}

		if (aimLevel > highBounds + 0) {
			spin = 20;
		} else if (aimLevel > highBounds - 1) {
			spin = 10;
		} else if (aimLevel > highBounds - 2) {
			spin = 7;
		} else if (aimLevel > highBounds - 3) {
			spin = 4;
		} else if (aimLevel >= lowBounds && aimLevel <= midBounds) {
			spin = 0;
		} else if (aimLevel >= lowBounds - 1) {
			spin = -4;
		} else if (aimLevel >= lowBounds - 2) {
			spin = -7;
		} else if (aimLevel >= lowBounds - 3) {
			spin = -10;
		} else {
			spin = -20;
		}
		
		// A released charge of 7 or more gives the strongest throw; a fire key never released (0)
		// gives 770.
		if (chargeLevel >= 7) {
			power = 1100;
		} else if (chargeLevel >= 5) {
			power = 990;
		} else if (chargeLevel >= 3) {
			power = 880;
		} else {
			power = 770;
		}

		maxDistance = power * 370 / 1000;

		flightFrames = 0;

	}
	
	
	private void landBall() {
		// decide where ball lands
		int yfactor = 60; // determined by throw-force
		int timeFactor = maxDistance * flightFrames * 100 / 12000;
		int y = ballY - 25 * timeFactor / 100;
		
		// A basket needs at least 90% of the path flown, a falling ball and drift under 25.
		if (timeFactor >= 90 && ballVy <= 600 && Math.abs(ballVx) < 25) {
			++score;
			// The bonus needs a late release, centred aim and power, and the sway at its extreme.
			if (chargeLevel >= 9 && spin == 0 && launchAngle == 0 && Math.abs(savedAim) == 3) { 
				// updateGame pays 83 out as 9 ticks per frame while the clock is held: 8·9 + 3 = 75
				// ticks, about 4.5 displayed seconds.
				bonusCharge += 83;
				if (leftConfetti == null && rightConfetti == null) {
					createConfetti();
				}
			}
			lastResult = (byte)timeFactor;
			lastFrame = 0;
			// The landing point becomes the new start, so the drop through the net continues from
			// where the ball was drawn. baseAngle, launchAngle and maxDistance are zeroed, so ballVy
			// then falls as −10·t².
			ballStartX += ballVx * (yfactor * timeFactor / 100) / 1000;
			ballY = y - ballVy * (yfactor * timeFactor / 100) / 1000;
			ballVx = 0;
			ballVy = 0;
			maxDistance = 0;
			baseAngle = 0;
			launchAngle = 0;
			flightFrames = 1;
			ballVy += 10;
		} else if (timeFactor < 80 || Math.abs(ballVx) < 25) { // came down short, or straight but not in: keep the last frame of the trajectory
			lastResult = (byte)timeFactor;
			ballY -= 25 * timeFactor / 100;
			lastFrame = flightFrames;
		} else if (Math.abs(ballVx) >= 25) { // off to the side: calculate intersection with basket
			lastResult = (byte)timeFactor;
			
			int netWidth = basketClearImage.getWidth() / 3;
			int landingX = ballStartX + ballVx * (yfactor * timeFactor / 100) / 1000;
			if (landingX >= (screenWidth - basketImage.getWidth()) / 2 + 20 && landingX <= (screenWidth - basketImage.getWidth()) / 2 + 20 + netWidth) {
				// bounce off the rim with a smaller parabola
				int direction = Math.abs(ballVx) / ballVx * -1;
				// impact is the drift at landing as a percentage of half the net width; it
				// shortens the bounce and sets its sideways spin.
				int impact = (Math.abs(ballVx) * (yfactor * timeFactor / 100) / 1000 * 100) / (netWidth / 2);
				lastFrame = 0;
				ballStartX += ballVx * (yfactor * timeFactor / 100) / 1000;
				ballY = y - ballVy * (yfactor * timeFactor / 100) / 1000;
				ballVx = 0;
				ballVy = 0;
				// let it settle a bit
				power /= 3;
				maxDistance = power * 370 / 1000 * (100 - impact) / 100;
				launchAngle = 0;
				flightFrames = 1;
				spin = 25 * 10 * impact / 100 * direction;
			} else {
				lastResult = (byte)timeFactor;
				ballY -= 25 * timeFactor / 100;
				lastFrame = flightFrames;
			}
		}
		// Each path through landBall ends in BALL_FINISHED, so updateFlight switches to its ending
		// checks.
		ballState = BALL_FINISHED;
	}

	
	private void setState(int newState) {
		// Unknown states hit the default case and return without changing state.
		if (newState == state) return;

		switch (newState) {
		case STATE_NULL:
			break;
		case STATE_LOADING:
			break;
		case STATE_LEVEL_UP:
			GameMain.showPopup(GameMain.textBundle.getText(26), 0, 0, 2);
			GameMain.setPopup(true, 99, 4);
			break;
		case STATE_GAMEOVER:
			break;
		case STATE_GAME:
			break;
		case STATE_ANIM_SCORE:
			// drawLights treats SETUP2 as no charge, so the lights go dark while the score is
			// shown.
			shotState = SHOT_SETUP2;
			break;
		case STATE_SCORE:
			break;
		case STATE_ROUND_OVER:
			break;
		default:
			return;
		}
		state = newState;
	}
	
}

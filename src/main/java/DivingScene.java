/*
 * Runs a timed button-press diving minigame: the tower and diver rise in an intro, button prompts
 * scroll up a column and must be pressed on time, and a final dive leads to a score screen. paint
 * drives each frame: it calls updateScene to advance the logic once, then draws by state and,
 * inside STATE_RUNNING, by phase. The expected order is constructor, load, then start, which
 * enters STATE_RUNNING before setting PHASE_INITIALIZED because setPhase does nothing outside that
 * state. jumpSequence is built on entering PHASE_INTRO. updateTrick steps through it every 12
 * frames and writes timing codes that keyPressed turns into points, and the averaged points become
 * the three scores shown at STATE_GAMEOVER.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DivingScene implements Playable
{
	public DivingScene(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
		
		// Centres a 240 by 320 layout: a 176 by 208 screen gives originX -32 and originY -56, so a
		// smaller screen crops the layout on every side.
		originX = (width - 240) / 2;
		originY = (height - 320) / 2;
		// Returns at once, because state already starts at 0, which is STATE_UNDEFINED.
		setState(STATE_UNDEFINED);
		// Nineteen slots, but loadImages fills only indices 0 to 4, one per animation record read
		// by buildAniIndex.
		trickImages = new Image[19];
		scores = new int[MAX_ROUNDS];
	}
	
	/**
	 * Must run before start, since the round needs the data tables and every image.
	 */
	public final void load()
	{
		loadImages();
		setState(STATE_INITIALIZED);
	}
	
	private void loadImages()
	{
		// A tricks.dat record is a button count n, two animation ids, then n button codes, so
		// buildTrickIndex steps by n + 3. An ani.dat record is a column count for the trick image,
		// a frame count m, then m column indices, so buildAniIndex steps by m + 2.
		trickData = GraphicsUtil.loadData("/tricks.dat");
		trickOffsets = buildTrickIndex(trickData);
		aniData = GraphicsUtil.loadData("/ani.dat");
		aniOffsets = buildAniIndex(aniData);
		
		// Each cloud image is a strip of three columns, one per cloud layer, as drawSky shows by
		// dividing its width by 3.
		cloudImages = new Image[GraphicsUtil.countImages("/cloud")];
		cloudX = new int[CLOUD_COUNT];
		cloudY = new int[CLOUD_COUNT];
		cloudLayer = new int[CLOUD_COUNT];
		cloudKind = new int[CLOUD_COUNT];
		
		for (int i = 0; i < cloudImages.length; i++)
		{
			cloudImages[i] = GraphicsUtil.loadImage("/cloud" + i);
		}
		
		// Holds 312 sky colours, three times the 104 stripes drawn by drawSky, so the sky can
		// scroll through a window of them.
		skyColors = makeGradient(312, 0x78DFFD, 0x0494DF);
		
		// Each image is loaded only while its field is still null.
		if (buttonImage == null) buttonImage = GraphicsUtil.loadImage("/button");
		if (symbolImage == null) symbolImage = GraphicsUtil.loadImage("/symbol");
		if (afImage == null) afImage = GraphicsUtil.loadImage("/af");
		if (floorImage == null) floorImage = GraphicsUtil.loadImage("/floor");
		if (poolImage == null) poolImage = GraphicsUtil.loadImage("/pool");
		if (brickImage == null) brickImage = GraphicsUtil.loadImage("/brick");
		if (plattformImage == null) plattformImage = GraphicsUtil.loadImage("/plattform");
		if (crowdImage == null) crowdImage = GraphicsUtil.loadImage("/crowd");
		
		diveImages = new Image[GraphicsUtil.countImages("/dive")];
		
		for (int i = 0; i < diveImages.length; i++)
		{
			diveImages[i] = GraphicsUtil.loadImage("/dive" + i);
		}
		
		for (int i = 0; i < 5; i++)
		{
			trickImages[i] = GraphicsUtil.loadImage("/trick" + i);
		}
	}
	
	/**
	 * Drops every reference taken in loadImages, including the trickImages array itself, then
	 * calls GameCanvas.collectGarbage.
	 */
	private void unloadImages()
	{
		trickData = null;
		trickOffsets = null;
		aniData = null;
		aniOffsets = null;
		
		for (int i = 0; i < cloudImages.length; i++)
		{
			cloudImages[i] = null;
		}
		cloudImages = null;
		cloudX = null;
		cloudY = null;
		cloudLayer = null;
		cloudKind = null;
		skyColors = null;
		
		buttonImage = null;
		symbolImage = null;
		afImage = null;
		floorImage = null;
		poolImage = null;
		brickImage = null;
		plattformImage = null;
		crowdImage = null;
		
		for (int i = 0; i < diveImages.length; i++)
		{
			diveImages[i] = null;
		}
		diveImages = null;
		
		for (int i = 0; i < 5; i++)
		{
			trickImages[i] = null;
		}
		trickImages = null;
		
		GameCanvas.collectGarbage();
	}
	
	/**
	 * Resets the pan and the tower, then either enters STATE_NEXTROUND, whose setup in setState
	 * shows a popup, or closes the scene and calls GameMain.showFinished.
	 */
	public final void nextRound(int key)
	{
		towerY = 0;
		tick = 0;
		scrollX = 0;
		
		if (GameMain.hasMoreRounds())
		{
			setState(STATE_NEXTROUND);
		}
		else
		{
			// With key 3 and no rounds left, the state stays as it is.
			if (key != 3)
			{
				setState(STATE_CLOSE);
			
				GameMain.showFinished();
			}
		}
	}
	
	public final void start()
	{
		stop();
	}
	
	public final void stop()
	{
		// State comes first, because setPhase ignores every call unless state is STATE_RUNNING. If
		// phase is already PHASE_INITIALIZED, the reset is skipped too, since setPhase ignores a
		// repeat of the current phase.
		setState(STATE_RUNNING);
		setPhase(PHASE_INITIALIZED);
		
		// updateScene spawns a splash only while effects is null, so clearing it lets the next
		// dive spawn a fresh one.
		effects = null;
	}
	
	public final void pause()
	{
		// Stops updateScene and the countdown in drawAnimation, but paint keeps drawing the frozen
		// scene.
		paused = true;
	}
	
	public final void resume()
	{
		paused = false;
	}
	
	public final void paint(Graphics g)
	{
		// The logic advances once per paint call, so every speed in this class is counted in
		// painted frames.
		updateScene();
		
		switch (state)
		{
			case STATE_UNDEFINED:
			break;

			case STATE_INITIALIZED:
			break;

			case STATE_NEXTROUND:
			case STATE_CLOSE:
			drawScene(g, 0);
			break;
			
			case STATE_RUNNING:
			// The intro phases and the final dive draw the full scene with scrollX as the shift.
			// The round draws only the sky, the button column, the popup and the trick animation.
			switch (phase)
			{
				case PHASE_INITIALIZED:
				drawScene(g, scrollX);
				break;
				
				case PHASE_INTRO:
				drawScene(g, scrollX);
				break;
				
				case PHASE_ROUND:
				drawSky(g, scrollX);
				drawTrickColumn(g);
				
				if (popupType >= 0)
				{
					drawPopup(g);
				}
				
				// drawAnimation also advances the trick animation, so it has to run once per frame
				// here.
				drawAnimation(g);
				break;
				
				case PHASE_NEWSCORE:
				drawScene(g, scrollX);
				
				if (effects != null)
				{
					effects.render(g);
				}
				break;
				
				default:
				break;
			}
			break;
			
			case STATE_GAMEOVER:
			drawScene(g, 0);

			if (effects != null)
			{
				effects.render(g);
			}
			
			drawResults(g);
			break;
			
			case STATE_PAUSE:
			break;
			
			case STATE_REPLAY:
			{
				final int BACKGROUND = 0x637894;
				final int FOREGROUND = 0xFFFFFF;
				final String TEXT = "REPLAY";
				
				GraphicsUtil.setColor(g, BACKGROUND);
				GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
				GraphicsUtil.setColor(g, FOREGROUND);
				GraphicsUtil.drawString(g, TEXT, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
			
			default:
		}
	}
	
	public final void keyPressed(int key)
	{
		switch (state)
		{
			case STATE_RUNNING:
			switch (phase)
			{
				case PHASE_INITIALIZED:
				if (GameKeys.isKeyFire(key))
				{
					// Passing through PHASE_INTRO still builds jumpSequence, which the round
					// reads, before jumping straight to PHASE_ROUND.
					setPhase(PHASE_INTRO);
					setPhase(PHASE_ROUND);
				}
				break;
							
				case PHASE_INTRO:
				if (GameKeys.isKeyFire(key))
				{
					setPhase(PHASE_ROUND);
				}
				break;
				
				case PHASE_ROUND:
				// Only one judgement is made per 12-frame step. scoredFlag is set even for a wrong
				// key or a wait entry, so a wrong press forfeits that button until updateTrick
				// clears the flag at the next step.
				if (scoredFlag) break;
				
				boolean bonus = false;
				
				scoredFlag = true;
				
				// The judged entry is sequenceIndex + 1. Its button bits are tested in the order
				// A, R, L, U, D, and only the first bit found is checked against the key.
				if ((jumpSequence[sequenceIndex + 1] & JUMP_WAIT) == 0)
				{
					if ((jumpSequence[sequenceIndex + 1] & BUTTON_A) != 0)
					{
						if (GameKeys.isKeyFire(key))
						{
							bonus = true;
						}
					}
					else if ((jumpSequence[sequenceIndex + 1] & BUTTON_R) != 0)
					{
						if (GameKeys.isKeyRight(key))
						{
							bonus = true;
						}
					}
					else if ((jumpSequence[sequenceIndex + 1] & BUTTON_L) != 0)
					{
						if (GameKeys.isKeyLeft(key))
						{
							bonus = true;
						}
					}
					else if ((jumpSequence[sequenceIndex + 1] & BUTTON_U) != 0)
					{
						if (GameKeys.isKeyUp(key))
						{
							bonus = true;
						}
					}
					else if ((jumpSequence[sequenceIndex + 1] & BUTTON_D) != 0)
					{
						if (GameKeys.isKeyDown(key))
						{
							bonus = true;
						}
					}
				}
				
				// Codes 0, 2 and 8 pay nothing, even for the right key. Each paid press also calls
				// addBonus, which is ignored while an earlier bonus is still showing.
				if (bonus)
				{
					// the closer the button is to its target frame, the higher the bonus
					switch ((jumpSequence[sequenceIndex + 1] >> 8) & 0xFF)
					{
						case 3:
						case 7:
						roundScore += 50;
						addBonus(1);
						break;

						case 4:
						case 6:
						roundScore += 75;
						addBonus(2);
						break;

						case 5:
						roundScore += 100;
						addBonus(3);
						break;
					}
				}
				
				break;
				
				default:
				break;
			}
			break;

			default:
		}
	}
	
	public final void dispose()
	{
		unloadImages();
		
		setState(STATE_DISPOSED);
	}
	
	public final int getState()
	{
		return state;
	}
	
	/**
	 * Slot 0 is the player's totalScore. Slots 1 to 5 are each 70 plus Math.abs of a random int
	 * modulo 85, so a draw of 200 gives 70 + 30 = 100.
	 */
	public final int[] getResults()
	{
		final int MAX_SCORE = 85;
		
		int[] result = new int[6];
		
		result[0] = totalScore;
		for (int i = 1; i < 6; i++) result[i] = 70 + Math.abs(random.nextInt()) % MAX_SCORE;
		
		return result;
	}
	
	private void updateScene()
	{
		// While paused, nothing moves, not even the particles, the popup or tick.
		if (paused) return;
			
		if (effects != null)
		{
			updateParticles();
		}
		
		if (popupType >= 0)
		{
			updatePopup();
		}

		tick++;
				
		switch (state)
		{
			case STATE_RUNNING:

			switch (phase)
			{
				case PHASE_INITIALIZED:
				// drawScene multiplies scrollX by 7, so over these 50 frames the crowd, floor and
				// pool slide down 7 pixels a frame, 350 in all.
				scrollX++;
				
				if (scrollX >= 50)
				{
					setPhase(PHASE_INTRO);
				}
				break;
				
				case PHASE_INTRO:
				// The platform rises 7 pixels a frame and is clamped to stop exactly at originY +
				// 190, while the pan continues.
				if (towerY < originY + 190)
				{
					scrollX++;
					
					towerY += 7;
					
					if (towerY > originY + 190)
					{
						towerY = originY + 190;
					}
				}
				else
				{
					// Here aniState is a plain diveImages index, stepped every AF_TIME frames
					// while the diver moves 10 pixels right. It stops at the second-to-last image,
					// because the last one is the pose drawn falling in PHASE_NEWSCORE.
					if (aniState < diveImages.length - 2)
					{
						aniTimer--;

						if (aniTimer <= 0)
						{
							aniState++;
							diverX += 10;
							
							aniTimer = AF_TIME;
						}
					}
					else setPhase(PHASE_ROUND);
				}
				break;
				
				case PHASE_ROUND:
				updateTrick();
				
				// Cloud coordinates are in thousandths of a pixel. With a 320-pixel screen and a
				// 40-entry sequence, SPEED is 8000, so layer 1 rises 2000 (2 pixels) a frame,
				// layer 2 rises 1000 and layer 3 rises 666.
				final int SPEED = screenHeight * 1000 / jumpSequence.length;
				
				for (int i = 0; i < cloudY.length; i++)
				{
					cloudY[i] -= SPEED / cloudLayer[i] / 4;
				}
				
				// Two frames after updateTrick queues ids, loadNextTrick is retried every frame
				// until the idle animation lets it start one.
				if (nextTrick != 0)
				{
					hitCounter++;
					if (hitCounter >= 2)
					{
						loadNextTrick();
					}
				}
				break;
				
				case PHASE_NEWSCORE:
				// The pan first comes back down 4 a frame from 26 (26, 22, and so on to 2, then
				// 0). Then the diver drops 35 pixels a frame to the water line at screenHeight -
				// FLOOR_HEIGHT.
				if (scrollX > 0)
				{
					scrollX -= 4;
					if (scrollX < 0) scrollX = 0;
				}
				else
				{
					if (diverY < screenHeight - FLOOR_HEIGHT)
					{
						diverY += 35;
						
						// The splash starts when the diver's lowest pixel reaches the water line,
						// and the null check limits it to one system per dive.
						if (diverY + diveImages[diveImages.length - 1].getHeight() >= screenHeight - FLOOR_HEIGHT)
						{
							if (effects == null)
							{
								spawnParticles(diverX + diveImages[diveImages.length - 1].getWidth() / 2, screenHeight - floorImage.getHeight() / 2, 8);
							}
						}
						
						// The clamp lands the diver exactly on the line, which ends the fall, and
						// then 20 frames pass before STATE_GAMEOVER.
						if (diverY >= screenHeight - FLOOR_HEIGHT)
						{
							diverY = screenHeight - FLOOR_HEIGHT;
							
							aniTimer = 20;
						}
					}
					else
					{
						aniTimer--;
						
						if (aniTimer <= 0)
						{
							setState(STATE_GAMEOVER);
						}
					}
				}
				break;
				
				default:
				break;
			}
			break;

			default:
		}
	}
	
	/**
	 * Only the listed states are accepted. Each state's setup runs once on entry, because a repeat
	 * of the current state returns first.
	 */
	private void setState(int newState)
	{
		if (newState == state) return;
		
		switch (newState)
		{
			case STATE_UNDEFINED:
			case STATE_INITIALIZED:
			case STATE_CLOSE:
			case STATE_RUNNING:
			case STATE_REPLAY:
			case STATE_DISPOSED:
			break;
			
			case STATE_GAMEOVER:
			// towerY 0 hides the platform, and diverY -1 hides the falling diver in drawBricks.
			towerY = 0;
			diverY = -1;
			break;
			
			case STATE_PAUSE:
			paused = true;
			break;
			
			case STATE_NEXTROUND:
			// Shows entry 24 of GameMain.textBundle as a popup.
			GameMain.showPopup(GameMain.textBundle.getText(24), 0, 0, 2);
			GameMain.setPopup(true, 99, 4);
			break;
			
			default:
			// any other state leaves the current one unchanged
			return;
		}
		
		state = newState;
	}
	
	/**
	 * Changes are accepted only in STATE_RUNNING, and a repeat of the current phase does nothing.
	 */
	private void setPhase(int newPhase)
	{
		if ((state != STATE_RUNNING) || (newPhase == phase)) return;
		
		switch (newPhase)
		{
			// diverX and diverY are offsets from the platform's left edge and top, so -66 puts the
			// diver's image 66 pixels above the platform top.
			case PHASE_INITIALIZED:
			towerY = 0;
			tick = 0;
			stepFrame = 0;
			sequenceIndex = 0;
			roundScore = 0;
			bonusTotal = 0;
			scoredRounds = 0;
			combo = 0;
			
			scrollX = 0;
			
			aniState = 0;
			
			diverX = 110;
			diverY = -66;
			break;
			
			case PHASE_INTRO:
			// Difficulty 2 is always used, which picks tricks 8 to 16.
			buildTrickSequence(2);
			stepFrame = 0;
			aniTimer = AF_TIME;
			break;
			
			case PHASE_ROUND:
			// drawSky clamps this offset to 207. Since updateTrick counts scrollX down by one a
			// frame, the sky holds still for about the first 105 frames of the round.
			scrollX = 312;
			// the idle animation with all its frames to show
			aniState = aniData[aniOffsets[0] + 1];
			
			// Clouds come in pairs per layer: entries 0 and 1 on layer 1, 2 and 3 on layer 2, 4
			// and 5 on layer 3, and each pair starts a sixth of the screen lower. On 320 pixels,
			// entry 4 starts at 40 + 53 * 3 = 199 plus a random remainder modulo 53.
			for (int i = 0; i < cloudX.length; i++)
			{
				cloudKind[i] = Math.abs(random.nextInt() % cloudImages.length);
				
				// The x range leaves room for one cloud column, a third of the image width, and
				// both coordinates are then scaled by 1000 to fixed point.
				cloudX[i] = screenWidth / 10 + Math.abs(random.nextInt()) % ((screenWidth * 8 / 10) - (cloudImages[cloudKind[i]].getWidth() / 3));
				cloudX[i] *= 1000;
				
				cloudY[i] = screenHeight / 8 + (screenHeight / 6) * (i / 2 + 1) + Math.abs(random.nextInt()) % (screenHeight / 6);
				cloudY[i] *= 1000;
				
				cloudLayer[i] = i / 2 + 1;
			}
			break;
			
			case PHASE_NEWSCORE:
			scrollX = 26;
			towerY = 0;
			// The pool strip has five frames, so poolImage.getWidth() / 5 is the width of the
			// frame that drawPool puts at the right edge. towerY 0 hides the platform.
			diverX = screenWidth - poolImage.getWidth() / 5 + 40;
			diverY = screenHeight / 2;
			break;
			
			default:
			return;
		}
		
		phase = newPhase;
	}
	
	/**
	 * Builds 3 wait entries, then five random tricks each followed by one wait, then 7 closing
	 * waits. The padding keeps the look-ahead in range: drawTrickColumn reads sequenceIndex + 4,
	 * and the round ends when sequenceIndex + 5 reaches sequenceLength. Difficulty 0 picks tricks
	 * 0 to 3, 1 picks 4 to 7, 2 picks 8 to 16, and 3 or 5 picks 0 to 16.
	 */
	private void buildTrickSequence(int difficulty)
	{
		final int ENDTRICKS = 5;
		
		int firstTrick = 0;
		int maxTrick = 0;
		
		Vector trickSequence = new Vector(100);
		
		scoredFlag = false;
		
		switch (difficulty)
		{
			case 0:
			firstTrick = 0;
			maxTrick = 4;
			break;
			
			case 1:
			firstTrick = 4;
			maxTrick = 4;
			break;
			
			case 2:
			firstTrick = 8;
			maxTrick = 9;
			break;
			
			case 3:
			case 5:
			firstTrick = 0;
			maxTrick = 17;
			break;
		}
		
		for (int i = 0; i < 3; i++)
		{
			trickSequence.addElement(new Integer(JUMP_WAIT));	
		}
		
		for (int i = 0; i < ENDTRICKS; i++)
		{
			int trick = firstTrick + Math.abs(random.nextInt() % maxTrick);
			
			// For a trick with buttons 0x04 and 0x10 and animation ids 3 and 4, this adds 0x04,
			// then 0x10 | JUMP_DONE | 0x0403 << 16, which is 0x04030011.
			for (int j = 0; j < trickData[trickOffsets[trick]]; j++)
			{
				if (j >= trickData[trickOffsets[trick]] - 1)
				{
					// the last button of a trick carries the trick's animation ids in the upper bits
					trickSequence.addElement(new Integer(JUMP_DONE | trickData[trickOffsets[trick] + 3 + j] | FRAME_STANDARD | ((trickData[trickOffsets[trick] + 1] | (trickData[trickOffsets[trick] + 2] << 8)) << 16)));
				}
				else
				{
					trickSequence.addElement(new Integer(trickData[trickOffsets[trick] + 3 + j] | FRAME_STANDARD));
				}
			}
			
			for (int j = 0; j < 1; j++)
			{
				trickSequence.addElement(new Integer(JUMP_WAIT));
			}
		}
		
		for (int i = 0; i < 7; i++)
		{
			trickSequence.addElement(new Integer(JUMP_WAIT));	
		}
			
		// sequenceLength is kept equal to jumpSequence.length.
		jumpSequence = new int[trickSequence.size()];
		sequenceLength = trickSequence.size();
		int i = 0;
		
		for (Enumeration e = trickSequence.elements(); e.hasMoreElements();)
		{
			jumpSequence[i] = ((Integer) e.nextElement()).intValue();
			
			i++;
		}
	}
	
	/**
	 * Starts a queued animation only while bits 8-15 of aniState are 0, that is, while idle
	 * animation 0 plays. The id goes into bits 8-15 and its full frame count into the low byte,
	 * and the second queued id moves down to play next. For nextTrick 0x0403, animation 3 plays,
	 * then animation 4, and then nextTrick is 0.
	 */
	private void loadNextTrick()
	{
		if (((aniState >> 8) & 0xFF) == 0)
		{
			aniState = (nextTrick & 0xFF) << 8;
			aniState |= aniData[aniOffsets[nextTrick & 0xFF] + 1];
			aniTimer = AF_TIME;
			
			nextTrick = (nextTrick >> 8) & 0xFF;
		}
	}
	
	/**
	 * Draws entries sequenceIndex to sequenceIndex + 4 from the bottom row up, and a wait entry
	 * leaves its row empty. Relative to originY the rows sit at 380, 305, 245, 185 and 130, so the
	 * judged entry slides from 185 to 130 during a step and the top entry leaves upward by 100.
	 */
	private void drawTrickColumn(Graphics g)
	{
		int y = originY + 30 + 350;
		int x = originX + 10 + 20;
		
		// buttons move up by their row spacing during one step of 12 frames
		if ((jumpSequence[sequenceIndex + 4] & JUMP_WAIT) == 0)
		{
			drawButton(g, x - 17, y - 75 * stepFrame / 12 - 18, jumpSequence[sequenceIndex + 4]);
		}
		y -= 75;
		
		for (int i = 3; i >= 2; i--)
		{
			if ((jumpSequence[sequenceIndex + i] & JUMP_WAIT) == 0)
			{
				drawButton(g, x - 17, y - 60 * stepFrame / 12 - 18, jumpSequence[sequenceIndex + i]);
			}
			y -= 60;
		}
		
		if ((jumpSequence[sequenceIndex + 1] & JUMP_WAIT) == 0)
		{
			drawButton(g, x - 17, y - 55 * stepFrame / 12 - 18, jumpSequence[sequenceIndex + 1]);
		}
		y -= 55;
		
		if ((jumpSequence[sequenceIndex] & JUMP_WAIT) == 0)
		{
			drawButton(g, x - 17, y - 100 * stepFrame / 12 - 18, jumpSequence[sequenceIndex + 0]);
		}
		
		drawPowerIcon(g);
	}
	
	/**
	 * afImage is a strip of 52-pixel frames. Bits 8-15 of bonusState pick the frame: 1 to 3 while
	 * a bonus shows, 0 otherwise. The clip is narrowed with clipRect, then restored.
	 */
	private void drawPowerIcon(Graphics g)
	{
		int frame = (bonusState >> 8) & 0xFF;
		
		final int HEIGHT = 52;
		final int BOTTOM = 100;
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int x = originX + 10 - 6;
		int y = originY + 30 + BOTTOM + 1;
		
		g.clipRect(x, y, HEIGHT, HEIGHT);
		GraphicsUtil.drawImage(g, afImage, x - frame * HEIGHT, y, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * The sky is drawn first and the tower, platform and diver last. The ground layers multiply
	 * scroll by 7, while drawSky uses it directly as an index into skyColors.
	 */
	private void drawScene(Graphics g, int scroll)
	{
		drawSky(g, scroll);
		measureFloor(scroll);
		drawCrowd(g, scroll);
		drawPool(g, scroll);
		drawBricks(g, scroll);	
	}
	
	private void measureFloor(int actY)
	{
		final int DELTA = floorImage.getHeight();
	}
	
	/**
	 * The crowd stands on the floor when actY is 0 and moves down 7 pixels per unit of actY. The
	 * tile count rounds up and the row is centred: a 240-pixel screen with 100-pixel tiles gives 3
	 * tiles starting at x = -30.
	 */
	private void drawCrowd(Graphics g, int actY)
	{
		int y = screenHeight + actY * 7 - floorImage.getHeight() - crowdImage.getHeight();
		int w = (screenWidth + crowdImage.getWidth() - 1) / crowdImage.getWidth();
		int x = (screenWidth - w * crowdImage.getWidth()) / 2;
		
		if (y < screenHeight)
		{
			for (int i = 0; i < w; i++)
			{
				GraphicsUtil.drawImage(g, crowdImage, x + crowdImage.getWidth() * i, y, 0);
			}
		}
	}
	
	/**
	 * Tiles the floor like the crowd, then draws one pool frame at the right edge through a clip,
	 * resetting the clip to the full screen at the end. The pool shows frame 0 except during the
	 * final dive and game over, when tick / 2 % 4 + 1 cycles frames 1 to 4, each held for two
	 * ticks.
	 */
	private void drawPool(Graphics g, int actY)
	{
		final int PROD = 7;
		
		int frame = 0;
		int frameNum = 5;
		int frameWidth = poolImage.getWidth() / frameNum;
		int y = screenHeight - floorImage.getHeight() + actY * PROD;
		int x = (screenWidth + floorImage.getWidth() - 1) / floorImage.getWidth();
		int offset = (screenWidth - x * floorImage.getWidth()) / 2;
		
		if ((state != STATE_GAMEOVER) && ((state != STATE_RUNNING) || (phase != PHASE_NEWSCORE)))
		{
			frame = 0;
		}
		else
		{
			frame = 1 + (tick / 2) % 4;
		}
		
		for (int i = 0; i < x; i++)
		{
			GraphicsUtil.drawImage(g, floorImage, offset + floorImage.getWidth() * i, y, 0);
		}
		
		x = screenWidth - frameWidth;
		y = screenHeight - poolImage.getHeight() + actY * PROD;
		g.setClip(x, y, frameWidth, poolImage.getHeight());
		GraphicsUtil.drawImage(g, poolImage, x - frame * frameWidth, y, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Draws half-brick rows from towerY down to bottom, each clipped to the top half of the brick
	 * image, then one whole brick below the last row. The platform and the diver on it appear only
	 * while towerY is above 0, and the falling diver only in PHASE_NEWSCORE with diverY not
	 * negative.
	 */
	private void drawBricks(Graphics g, int actY)
	{
		final int PROD = 7;
		
		int shift = actY * PROD;
		int y = towerY;
		int x = originX;
		int bottom;
		
		// Past a shift of one row plus half a brick, the tower runs below the screen and shift %
		// BRICK_HEIGHT keeps the pattern moving with the pan. Below that, the base sits at
		// screenHeight - BRICK_HEIGHT - brick height and moves down with the shift.
		if (shift > BRICK_HEIGHT + brickImage.getHeight() / 2)
		{
			bottom = screenHeight + shift % BRICK_HEIGHT;
		}
		else
		{
			bottom = screenHeight - (BRICK_HEIGHT - shift) - brickImage.getHeight();
		}
		
		// start above the screen so that the tiles line up with the bottom row
		if (y <= 0 && (bottom - y) % brickImage.getHeight() != 0)
		{
			// With bottom 300, y 0 and 16-pixel bricks, 300 % 16 is 12, so y starts at -4 and -4 +
			// 38 * 8 lands exactly on 300.
			y -= brickImage.getHeight() - (bottom - y) % brickImage.getHeight();
		}
		
		for (; y <= bottom; y += brickImage.getHeight() / 2)
		{
			g.setClip(x, y, brickImage.getWidth(), brickImage.getHeight() / 2);
			GraphicsUtil.drawImage(g, brickImage, x, y, 0);
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
		GraphicsUtil.drawImage(g, brickImage, x, y, 0);
		
		if (state == STATE_CLOSE) return;
		
		if (towerY > 0)
		{
			GraphicsUtil.drawImage(g, plattformImage, x - 0, towerY - plattformImage.getHeight(), 0);
			
			// In these phases aniState is still the diveImages index stepped in updateScene.
			if ((phase == PHASE_INITIALIZED) || (phase == PHASE_INTRO))
			{
				GraphicsUtil.drawImage(g, diveImages[aniState], x + diverX, towerY - plattformImage.getHeight() + diverY, 0);
			}
		}
		
		if ((diverY >= 0) && (phase == PHASE_NEWSCORE))
		{
			// Above the water line the diver is drawn whole. From the line on, the clip cuts the
			// image at screenHeight - FLOOR_HEIGHT, so the diver sinks out of view.
			if (diverY + diveImages[diveImages.length - 1].getHeight() < screenHeight - FLOOR_HEIGHT)
			{
				g.setClip(0, 0, screenWidth, screenHeight);
				GraphicsUtil.drawImage(g, diveImages[diveImages.length - 1], diverX, diverY, 0);
			}
			else
			{
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				
				g.setClip(0, 0, screenWidth, screenHeight - FLOOR_HEIGHT);
				GraphicsUtil.drawImage(g, diveImages[diveImages.length - 1], diverX, diverY, 0);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}

	/**
	 * Fills the screen from the bottom up with 104 stripes coloured from skyColors, starting at
	 * index actY. The clamp keeps actY + 103 within the 312 entries. Stripes are screenHeight /
	 * 104 high, and the first screenHeight % 104 get one extra pixel: on 320 pixels that is 8
	 * stripes of 4 and 96 of 3.
	 */
	private void drawSky(Graphics g, int actY)
	{
		int top = screenHeight;
		int stripes = 104;
		final int MIN_DELTA = screenHeight / stripes;
		int maxExtra = screenHeight % stripes;
		int delta = 0;
		int color = 0;

		if (actY >= skyColors.length - stripes) actY = skyColors.length - stripes - 1;  
		
		for (int i = 0; i < stripes; i++)
		{
			delta = MIN_DELTA;
			color = skyColors[actY + i];

			if (maxExtra > 0)
			{ 
				maxExtra--;
				delta++;
			}

			top -= delta;
			
			GraphicsUtil.setColor(g, color);
			GraphicsUtil.fillRect(g, 0, top, screenWidth, delta);
		}
		
		// In the round, each cloud shows its layer's column of the strip and is skipped once
		// cloudY, its bottom edge, reaches 0. Outside the round, two fixed clouds from the last
		// two images show columns 1 and 2 and sink 3 pixels per unit of actY.
		if (phase == PHASE_ROUND)
		{
			for (int i = 0; i < cloudY.length; i++)
			{
				if (cloudY[i] > 0)
				{
					g.setClip(cloudX[i] / 1000, cloudY[i] / 1000 - cloudImages[cloudKind[i]].getHeight(), cloudImages[cloudKind[i]].getWidth() / 3, cloudImages[cloudKind[i]].getHeight());
					GraphicsUtil.drawImage(g, cloudImages[cloudKind[i]], cloudX[i] / 1000 - cloudImages[cloudKind[i]].getWidth() / 3 * (cloudLayer[i] - 1), cloudY[i] / 1000 - cloudImages[cloudKind[i]].getHeight(), 0);
				}
			}
		}
		else
		{
			int w = cloudImages[0].getWidth() / 3;
			int h = cloudImages[0].getHeight();
			int dist = actY * 3; 
			
			g.setClip(screenWidth / 5, screenHeight / 10 + dist, w, h);
			GraphicsUtil.drawImage(g, cloudImages[cloudImages.length - 2], screenWidth / 5 - w, screenHeight / 10 + dist, 0);
			
			g.setClip(screenWidth * 3 / 5, screenHeight / 8 + dist, w, h);
			GraphicsUtil.drawImage(g, cloudImages[cloudImages.length - 1], screenWidth * 3 / 5 - w * 2, screenHeight / 8 + dist, 0);
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	private void drawButton(Graphics g, int x, int y, int entry)
	{
		// The 0xFE mask drops JUMP_DONE and every bit from 8 up. Only a pure button code matches a
		// case, and anything else keeps frame 0, the A symbol.
		int key = entry & 0xFE;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int frame = 0;
		
		int buttonFrames = 1;
		int buttonWidth = buttonImage.getWidth() / buttonFrames;
		int symbFrames = 5;
		int symbWidth = symbolImage.getWidth() / symbFrames;

		int sx = x + (buttonWidth - symbWidth) / 2;
		int sy = y + (buttonImage.getHeight() - symbolImage.getHeight()) / 2;	
					
		switch (key)
		{
			case BUTTON_A:
			frame = 0;
			break;
			
			case BUTTON_U:
			frame = 1;
			break;
			
			case BUTTON_R:
			frame = 2;
			break;
			
			case BUTTON_D:
			frame = 3;
			break;

			case BUTTON_L:
			frame = 4;
			break;
		}
		
		g.clipRect(x, y, buttonWidth, buttonImage.getHeight());
		GraphicsUtil.drawImage(g, buttonImage, x - 0 * buttonWidth, y, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);

		g.clipRect(sx, sy, symbWidth, symbolImage.getHeight());
		GraphicsUtil.drawImage(g, symbolImage, sx - frame * symbWidth, sy, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * The low byte of aniState counts the frames left, down to 1, stepping every AF_TIME frames.
	 * When it would reach 0, the scene falls back to idle animation 0 at full count, so the idle
	 * animation loops and its zero id lets loadNextTrick start the next queued one.
	 */
	private void drawAnimation(Graphics g)
	{
		int frame = aniState & 0xFF;
		drawAniFrame(g, aniState);
		
		// Animation time advances here in paint, not in updateScene, and stops while paused.
		if (!paused)
		{
			aniTimer--;
			if (aniTimer <= 0)
			{
				aniTimer = AF_TIME;
				
				if (--frame > 0)
				{
					aniState &= ~0xFF;
					aniState |= frame;
				}
				else
				{
					aniState = 0;
					aniState |= aniData[aniOffsets[0] + 1];
				}
			}
		}
	}
	
	/**
	 * Frames play from the start, because the index is total minus remaining: a 4-frame animation
	 * shows entries 0, 1, 2, 3 as the counter goes 4, 3, 2, 1. Each entry is a column of
	 * trickImages[id], whose width is the image width divided by the record's column count.
	 */
	private void drawAniFrame(Graphics g, int status)
	{
		int i = (status >> 8) & 0xFF;
		int frame = aniData[aniOffsets[i] + 1] - (status & 0xFF);
		
		int x = originX + 76;
		int y = originY + 108;
		
		int frameWidth = trickImages[i].getWidth() / aniData[aniOffsets[i]];
		
		g.setClip(x, y, frameWidth, trickImages[i].getHeight());
		GraphicsUtil.drawImage(g, trickImages[i], x - aniData[aniOffsets[i] + frame + 2] * frameWidth, y, 0);
	}
	
	/**
	 * Rows are measured with the big font, but the text is drawn with the small font set last.
	 * Four box heights and eight gaps of extra fill the screen. Scores are in tenths, so 45 prints
	 * as 4.5.
	 */
	private void drawResults(Graphics g)
	{
		GraphicsUtil.setFont(GameMain.bigFont);
		int textHeight = GraphicsUtil.getFontHeight(null);
		int margin = screenWidth / 6;
		int boxWidth = screenWidth - margin * 2;
		int boxHeight = textHeight * 7 / 4;
		
		GraphicsUtil.setFont(GameMain.smallFont);
		textHeight = GraphicsUtil.getFontHeight(null);
		
		int extra = (screenHeight - boxHeight * 4) / 8;
		int x = margin;
		int y = extra * 2;
		
		GameMain.drawBox(g, x, y, boxWidth, boxHeight * 3 + extra * 2, 0x0401);
		
		y += extra;
		
		int s = 0;
		
		for (int i = 0; i < MAX_ROUNDS; i++)
		{
			s = scores[i];
			
			GraphicsUtil.drawString(g, "Score " + (i + 1) + ": " + s / 10 + "." + (s % 10), x + (boxWidth - GraphicsUtil.stringWidth(null, "Score " + (i + 1) + ": " + s / 10 + "." + (s % 10))) / 2, y + (boxHeight - textHeight) / 2, 0);
		
			y += boxHeight;
		}

		y += 2 * extra;
		
		GameMain.drawBox(g, x, y, boxWidth, boxHeight, 0x0401);
		
		s = totalScore;
		GraphicsUtil.drawString(g, "Result: " + s / 10 + "." + (s % 10), x + (boxWidth - GraphicsUtil.stringWidth(null, "Result: " + s / 10 + "." + (s % 10))) / 2, y + (boxHeight - textHeight) / 2, 0);
	}
	
	/**
	 * Every 12 frames, advances sequenceIndex and clears scoredFlag. Between steps, writes the
	 * judged entry's timing code. Each frame it also scrolls the sky one step and counts down the
	 * bonus icon.
	 */
	private void updateTrick()
	{
		final int INTERVAL = 6 * 2;
		
		stepFrame++;
		
		scrollX--;
		if (scrollX < 0) scrollX = 0;
		
		if (stepFrame >= INTERVAL)
		{
			scoredFlag = false;
			
			stepFrame = 0;
			sequenceIndex++;
			
			// Ending at sequenceIndex + 5 keeps every look-ahead in range, and by then each
			// trick's closing entry has been passed, so bonusTotal / scoredRounds averages the
			// trick scores.
			if (sequenceIndex + 5 >= sequenceLength)
			{
				setPhase(PHASE_NEWSCORE);
				
				computeScores(bonusTotal / scoredRounds);
			}
			else if ((jumpSequence[sequenceIndex] & JUMP_DONE) != 0)
			{
				if ((jumpSequence[sequenceIndex] & JUMP_WAIT) == 0)
				{									
					combo++;
				}
									
				// combo now counts the trick's buttons, the closing one included, and roundScore
				// holds their presses, each judged a step earlier at sequenceIndex + 1. For
				// example, presses of 100, 75 and 50 average to 75, which gives popup 2 and the
				// trick's own animations. An average below 50 plays animation 1 with popup 3
				// instead.
				roundScore /= combo;
									
				bonusTotal += roundScore;
				scoredRounds++;
					
				if (roundScore < 50)
				{
					setPopup(3);
					nextTrick = 1;
				}
				else
				{
					if (roundScore == 100)
					{
						setPopup(1);
					}
					else
					{
						setPopup(2);
					}
										
					nextTrick = (jumpSequence[sequenceIndex] >> 16) & 0xFFFF;
				}
									
				hitCounter = 0;

				roundScore = 0;
				combo = 0;
			}
			else
			{
				// The entry just left loses its timing code. The entry four ahead, which is new at
				// the bottom of the column, gets code 2, which keyPressed pays nothing for.
				jumpSequence[sequenceIndex - 1] &= ~(0xFF << 8);
				jumpSequence[sequenceIndex - 1] |= 0 << 8;
				
				if ((jumpSequence[sequenceIndex] & JUMP_WAIT) == 0)
				{
					combo++;
				}
				
				jumpSequence[sequenceIndex + 5 - 1] &= ~(0xFF << 8);
				jumpSequence[sequenceIndex + 5 - 1] |= 2 << 8;
			}
		}
		else
		{
			int frame = 0;
			
			// Timing of the judged button lives in bits 8-15. stepFrame 1-2 gives 3, 3-4 gives 4,
			// 5 gives 5, 6-7 gives 6, 8-9 gives 7 and 10-11 gives 8. keyPressed pays only for 3 to
			// 7, so a press at stepFrame 5 earns 100 and a press at 10 or later earns nothing.
			if (stepFrame >= 10)
			{
				frame = 8;
			}
			else if (stepFrame >= 8)
			{
				frame = 7;
			}
			else if (stepFrame >= 6)
			{
				frame = 6;
			}
			else if (stepFrame == 5)
			{
				frame = 5;
			}
			else if (stepFrame >= 3)
			{
				frame = 4;
			}
			else if (stepFrame >= 1)
			{
				frame = 3;
			}
			
			jumpSequence[sequenceIndex + 1] &= ~(0xFF << 8);
			jumpSequence[sequenceIndex + 1] |= frame << 8;
		}
		
		// bonusState holds a countdown of 3 in its low byte and the icon frame in bits 8-15. Each
		// count lasts AF_TIME calls, so an icon shows for six calls before bonusState returns to
		// 0.
		if (bonusState != 0)
		{
			bonusTimer--;
			
			if (bonusTimer <= 0)
			{
				int frame = bonusState & 0xFF;
				
				frame--;
				
				if (frame <= 0)
				{
					bonusState = 0;
				}
				else
				{
					bonusTimer = AF_TIME;
					
					bonusState &= ~0xFF;
					bonusState |= frame;
				}
			}
		}
	}

	private void spawnParticles(int x, int y, int count)
	{
		final int PARTICLES = 150;
		final int INTERVAL = 60;
		final int BURST_SIZE = 5;
		final int LIFETIME = 10;
		final int MIN_DIRECTION = 0x10;
		final int MAX_DIRECTION = 0x70;
		
		int[] offsets = {25};
												
		// A new system replaces any earlier one, and its colours reuse the sky's two end colours
		// over LIFETIME steps.
		effects = new ParticleSystem(PARTICLES);
		effects.setEmitterPosition(x, y);
		effects.setDirectionRange(MIN_DIRECTION, MAX_DIRECTION);
		effects.setOffsets(new int[] {0}, offsets);
		effects.setBursts(count);
		effects.configure(INTERVAL, BURST_SIZE);
		effects.setMaxAge(LIFETIME);
		
		effects.setColors(makeGradient(LIFETIME, 0x78DFFD, 0x0494DF), offsets, 1, 0);
	}
	
	private void updateParticles()
	{
		effects.update();
	}
	
	private void setPopup(int index)
	{
		popupType = index;
		popupFrame = 0;
		popupTimer = POPUP_TIME;
	}
	
	/**
	 * Each popup frame lasts POPUP_TIME updates, except frame 4, which lasts three times as long.
	 * After frame 6, popupType returns to -1, so a popup stays for 2 * 6 + 6 = 18 updates.
	 */
	private void updatePopup()
	{
		popupTimer--;
		
		if (popupTimer <= 0)
		{
			popupFrame++;
			if (popupFrame >= 7)
			{
				popupType = -1;
			}
			else
			{
				popupTimer = popupFrame == 4 ? POPUP_TIME * 3 : POPUP_TIME;
			}
		}
	}
	
	private void drawPopup(Graphics g)
	{
		final int OFFSET = 60;
		
		// The popup rises from half the screen height toward originY in sevenths: on 320 pixels,
		// frame 0 sits 160 below originY and frame 4 sits 160 - 91 = 69 below.
		GameMain.paintPopup(g, originX + 10 + OFFSET, originY + (screenHeight / 2 - screenHeight / 2 * popupFrame / 7), popupType, popupFrame);
	}
	
	/**
	 * avg is scaled from 0..100 to 0..60, so 75 becomes 45. Each score adds nextInt() % 5, which
	 * keeps its sign and so ranges from -4 to 4, and is clamped to 0..60, making totalScore at
	 * most 180, shown as 18.0.
	 */
	private void computeScores(int avg)
	{
		final int MAX_SCORE = 6 * 10;
		
		avg = avg * MAX_SCORE / 100;
		
		totalScore = 0;
		
		for (int i = 0; i < MAX_ROUNDS; i++)
		{
			scores[i] = avg + random.nextInt() % 5;
			if (scores[i] < 0) scores[i] = 0;
			if (scores[i] > MAX_SCORE) scores[i] = MAX_SCORE;
			
			totalScore += scores[i];
		}
	}
	
	private void addBonus(int amount)
	{
		// amount is 1 to 3, so bits 8-15 stay non-zero until the running bonus ends.
		if ((bonusState & 0xFF00) != 0) return;
		
		bonusState = 3 | (amount << 8);
		bonusTimer = AF_TIME;
	}
	
	/**
	 * Returns the start offset of each of five records: a first record with a frame count of 4
	 * puts the second at 6.
	 */
	private static int[] buildAniIndex(int[] data)
	{
		final int ANIMATIONS = 5;
		
		int pos = 0;
		int[] indices = new int[ANIMATIONS];
		
		for (int i = 0; i < indices.length; i++)
		{
			indices[i] = pos;
			pos += data[pos + 1] + 2;
		}

		return indices;
	}

	/**
	 * Returns the start offset of each of the 17 tricks: a 2-button trick takes 5 values, so the
	 * next one starts 5 later.
	 */
	private static int[] buildTrickIndex(int[] data)
	{
		final int TRICKS = 6 + 7 + 4;
		
		int pos = 0;
        int[] indices = new int[TRICKS];
		
		for (int i = 0; i < indices.length; i++)
		{
			indices[i] = pos;
			pos += data[pos] + 3;			
		}

		return indices;
	}
	
	/**
	 * Blends each channel linearly, start * (steps - i) / steps plus end * i / steps. Each
	 * channel's sum stays within 0..255, so it never carries into the next channel. Entry 0 is
	 * exactly start, and the last entry stops one step short of end.
	 */
	static int[] makeGradient(int steps, int start, int end)
	{
		int[] result = new int[steps]; 
		int red = 0;
		int green = 0;
		int blue = 0;
		int nextRed = 0;
		int nextGreen = 0;
		int nextBlue = 0;
		int i = 0;
		
		for (i = 0; i < steps; i++)
		{
			red = ((((start >> 16) & 0xFF) * (steps - i)) / steps) << 16;
		    green = ((((start >> 8) & 0xFF) * (steps - i)) / steps) << 8;
		    blue = (((start >> 0) & 0xFF) * (steps - i)) / steps << 0;  
			nextRed = ((((end >> 16) & 0xFF) * i) / steps) << 16;
		    nextGreen = ((((end >> 8) & 0xFF) * i) / steps) << 8;
		    nextBlue = (((end >> 0) & 0xFF) * i) / steps << 0;
		    result[i] = red + green + blue + nextRed + nextGreen + nextBlue;
		}
		
		return result;
	}
	
	private Random random = new Random();
	
	private int screenWidth;
	private int screenHeight;
	
	private int originX;
	private int originY;

	/**
	 * Cloud positions are in thousandths of a pixel, and cloudY is the bottom edge. cloudLayer, 1
	 * to 3, sets both the drift speed and the strip column. cloudKind indexes cloudImages.
	 */
	private int[] cloudX;
	private int[] cloudY;
	private int[] cloudLayer;
	private int[] cloudKind;
	
	private int state;
	/**
	 * phase matters only while state is STATE_RUNNING.
	 */
	private int phase;
	
	private int[] scores;
	private int totalScore;
	/**
	 * roundScore sums the current trick's paid presses, combo counts its buttons, and bonusTotal
	 * and scoredRounds feed the average in computeScores.
	 */
	private int roundScore;
	private int combo;
	private int bonusTotal;
	private int scoredRounds;
	
	private int tick;
	
	private boolean paused;
	
	private Image buttonImage;
	private Image symbolImage;
	private Image afImage;
	private Image[] trickImages;
	private Image[] cloudImages;
	private Image crowdImage;
	private Image floorImage;
	private Image poolImage;
	private Image brickImage;
	private Image plattformImage;
	private Image[] diveImages;

	private int[] trickOffsets;
	private int[] trickData;
	private int[] aniData;
	private int[] aniOffsets;

	/**
	 * In each entry, bit 0 is JUMP_DONE, bit 1 is JUMP_WAIT, bits 2-6 are the button and bits 8-15
	 * the timing code. Closing entries also hold two animation ids, in bits 16-23 and 24-31.
	 */
	private int[] jumpSequence;
	/**
	 * sequenceIndex is the top entry of the column, and the judged entry is the one after it.
	 * stepFrame counts 0 to 11 within a step.
	 */
	private int sequenceIndex;
	private int stepFrame;
	private int sequenceLength;
	private boolean scoredFlag;
	
	private int bonusState;
	private int bonusTimer;
	/**
	 * During the intro aniState is a diveImages index. In the round it holds the animation id in
	 * bits 8-15 and the frames left in the low byte.
	 */
	private int aniState;
	/**
	 * Holds up to two queued animation ids, with the next one in the low byte.
	 */
	private int nextTrick;
	private int aniTimer;
	private byte hitCounter; 
	
	/**
	 * towerY is the tower top and the foot of the platform image, and 0 hides both platform and
	 * diver. scrollX is the sky index and, times 7, the downward shift of the ground layers.
	 */
	private int towerY;
	private int scrollX;
	private int diverX;
	private int diverY;
	
	private int[] skyColors;

	private ParticleSystem effects;
	
	/**
	 * -1 means no popup is showing.
	 */
	private int popupType = -1;
	private int popupFrame;
	private int popupTimer;
	
	private static final int MAX_ROUNDS = 3;
	
	private static final int CLOUD_COUNT = 6;
	
	/**
	 * The number of frames per step, shared by the diver, trick and bonus animations.
	 */
	private static final int AF_TIME = 2;
	
	private static final int POPUP_TIME = 2;
	
	private static final int STATE_UNDEFINED = 0;
	private static final int STATE_INITIALIZED = 1;
	private static final int STATE_CLOSE = 2;
	private static final int STATE_RUNNING = 3;
	private static final int STATE_GAMEOVER = 4;
	private static final int STATE_PAUSE = 5;
	private static final int STATE_REPLAY = 6;
	private static final int STATE_DISPOSED = 7;
	private static final int STATE_NEXTROUND = 8;
	
	private static final int PHASE_INITIALIZED = 1;
	private static final int PHASE_INTRO = 2;
	private static final int PHASE_ROUND = 3;
	private static final int PHASE_NEWSCORE = 4;

	// button bits of a jump sequence entry
	private static final int BUTTON_A = 0x04;
	private static final int BUTTON_U = 0x08;
	private static final int BUTTON_R = 0x10;
	private static final int BUTTON_D = 0x20;
	private static final int BUTTON_L = 0x40;
	
	/**
	 * JUMP_WAIT marks a padding entry with no button, and JUMP_DONE marks a trick's last button.
	 */
	private static final int JUMP_WAIT = 1 << 1;
	private static final int JUMP_DONE = 1 << 0;
	
	private static final int FRAME_STANDARD = 0;
	
	private static final int BRICK_HEIGHT = 44;
	
	/**
	 * The final dive's water line lies this many pixels above the screen bottom.
	 */
	private static final int FLOOR_HEIGHT = 45;
}

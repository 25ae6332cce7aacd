/*
 * Runs a timed duel between a player fighter on the left and a computer opponent on the right,
 * each stepping, striking, blocking and recoiling, with each weapon drawn as a black line taken
 * from pose-indexed base and tip tables. The host calls load to fetch the images, then start to
 * reset both fighters and begin a countdown. Every paint call first advances the simulation one
 * tick through updateGame and then draws the arena, the score and clock, the fighters and the
 * overlays. keyPressed turns number keys into player actions, while updateEnemy picks the
 * opponent's actions from the distance between them and from weighted random rolls. A phase field
 * moves from countdown through 60 seconds of play to a result panel, after which the value
 * getState reports changes so the host can read getResults and call nextRound or dispose.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * load must run before start, stop or nextRound, because resetRound and the draw methods read
 * image sizes that stay null until loadImages fills them.
 */
public final class WhackGameScreen implements Playable {
    private int screenWidth;
    private int screenHeight;
    /**
     * Set to 1 by pause; updateGame then skips all simulation, but paint still draws the frame.
     */
    private int paused;
    /**
     * Status code read by the host, changed only through setState: the constructor leaves 0, load
     * sets 1, stop sets 3, a finished round sets 4, nextRound sets 8 or 2, and dispose sets 7.
     */
    private int state;
    /**
     * Round phase: 0 hides the fighters and freezes phaseTimer, 1 is the countdown, 2 is live play
     * and 3 shows the result panel.
     */
    private int phase;
    /**
     * Play time summed by updateElapsed; the round ends once it passes 60000 ms, and drawScore
     * counts the clock down from it.
     */
    private long elapsedMs = 0L;
    /**
     * Wall-clock time of the previous updateElapsed call; it is 0 after resetTimers, which makes
     * the first delta too large to count.
     */
    private long lastTickMs = 0L;
    /**
     * Counts unpaused ticks since the last phase change, and only while the phase is not 0; it
     * times both the countdown and the result panel.
     */
    private int phaseTimer;
    private Random random = new Random();
    /**
     * Read in groups of four by the sprite drawers as a part's source x, y, width and height on
     * the sheet, addressed by rect index times 4.
     */
    private int[] frameRects = { 32, 46, 8, 19, 78, 55, 9, 21, 21, 46, 9, 22, 51, 53, 18, 19, 40, 53, 10, 20, 87, 55, 9, 23, 11, 46, 10, 21, 0, 46, 10, 22, 87, 18, 12, 6, 107, 55, 8, 14,
            116, 61, 16, 8, 117, 0, 10, 17, 116, 54, 16, 7, 106, 0, 10, 18, 17, 68, 14, 6, 97, 55, 10, 17, 79, 78, 15, 7, 0, 68, 17, 8, 0, 76, 19, 6, 40, 74, 14, 6, 54, 72, 15, 8, 132, 71, 10, 11,
            34, 65, 6, 17, 131, 82, 12, 6, 132, 39, 10, 16, 119, 78, 12, 9, 132, 24, 10, 15, 20, 79, 13, 6, 132, 55, 10, 15, 40, 80, 14, 6, 130, 12, 12, 12, 97, 72, 13, 6, 54, 81, 15, 6, 94, 79, 16,
            6, 127, 0, 14, 11, 119, 69, 13, 9, 20, 74, 13, 5, 113, 19, 17, 6, 110, 69, 8, 15, 99, 19, 13, 5, 87, 0, 19, 17, 102, 25, 30, 29, 72, 25, 30, 30, 40, 25, 31, 28, 0, 25, 40, 21, 70, 0, 17,
            24, 52, 0, 17, 24, 34, 0, 17, 23, 17, 0, 17, 22, 0, 0, 17, 24, 69, 55, 9, 22 };
    /**
     * Packed animation data parsed by drawSprites and drawEnemySprites: an entry count, (base,
     * count) pairs, a frame count, two-byte frame offsets, then for each frame a part count
     * followed by (dx, dy, rect index) triples.
     */
    private byte[] spriteLayout = { 1, 0, 10, 10, 0, 0, 0, 28, 0, 56, 0, 84, 0, 112, 0, -116, 0, -88, 0, -60, 0, -32, 0, -4, 9, -50, -39, 40, -47, -24, 45, -57, -24, 8, -64, -35, 9, -36, -21, 20, -22, -16, 21, -47, -4, 41, -47, 24, 0, -24, 21, 4, 9, -42, -41, 40, -38, -26, 46, -50, -28, 10, -50, -43, 11, -27, -23, 26, -17, -16, 27, -43, -6, 42, -46, 22, 1, -22, 18, 5, 9, -44, -39, 40, -40, -24, 47, -53, -25, 12, -53, -41, 13, -29, -21, 28, -20,
            -14, 29, -45, -4, 42, -47, 24, 0, -24, 20, 6, 9, -47, -39, 40, -44, -24, 47, -53, -23, 14, -60, -37, 15, -33, -21, 30, -22, -16, 31, -45, -4, 43, -48, 21, 2, -23, 12, 7, 9, -24, -27, 40,
            -22, -13, 48, -34, -14, 16, -51, -17, 17, -11, -11, 36, 1, -10, 37, -34, 4, 44, -47, 24, 3, -3, 16, 6, 9, -50, -39, 40, -47, -24, 45, -57, -24, 8, -64, -35, 9, -36, -21, 22, -32, -6, 23,
            -47, -4, 41, -47, 24, 0, -25, 21, 4, 9, -50, -39, 40, -47, -24, 45, -57, -24, 8, -64, -35, 9, -36, -21, 24, -26, -15, 25, -47, -4, 41, -47, 24, 0, -25, 21, 4, 9, -24, -27, 40, -22, -13, 48,
            -34, -14, 16, -51, -17, 17, -11, -14, 32, 2, -16, 33, -34, 4, 44, -47, 24, 3, -3, 16, 6, 9, -24, -27, 40, -22, -13, 48, -34, -14, 16, -51, -17, 17, -10, -10, 34, 1, -2, 35, -34, 4, 44,
            -47, 24, 3, -3, 16, 6, 9, -48, -37, 40, -43, -24, 49, -56, -23, 18, -51, -24, 19, -34, -21, 38, -27, -12, 39, -47, -4, 41, -47, 24, 0, -25, 21, 4 };
    /**
     * These four tables, indexed by pose 0 to 9, give the weapon line's base and tip relative to
     * the fighter; every user subtracts 28 from x and 85 from y, and the enemy's side mirrors x.
     */
    private int[] weaponBaseX = { 47, 56, 52, 50, 76, 37, 41, 73, 68, 39 };
    private int[] weaponBaseY = { 36, 28, 32, 28, 36, 40, 30, 28, 46, 33 };
    private int[] weaponTipX = { 65, 98, 93, 86, 120, 80, 75, 116, 111, 81 };
    private int[] weaponTipY = { 76, 21, 15, 3, 36, 32, 2, 18, 56, 25 };
    /**
     * Hit windows indexed by the defender's pose: A..B and C..D are the two spans a strike of
     * action 3 can land in, E..F is the span for action 4 and G..H the span for action 5, counted
     * rightward from playerX or leftward from enemyX.
     */
    private int[] hitRangeA = { -12, 86, -9, -10, 6, -12, -12, 7, 7, -12 };
    private int[] hitRangeB = { -4, -1, -1, -3, 16, -3, -4, 16, 16, -4 };
    private int[] hitRangeC = { 8, 14, 10, 13, 34, 8, 8, 34, 34, 8 };
    private int[] hitRangeD = { 16, 21, 18, 20, 40, 16, 16, 40, 40, 17 };
    private int[] hitRangeE = { -8, 0, -2, -6, 13, -8, -9, 14, 14, -6 };
    private int[] hitRangeF = { 0, 9, 7, 3, 26, 0, 0, 25, 25, 2 };
    private int[] hitRangeG = { -6, 1, 0, -3, 19, -5, -5, 20, 20, -3 };
    private int[] hitRangeH = { 0, 6, 6, 3, 25, 0, 1, 24, 24, 2 };
    /**
     * Extra x shift of the shadow for each pose, added for the player and subtracted for the
     * mirrored enemy.
     */
    private int[] shadowOffset = { 0, 0, 0, 0, 16, 0, 0, 16, 16, 0 };
    /**
     * The highlight sheet is drawn instead of the normal one for body parts whose flag bit is
     * still set or that are in a blink phase.
     */
    private Image spriteSheetImage = null;
    private Image spriteSheetHighlight = null;
    private int playerX;
    private int playerY;
    /**
     * Index 0 to 9 into the pose tables; drawPlayer also passes it to drawSprites as the animation
     * frame.
     */
    private int playerPose;
    /**
     * Action code: 0 idle, 1 and 2 steps, 3 to 5 strikes, 6 to 8 blocks, 9 recoil after being hit;
     * playerActionTick counts the updates since the action was set.
     */
    private int playerAction;
    private int playerActionTick;
    /**
     * Screen point and remaining updates for the impact mark drawn over the player.
     */
    private int playerHitX;
    private int playerHitY;
    private int playerHitTimer;
    /**
     * The player's points; enemyScore holds the opponent's. drawScore shows each one as two
     * digits.
     */
    private int score;
    /**
     * Six bits, all set (63) at round start; the first matching hit on a bit clears it and scores
     * two bonus points.
     */
    private int playerFlags;
    /**
     * The bit cleared most recently, and the updates left for that part's blink.
     */
    private int playerLastFlag;
    private int playerFlashTimer;
    /**
     * When 1, the next switch to idle becomes a backward step instead; it is set after this
     * fighter's strike is blocked.
     */
    private int playerPenalty;
    /**
     * Stays -1 until every enemy flag bit has been cleared, then counts paints through the icon
     * sequence in drawBonusIcons.
     */
    private int introTimer;
    private Image enemySheetImage = null;
    private Image enemySheetHighlight = null;
    private int enemyX;
    private int enemyY;
    private int enemyPose;
    private int enemyAction;
    private int enemyActionTick;
    private int enemyHitX;
    private int enemyHitY;
    private int enemyHitTimer;
    private int enemyScore;
    private int enemyFlags;
    private int enemyLastFlag;
    private int enemyFlashTimer;
    private int enemyPenalty;
    /**
     * Updates left for the crosshair drawn at effectX, effectY, where blocked weapons cross.
     */
    private int effectTimer;
    private int effectX;
    private int effectY;
    /**
     * Size of one cell of the digit strip, which loadImages splits into 10 columns and 2 rows.
     */
    private int digitWidth;
    private int digitHeight;
    private AnimatedSprite digitSprite = null;
    /**
     * Cell size of the three-frame marker that shows where an opponent strike is aimed.
     */
    private int hitWidth;
    private int hitHeight;
    private AnimatedSprite hitSprite = null;
    /**
     * Counts down from 4 after the enemy begins a strike; the marker shows only on even values, so
     * it blinks.
     */
    private int hitFlashTimer;
    private Image topBorderImage = null;
    private Image bottomBorderImage = null;
    private Image tileImage = null;
    private Image scoreFrameImage = null;
    private Image shadowImage = null;
    private Image hitEffectImage = null;
    private Image crosshairImage = null;
    private Image resultPanelImage = null;
    private Image countdownPanelImage = null;

    /**
     * Starts with state -1 so that setState(0) is not skipped by its equality check; images load
     * later, in load().
     */
    public WhackGameScreen(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        paused = 0;
        state = -1;
        setState(0);
    }

    /**
     * Takes the remainder of the absolute value of a random int, so callers use it as a roll below
     * maxValue; a zero maxValue throws ArithmeticException.
     */
    private int randomInt(int maxValue) {
        if (random == null) {
            random = new Random();
        }
        return Math.abs(random.nextInt()) % maxValue;
    }

    /**
     * Fetches every image first, because later layout math offsets and divides by their sizes, and
     * then reports state 1.
     */
    @Override
	public final void load() {
        loadImages();
        setState(1);
    }

    /**
     * Resets positions and scores before choosing the next state, so whichever screen follows
     * starts from a fresh round.
     */
    @Override
	public final void nextRound(int keyCode) {
        resetRound();
        phase = 0;
        // phase 0 hides the fighters. When no rounds remain and keyCode is 3, the state is left
        // unchanged.
        if (GameMain.hasMoreRounds()) {
            setState(8);
        } else {
            if (keyCode != 3) {
                setState(2);
                GameMain.showFinished();
            }
        }
    }

    /**
     * Starting and restarting share one path: stop resets the round and begins the countdown.
     */
    @Override
	public final void start() {
        stop();
    }

    /**
     * Resets the round and enters phase 1, so the next paints run the countdown; setState(3) does
     * nothing if the state is already 3.
     */
    @Override
	public final void stop() {
        resetRound();
        phase = 1;
        setState(3);
    }

    @Override
	public final void pause() {
        paused = 1;
    }

    @Override
	public final void resume() {
        paused = 0;
    }

    /**
     * Places both fighters on the same ground line, 40 and 200 pixels in from the left edge of the
     * centered arena, and restores scores, flags, actions and timers. For example, a 240-wide
     * screen and a 176-wide border give an origin of 32, so playerX is 72 and enemyX is 232.
     */
    private void resetRound() {
        playerX = (screenWidth - bottomBorderImage.getWidth() >> 1) + 40;
        playerY = screenHeight - 72;
        playerHitTimer = 0;
        score = 0;
        playerFlags = 63;
        playerAction = 0;
        playerPose = 2;
        playerPenalty = 0;
        introTimer = -1;
        enemyX = (screenWidth - bottomBorderImage.getWidth() >> 1) + 200;
        enemyY = screenHeight - 72;
        enemyHitTimer = 0;
        enemyScore = 0;
        enemyFlags = 63;
        enemyAction = 0;
        enemyPose = 2;
        enemyPenalty = 0;
        hitFlashTimer = 0;
        effectTimer = 0;
    }

    /**
     * Clears to black, then centers the top border at the top edge and the bottom border at the
     * bottom edge.
     */
    private void drawBackground(Graphics g) {
        GraphicsUtil.setColor(g, 0);
        GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        GraphicsUtil.drawImage(g, topBorderImage, (screenWidth - topBorderImage.getWidth()) >> 1, 0, 0);
        GraphicsUtil.drawImage(g, bottomBorderImage, (screenWidth - bottomBorderImage.getWidth()) >> 1, screenHeight - bottomBorderImage.getHeight(), 0);
    }

    /**
     * Fills the band between the two borders with a staggered tile pattern, clipped to that band.
     */
    private void drawTiles(Graphics g) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int tileX = (screenWidth - bottomBorderImage.getWidth()) >> 1;
        int tileY = topBorderImage.getHeight();
        int tileW = bottomBorderImage.getWidth();
        int tileH = screenHeight - topBorderImage.getHeight() - bottomBorderImage.getHeight();
        // Rounds up so that a partial tile still covers the edge; for example, a 176-wide band and
        // 32-wide tiles give 5 + 1 = 6 columns.
        int numCols = tileW / tileImage.getWidth() + (tileW % tileImage.getWidth() > 0 ? 1 : 0);
        int numRows = tileH / tileImage.getHeight() + (tileH % tileImage.getHeight() > 0 ? 1 : 0);
        g.setClip(tileX, tileY, tileW, tileH);
        for (int row = 0; row < numRows; row++) {
            // Odd rows start half a tile to the left and draw one more tile, so their joints fall
            // between the joints of the row above.
            for (int col = 0; col < numCols + row % 2; col++) {
                int drawX = tileX + col * tileImage.getWidth() - (row % 2 == 1 ? tileImage.getWidth() / 2 : 0);
                // Rows are spread evenly so the last one ends flush with the bottom; with tileH
                // 200 and tiles 32 high there are 7 rows, and the step is 168 / 6 = 28.
                int drawY = tileY + row * ((tileH - tileImage.getHeight()) / (numRows - 1));
                GraphicsUtil.drawImage(g, tileImage, drawX, drawY, 0);
            }
        }
        // Restores the caller's clip so later drawing is not limited to the tiled band.
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Centers the score frame under the top border and paints four two-digit numbers into it with
     * one reused sprite, moving it and changing its frame before each paint.
     */
    private void drawScore(Graphics g) {
        int frameX = (screenWidth - scoreFrameImage.getWidth()) / 2;
        int frameY = topBorderImage.getHeight();
        GraphicsUtil.drawImage(g, scoreFrameImage, frameX, frameY, 0);
        // Frames 0 to 9 show the score digits, tens first, with the units one digit width to the
        // right.
        digitSprite.setFrame(score / 10);
        digitSprite.setPosition(frameX + 4, frameY + 18);
        digitSprite.paint(g);
        digitSprite.setFrame(score % 10);
        digitSprite.setPosition(frameX + 4 + digitWidth, frameY + 18);
        digitSprite.paint(g);
        digitSprite.setFrame(enemyScore / 10);
        digitSprite.setPosition(frameX + 34, frameY + 18);
        digitSprite.paint(g);
        digitSprite.setFrame(enemyScore % 10);
        digitSprite.setPosition(frameX + 34 + digitWidth, frameY + 18);
        digitSprite.paint(g);
        // Remaining round time; for example, elapsedMs 12345 gives 60 - 12 = 48, so minutes 0 and
        // seconds 48, drawn with frames 10, 10, 14 and 18.
        long totalSeconds = 60L - elapsedMs / 1000L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;
        // Clock digits use frames 10 to 19 of the strip instead of 0 to 9.
        digitSprite.setFrame((int) minutes / 10 + 10);
        digitSprite.setPosition(frameX + 62, frameY + 18);
        digitSprite.paint(g);
        digitSprite.setFrame((int) minutes % 10 + 10);
        digitSprite.setPosition(frameX + 62 + digitWidth, frameY + 18);
        digitSprite.paint(g);
        digitSprite.setFrame((int) seconds / 10 + 10);
        digitSprite.setPosition(frameX + 92, frameY + 18);
        digitSprite.paint(g);
        digitSprite.setFrame((int) seconds % 10 + 10);
        digitSprite.setPosition(frameX + 92 + digitWidth, frameY + 18);
        digitSprite.paint(g);
    }

    /**
     * The shadow is drawn first so the body parts overlap it; the body is anchored 32 pixels right
     * of and 42 above playerX, playerY.
     */
    private void drawPlayer(Graphics g) {
        GraphicsUtil.drawImage(g, shadowImage, playerX - shadowImage.getWidth() / 2 + shadowOffset[playerPose], playerY - shadowImage.getHeight() / 2, 0);
        // The pose goes in as the frame argument with entry 0, so drawSprites shows frame
        // playerPose modulo that entry's frame count.
        drawSprites(g, spriteLayout, frameRects, 0, playerPose, playerX + 32, playerY - 42);
        if (playerHitTimer > 0) {
            GraphicsUtil.drawImage(g, hitEffectImage, playerHitX - hitEffectImage.getWidth() / 2, playerHitY - hitEffectImage.getHeight() / 2, 0);
        }
        // setEnemyAction placed hitSprite; showing it only on even timer values makes it blink
        // over four updates.
        if (hitFlashTimer > 0 && hitFlashTimer % 2 != 1) {
            hitSprite.paint(g);
        }
    }

    /**
     * The -28 and -85 offsets match those in checkPlayerHit and computeHitPoint, so the drawn line
     * is the same line that is tested for hits.
     */
    private void drawPlayerWeapon(Graphics g) {
        int pose = playerPose;
        GraphicsUtil.setColor(g, 0);
        GraphicsUtil.drawLine(g, playerX + weaponBaseX[pose] - 28, playerY + weaponBaseY[pose] - 85, playerX + weaponTipX[pose] - 28, playerY + weaponTipY[pose] - 85);
    }

    private void drawEnemy(Graphics g) {
        // Mirror of drawPlayer: the shadow offset is subtracted, and the body is anchored 32
        // pixels left of enemyX.
        GraphicsUtil.drawImage(g, shadowImage, enemyX - shadowImage.getWidth() / 2 - shadowOffset[enemyPose], enemyY - shadowImage.getHeight() / 2, 0);
        drawEnemySprites(g, spriteLayout, frameRects, 0, enemyPose, enemyX - 32, enemyY - 42);
        if (enemyHitTimer > 0) {
            GraphicsUtil.drawImage(g, hitEffectImage, enemyHitX - hitEffectImage.getWidth() / 2, enemyHitY - hitEffectImage.getHeight() / 2, 0);
        }
    }

    /**
     * Mirrors the pose tables by subtracting their x values from enemyX; the "- -28" adds 28.
     */
    private void drawEnemyWeapon(Graphics g) {
        int pose = enemyPose;
        GraphicsUtil.setColor(g, 0);
        GraphicsUtil.drawLine(g, enemyX - weaponBaseX[pose] - -28, enemyY + weaponBaseY[pose] - 85, enemyX - weaponTipX[pose] - -28, enemyY + weaponTipY[pose] - 85);
    }

    /**
     * Runs only while introTimer is between 0 and 17: it picks an icon type from the timer, draws
     * the icon mid-screen and advances the timer once per paint, even while paused, because paint
     * calls it directly.
     */
    private void drawBonusIcons(Graphics g) {
        if (introTimer == -1 || introTimer == 100) {
            return;
        }
        int bonusType = 0;
        // Types 0 to 4 last two paints each, type 5 six paints and type 6 two; at 18 the type
        // becomes 100, which neither draws nor advances, so the sequence stops there.
        if (introTimer < 2) {
            bonusType = 0;
        } else if (introTimer < 4) {
            bonusType = 1;
        } else if (introTimer < 6) {
            bonusType = 2;
        } else if (introTimer < 8) {
            bonusType = 3;
        } else if (introTimer < 10) {
            bonusType = 4;
        } else if (introTimer < 16) {
            bonusType = 5;
        } else if (introTimer < 18) {
            bonusType = 6;
        } else if (introTimer < 20) {
            bonusType = 100;
        }
        if (bonusType != 100) {
            GameMain.drawBonusIcon(g, screenWidth / 2 + 0, screenHeight / 2 - 24, 1, bonusType);
            introTimer++;
        }
    }

    /**
     * Drawn from its top-left corner; computeHitPoint has already subtracted half the crosshair's
     * size.
     */
    private void drawHitEffect(Graphics g) {
        if (effectTimer > 0) {
            GraphicsUtil.drawImage(g, crosshairImage, effectX, effectY, 0);
        }
    }

    /**
     * Advances the game one tick before drawing, so the paint rate sets the game speed, while only
     * the play clock follows real time.
     */
    @Override
	public final void paint(Graphics g) {
        updateGame();
        GraphicsUtil.setColor(g, 0x00FF00);
        GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        drawBackground(g);
        drawTiles(g);
        drawScore(g);
        // Weapons are drawn after both bodies so the lines stay on top, and the crosshair and
        // icons are drawn last; phase 0 leaves only the arena, score and clock.
        if (phase != 0) {
            drawPlayer(g);
            drawEnemy(g);
            drawPlayerWeapon(g);
            drawEnemyWeapon(g);
            drawHitEffect(g);
            drawBonusIcons(g);
        }
        String statusText;
        int scoreDiff;
        // The countdown panel shows 3 from tick 11, 2 from tick 20 and 1 from tick 30, until
        // updateGame ends the countdown at tick 41 before this paint would run.
        if (phase == 1) {
            if (phaseTimer > 10) {
                statusText = phaseTimer < 20 ? "3" : (phaseTimer < 30 ? "2" : "1");
                int textW = GraphicsUtil.stringWidth(GraphicsUtil.getFont(g), statusText);
                int textH = GraphicsUtil.fontHeight(GraphicsUtil.getFont(g));
                GraphicsUtil.drawImage(g, countdownPanelImage, (screenWidth - countdownPanelImage.getWidth()) / 2, (screenHeight - countdownPanelImage.getHeight()) / 2, 0);
                GraphicsUtil.drawString(g, statusText, (screenWidth - textW) / 2, (screenHeight - textH) / 2, 0);
                return;
            }
        } else if (phase == 3) {
            // The result reads as the signed difference followed by bundle text 31; for example, 7
            // to 4 gives "+3", a tie gives "0", and 2 to 5 gives "-3", whose sign comes from the
            // number itself.
            scoreDiff = score - enemyScore;
            String sign = scoreDiff > 0 ? "+" : "";
            String statusText2 = new StringBuffer().append(sign).append(score - enemyScore).toString();
            statusText = new StringBuffer().append(statusText2).append(" ").append(GameMain.textBundle.getText(31)).toString();
            int textW = GraphicsUtil.stringWidth(GraphicsUtil.getFont(g), statusText);
            int textH = GraphicsUtil.fontHeight(GraphicsUtil.getFont(g));
            GraphicsUtil.drawImage(g, resultPanelImage, (screenWidth - resultPanelImage.getWidth()) / 2, (screenHeight - resultPanelImage.getHeight()) / 2, 0);
            GraphicsUtil.drawString(g, statusText, (screenWidth - textW) / 2, (screenHeight - textH) / 2, 0);
        }
    }

    /**
     * Switching to idle while a penalty is owed spends it and runs a backward step instead; the
     * tick restarts at 0 so the tick-1 branch of updatePlayer runs on the next update.
     */
    private void setPlayerAction(int action) {
        switch (action) {
        case 0:
            if (playerPenalty > 0) {
                playerPenalty--;
                action = 2;
            }
            break;
        }
        playerAction = action;
        playerActionTick = 0;
    }

    /**
     * Starting a strike also aims the warning marker: it sits past the hit-window edge for the
     * player's current pose, at the height of the weapon tip for the pose that strike will use (8,
     * 4 or 7, as in toEnemyStrikePose).
     */
    private void setEnemyAction(int action) {
        switch (action) {
        case 3:
            hitSprite.setFrame(1);
            hitSprite.setPosition(
                    playerX + hitRangeD[playerPose] + hitWidth / 2,
                    playerY + weaponTipY[8] - hitHeight / 2 - 85);
            hitFlashTimer = 4;
            break;
        case 4:
            hitSprite.setFrame(2);
            hitSprite.setPosition(
                    playerX + hitRangeF[playerPose] + hitWidth / 2,
                    playerY + weaponTipY[4] - hitHeight / 2 - 85);
            hitFlashTimer = 4;
            break;
        case 5:
            hitSprite.setFrame(0);
            hitSprite.setPosition(
                    playerX + hitRangeH[playerPose] + hitWidth / 2,
                    playerY + weaponTipY[7] - hitHeight / 2 - 85);
            hitFlashTimer = 4;
            break;
        // Same penalty rule as in setPlayerAction.
        case 0:
            if (enemyPenalty > 0) {
                enemyPenalty--;
                action = 2;
            }
            break;
        }
        enemyAction = action;
        enemyActionTick = 0;
    }

    /**
     * Actions 3, 4 and 5 count as attacking for their whole length, whatever the tick.
     */
    private boolean isPlayerAttacking() {
        if (playerAction == 3 || playerAction == 4 || playerAction == 5) {
            return true;
        }
        return false;
    }

    private boolean isEnemyAttacking() {
        if (enemyAction == 3 || enemyAction == 4 || enemyAction == 5) {
            return true;
        }
        return false;
    }

    /**
     * Keys are ignored unless the player is idle, so a new key cannot cut an action short; only a
     * landed enemy hit interrupts it.
     */
    private void handleKeyPress(int keyCode) {
        if (playerAction != 0) {
            return;
        }
        // Left-column keys 1, 4 and 7 block (8, 7, 6) while the enemy strikes and otherwise step
        // back; right-column keys 3, 6 and 9 strike (5, 4, 3) within 110 pixels and otherwise step
        // forward. Each block stops the strike on its own row: 8 stops 5, 7 stops 4 and 6 stops 3.
        switch (keyCode) {
        case Canvas.KEY_NUM1:
            if (isEnemyAttacking()) {
                setPlayerAction(8);
            } else {
                setPlayerAction(2);
            }
            break;
        case Canvas.KEY_NUM3:
            if (enemyX - playerX <= 110) {
                setPlayerAction(5);
            } else {
                setPlayerAction(1);
            }
            break;
        case Canvas.KEY_NUM4:
            if (isEnemyAttacking()) {
                setPlayerAction(7);
            } else {
                setPlayerAction(2);
            }
            break;
        case Canvas.KEY_NUM6:
            if (enemyX - playerX <= 110) {
                setPlayerAction(4);
            } else {
                setPlayerAction(1);
            }
            break;
        case Canvas.KEY_NUM7:
            if (isEnemyAttacking()) {
                setPlayerAction(6);
            } else {
                setPlayerAction(2);
            }
            break;
        case Canvas.KEY_NUM9:
            if (enemyX - playerX <= 110) {
                setPlayerAction(3);
            } else {
                setPlayerAction(1);
            }
            break;
        }
    }

    @Override
	public final void keyPressed(int keyCode) {
        handleKeyPress(keyCode);
    }

    /**
     * Drops the image and sprite references and reports state 7; load must run again before
     * anything is drawn.
     */
    @Override
	public final void dispose() {
        spriteSheetImage = null;
        spriteSheetHighlight = null;
        enemySheetImage = null;
        enemySheetHighlight = null;
        topBorderImage = null;
        bottomBorderImage = null;
        tileImage = null;
        scoreFrameImage = null;
        shadowImage = null;
        hitEffectImage = null;
        crosshairImage = null;
        resultPanelImage = null;
        countdownPanelImage = null;
        digitSprite = null;
        hitSprite = null;
        setState(7);
    }

    @Override
	public final int getState() {
        return state;
    }

    /**
     * Slot 0 holds the player's score minus the opponent's; slots 1 to 5 are random.nextInt() %
     * 20, so each lies between -19 and 19.
     */
    @Override
	public final int[] getResults() {
        int[] data = new int[6];
        data[0] = score - enemyScore;
        for (int i = 1; i < 6; i++) {
            data[i] = random.nextInt() % 20;
        }
        return data;
    }

    /**
     * Repeating the current state does nothing, so the effects below run only on a real change.
     */
    private void setState(int newState) {
        if (newState == state) {
            return;
        }
        // States 2 and 8 restart phaseTimer and set both fighters to idle, which also spends any
        // penalty still owed.
        switch (newState) {
        case 2:
            phaseTimer = 0;
            setPlayerAction(0);
            setEnemyAction(0);
            break;
        case 8:
            GameMain.showPopup(GameMain.textBundle.getText(27), 0, 0, 2);
            GameMain.setPopup(true, 0x63, 4);
            phaseTimer = 0;
            setPlayerAction(0);
            setEnemyAction(0);
            break;
        }
        state = newState;
    }

    /**
     * Images load as classpath resources; the digit strip is cut into a 10 by 2 grid and the
     * marker strip into three frames side by side.
     */
    private void loadImages() {
        spriteSheetImage = GraphicsUtil.loadImage("/f_p0");
        spriteSheetHighlight = GraphicsUtil.loadImage("/f_p1");
        enemySheetImage = GraphicsUtil.loadImage("/f_e0");
        enemySheetHighlight = GraphicsUtil.loadImage("/f_e1");
        topBorderImage = GraphicsUtil.loadImage("/f_bgt");
        bottomBorderImage = GraphicsUtil.loadImage("/f_bgb");
        tileImage = GraphicsUtil.loadImage("/f_c");
        scoreFrameImage = GraphicsUtil.loadImage("/f_i");
        shadowImage = GraphicsUtil.loadImage("/f_s");
        hitEffectImage = GraphicsUtil.loadImage("/f_h");
        crosshairImage = GraphicsUtil.loadImage("/f_x");
        resultPanelImage = GraphicsUtil.loadImage("/kres");
        countdownPanelImage = GraphicsUtil.loadImage("/kcdn");
        Image digitImage = GraphicsUtil.loadImage("/f_f");
        // For example, a 100 by 24 strip gives cells 10 wide and 12 high.
        digitWidth = digitImage.getWidth() / 10;
        digitHeight = digitImage.getHeight() / 2;
        digitSprite = new AnimatedSprite(digitImage, digitWidth, digitHeight);
        Image hitImage = GraphicsUtil.loadImage("/f_a");
        hitWidth = hitImage.getWidth() / 3;
        hitHeight = hitImage.getHeight() / 1;
        hitSprite = new AnimatedSprite(hitImage, hitWidth, hitHeight);
    }

    /**
     * Maps block actions 6, 7 and 8 to poses 0, 5 and 6; any other action gives -1, which is not a
     * valid pose index, so callers use it only for blocks.
     */
    private static int toPlayerBlockPose(int action) {
        if (action == 6) {
            return 0;
        }
        if (action == 7) {
            return 5;
        }
        if (action == 8) {
            return 6;
        }
        return -1;
    }

    /**
     * Maps strike actions 3, 4 and 5 to poses 8, 4 and 7, and any other action to -1.
     */
    private static int toPlayerStrikePose(int action) {
        if (action == 3) {
            return 8;
        }
        if (action == 4) {
            return 4;
        }
        if (action == 5) {
            return 7;
        }
        return -1;
    }

    /**
     * Same mapping as toPlayerBlockPose, used for the opponent.
     */
    private static int toEnemyBlockPose(int action) {
        if (action == 6) {
            return 0;
        }
        if (action == 7) {
            return 5;
        }
        if (action == 8) {
            return 6;
        }
        return -1;
    }

    /**
     * Same mapping as toPlayerStrikePose, used for the opponent.
     */
    private static int toEnemyStrikePose(int action) {
        if (action == 3) {
            return 8;
        }
        if (action == 4) {
            return 4;
        }
        if (action == 5) {
            return 7;
        }
        return -1;
    }

    /**
     * Returns -1 when the opponent holds the block that stops this strike, 1 when the weapon tip's
     * x falls in the matching window, and 0 otherwise; y is never tested.
     */
    private int checkPlayerHit() {
        int ownPose = playerPose;
        int pose = enemyPose;
        // This is the tip x of the player's weapon line, the same point drawPlayerWeapon draws to. The
        // hit windows are laid out leftward from enemyX and indexed by the enemy's pose.
        int cursorX = playerX + weaponTipX[ownPose] - 28;
        boolean hit = false;
        if (playerAction == 5 && enemyAction == 8) {
            return -1;
        }
        if (playerAction == 4 && enemyAction == 7) {
            return -1;
        }
        if (playerAction == 3 && enemyAction == 6) {
            return -1;
        }
        int leftBound, rightBound;
        // For example, an enemy in pose 2 has a window from enemyX - 6 to enemyX; strike 5 uses
        // pose 7, whose tip gives cursorX = playerX + 88, so it lands when enemyX - playerX is
        // between 88 and 94.
        if (playerAction == 5 && enemyAction != 8) {
            leftBound = enemyX - hitRangeH[pose];
            rightBound = enemyX - hitRangeG[pose];
            if (cursorX >= leftBound && cursorX <= rightBound) {
                hit = true;
            }
        } else if (playerAction == 4 && enemyAction != 7) {
            leftBound = enemyX - hitRangeF[pose];
            rightBound = enemyX - hitRangeE[pose];
            if (cursorX >= leftBound && cursorX <= rightBound) {
                hit = true;
            }
        } else if (playerAction == 3 && enemyAction != 6) {
            // Action 3 lands if the tip falls in either of two separate windows.
            leftBound = enemyX - hitRangeB[pose];
            rightBound = enemyX - hitRangeA[pose];
            int leftBound2 = enemyX - hitRangeD[pose];
            int rightBound2 = enemyX - hitRangeC[pose];
            if ((cursorX >= leftBound && cursorX <= rightBound)
                    || (cursorX >= leftBound2 && cursorX <= rightBound2)) {
                hit = true;
            }
        }
        return hit ? 1 : 0;
    }

    /**
     * Mirror of checkPlayerHit: the windows run rightward from playerX by the player's pose. For
     * example, strike 5 in pose 7 gives cursorX = enemyX - 88, which against pose 2 lands at gaps
     * of 88 to 94, the same as for the player.
     */
    private int checkEnemyHit() {
        int pose = playerPose;
        int cursorX = enemyX - weaponTipX[enemyPose] - -28;
        if (enemyAction == 5 && playerAction == 8) {
            return -1;
        }
        if (enemyAction == 4 && playerAction == 7) {
            return -1;
        }
        if (enemyAction == 3 && playerAction == 6) {
            return -1;
        }
        int leftBound, rightBound;
        // Each branch returns directly; a strike the player does not block is tested only against
        // its own window.
        if (enemyAction == 5 && playerAction != 8) {
            leftBound = playerX + hitRangeG[pose];
            rightBound = playerX + hitRangeH[pose];
            if (cursorX >= leftBound && cursorX <= rightBound) {
                return 1;
            }
            return 0;
        }
        if (enemyAction == 4 && playerAction != 7) {
            leftBound = playerX + hitRangeE[pose];
            rightBound = playerX + hitRangeF[pose];
            if (cursorX >= leftBound && cursorX <= rightBound) {
                return 1;
            }
            return 0;
        }
        if (enemyAction == 3 && playerAction != 6) {
            leftBound = playerX + hitRangeA[pose];
            rightBound = playerX + hitRangeB[pose];
            int leftBound2 = playerX + hitRangeC[pose];
            int rightBound2 = playerX + hitRangeD[pose];
            if ((cursorX >= leftBound && cursorX <= rightBound)
                    || (cursorX >= leftBound2 && cursorX <= rightBound2)) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Every hit scores 1. If the struck area still has a bit set (action 3: 0x20, then 0x10;
     * action 4: 4, then 2, then 8; action 5: 1), the first such bit is cleared for 2 more points
     * and a 12-update blink starts. For example, two action-3 hits on a fresh fighter score 3 each
     * and leave flags at 15, and a third scores 1.
     */
    private void scoreHitOnPlayer(int action) {
        enemyScore++;
        switch (action) {
        case 3:
            if ((playerFlags & 0x20) == 32) {
                playerFlags &= ~0x20;
                enemyScore += 2;
                playerLastFlag = 32;
                playerFlashTimer = 12;
            } else if ((playerFlags & 0x10) == 16) {
                playerFlags &= ~0x10;
                enemyScore += 2;
                playerLastFlag = 16;
                playerFlashTimer = 12;
            }
            break;
        case 4:
            if ((playerFlags & 4) == 4) {
                playerFlags &= ~4;
                enemyScore += 2;
                playerLastFlag = 4;
                playerFlashTimer = 12;
            } else if ((playerFlags & 2) == 2) {
                playerFlags &= ~2;
                enemyScore += 2;
                playerLastFlag = 2;
                playerFlashTimer = 12;
            } else if ((playerFlags & 8) == 8) {
                playerFlags &= ~8;
                enemyScore += 2;
                playerLastFlag = 8;
                playerFlashTimer = 12;
            }
            break;
        case 5:
            if ((playerFlags & 1) == 1) {
                playerFlags &= ~1;
                enemyScore += 2;
                playerLastFlag = 1;
                playerFlashTimer = 12;
            }
            break;
        }
    }

    /**
     * Same scoring as scoreHitOnPlayer, with the points going to the player.
     */
    private void scoreHitOnEnemy(int action) {
        score++;
        switch (action) {
        case 3:
            if ((enemyFlags & 0x20) == 32) {
                enemyFlags &= ~0x20;
                score += 2;
                enemyLastFlag = 32;
                enemyFlashTimer = 12;
            } else if ((enemyFlags & 0x10) == 16) {
                enemyFlags &= ~0x10;
                score += 2;
                enemyLastFlag = 16;
                enemyFlashTimer = 12;
            }
            break;
        case 4:
            if ((enemyFlags & 4) == 4) {
                enemyFlags &= ~4;
                score += 2;
                enemyLastFlag = 4;
                enemyFlashTimer = 12;
            } else if ((enemyFlags & 2) == 2) {
                enemyFlags &= ~2;
                score += 2;
                enemyLastFlag = 2;
                enemyFlashTimer = 12;
            } else if ((enemyFlags & 8) == 8) {
                enemyFlags &= ~8;
                score += 2;
                enemyLastFlag = 8;
                enemyFlashTimer = 12;
            }
            break;
        case 5:
            if ((enemyFlags & 1) == 1) {
                enemyFlags &= ~1;
                score += 2;
                enemyLastFlag = 1;
                enemyFlashTimer = 12;
            }
            break;
        }
        // Clearing the last enemy bit starts the icon sequence; introTimer then no longer equals
        // -1, so the sequence starts only once per round.
        if (introTimer == -1 && enemyFlags == 0) {
            introTimer = 0;
        }
    }

    /**
     * Finds where the two weapon lines cross, treating them as infinite lines; temp / denom is the
     * fraction t along the player's line, and the endpoints are computed as in the draw methods.
     */
    private void computeHitPoint() {
        int pPose = playerPose;
        int ePose = enemyPose;
        int x1 = playerX + weaponBaseX[pPose] - 28;
        int y1 = playerY + weaponBaseY[pPose] - 85;
        int x2 = playerX + weaponTipX[pPose] - 28;
        int y2 = playerY + weaponTipY[pPose] - 85;
        int x3 = enemyX - weaponBaseX[ePose] - -28;
        int y3 = enemyY + weaponBaseY[ePose] - 85;
        int x4 = enemyX - weaponTipX[ePose] - -28;
        int y4 = enemyY + weaponTipY[ePose] - 85;
        int dx1 = x3 - x1;
        int dx2 = x4 - x3;
        int dx_p = x2 - x1;
        int dy_p = y2 - y1;
        int dy_k = y4 - y3;
        int temp = dx1 * (y4 - y3) - (y3 - y1) * dx2;
        int denom = dx_p * dy_k - dy_p * dx2;
        // Parallel lines give denom 0 and no crosshair. Multiplying by dx_p before dividing keeps
        // precision: with temp 5, denom 10 and dx_p 20, 5 * 20 / 10 gives 10, while dividing first
        // would give 0.
        if (denom != 0) {
            effectX = x1 + temp * dx_p / denom
                    - crosshairImage.getWidth() / 2;
            effectY = y1 + temp * dy_p / denom
                    - crosshairImage.getHeight() / 2;
            effectTimer = 2;
        }
    }

    /**
     * Runs once per play tick before updateEnemy, so it sees the enemy's action as it was before
     * this tick's enemy update; it also counts down the marker blink that setEnemyAction starts.
     */
    private void updatePlayer() {
        playerActionTick++;
        if (playerHitTimer > 0) {
            playerHitTimer--;
        }
        if (hitFlashTimer > 0) {
            hitFlashTimer--;
        }
        if (playerFlashTimer > 0) {
            playerFlashTimer--;
        }
        switch (playerAction) {
        case 0:
            if (playerActionTick == 1) {
                playerPose = 2;
            }
            break;
        // Forward step: 3 pixels at tick 1 and 6 at tick 5, each only while the gap to the enemy
        // exceeds 90, then idle at tick 6.
        case 1:
            if (playerActionTick == 1) {
                playerPose = 1;
                if (enemyX - playerX > 90) {
                    playerX += 3;
                }
            } else if (playerActionTick == 5) {
                playerPose = 2;
                if (enemyX - playerX > 90) {
                    playerX += 6;
                }
            } else if (playerActionTick == 6) {
                setPlayerAction(0);
            }
            break;
        // Backward step: 6 pixels, then 3, each only while playerX stays above 40.
        case 2:
            if (playerActionTick == 1) {
                playerPose = 1;
                if (playerX > 40) {
                    playerX -= 6;
                }
            } else if (playerActionTick == 5) {
                playerPose = 2;
                if (playerX > 40) {
                    playerX -= 3;
                }
            } else if (playerActionTick == 6) {
                setPlayerAction(0);
            }
            break;
        // Strike: wind-up pose 3 at tick 1, strike pose and hit test at tick 4, standing pose at
        // 8, idle at 9, edging forward 2 pixels at ticks 1, 4 and 8 while the gap exceeds 90.
        case 3:
        case 4:
        case 5:
            if (playerActionTick == 1) {
                playerPose = 3;
                if (enemyX - playerX > 90) {
                    playerX += 2;
                }
            } else if (playerActionTick == 4) {
                playerPose = toPlayerStrikePose(playerAction);
                int hitResult;
                if (enemyX - playerX > 90) {
                    playerX += 2;
                }
                // A landed strike scores, marks the impact at the weapon tip and throws the enemy
                // into recoil, cutting its current action short.
                if ((hitResult = checkPlayerHit()) == 1) {
                    scoreHitOnEnemy(playerAction);
                    enemyHitX = playerX + weaponTipX[playerPose] - 28;
                    enemyHitY = playerY + weaponTipY[playerPose] - 85;
                    enemyHitTimer = 4;
                    setEnemyAction(9);
                } else if (hitResult == -1) {
                    // A blocked strike owes a backward step and marks where the weapons cross.
                    playerPenalty = 1;
                    computeHitPoint();
                }
            } else if (playerActionTick == 8) {
                playerPose = 2;
                if (enemyX - playerX > 90) {
                    playerX += 2;
                }
            } else if (playerActionTick == 9) {
                setPlayerAction(0);
            }
            break;
        // Block: the block pose holds from tick 1 through tick 5, with a 2-pixel step back at
        // ticks 1 and 6, and idle at tick 7.
        case 6:
        case 7:
        case 8:
            if (playerActionTick == 1) {
                playerPose = toPlayerBlockPose(playerAction);
                if (playerX > 40) {
                    playerX -= 2;
                }
            } else if (playerActionTick == 6) {
                playerPose = 2;
                if (playerX > 40) {
                    playerX -= 2;
                }
            } else if (playerActionTick == 7) {
                setPlayerAction(0);
            }
            break;
        // Recoil after being hit: pose 9, pushed back 6 and then 3 pixels, idle at tick 6.
        case 9:
            if (playerActionTick == 1) {
                playerPose = 9;
                if (playerX > 40) {
                    playerX -= 6;
                }
            } else if (playerActionTick == 5) {
                playerPose = 2;
                if (playerX > 40) {
                    playerX -= 3;
                }
            } else if (playerActionTick == 6) {
                setPlayerAction(0);
            }
            break;
        }
    }

    /**
     * Mirror of updatePlayer, with the opponent moving toward smaller x; its strike tests at tick
     * 5 and ends at 10, its blocks hold until tick 8, and its recoil ends at tick 5.
     */
    private void updateEnemy() {
        enemyActionTick++;
        if (enemyHitTimer > 0) {
            enemyHitTimer--;
        }
        if (enemyFlashTimer > 0) {
            enemyFlashTimer--;
        }
        int roll;
        int choice;
        int hitResult;
        switch (enemyAction) {
        case 0:
            if (enemyActionTick == 1) {
                enemyPose = 2;
            }
            // This holds for every tick, so an idle enemy decides on its first update and returns
            // as soon as it has chosen.
            if (enemyActionTick % 1 == 0) {
                // Closes in while the gap exceeds 110; inside 90 it strikes with action 5 whenever
                // the player is not striking.
                if (enemyX - playerX > 110) {
                    setEnemyAction(2);
                    return;
                } else if (enemyX - playerX < 90 && !isPlayerAttacking()) {
                    setEnemyAction(5);
                    return;
                } else {
                    if (isPlayerAttacking()) {
                        // Against a player strike: rolls 0 to 50 (51 in 100) pick the matching
                        // block, 51 to 90 a random block, and 91 to 99 a step toward or away at
                        // even odds.
                        if ((roll = randomInt(100)) <= 50) {
                            if (playerAction == 5) {
                                setEnemyAction(8);
                                return;
                            } else if (playerAction == 4) {
                                setEnemyAction(7);
                                return;
                            } else if (playerAction == 3) {
                                setEnemyAction(6);
                                return;
                            }
                        } else if (roll <= 90) {
                            if ((choice = randomInt(3)) == 0) {
                                setEnemyAction(8);
                                return;
                            } else if (choice == 1) {
                                setEnemyAction(7);
                                return;
                            } else if (choice == 2) {
                                setEnemyAction(6);
                                return;
                            }
                        } else if ((choice = randomInt(2)) == 0) {
                            setEnemyAction(2);
                            return;
                        } else if (choice == 1) {
                            setEnemyAction(1);
                            return;
                        }
                    } else {
                        // Otherwise rolls 0 to 30 step away, 31 to 90 strike with action 5, 4 or 3
                        // at even odds, and 91 to 99 step closer.
                        if ((roll = randomInt(100)) <= 30) {
                            setEnemyAction(1);
                            return;
                        } else if (roll <= 90) {
                            if ((choice = randomInt(3)) == 0) {
                                setEnemyAction(5);
                                return;
                            } else if (choice == 1) {
                                setEnemyAction(4);
                                return;
                            } else if (choice == 2) {
                                setEnemyAction(3);
                                return;
                            }
                        } else {
                            setEnemyAction(2);
                            return;
                        }
                    }
                }
            }
            break;
        // Backs off 6 and then 3 pixels, each only while enemyX, an absolute screen x, is below
        // 200.
        case 1:
            if (enemyActionTick == 1) {
                enemyPose = 1;
                if (enemyX < 200) {
                    enemyX += 6;
                }
            } else if (enemyActionTick == 5) {
                enemyPose = 2;
                if (enemyX < 200) {
                    enemyX += 3;
                }
            } else if (enemyActionTick == 6) {
                setEnemyAction(0);
            }
            break;
        // Advances 3 and then 6 pixels, each only while the gap exceeds 90.
        case 2:
            if (enemyActionTick == 1) {
                enemyPose = 1;
                if (enemyX - playerX > 90) {
                    enemyX -= 3;
                }
            } else if (enemyActionTick == 5) {
                enemyPose = 2;
                if (enemyX - playerX > 90) {
                    enemyX -= 6;
                }
            } else if (enemyActionTick == 6) {
                setEnemyAction(0);
            }
            break;
        // Same strike timeline as the player's, one tick slower: the hit is tested at tick 5 and
        // the strike ends at tick 10.
        case 3:
        case 4:
        case 5:
            if (enemyActionTick == 1) {
                enemyPose = 3;
                if (enemyX - playerX > 90) {
                    enemyX -= 2;
                }
            } else if (enemyActionTick == 5) {
                enemyPose = toEnemyStrikePose(enemyAction);
                if (enemyX - playerX > 90) {
                    enemyX -= 2;
                }
                // A landed strike scores for the opponent, marks the impact on the player and puts
                // the player into recoil.
                if ((hitResult = checkEnemyHit()) == 1) {
                    scoreHitOnPlayer(enemyAction);
                    playerHitX = enemyX - weaponTipX[enemyPose] - -28;
                    playerHitY = enemyY + weaponTipY[enemyPose] - 85;
                    playerHitTimer = 4;
                    setPlayerAction(9);
                } else if (hitResult == -1) {
                    // A blocked strike owes the enemy a backward step and marks where the weapons
                    // cross.
                    enemyPenalty = 1;
                    computeHitPoint();
                }
            } else if (enemyActionTick == 9) {
                enemyPose = 2;
                if (enemyX - playerX > 90) {
                    enemyX -= 2;
                }
            } else if (enemyActionTick == 10) {
                setEnemyAction(0);
            }
            break;
        // Block: pose at tick 1, 2 pixels back at ticks 1 and 8 while enemyX is below 200, idle at
        // tick 9.
        case 6:
        case 7:
        case 8:
            if (enemyActionTick == 1) {
                enemyPose = toEnemyBlockPose(enemyAction);
                if (enemyX < 200) {
                    enemyX += 2;
                }
            } else if (enemyActionTick == 8) {
                enemyPose = 2;
                if (enemyX < 200) {
                    enemyX += 2;
                }
            } else if (enemyActionTick == 9) {
                setEnemyAction(0);
            }
            break;
        // Recoil: pose 9, pushed back 6 and then 3 pixels, idle at tick 5.
        case 9:
            if (enemyActionTick == 1) {
                enemyPose = 9;
                if (enemyX < 200) {
                    enemyX += 6;
                }
            } else if (enemyActionTick == 4) {
                enemyPose = 2;
                if (enemyX < 200) {
                    enemyX += 3;
                }
            } else if (enemyActionTick == 5) {
                setEnemyAction(0);
            }
            break;
        }
    }

    /**
     * Zeroing lastTickMs makes the next updateElapsed delta the whole clock value, which the 3000
     * ms limit then drops.
     */
    private void resetTimers() {
        elapsedMs = 0L;
        lastTickMs = 0L;
    }

    /**
     * Adds only deltas between 1 and 2999 ms, so the first call after resetTimers and any longer
     * stall add nothing. Since pausing skips this call, a pause shorter than 3 s is still counted
     * on resume, while a 5 s pause is not.
     */
    private void updateElapsed() {
        long now = System.currentTimeMillis();
        long delta = now - lastTickMs;
        if (delta < 3000L && delta > 0L) {
            elapsedMs += delta;
        }
        lastTickMs = now;
    }

    /**
     * Pause stops everything here, including phaseTimer.
     */
    private void updateGame() {
        if (paused == 1) {
            return;
        }
        if (phase != 0) {
            phaseTimer++;
        }
        // State 8 waits on the next-round popup, so nothing advances.
        if (state == 8) {
            return;
        }
        if (phase == 1) {
            // The countdown ends on tick 41, and the clock restarts from zero for play.
            if (phaseTimer > 40) {
                resetTimers();
                phase = 2;
                phaseTimer = 0;
                return;
            }
        } else if (phase == 2) {
            updateElapsed();
            // Phase 3 starts here, but both fighter updates still run for this tick.
            if (elapsedMs > 60000L) {
                phase = 3;
                phaseTimer = 0;
            }
            // The crosshair stays for the two ticks that computeHitPoint sets.
            if (effectTimer > 0) {
                effectTimer--;
            }
            updatePlayer();
            updateEnemy();
        } else if (phase == 3) {
            // The result panel shows for 21 ticks before state 4 hands control back to the host.
            if (phaseTimer > 20) {
                setState(4);
            }
        }
    }

    /**
     * Parses the layout for one frame and draws its parts from the player sheets: each part is
     * clipped to its rectangle's size at (ox + dx, oy + dy), and the whole sheet is drawn shifted
     * by the rectangle's x and y, so only that rectangle shows.
     */
    private void drawSprites(Graphics g, byte[] layout, int[] rects, int pose, int frameTick, int ox, int oy) {
        int i = 0;
        int j = 0;
        int k = 0;
        int b = 0;
        int numPoses = layout[i];
        i++;
        // Out-of-range entry indexes are clamped to the first or last entry.
        int clampedPose = Math.max(0, Math.min(pose, numPoses - 1));
        int poseBase = layout[i + clampedPose * 2];
        // frameTick wraps around the entry's frame count.
        int frameIdx = frameTick % layout[i + clampedPose * 2 + 1];
        i += numPoses * 2;
        int numFrameGroups = layout[i];
        i++;
        // frame offsets are stored as unsigned 16-bit big-endian values
        if ((k = layout[i + (poseBase + frameIdx) * 2]) < 0) {
            k += 256;
        }
        if ((b = layout[i + (poseBase + frameIdx) * 2 + 1]) < 0) {
            b += 256;
        }
        // For example, bytes 2 and -1 read as 2 and 255, giving an offset of 2 * 256 + 255 = 767.
        int spritesPtr = k << 8 | b;
        i += numFrameGroups * 2;
        j = spritesPtr;
        // The offset counts from the first byte after the offset table.
        i = j + i;
        int numSprites = layout[i];
        i++;
        for (int s = 0; s < numSprites; s++) {
            int drawX = ox;
            int drawY = oy;
            int dx = layout[i];
            int dy = layout[i + 1];
            // The rect index times four addresses the part's x, y, width and height in rects.
            int clipIdx = layout[i + 2] * 4;
            int origClipX = g.getClipX();
            int origClipY = g.getClipY();
            int origClipW = g.getClipWidth();
            int origClipH = g.getClipHeight();
            g.clipRect(dx + drawX, dy + drawY, rects[clipIdx + 2], rects[clipIdx + 3]);
            Image img = spriteSheetImage;
            // The part's place in the frame picks its flag bit: 0 uses bit 1, 1 uses 8, 2 and 4
            // use 2, 3 and 5 use 4, 6 uses 0x10, 7 and 8 use 0x20. A set bit, or a blink phase
            // (timer % 4 below 2, which is two updates on and two off), selects the highlight
            // sheet.
            switch (s) {
            case 0:
                if ((playerFlags & 1) == 1) {
                    img = spriteSheetHighlight;
                } else if (playerFlashTimer > 0 && playerLastFlag == 1 && playerFlashTimer % 4 < 2) {
                    img = spriteSheetHighlight;
                }
                break;
            case 1:
                if ((playerFlags & 8) == 8) {
                    img = spriteSheetHighlight;
                } else if (playerFlashTimer > 0 && playerLastFlag == 8 && playerFlashTimer % 4 < 2) {
                    img = spriteSheetHighlight;
                }
                break;
            case 4:
            case 2:
                if ((playerFlags & 2) == 2) {
                    img = spriteSheetHighlight;
                } else if (playerFlashTimer > 0 && playerLastFlag == 2 && playerFlashTimer % 4 < 2) {
                    img = spriteSheetHighlight;
                }
                break;
            case 5:
            case 3:
                if ((playerFlags & 4) == 4) {
                    img = spriteSheetHighlight;
                } else if (playerFlashTimer > 0 && playerLastFlag == 4 && playerFlashTimer % 4 < 2) {
                    img = spriteSheetHighlight;
                }
                break;
            case 6:
                if ((playerFlags & 0x10) == 16) {
                    img = spriteSheetHighlight;
                } else if (playerFlashTimer > 0 && playerLastFlag == 16 && playerFlashTimer % 4 < 2) {
                    img = spriteSheetHighlight;
                }
                break;
            case 7:
            case 8:
                if ((playerFlags & 0x20) == 32) {
                    img = spriteSheetHighlight;
                } else if (playerFlashTimer > 0 && playerLastFlag == 32 && playerFlashTimer % 4 < 2) {
                    img = spriteSheetHighlight;
                }
                break;
            }
            // The sheet is drawn at the negated rectangle origin so the rectangle's top-left
            // corner meets the clip's top-left corner.
            GraphicsUtil.drawImage(g, img, -rects[clipIdx] + dx + drawX, -rects[clipIdx + 1] + dy + drawY, 0);
            // The clip is restored for each part, since clipRect can only narrow it.
            g.setClip(origClipX, origClipY, origClipW, origClipH);
            i += 3;
        }
    }

    /**
     * Same parser as drawSprites, drawing from the enemy sheets with x mirrored around the anchor.
     */
    private void drawEnemySprites(Graphics g, byte[] layout, int[] rects, int pose, int frameTick, int ox, int oy) {
        int i = 0;
        int j = 0;
        int k = 0;
        int b = 0;
        int numPoses = layout[i];
        i++;
        int clampedPose = Math.max(0, Math.min(pose, numPoses - 1));
        int poseBase = layout[i + clampedPose * 2];
        int frameIdx = frameTick % layout[i + clampedPose * 2 + 1];
        i += numPoses * 2;
        int numFrameGroups = layout[i];
        i++;
        // frame offsets are stored as unsigned 16-bit big-endian values
        if ((k = layout[i + (poseBase + frameIdx) * 2]) < 0) {
            k += 256;
        }
        if ((b = layout[i + (poseBase + frameIdx) * 2 + 1]) < 0) {
            b += 256;
        }
        int spritesPtr = k << 8 | b;
        i += numFrameGroups * 2;
        j = spritesPtr;
        i = j + i;
        int numSprites = layout[i];
        i++;
        for (int s = 0; s < numSprites; s++) {
            int drawX = ox;
            int drawY = oy;
            int dx = layout[i];
            int dy = layout[i + 1];
            int clipIdx = layout[i + 2] * 4;
            int origClipX = g.getClipX();
            int origClipY = g.getClipY();
            int origClipW = g.getClipWidth();
            int origClipH = g.getClipHeight();
            // mirrored horizontally
            g.clipRect(-dx + drawX - rects[clipIdx + 2], dy + drawY, rects[clipIdx + 2], rects[clipIdx + 3]);
            Image img = enemySheetImage;
            // Same part-to-bit mapping as in drawSprites, read from enemyFlags and
            // enemyFlashTimer.
            switch (s) {
            case 0:
                if ((enemyFlags & 1) == 1) {
                    img = enemySheetHighlight;
                } else if (enemyFlashTimer > 0 && enemyLastFlag == 1 && enemyFlashTimer % 4 < 2) {
                    img = enemySheetHighlight;
                }
                break;
            case 1:
                if ((enemyFlags & 8) == 8) {
                    img = enemySheetHighlight;
                } else if (enemyFlashTimer > 0 && enemyLastFlag == 8 && enemyFlashTimer % 4 < 2) {
                    img = enemySheetHighlight;
                }
                break;
            case 4:
            case 2:
                if ((enemyFlags & 2) == 2) {
                    img = enemySheetHighlight;
                } else if (enemyFlashTimer > 0 && enemyLastFlag == 2 && enemyFlashTimer % 4 < 2) {
                    img = enemySheetHighlight;
                }
                break;
            case 5:
            case 3:
                if ((enemyFlags & 4) == 4) {
                    img = enemySheetHighlight;
                } else if (enemyFlashTimer > 0 && enemyLastFlag == 4 && enemyFlashTimer % 4 < 2) {
                    img = enemySheetHighlight;
                }
                break;
            case 6:
                if ((enemyFlags & 0x10) == 16) {
                    img = enemySheetHighlight;
                } else if (enemyFlashTimer > 0 && enemyLastFlag == 16 && enemyFlashTimer % 4 < 2) {
                    img = enemySheetHighlight;
                }
                break;
            case 7:
            case 8:
                if ((enemyFlags & 0x20) == 32) {
                    img = enemySheetHighlight;
                } else if (enemyFlashTimer > 0 && enemyLastFlag == 32 && enemyFlashTimer % 4 < 2) {
                    img = enemySheetHighlight;
                }
                break;
            }
            // The sheet's x works out to drawX - dx - 143 + x, so the clip starting at drawX - dx
            // - width shows the sheet columns from 143 - x - width: the rectangle mirrored within
            // a 143-pixel span.
            GraphicsUtil.drawImage(g, img, -(143 - rects[clipIdx + 0] - rects[clipIdx + 2]) - dx + drawX - rects[clipIdx + 2], -rects[clipIdx + 1] + dy + drawY, 0);
            // Restored for the same reason as in drawSprites, so the next part starts from the
            // caller's clip.
            g.setClip(origClipX, origClipY, origClipW, origClipH);
            i += 3;
        }
    }

}

/*
 * Runs one river race in which painting drives the simulation: each paint call that is not paused
 * and not in state 4 advances one tick through updateRace, steps the animation counters, moves the
 * camera and then draws the layers that the current state calls for. The world is a 340 pixel wide
 * river in which gates, rocks and the whirlpool scroll upward by the current speed, and each one
 * is placed again further down once it passes the top. keyPressed changes the boat's drift and
 * speed between ticks. The arrays and positions used in state 3 are set up only by resetRace, so
 * nextRound or stop must run before start. load must run before any state that draws sprites.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One river race. state: 0 assets not loaded, 1 loaded, 3 race running, 4 result shown, 2 and 8
 * set by nextRound, 7 disposed. The race advances only from paint, so one painted frame is one game
 * tick.
 */
public final class GameScene implements Playable {
    /**
     * Chooses the gate columns, the rock and whirlpool positions, the bonus icon position and the
     * intro rock, and fills the extra entries of getResults.
     */
    private Random random = new Random();
    private int state;
    // 0 = intro scroll, 1 = countdown, 2 = racing, 3 = finished
    private int phase;
    /**
     * While 1, paint skips updateRace and the counters but still draws, and the HUD is pushed back
     * off screen so that it slides in again on resume.
     */
    private int paused;
    /**
     * Vertical scroll of the bank tiles. It is wrapped back by 44, one tile height, whenever it
     * reaches -44, so the tiled rows never show a gap.
     */
    private int bankOffset;
    private int waterOffset;
    /**
     * Extra downward shift of the second water layer, advanced 2 pixels per tick and wrapped once
     * it passes 44.
     */
    private int waterDrift;
    /**
     * Gate centre in river coordinates. The posts stand 34 pixels either side of it, and gateY
     * falls by the speed each racing tick.
     */
    private int gateX;
    private int gateY;
    /**
     * 1 only for the gate placed by resetRace, which acts as the start line. That gate never
     * counts as passed, never shows an icon and never costs a penalty.
     */
    private int isStartLine;
    /**
     * Set once the bottom of the boat (playerY + 38) has gone past gateY for the current gate. It
     * is cleared when the gate is placed again.
     */
    private int gateReached;
    private int gateMissed;
    /**
     * Wobble offsets of the two posts after a bump. Each one steps one pixel toward 0 on every
     * tick the post is not touched.
     */
    private int leftPostDx;
    private int leftPostDy;
    private int rightPostDx;
    private int rightPostDy;
    /**
     * Which of the three distance bands below the gate the rock was last placed in, 0 being
     * nearest. whirlLane works the same way, and each new lane is taken only if it differs from
     * the other object's lane.
     */
    private int rockLane;
    private int rockX;
    private int rockY;
    private int rockVariant;
    private int whirlLane;
    private int whirlX;
    private int whirlY;
    /**
     * 0 makes the whirlpool push the boat left (driftX -= 2 per tick) and 1 pushes it right. It
     * also picks the sprite row.
     */
    private int whirlDirection;
    private int playerX;
    private int playerY;
    /**
     * Horizontal velocity added to playerX each racing tick. Strokes keep it within -14..14, and
     * it decays by one toward 0 every third tick.
     */
    private int driftX;
    /**
     * Pixels scrolled per racing tick. Strokes cap it at 10, and the decay step keeps it at 2 or
     * more unless the boat is on a rock.
     */
    private int speed;
    private int driftDecayTicks;
    private int speedDecayTicks;
    /**
     * Doubles as the start countdown in phase 1 and as the finishing timer in phase 3. Both step
     * once every 15 ticks through countdownTicks.
     */
    private int countdown;
    private int countdownTicks;
    private int screenWidth;
    private int screenHeight;
    /**
     * Horizontal screen offset added to every river X coordinate. It moves at most 6 pixels per
     * frame toward centring the boat and is kept between screenWidth - 330 and -10.
     */
    private int cameraX;
    private int cameraTargetX;
    /**
     * -1 before any stroke, 0 after a left key, 1 after a right key. Only a repeated stroke on the
     * same side changes driftX.
     */
    private int lastStroke;
    private int hitRock;
    private int gatesPassed;
    private int gatesMissed;
    private int elapsedTicks;
    private int penaltyTicks;
    private int distance;
    /**
     * Downward draw offsets during the intro scroll. They start at 380 and 470 and shrink to 0,
     * which ends phase 0.
     */
    private int playerIntroOffset;
    private int sceneIntroOffset;
    private int introRockX;
    private int introRockY;
    private int introRockVariant;
    private int bankFrame;
    private int rockFrame;
    private int whirlFrame;
    private int postFrame;
    /**
     * Pixel offset that slides the HUD in from the bottom left. 123 keeps it hidden off screen.
     */
    private int hudSlide;
    private int arrowBlink;
    private int strokeTicks;
    private int strokeCount;
    private int strokeType;
    private int lineFrame;
    private int markerFrame;
    /**
     * Up to five splash emitters. splashX keeps each emitter's river X so that it can be moved
     * again with the camera.
     */
    private ParticleSystem[] splashes;
    private int[] splashX;
    /**
     * Maps an icon tick from 0 to 19 to an animation frame for drawBonusIcon. The hold on frame 4
     * keeps the icon still for the middle eight ticks.
     */
    private int[] iconFrames = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 6, 6};
    private int iconTick;
    private int iconShown;
    private int iconType;
    private int iconX;
    private int iconY;
    private AnimatedSprite bankSprite;
    private AnimatedSprite playerSprite;
    private AnimatedSprite rockSprite;
    private AnimatedSprite whirlSprite;
    private AnimatedSprite postSprite;
    private AnimatedSprite postActiveSprite;
    private Image waterImage;
    private Image hudImage;
    private Image arrowImage;
    private Image countdownImage;
    private Image resultImage;
    private AnimatedSprite lineSprite;
    private Image progressBarImage;
    private AnimatedSprite markerSprite;

    /**
     * Stays in state 0 until load builds the sprites.
     */
    public GameScene(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        paused = 0;
        state = 0;
    }

    /**
     * Builds every image and sprite once, and only from state 0, so calling it after dispose
     * (state 7) does nothing. The two numbers given to each AnimatedSprite match the sizes the
     * drawing code centres by. For example the 66 by 77 player is drawn at playerX - 33 and
     * playerY - 38.
     */
    public final void load() {
        if (state == 0) {
            rockSprite = new AnimatedSprite(GraphicsUtil.loadImage("/kroc"), 44, 44);
            whirlSprite = new AnimatedSprite(GraphicsUtil.loadImage("/kwhi"), 44, 44);
            bankSprite = new AnimatedSprite(GraphicsUtil.loadImage("/ksid"), 50, 44);
            postActiveSprite = new AnimatedSprite(GraphicsUtil.loadImage("/kgas"), 17, 40);
            postSprite = new AnimatedSprite(GraphicsUtil.loadImage("/kgat"), 17, 34);
            waterImage = GraphicsUtil.loadImage("/kwpa");
            hudImage = GraphicsUtil.loadImage("/khud");
            arrowImage = GraphicsUtil.loadImage("/karo");
            countdownImage = GraphicsUtil.loadImage("/kcdn");
            resultImage = GraphicsUtil.loadImage("/kres");
            lineSprite = new AnimatedSprite(GraphicsUtil.loadImage("/kgli"), 72, 4);
            progressBarImage = GraphicsUtil.loadImage("/kpbr");
            markerSprite = new AnimatedSprite(GraphicsUtil.loadImage("/kpba"), 11, 12);
            playerSprite = new AnimatedSprite(GraphicsUtil.loadImage("/kpla"), 66, 77);
            state = 1;
        }
    }

    /**
     * Resets the race unless the scene is already in state 2 or 8. If more rounds remain it shows
     * a popup and parks in state 8. Otherwise any key code except 3 moves to state 2 and reports
     * the finish. With code 3 and no rounds left, the state stays as it was after the reset.
     */
    public final void nextRound(int keyCode) {
        if (state != 2 && state != 8) {
            resetRace();
        }
        if (GameMain.hasMoreRounds()) {
            GameMain.showPopup(GameMain.textBundle.getText(25), 0, 0, 2);
            GameMain.setPopup(true, 99, 4);
            state = 8;
            return;
        } else if (keyCode != 3) {
            state = 2;
            GameMain.showFinished();
            return;
        }
    }

    /**
     * Does not reset anything, so it relies on an earlier nextRound or stop having run resetRace.
     */
    public final void start() {
        state = 3;
    }

    /**
     * Restarts the race from the intro scroll.
     */
    public final void stop() {
        resetRace();
        state = 3;
    }

    public final void pause() {
        paused = 1;
    }

    public final void resume() {
        paused = 0;
    }

    public final void paint(Graphics graphics) {
        // State 4 freezes the result screen: nothing moves, but it is still drawn every frame.
        if (paused == 0 && state != 4) {
            updateRace();
            // Each sprite row holds three animation frames, so these counters cycle 0..2 once per
            // tick.
            bankFrame = (bankFrame + 1) % 3;
            rockFrame = (rockFrame + 1) % 3;
            whirlFrame = (whirlFrame + 1) % 3;
            postFrame = (postFrame + 1) % 3;
            arrowBlink = (arrowBlink + 1) % 6;
            waterDrift += 2;
            if (waterDrift > 44) {
                waterDrift -= 44;
            }
            // lineFrame runs 0..5 and is halved when drawn, so each of the three line frames lasts
            // two ticks. markerFrame is divided by 3, giving two frames of three ticks each.
            lineFrame = (lineFrame + 1) % 6;
            if (phase == 2) {
                markerFrame = (markerFrame + 1) % 6;
            }
            // show the gate result icon once the player reaches the gate line
            if (iconShown == 0 && gateReached == 1 && playerY + 38 > gateY) {
                iconShown = 1;
                iconTick = 0;
                // The icon lands between 70 and screenWidth - 71 pixels across and between 70 and
                // 139 down. For example a width of 240 gives x from 70 to 169. The modulo needs
                // screenWidth above 140, since a zero divisor throws.
                iconX = 70 + Math.abs(random.nextInt()) % (screenWidth - 140);
                iconY = 70 + Math.abs(random.nextInt()) % 70;
                // A clean pass (icon 2) needs no miss recorded and neither post pushed inward. A
                // bump from inside the gate moves the left post left (negative) or the right post
                // right (positive), which still counts as clean.
                if (gateMissed == 0 && playerY + 38 > gateY && leftPostDx <= 0 && rightPostDx >= 0) {
                    iconType = 2;
                } else {
                    iconType = 3;
                }
            }
        }
        // The HUD eases in by a quarter of the remaining distance per frame: 123, 93, 70, 53, 40
        // and so on. Once below 4 it steps by one, because a shift of 3 or less gives 0 and the
        // slide would stop short of 0.
        if ((phase == 2 || phase == 3) && paused == 0) {
            if (hudSlide < 4 && hudSlide != 0) {
                hudSlide--;
            } else {
                hudSlide -= hudSlide >> 2;
            }
        } else {
            hudSlide = 123;
        }

        // camera follows the player, limited to the 340 pixel wide river
        cameraTargetX = (screenWidth >> 1) - playerX;
        // The camera moves every frame, even while paused, but without ticks playerX does not
        // change, so it only settles onto its target.
        if (cameraTargetX - cameraX >= 6) {
            cameraX += 6;
        } else if (cameraTargetX - cameraX <= -6) {
            cameraX -= 6;
        } else {
            cameraX = cameraTargetX;
        }
        // The clamp keeps the river's 10 pixel margins at the screen edges. For example a width of
        // 240 allows -90..-10, and a boat at x 170 targets 120 - 170 = -50, which is inside that
        // range.
        if (cameraX > -10) {
            cameraX = -10;
        } else if (cameraX < screenWidth - 340 + 10) {
            cameraX = screenWidth - 340 + 10;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Layers are drawn back to front. States 1, 2 and 8 show only the river backdrop, state 3
        // adds every race layer and the HUD, and state 4 drops the arrow, countdown, icon and HUD
        // in favour of the result box.
        switch (state) {
            case 1:
            case 2:
            case 8:
                clearScreen(graphics);
                drawWater(graphics);
                drawBanks(graphics);
                drawRock(graphics, sceneIntroOffset);
                drawIntroRock(graphics, sceneIntroOffset);
                break;
            case 3:
                clearScreen(graphics);
                drawWater(graphics);
                // The gate line is drawn before the banks so that the banks cover its ends.
                drawGateLine(graphics, sceneIntroOffset);
                drawBanks(graphics);
                drawRock(graphics, sceneIntroOffset);
                drawIntroRock(graphics, sceneIntroOffset);
                drawWhirlpool(graphics, sceneIntroOffset);
                drawGatePosts(graphics, sceneIntroOffset);
                drawPlayer(graphics, playerIntroOffset);
                drawSplashes(graphics);
                drawGateIcon(graphics);
                drawGateArrow(graphics);
                drawCountdown(graphics);
                drawHud(graphics);
                drawProgress(graphics);
                break;
            case 4:
                clearScreen(graphics);
                drawWater(graphics);
                drawGateLine(graphics, sceneIntroOffset);
                drawBanks(graphics);
                drawRock(graphics, sceneIntroOffset);
                drawWhirlpool(graphics, sceneIntroOffset);
                drawGatePosts(graphics, sceneIntroOffset);
                drawPlayer(graphics, playerIntroOffset);
                drawSplashes(graphics);
                drawProgress(graphics);
                drawResult(graphics);
                break;
        }
    }

    private void clearScreen(Graphics graphics) {
        GraphicsUtil.fillBackground(graphics, 2194568);
        GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
    }

    private void drawBanks(Graphics graphics) {
        // Two rows more than fit on the screen cover the gap left by the negative bankOffset. The
        // left bank uses frames 0..2 and the right bank uses 3..5, each placed 10 pixels inside
        // the river edges.
        for (int i = 0; i < screenHeight / 44 + 2; i++) {
            bankSprite.setFrame(0 + bankFrame);
            bankSprite.setPosition(cameraX + 10, i * 44 + bankOffset);
            bankSprite.paint(graphics);
            bankSprite.setFrame(3 + bankFrame);
            bankSprite.setPosition(cameraX - 10 + 340 - 50, i * 44 + bankOffset);
            bankSprite.paint(graphics);
        }
    }

    private void drawWater(Graphics graphics) {
        // The first layer of tiles is anchored to the screen horizontally and scrolls only
        // vertically with waterOffset.
        for (int i = 0; i < screenWidth / 44 + 1; i++) {
            for (int j = 0; j < screenHeight / 44 + 1; j++) {
                GraphicsUtil.drawImage(graphics, waterImage, i * 44, j * 44 + waterOffset, 20);
            }
        }

        // The second layer is shifted 9 pixels right and further down by waterDrift. It starts one
        // tile before the screen and ends one tile after, so the shift opens no gap at the edges.
        for (int i = -1; i < screenWidth / 44 + 2; i++) {
            for (int j = -1; j < screenHeight / 44 + 2; j++) {
                GraphicsUtil.drawImage(graphics, waterImage, 9 + i * 44, j * 44 + waterOffset + waterDrift, 20);
            }
        }
    }

    private void drawRock(Graphics graphics, int offsetY) {
        // Three rock variants each own three animation frames, so the frame is variant * 3 + the
        // animation step.
        rockSprite.setFrame(rockVariant * 3 + rockFrame);
        rockSprite.setPosition(cameraX + rockX - 22, offsetY + rockY - 14);
        rockSprite.paint(graphics);
    }

    private void drawIntroRock(Graphics graphics, int offsetY) {
        // The intro rock is drawn only during the intro scroll and is never tested for collision.
        // Skipping the intro with fire removes it at once.
        if (playerIntroOffset != 0 || sceneIntroOffset != 0) {
            rockSprite.setFrame(introRockVariant * 3 + rockFrame);
            rockSprite.setPosition(cameraX + introRockX - 22, offsetY + introRockY - 14);
            rockSprite.paint(graphics);
        }
    }

    private void drawWhirlpool(Graphics graphics, int offsetY) {
        whirlSprite.setFrame(whirlDirection * 3 + whirlFrame);
        whirlSprite.setPosition(cameraX + whirlX - 22, offsetY + whirlY - 16);
        whirlSprite.paint(graphics);
    }

    private void drawGateLine(Graphics graphics, int offsetY) {
        // The line marks the start gate, the tenth gate before it is reached, and the same gate
        // after the finish, when gatesPassed has reached 10.
        if (isStartLine == 1 || gatesPassed == 9 && gateReached == 0 || gatesPassed >= 10) {
            for (int i = 0; i < screenWidth / 72 + 1; i++) {
                lineSprite.setFrame(lineFrame / 2);
                lineSprite.setPosition(cameraX + i * 72, offsetY + gateY - 2);
                lineSprite.paint(graphics);
            }
        }
    }

    private void drawGatePosts(Graphics graphics, int offsetY) {
        // The taller active posts are drawn for the start and finish lines and for a gate just
        // passed cleanly, using the same test as the clean icon. Their 40 pixel height is drawn 5
        // pixels higher than the 34 pixel normal posts.
        if (isStartLine == 1 || gatesPassed == 9 && gateReached == 0 || gatesPassed >= 10
                || gateReached == 1 && gateMissed == 0 && playerY + 38 > gateY && leftPostDx <= 0 && rightPostDx >= 0) {
            postActiveSprite.setFrame(postFrame);
            postActiveSprite.setPosition(cameraX + gateX - 34 - 8 + leftPostDx, offsetY + gateY - 14 + leftPostDy);
            postActiveSprite.paint(graphics);
            postActiveSprite.setPosition(cameraX + gateX + 34 - 8 + rightPostDx, offsetY + gateY - 14 + rightPostDy);
            postActiveSprite.paint(graphics);
        } else {
            postSprite.setFrame(postFrame);
            postSprite.setPosition(cameraX + gateX - 34 - 8 + leftPostDx, offsetY + gateY - 9 + leftPostDy);
            postSprite.paint(graphics);
            postSprite.setPosition(cameraX + gateX + 34 - 8 + rightPostDx, offsetY + gateY - 9 + rightPostDy);
            postSprite.paint(graphics);
        }
    }

    private void drawPlayer(Graphics graphics, int offsetY) {
        int strokeFrame = 0;
        // The pose counter runs down here, so a stroke pose lasts ten drawn frames, even while
        // paused. Type 0 alternates frames 1 and 2, type 1 alternates 3 and 4, and type 2 cycles 1
        // to 4.
        if (strokeTicks > 0) {
            strokeTicks--;
            if (strokeType == 0) {
                strokeFrame = 1 + (strokeCount % 2);
            } else if (strokeType == 1) {
                strokeFrame = 3 + (strokeCount % 2);
            } else if (strokeType == 2) {
                strokeFrame = 1 + (strokeCount % 4);
            }
        } else {
            strokeFrame = 0;
        }
        // Player frames are laid out in rows of five: 0 for no drift, 5 for drifting right and 10
        // for drifting left, with the stroke frame added to that base.
        if (driftX < 0) {
            playerSprite.setFrame(10 + strokeFrame);
        } else if (driftX > 0) {
            playerSprite.setFrame(5 + strokeFrame);
        } else {
            playerSprite.setFrame(0 + strokeFrame);
        }
        playerSprite.setPosition(cameraX + playerX - 33, offsetY + playerY - 38);
        playerSprite.paint(graphics);
    }

    private void drawSplashes(Graphics graphics) {
        for (int i = 0; i < 5; i++) {
            if (splashes[i] != null) {
                splashes[i].render(graphics);
            }
        }
    }

    private void drawGateIcon(Graphics graphics) {
        // Plays 20 ticks of iconFrames. A miss icon (type 3) then turns into type 4 and resumes at
        // tick 4, so the two icons together last 36 ticks before -1 hides them.
        if (iconTick != -1) {
            GameMain.drawBonusIcon(graphics, iconX, iconY, iconType, iconFrames[iconTick]);
            iconTick++;
            if (iconTick >= 20) {
                if (iconType == 3) {
                    iconType = 4;
                    iconTick = 4;
                } else {
                    iconTick = -1;
                }
            }
        }
    }

    private void drawHud(Graphics graphics) {
        GraphicsUtil.drawImage(graphics, hudImage, 0 - hudSlide, hudSlide + screenHeight - 19, 20);
        // Twenty ticks make one second, so tenths are (ticks % 20) / 2. For example 47 ticks read
        // "2.3".
        String timeText = new StringBuffer().append(GameMain.textBundle.getText(33)).append(": ").append(elapsedTicks / 20).append(".").append((elapsedTicks % 20) / 2).toString();
        // Each missed gate adds 200 ticks, so the penalty is always a whole number of seconds,
        // such as " + 10.0".
        String penaltyText = new StringBuffer().append(" + ").append(penaltyTicks / 20).append(".0").toString();
        // If the label, time and penalty do not fit inside the HUD image with 8 pixels to spare,
        // the label is dropped and only the number is kept.
        if (GraphicsUtil.stringWidth(null, new StringBuffer().append(timeText).append(penaltyText).toString()) + 8 > hudImage.getWidth()) {
            timeText = new StringBuffer().append("").append(elapsedTicks / 20).append(".").append((elapsedTicks % 20) / 2).toString();
        }
        GraphicsUtil.drawText(graphics, timeText, -hudSlide + 4, hudSlide + screenHeight - hudImage.getHeight() + ((hudImage.getHeight() - GraphicsUtil.fontHeight(null)) / 2), 20);
        GraphicsUtil.drawText(graphics, penaltyText, -hudSlide + hudImage.getWidth() - GraphicsUtil.stringWidth(null, penaltyText) - 4, hudSlide + screenHeight - hudImage.getHeight() + ((hudImage.getHeight() - GraphicsUtil.fontHeight(null)) / 2), 20);
    }

    private void drawProgress(Graphics graphics) {
        if (phase != 0) {
            // The 172 pixel bar is centred vertically. The marker moves down in proportion to
            // distance out of 6600, so a distance of 3300 puts it 86 pixels down. At the finish
            // distance is set to 6600, which pins it to the bottom.
            GraphicsUtil.drawImage(graphics, progressBarImage, screenWidth - 12, screenHeight - 172 >> 1, 20);
            markerSprite.setFrame(markerFrame / 3);
            markerSprite.setPosition(screenWidth - 12 - 4, (screenHeight - 172 >> 1) + ((distance * 172) / 6600) - 6);
            markerSprite.paint(graphics);
        }
    }

    private void drawGateArrow(Graphics graphics) {
        // The arrow appears only while the gate is still below the screen, and only for ticks 3..5
        // of the 6 tick blink. Its x follows the gate but is held 20 pixels inside the screen
        // edges.
        if (gateY > screenHeight && arrowBlink >= 3) {
            int arrowX = cameraX + gateX;
            if (arrowX < 20) {
                arrowX = 20;
            } else if (arrowX > screenWidth - 20) {
                arrowX = screenWidth - 20;
            }

            GraphicsUtil.drawImage(graphics, arrowImage, arrowX - 6, screenHeight - 44, 20);
        }
    }

    private void drawCountdown(Graphics graphics) {
        // Since countdown starts at 4, the first 15 ticks show nothing. After that 3, 2 and 1 are
        // each shown for 15 ticks.
        if (phase == 1 && countdown <= 3) {
            String s = new StringBuffer().append(countdown).append("").toString();
            GraphicsUtil.drawImage(graphics, countdownImage, screenWidth - 30 >> 1, screenHeight - 30 >> 1, 20);
            GraphicsUtil.drawText(graphics, s, screenWidth - GraphicsUtil.stringWidth(GraphicsUtil.currentFont(graphics), s) >> 1, screenHeight - GraphicsUtil.fontHeight(GraphicsUtil.currentFont(graphics)) >> 1, 20);
        }
    }

    private void drawResult(Graphics graphics) {
        // Shows the total of racing time plus penalties in the same seconds.tenths form as the
        // HUD.
        String s = new StringBuffer().append((elapsedTicks + penaltyTicks) / 20).append(".").append(((elapsedTicks + penaltyTicks) % 20) / 2).append(" ").append(GameMain.textBundle.getText(32)).toString();
        GraphicsUtil.drawImage(graphics, resultImage, screenWidth - 64 >> 1, screenHeight - 18 >> 1, 20);
        GraphicsUtil.drawText(graphics, s, screenWidth - GraphicsUtil.stringWidth(GraphicsUtil.currentFont(graphics), s) >> 1, screenHeight - GraphicsUtil.fontHeight(GraphicsUtil.currentFont(graphics)) >> 1, 0);
    }

    public final void keyPressed(int keyCode) {
        switch (state) {
            default:
                return;
            case 3:
                // During the intro, fire skips the scroll by zeroing both offsets. The next tick
                // then moves to the countdown.
                if (phase == 0) {
                    if (GameKeys.isKeyFire(keyCode)) {
                        playerIntroOffset = 0;
                        sceneIntroOffset = 0;
                    }
                } else if (phase == 2) {
                    if (GameKeys.isKeyLeft(keyCode)) {
                        // A second left stroke in a row adds 3 to driftX, but if driftX would
                        // cross from negative past zero it stops at 0 (for example -2 gives 0, not
                        // 1). The first stroke only sets the pose, and alternating strokes use
                        // pose type 2 without turning.
                        if (lastStroke == 0) {
                            if (driftX < 0 && driftX + 3 > 0) {
                                driftX = 0;
                            } else {
                                driftX += 3;
                            }
                            strokeType = 1;
                        } else if (strokeType == -1) {
                            strokeType = 1;
                        } else {
                            strokeType = 2;
                        }
                        // Every stroke, whichever side, adds 2 to speed before the cap of 10
                        // below.
                        speed += 2;
                        lastStroke = 0;
                        strokeTicks = 10;
                        strokeCount++;
                    } else if (GameKeys.isKeyRight(keyCode)) {
                        if (lastStroke == 1) {
                            if (driftX > 0 && driftX - 3 < 0) {
                                driftX = 0;
                            } else {
                                driftX -= 3;
                            }
                            strokeType = 0;
                        } else if (strokeType == -1) {
                            strokeType = 0;
                        } else {
                            strokeType = 2;
                        }
                        speed += 2;
                        lastStroke = 1;
                        strokeTicks = 10;
                        strokeCount++;
                    }
                    // driftX is clamped to -14..14 here, but the whirlpool and bump code in
                    // updateRace adjust it without this clamp.
                    if (driftX > 14) {
                        driftX = 14;
                    }
                    if (driftX < -14) {
                        driftX = -14;
                    }
                    if (speed > 10) {
                        speed = 10;
                        return;
                    }
                }
                return;
        }
    }

    /**
     * After this the scene stays in state 7, and load will not rebuild the images.
     */
    public final void dispose() {
        releaseImages();
        releaseSplashes();
        state = 7;
    }

    public final int getState() {
        return state;
    }

    public final int[] getResults() {
        int[] data = new int[6];
        // Converts total ticks at 20 per second into tenths of a second. For example 1234 ticks
        // give 617, that is 61.7 seconds. The other five entries are random values from 350 to
        // 499.
        data[0] = ((elapsedTicks + penaltyTicks) * 10) / 20;
        for (int i = 1; i < 6; i++) {
            data[i] = 350 + Math.abs(random.nextInt()) % 150;
        }
        return data;
    }

    private void resetRace() {
        phase = 0;
        bankOffset = 0;
        waterOffset = 0;
        waterDrift = 0;
        // The start gate and the boat begin at x 170, the middle of the 340 wide river, with the
        // bottom of the boat (40 + 38) exactly on the start line at 78.
        gateX = 170;
        gateY = 78;
        isStartLine = 1;
        gateReached = 0;
        gateMissed = 0;
        leftPostDx = 0;
        leftPostDy = 0;
        rightPostDx = 0;
        rightPostDy = 0;
        rockLane = 0;
        rockX = 0;
        // Starting the rock and the whirlpool at -28 makes the first tick of updateRace place both
        // below the start line.
        rockY = -28;
        rockVariant = 0;
        whirlLane = 2;
        whirlX = 0;
        whirlY = -28;
        whirlDirection = 0;
        playerX = 170;
        playerY = 40;
        driftX = 0;
        speed = 0;
        driftDecayTicks = 0;
        speedDecayTicks = 0;
        countdown = 4;
        countdownTicks = 0;
        cameraX = 0;
        lastStroke = -1;
        hitRock = 0;
        gatesPassed = 0;
        gatesMissed = 0;
        elapsedTicks = 0;
        penaltyTicks = 0;
        distance = 0;
        // The intro offsets push the boat and the scenery down by 380 and 470 pixels. They shrink
        // until both reach 0.
        playerIntroOffset = 380;
        sceneIntroOffset = 470;
        introRockX = 100 + Math.abs(random.nextInt()) % 140;
        introRockY = -235;
        introRockVariant = Math.abs(random.nextInt() % 3);
        bankFrame = 0;
        rockFrame = 0;
        whirlFrame = 0;
        postFrame = 0;
        hudSlide = 123;
        arrowBlink = 0;
        strokeTicks = 0;
        strokeCount = 0;
        strokeType = -1;
        iconTick = -1;
        // iconShown is set to 1 so that the start line raises no icon. Each newly placed gate
        // clears it again.
        iconShown = 1;
        iconType = -1;
        iconX = -1;
        iconY = -1;
        splashes = new ParticleSystem[5];
        splashX = new int[5];
        // The camera jumps straight to its target here, so a new race does not glide in from the
        // previous position.
        cameraTargetX = (screenWidth >> 1) - playerX;
        cameraX = cameraTargetX;
    }

    /**
     * Clears every slot before dropping the arrays. resetRace creates them again.
     */
    private void releaseSplashes() {
        if (splashes != null) {
            for (int i = 0; i < 5; i++) {
                splashes[i] = null;
            }
        }
        splashes = null;
        splashX = null;
    }

    /**
     * Calls reset on each sprite before dropping it, and drops every image reference.
     */
    private void releaseImages() {
        if (playerSprite != null) {
            playerSprite.reset();
        }
        playerSprite = null;
        if (rockSprite != null) {
            rockSprite.reset();
        }
        rockSprite = null;
        if (whirlSprite != null) {
            whirlSprite.reset();
        }
        whirlSprite = null;
        if (bankSprite != null) {
            bankSprite.reset();
        }
        bankSprite = null;
        if (postActiveSprite != null) {
            postActiveSprite.reset();
        }

        if (postSprite != null) {
            postSprite.reset();
        }

        postActiveSprite = null;
        postSprite = null;
        waterImage = null;
        hudImage = null;
        arrowImage = null;
        countdownImage = null;
        resultImage = null;

        if (lineSprite != null) {
            lineSprite.reset();
        }

        lineSprite = null;
        progressBarImage = null;

        if (markerSprite != null) {
            markerSprite.reset();
        }

        markerSprite = null;
    }

    private void updateRace() {
        switch (state) {
            case 3:
                if (phase == 0) {
                    // The offsets shrink by 6 and 7 per tick until they are small, then by one, so
                    // they land exactly on 0. For example the scene offset goes 470 down to 1 in
                    // 67 steps and then to 0, which makes 68 ticks. The banks and water scroll
                    // with it.
                    if (playerIntroOffset > 6) {
                        playerIntroOffset -= 6;
                    } else {
                        playerIntroOffset--;
                    }
                    if (sceneIntroOffset > 7) {
                        sceneIntroOffset -= 7;
                        bankOffset -= 7;
                        waterOffset -= 7;
                    } else {
                        sceneIntroOffset--;
                        bankOffset--;
                        waterOffset--;
                    }
                    if (bankOffset <= -44) {
                        bankOffset += 44;
                    }
                    if (waterOffset <= -44) {
                        waterOffset += 44;
                    }
                    if (playerIntroOffset <= 0) {
                        playerIntroOffset = 0;
                    }
                    if (sceneIntroOffset <= 0) {
                        sceneIntroOffset = 0;
                    }
                    if (playerIntroOffset == 0 && sceneIntroOffset == 0) {
                        phase = 1;
                    }
                } else if (phase == 1) {
                    // countdownTicks counts to 14 and the next tick lowers countdown, so each
                    // count lasts 15 ticks. The four counts from 4 to 0 take 60 ticks, or three
                    // seconds.
                    if (countdownTicks >= 14) {
                        countdownTicks = 0;
                        countdown--;
                        if (countdown <= 0) {
                            phase = 2;
                        }
                    } else {
                        countdownTicks++;
                    }
                } else if (phase == 2) {
                    // Only this phase adds to the time, moves the boat sideways and scrolls the
                    // river, gate, rock and whirlpool up by speed.
                    elapsedTicks++;
                    distance += speed;
                    playerX += driftX;
                    bankOffset -= speed;
                    waterOffset -= speed;
                    if (bankOffset <= -44) {
                        bankOffset += 44;
                    }
                    if (waterOffset <= -44) {
                        waterOffset += 44;
                    }
                    gateY -= speed;
                    rockY -= speed;
                    whirlY -= speed;
                    for (int i = 0; i < 5; i++) {
                        if (splashes[i] != null) {
                            // A splash whose bursts are used up frees its slot. A live one keeps
                            // its river X with the current camera and moves up with the scroll.
                            if (splashes[i].burstsLeft == 0) {
                                splashes[i] = null;
                            } else {
                                splashes[i].setEmitterPosition(splashX[i] + cameraX, splashes[i].emitterY - speed);
                                splashes[i].update();
                            }
                        }
                    }
                } else if (phase == 3) {
                    // After the finish the boat slides down 2 pixels per tick while the river
                    // stands still. Counting from 2 below 0 takes 45 ticks before the result
                    // state.
                    playerY += 2;
                    if (countdownTicks >= 14) {
                        countdownTicks = 0;
                        countdown--;
                        if (countdown < 0) {
                            state = 4;
                        }
                    } else {
                        countdownTicks++;
                    }
                }
                // gate scrolled off the top: place the next one further down
                if (gateY <= -20) {
                    // The next gate goes 660 pixels further on with its centre from 115 to 224.
                    // Adding to gateY keeps any overshoot past -20. Clearing the flags lets the
                    // new gate be counted, penalised and marked by an icon.
                    gateX = 115 + Math.abs(random.nextInt()) % 110;
                    gateY += 660;
                    isStartLine = 0;
                    gateReached = 0;
                    gateMissed = 0;
                    iconShown = 0;
                    leftPostDx = 0;
                    leftPostDy = 0;
                    rightPostDx = 0;
                    rightPostDy = 0;
                }
                // Placement and collision below run on every tick of state 3, whatever the phase,
                // including the intro and the finish.
                if (rockY <= -28) {
                    // If the random lane equals the whirlpool's lane, the rock keeps its previous
                    // lane, so the two do not share a band.
                    int lane = Math.abs(random.nextInt()) % 3;
                    if (lane != whirlLane) {
                        rockLane = lane;
                    }
                    rockX = 100 + Math.abs(random.nextInt()) % 140;
                    // The bands lie 110..169, 240..309 and 375..439 pixels below the current gate.
                    // A band starting less than 320 pixels from the top, after the start line, is
                    // moved 660 further on, which puts it beyond the next gate.
                    if (rockLane == 0) {
                        rockY = gateY + 110 + Math.abs(random.nextInt()) % 60;
                        if (gateY + 110 < 320 && isStartLine == 0) {
                            rockY += 660;
                        }
                    } else if (rockLane == 1) {
                        rockY = gateY + 240 + Math.abs(random.nextInt()) % 70;
                        if (gateY + 240 < 320 && isStartLine == 0) {
                            rockY += 660;
                        }
                    } else {
                        rockY = gateY + 375 + Math.abs(random.nextInt()) % 65;
                        if (gateY + 375 < 320 && isStartLine == 0) {
                            rockY += 660;
                        }
                    }
                    rockVariant = Math.abs(random.nextInt() % 3);
                }
                if (whirlY <= -28) {
                    int lane = Math.abs(random.nextInt()) % 3;
                    if (lane != rockLane) {
                        whirlLane = lane;
                    }
                    whirlX = 118 + Math.abs(random.nextInt()) % 104;
                    if (whirlLane == 0) {
                        whirlY = gateY + 110 + Math.abs(random.nextInt()) % 60;
                        if (gateY + 110 < 320 && isStartLine == 0) {
                            whirlY += 660;
                        }
                    } else if (whirlLane == 1) {
                        whirlY = gateY + 240 + Math.abs(random.nextInt()) % 70;
                        if (gateY + 240 < 320 && isStartLine == 0) {
                            whirlY += 660;
                        }
                    } else {
                        whirlY = gateY + 375 + Math.abs(random.nextInt()) % 65;
                        if (gateY + 375 < 320 && isStartLine == 0) {
                            whirlY += 660;
                        }
                    }
                    whirlDirection = Math.abs(random.nextInt() % 2);
                }
                // hitRock is cleared each tick so that the decay step near the end runs only when
                // the boat is off the rock.
                hitRock = 0;
                // The boat's box is 28 by 76 pixels and the rock's is 22 by 16.
                if (playerX + 14 > rockX - 11 && playerX - 14 < rockX + 11 && playerY + 38 > rockY - 8 && playerY - 38 < rockY + 8) {
                    hitRock = 1;
                    // Touching the rock leaves speed at 1 and pushes the boat 2 pixels a tick away
                    // from the rock's centre. With hitRock set, the speed floor of 2 is skipped.
                    speed = 0;
                    if (playerX > rockX) {
                        driftX = 2;
                    } else {
                        driftX = -2;
                    }
                    speed = 1;
                    // spawn a splash in the first free slot, clamped to the rock
                    for (int i = 0; i < 5; i++) {
                        if (splashes[i] == null) {
                            splashes[i] = new ParticleSystem(6);
                            splashes[i].setDirectionRange(0, 255);
                            splashes[i].configure(400, 10);
                            splashes[i].setDrift(0);
                            splashes[i].setMaxAge(4);
                            splashes[i].setBursts(2);
                            splashes[i].setClip(-100, 0, -40, 5);
                            splashes[i].setScale(2000);
                            // The splash starts midway between the boat and the rock and is held
                            // inside the rock's box. A new splash is added every tick of contact
                            // while a free slot remains.
                            int hitX = playerX + rockX >> 1;
                            int hitY = playerY + rockY >> 1;
                            if (hitX > rockX + 11) {
                                hitX = rockX + 11;
                            } else if (hitX < rockX - 11) {
                                hitX = rockX - 11;
                            }
                            if (hitY > rockY + 8) {
                                hitY = rockY + 8;
                            } else if (hitY < rockY - 8) {
                                hitY = rockY - 8;
                            }
                            splashX[i] = hitX;
                            splashes[i].setEmitterPosition(hitX + cameraX, hitY);
                            break;
                        }
                    }
                }
                // Inside the whirlpool's 40 by 28 box, the drift changes by 2 every tick, so
                // staying longer pushes harder.
                if ((playerX + 14 > whirlX - 20 && playerX - 14 < whirlX + 20 && playerY + 38 > whirlY - 14 && playerY - 38 < whirlY + 14)) {
                    if (whirlDirection == 0) {
                        driftX -= 2;
                    } else {
                        driftX += 2;
                    }
                }
                // The left post spans gateX - 51 to gateX - 34. A boat whose centre is right of
                // gateX - 40 is bumped inward, knocking the post outward, and the other case does
                // the opposite.
                if (playerX + 14 > gateX - 34 - 17 && playerX - 14 < gateX - 34 && playerY + 38 > gateY - 6 && playerY - 38 < gateY + 6) {
                    if (playerX > gateX - 34 - 6) {
                        driftX = 2;
                        leftPostDx = -3;
                    } else {
                        driftX = -2;
                        leftPostDx = 3;
                    }
                    leftPostDy = 4;
                } else {
                    if (leftPostDx < 0) {
                        leftPostDx++;
                    } else if (leftPostDx > 0) {
                        leftPostDx--;
                    }
                    if (leftPostDy > 0) {
                        leftPostDy--;
                    }
                }
                // The right post spans gateX + 34 to gateX + 51, with its dividing point at gateX
                // + 40.
                if (playerX + 14 > gateX + 34 && playerX - 14 < gateX + 34 + 17 && playerY + 38 > gateY - 6 && playerY - 38 < gateY + 6) {
                    if (playerX > gateX + 34 + 6) {
                        driftX = 2;
                        rightPostDx = -3;
                    } else {
                        driftX = -2;
                        rightPostDx = 3;
                    }
                    rightPostDy = 4;
                } else {
                    if (rightPostDx < 0) {
                        rightPostDx++;
                    } else if (rightPostDx > 0) {
                        rightPostDx--;
                    }
                    if (rightPostDy > 0) {
                        rightPostDy--;
                    }
                }
                // Reaching the tenth gate switches to the finishing phase with a two count timer,
                // and sets distance to 6600 so that the progress marker shows the end.
                if (playerY + 38 > gateY && gateReached == 0 && isStartLine == 0) {
                    gateReached = 1;
                    gatesPassed++;
                    if (gatesPassed >= 10) {
                        phase = 3;
                        countdown = 2;
                        countdownTicks = 0;
                        distance = 6600;
                    }
                }
                // passing outside the posts costs a time penalty
                if (playerY - 38 < gateY && gateReached == 1 && isStartLine == 0
                        && (playerX + 14 <= gateX - 34 + leftPostDx || playerX - 14 >= gateX + 34 + rightPostDx || gateMissed != 0)
                        && gateMissed == 0) {
                    // A miss is recorded while the boat still straddles the gate line and its box
                    // lies wholly outside either post's inner edge, counting the wobble.
                    // gateMissed allows only one 10 second penalty per gate.
                    gateMissed = 1;
                    gatesMissed++;
                    penaltyTicks += 200;
                }
                // The banks are 50 pixels wide, so the boat's centre is held between 64 and 276,
                // and each tick against a bank costs 2 speed.
                if (playerX - 14 - 50 < 0) {
                    speed -= 2;
                    playerX = 64;
                }
                if (playerX + 14 + 50 > 340) {
                    speed -= 2;
                    playerX = 276;
                }
                // Off the rock, drift moves one step toward 0 every third tick, and speed above 2
                // drops by one every third tick. The floor of 2 keeps the boat moving even after a
                // bank hit.
                if (hitRock == 0) {
                    if (driftDecayTicks >= 2) {
                        driftDecayTicks = 0;
                        if (driftX < 0) {
                            driftX++;
                        } else if (driftX > 0) {
                            driftX--;
                        }
                    } else {
                        driftDecayTicks++;
                    }
                    if (speedDecayTicks >= 2) {
                        speedDecayTicks = 0;
                        if (speed > 2) {
                            speed--;
                        }
                    } else {
                        speedDecayTicks++;
                    }
                    if (speed < 2) {
                        speed = 2;
                    }
                }
                break;
            default:
                break;
        }
    }
}

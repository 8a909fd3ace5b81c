import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static byte[] tileFlags;
    private static byte phase = 0;
    private static byte[] buffer;
    private static byte cellRows;
    private static short mapWidth;
    private static short screenWidth;
    private static short screenHeight;
    private static short[][] cellPositions;
    private static short[][] spriteBounds;
    private static short[] cellIndex;
    private static short cursorIndex;
    private static byte[] entityFlags;
    private static byte[][][][] animTiming;
    private static byte[][] neighbourOffsets;
    private static byte[][] messageBuffers;
    private static byte[] entityHealth;
    private static short[] bulletX;
    private static byte[] eventKinds;
    private static short[] viewBounds;
    private static short[] ammo;
    private static short[] buttonIds;
    private static short[] heights;
    private static int loadState = -1;
    private static byte frameIndex;
    private static byte[][] mapTexts;
    private static short[][] layout;
    private static byte[][] dialogLines;
    private static byte[][] frameData;
    private static int nextState;
    private static int actionFlags;
    private static byte delay;
    private static byte dirDown;
    private static byte cursor;
    private static byte levelIndex;
    private static byte drawPhase;
    private static byte eventLocked;
    private static byte eventTimer;
    private static Image[] bufferImages;
    private static Graphics[] bufferGraphics;
    private static byte bufferIndex;
    private static Image[] backgrounds;
    private static Image[] buttons;
    private static Image[] logoImages;
    private static Thread gameThread2;
    private static GameScreen instance;
    private static short introX1 = 0;
    private static short introY1 = 0;
    private static short introX2 = 0;
    private static short introY2 = 0;
    private static short endX = 0;
    private static byte[][] levelInfo;
    private static boolean needsReload;
    private static byte bufferIndex2;
    private static Object[] buffers;
    private static int pendingLevel;
    private static byte fadeState = 0;
    private static byte lastKey = 0;
    private static byte[] walkable;
    private static boolean loaded;
    private static boolean soundEnabled = true;
    private static Object currentPlayer;
    private static ByteArrayInputStream[] soundClips;
    private static int[] colors;

    /**
     * Marks or clears a block of w by h cells starting at cell, on a grid where odd and even rows
     * use different neighbour offsets. The outer loop steps with offset column 2 and the inner
     * loop with column 3. Parity starts from the row of cell and is toggled after every step, not
     * recomputed, so each step is expected to move exactly one row.
     */
    private static void markTiles(short cell, short flag, byte w, byte h, boolean set) {
        int stepParity;
        int parity = stepParity = cell / mapWidth & 1;
        short saveCell = cell;
        short row = 0;
        // Every cell gets flag with bit 0x100 set. Clearing that bit on the first cell afterwards
        // leaves it as the only cell holding the bare flag.
        int idx = (flag | 256);
        for (int y = 0; y < w; y++) {
            short x = cell;
            int parity2 = parity;
            parity = 1 - parity;
            for (int i = 0; i < h; i++) {
                if (set) {
                    // Bit 0x10 of tileFlags records that the cell is covered; clearing masks with
                    // 0xFFFFFFEF, which removes only that bit.
                    tileFlags[x] = (byte)(tileFlags[x] | 0x10);
                    cellIndex[x] = (short)idx;
                } else {
                    tileFlags[x] = (byte)(tileFlags[x] & 0xFFFFFFEF);
                    cellIndex[x] = -1;
                }
                // Remembers the last cell visited, the corner opposite cell, for the bounds below.
                if (i + 1 == h && y + 1 == w) {
                    row = x;
                }
                x += neighbourOffsets[parity2][3];
                parity2 = 1 - parity2;
            }
            cell += neighbourOffsets[stepParity][2];
            stepParity = 1 - stepParity;
        }
        cellIndex[saveCell] = (short)(cellIndex[saveCell] & 0xFFFFFEFF);
        if (set) {
            // The first cell now holds the bare flag, which serves as the index into bulletX.
            int ci = bulletX[cellIndex[saveCell]];
            spriteBounds[0][ci] = (short)layerRowMirror(row);
            spriteBounds[1][ci] = (short)layerRowMirror(saveCell);
            spriteBounds[2][ci] = (short)cellCol(saveCell);
            spriteBounds[3][ci] = (short)cellCol(row);
        }
    }

    /**
     * Same walk as markTiles, but ORs mode into tileFlags and returns the block's corners in buf.
     * buf[0] is the start cell, buf[1] the start of the last outer row, buf[3] the end of the
     * first inner run and buf[2] the end of the last one. buf needs at least 4 entries.
     */
    private static void collectTiles(short cell, short flag, byte w, byte h, short[] buf, byte mode) {
        int stepParity;
        int parity = stepParity = cell / mapWidth & 1;
        short saveCell = cell;
        int collect = mode == 2 ? 1 : 0;
        int idx = (flag | 256);
        buf[0] = (short)cell;
        for (int y = 0; y < w; y++) {
            short x = cell;
            int parity2 = parity;
            parity = 1 - parity;
            if (y + 1 == w) {
                buf[1] = (short)cell;
            }
            for (int i = 0; i < h; i++) {
                tileFlags[x] = (byte)(tileFlags[x] | mode);
                cellIndex[x] = (short)idx;
                // Only with mode 2, and only when flag lacks bit 0x800, are cells made
                // non-walkable.
                if (collect != 0 && (idx >> 11 & 0x1) == 0) {
                    walkable[x] = 0;
                }
                if (i + 1 == h) {
                    if (y == 0) buf[3] = (short)x;
                    if (y + 1 == w) buf[2] = (short)x;
                }
                x += neighbourOffsets[parity2][3];
                parity2 = 1 - parity2;
            }
            cell += neighbourOffsets[stepParity][2];
            stepParity = 1 - stepParity;
        }
        cellIndex[saveCell] = (short)(cellIndex[saveCell] & 0xFFFFFEFF);
    }

    private static final void clearVisited() {
        int n = entityFlags.length;
        for (int i = 0; i < n; i++) entityFlags[i] = -1;
    }

    private static final void applyPendingLoad() {
        if (needsReload) {
            if (openRecordStore(false)) { cursor = 1; }
            loadImages();
            loadIcons(true);
            needsReload = false;
            // Sets bits 2 and 16, which paintFrame reads as the menu layer group and the selection
            // screen.
            actionFlags |= 18;
        }
    }

    private static final void paintIntro(Graphics g) {
        if (buttons != null) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(buttons[0], (int)introX1, (int)introY1, Graphics.LEFT | Graphics.TOP, 0);
            dg.drawImage(buttons[1], (int)introX2, (int)introY2, Graphics.LEFT | Graphics.TOP, 0);
        }
    }

    /**
     * Counts eventTimer down one step per call and rebuilds the level only when it reaches zero.
     * The buffer is painted with drawPhase 1 before the world data is unloaded, so the last view
     * survives the reload.
     */
    private static final void endTransition() {
        eventTimer--;
        if (eventTimer <= 0) {
            drawPhase = 1;
            paintBuffer(bufferGraphics[(int)bufferIndex]);
            drawPhase = 2;
            unloadWorldData();
            loadImages();
            loadLevelData();
            loadFrames();
            formatTimeDigits(frameData[frameData.length - 1], 12, -1);
            writeCounterDigits();
            renderFrame(true, levelInfo[levelInfo.length - 2]);
            cursor = 0;
            nextState = 19;
            // Bit 128 shows the palette layer. delay 2 hands control to the opening branch of
            // updateInput.
            actionFlags = 128 | 2;
            eventTimer = 0;
            delay = 2;
        }
    }

    /**
     * In delay, bit 1 drives the closing slide, bit 2 the opening slide, and bit 16 marks that the
     * slide is in progress. Each frame moves the two bands in layout by 5 pixels. dirDown is set
     * for one call when a slide ends and then triggers the state change.
     */
    private static final void updateInput() {
        if (dirDown > 0) {
            dirDown = 0;
        }
        if ((delay & 1) == 1) {
            if ((delay & 16) == 16) {
                layout[0][5] += 5;
                layout[1][5] -= 5;
                layout[0][6] -= 5;
                layout[1][6] -= 5;
                // Closing ends once the first band's top passes layout[1][3].
                if (layout[0][5] > layout[1][3]) {
                    if (nextState == 121) {
                        cursor = 0;
                        drawPhase = 0;
                        nextState = 1;
                        actionFlags = 2 | 16;
                        eventLocked = 0;
                        delay = 0;
                        layout[0][5] = 0;
                        // Restores the resting band geometry: tops 0, heights 93 and 94.
                        layout[1][5] = 93;
                        layout[0][6] = 0;
                        layout[1][6] = 94;
                        return;
                    } else {
                        delay &= 0xFFFFFFEF;
                        actionFlags &= 0xFFFFFFEF;
                        actionFlags |= 128;
                        actionFlags &= 0xFFFFFEFF;
                    }
                }
            } else if (fadeState == 0) {
                stepFade();
            } else if (fadeState == 1) {
                dirDown = 1;
            }
            if (dirDown > 0) {
                delay = 0;
                switch (nextState) {
                    case 3:
                        clearMaps();
                        clearOverlayImages();
                        clearLevelData();
                        cursor = 1;
                        // Clearing bit 0 turns 3 into 2 and 19 into 18.
                        nextState &= 0xFFFFFFFE;
                        markStartTime();
                        break;
                    case 19:
                        clearMaps();
                        clearOverlayImages();
                        clearLevelData();
                        cursor = 1;
                        nextState &= 0xFFFFFFFE;
                        break;
                    case 33:
                        nextState = 49;
                        actionFlags &= 0xFFFFFF7F;
                        break;
                    case 9:
                        nextState = 13;
                        actionFlags &= 0xFFFFFFFD;
                        break;
                    case 21:
                        actionFlags &= 0xFFFFFF7F;
                        nextState = 17;
                        cursor = 0;
                        // Level 6 selects the alternative text set in paintOptions.
                        if (eventLocked == 1 && levelIndex == 5) levelIndex = 6;
                        break;
                }
                drawPhase = 0;
            }
        } else if ((delay & 2) == 2) {
            if ((delay & 16) == 16) {
                layout[0][5] -= 5;
                layout[1][5] += 5;
                layout[0][6] += 5;
                layout[1][6] += 5;
                if (layout[0][5] <= 0) {
                    dirDown = 1;
                    // In phase 2 the opening is not finished until the first band's height has
                    // also reached zero.
                    if (phase == 2 && layout[1][5] > 0) {
                        dirDown = 0;
                    }
                }
            } else if (fadeState == 1) {
                stepFade();
            } else if (fadeState == 0) {
                switch (nextState) {
                    case 3:
                        actionFlags |= 16;
                        break;
                    case 19:
                        actionFlags |= 512;
                        break;
                    case 9:
                        actionFlags |= 16;
                        break;
                    case 33:
                        actionFlags |= 16;
                        break;
                    case 57:
                        if (phase == 1) {
                            nextState = 9;
                            actionFlags |= 16;
                            delay = 18;
                            // Starts the bands collapsed, with height 0 and tops at 93 and -94, so
                            // the opening slide grows them back.
                            layout[1][5] = 0;
                            layout[0][5] = 93;
                            layout[1][6] = 0;
                            layout[0][6] = -94;
                        } else {
                            actionFlags = 1024 | 16 | 2;
                            nextState = 121;
                            delay = 17;
                        }
                        break;
                    case 61:
                        layout[0][5] = 0;
                        layout[1][5] = 93;
                        layout[0][6] = 0;
                        layout[1][6] = 94;
                        pendingLevel = -1;
                        // Keeps only bit 4 of cursor, moved down to bit 0.
                        cursor = (byte)(cursor >> 4 & 0x1);
                        actionFlags = 256 + 2;
                        nextState = 29;
                        loadState = 2;
                        frameIndex = 0;
                        // Loading runs on its own thread with instance as the Runnable. The return
                        // skips setting bit 16, so no slide starts.
                        gameThread2 = new Thread(instance);
                        gameThread2.start();
                        return;
                }
                actionFlags &= 0xFFFFFF7F;
                delay |= 16;
            }
            if (dirDown > 0) {
                delay = 0;
                switch (nextState) {
                    case 3:
                        unloadWorldData();
                        drawPhase = 0;
                        // Clearing bit 1 turns 3 into 1.
                        nextState &= 0xFFFFFFFD;
                        return;
                    case 19:
                        unloadWorldData();
                        clearLevelArrays();
                        drawPhase = 0;
                        nextState = 21;
                        delay = 1;
                        actionFlags = 128 + 32 + 2;
                        return;
                    case 9:
                        drawPhase = 0;
                        nextState = 1;
                        actionFlags = 2 | 16;
                        if (phase == 1) cursor |= 8;
                        break;
                }
            }
        }
    }

    /**
     * Draws img through three clip bands. The first two are the sliding bands in layout columns 5
     * and 6, the third the fixed region at layout[1][3].
     */
    private static final void drawSplitImage(Graphics g, Image img) {
        int x1 = (int)layout[0][5];
        // Heights shrink by 5 per frame and can go below zero, for example 93 reaches -2 after 19
        // steps, so they are clamped to 0.
        int w1 = Math.max((int)layout[1][5], 0);
        int x2 = (int)layout[0][6];
        int w2 = Math.max((int)layout[1][6], 0);
        int x3 = (int)layout[1][3];
        int w3 = (int)layout[1][2];
        g.setClip(0, x1, screenWidth, w1);
        g.drawImage(img, 0, x1, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, (int)layout[1][4], screenWidth, w2);
        g.drawImage(img, 0, x2, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, x3, screenWidth, w3);
        g.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    private static final void paintTitle(Graphics g) {
        int idx = (int)(cursor & 0x7);
        g.drawImage(backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        drawSplitImage(g, backgrounds[1]);
        g.setClip(0, (int)layout[1][3], screenWidth, (int)layout[1][2]);
        g.drawImage(backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // The shift binds looser than the minus, so this centres within 118 pixels starting at x
        // 30. A text width of 40 gives 30 + 39 = 69.
        drawLayer(g, levelInfo[idx], 30 + (118 - levelInfo[idx][0] >> 1), 102, 1);
    }

    private static final void paintStage(Graphics g) {
        // Phase 3 composes the screen once into bufferImages[1] and then drops backgrounds 0, 1
        // and 3 to free memory. Setting phase to 4 means every later call only redraws from that
        // buffer.
        if (phase >= 3) {
            byte saved = drawPhase;
            drawPhase = phase == 3 ? (byte)1 : (byte)2;
            if (drawPhase == 1) {
                drawBuffer(g, 0, false);
                bufferGraphics[1].setClip(0, (int)layout[1][3], screenWidth, (int)layout[1][2]);
                bufferGraphics[1].drawImage(backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bufferImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                loadIcons(false);
                backgrounds[3] = null;
                backgrounds[1] = null;
                backgrounds[0] = null;
                System.gc();
            } else {
                drawSplitImage(g, bufferImages[1]);
            }
            phase = 4;
            // drawPhase is borrowed only for this call and restored afterwards.
            drawPhase = saved;
            return;
        }
        drawSplitImage(g, backgrounds[1]);
        g.setClip(0, (int)layout[1][3], screenWidth, (int)layout[1][2]);
        g.drawImage(backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static final void paintMainMenu(Graphics g, boolean flush) {
        if (phase <= 1) {
            if (drawPhase > 0) {
                // drawPhase 1 renders the menu once into bufferImages[0] through the recursive
                // call with drawPhase 0. From drawPhase 2 on, the buffer is only copied.
                if (drawPhase == 1) {
                    drawPhase = 0;
                    paintMainMenu(bufferGraphics[0], true);
                    drawPhase = 2;
                }
                if (flush) {
                    g.drawImage(bufferImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                // Two entries start at y 94 and are 13 pixels apart; the marker is drawn beside
                // the entry chosen by the low 3 bits of cursor.
                int y = 0x5E;
                int idx = (int)(cursor & 0x7);
                g.drawImage(backgrounds[1], 0, 0, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < 2; i++) {
                    drawLayer(g, mapTexts[i], 45, y, 0);
                    if (idx == i) {
                        g.setClip(0, 0, (int)screenWidth, (int)screenHeight);
                        DirectUtils.getDirectGraphics(g).drawImage(backgrounds[3], 33, y - 0, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    y += 13;
                }
            }
        } else {
            drawBuffer(g, bufferIndex, true);
        }
    }

    private static final void paintResult(Graphics g) {
        int idx = levelInfo.length - 2;
        drawSplitImage(g, backgrounds[1]);
        g.setClip(0, (int)layout[1][3], screenWidth, (int)layout[1][2]);
        g.drawImage(backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        int x = 30 + (118 - levelInfo[idx][0] >> 1);
        drawLayer(g, levelInfo[idx], x, 102, 1);
    }

    private static final int centerOffset(int w) {
        // For example, a 176-wide screen and a width of 60 give 58.
        return screenWidth - w >> 1;
    }

    private static final void paintOptions(Graphics g) {
        int idx = (int)(cursor & 0x7);
        g.drawImage(backgrounds[1], 0, 0, Graphics.LEFT | Graphics.TOP);
        if (nextState == 17) {
            int x;
            if (eventLocked == 1) {
                x = centerOffset(frameData[0][0]);
                drawLayer(g, frameData[0], x, 0x41, 0);
                if (levelIndex == 6) {
                    x = centerOffset(frameData[2][0]);
                    drawLayer(g, frameData[2], x, 0x50, 0);
                    x = centerOffset(frameData[5][0]);
                    drawLayer(g, frameData[5], x, 0x64, 0);
                } else {
                    x = centerOffset(frameData[6][0]);
                    drawLayer(g, frameData[6], x, 0x50, 0);
                    x = centerOffset(frameData[4][0]);
                    drawLayer(g, frameData[4], x, 0x64, 0);
                    x = centerOffset(frameData[5][0]);
                    drawLayer(g, frameData[5], x, 0x6E, 0);
                }
            } else {
                x = centerOffset(frameData[1][0]);
                drawLayer(g, frameData[1], x, 0x41, 0);
                x = centerOffset(frameData[3][0]);
                drawLayer(g, frameData[3], x, 0x64, 0);
                x = centerOffset(frameData[5][0]);
                drawLayer(g, frameData[5], x, 0x6E, 0);
            }
            x = centerOffset(frameData[7][0]);
            drawLayer(g, frameData[7], x, 0x86, 0);
            x = centerOffset(frameData[8][0]);
            drawLayer(g, frameData[8], x, 0xA0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            DirectUtils.getDirectGraphics(g).drawImage(backgrounds[3], 30, 100 + idx * 10 - 0, Graphics.LEFT | Graphics.TOP, 0);
        }
    }

    private static final void paintSelection(Graphics g) {
        int idx = (int)(cursor & 0x7);
        drawSplitImage(g, backgrounds[0]);
        if (loadState < 0) {
            int x = 30 + (118 - levelInfo[idx][0] >> 1);
            drawLayer(g, levelInfo[idx], x, 102, 1);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Layers are drawn in this fixed order, so later ones cover earlier ones. The group from bit
     * 64 to bit 128 is drawn only while bit 2 is set. The intro is drawn last, after the clip is
     * reset to the full screen.
     */
    private static final void paintFrame(Graphics g) {
        if ((actionFlags & 4) == 4) {
            drawBuffer(g, bufferIndex, true);
        }
        if ((actionFlags & 8) == 8) {
            paintDialog(g);
        }
        if ((actionFlags & 2) == 2) {
            if ((actionFlags & 64) == 64) paintMainMenu(g, true);
            if ((actionFlags & 256) == 256) paintStage(g);
            if ((actionFlags & 512) == 512) paintResult(g);
            if ((actionFlags & 32) == 32) paintOptions(g);
            if ((actionFlags & 16) == 16) paintSelection(g);
            if ((actionFlags & 1024) == 1024) paintTitle(g);
            if ((actionFlags & 128) == 128) paintPalette(g);
            if (loadState >= 0) paintOverlay(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if ((actionFlags & 1) == 1) paintIntro(g);
    }

    private static final void loadImages() {
        DataInputStream dis = null;
        Object pal = null;
        short[] w = new short[4];
        short[] h = new short[4];
        byte[][] pixels = new byte[4][];
        if (logoImages == null) loadIcons(true);
        try {
            try {
                backgrounds = new Image[4];
                // The layout of /m.s is a palette, a mode byte, then four images, each given as
                // width, height and RLE pixel data.
                pal = readPalette(dis = openResource("/m.s"));
                byte mode = dis.readByte();
                for (int i = 0; i < 4; i++) {
                    w[i] = dis.readShort();
                    h[i] = dis.readShort();
                    pixels[i] = decodeRle(dis, mode, false, w[i] * h[i], true);
                }
            }
            finally {
                dis.close();
                System.gc();
            }
        }
        catch (Exception exception) {
            // a missing or broken resource leaves the images it would have filled empty
        }
        // Each pixel array is released right after its image is built to keep peak memory low.
        for (int i = 0; i < 4; i++) {
            // Image 3 is built with 2 in place of 4.
            backgrounds[i] = (Image)buildImage(pixels[i], pal, (i == 3 ? 2 : 4), (int)w[i], (int)h[i]);
            pixels[i] = null;
            System.gc();
        }
    }

    private static final void updateIntro() {
        // The two intro images move apart diagonally by 5 pixels per frame. With a screen height
        // of 208 the switch happens after 21 frames, since 105 > 104.
        introX1 += -5;
        introY1 += -5;
        introX2 += 5;
        introY2 += 5;
        endX += 5;
        if (endX > screenHeight >> 1) {
            clearSprites();
            System.gc();
            createBuffers(2);
            endX = 0;
            actionFlags = 2 | 16;
            nextState = 0x1;
        }
    }

    private static void paintPalette(Graphics g) {
        g.setClip(0, (int)layout[1][3], (int)layout[0][2], (int)layout[1][2]);
        // Reads a 176 by 33 block of 16-bit pixels in DirectGraphics 4444 format, so the selected
        // buffer must be a short[] of at least 5808 entries.
        DirectUtils.getDirectGraphics(g).drawPixels((short[])buffers[(int)bufferIndex2], true, 0, 176, 0, layout[1][3], 176, 33, 0, 4444);
    }

    private static final void detectSoundSupport() {
        GameScreen.loaded = false;
        try {
            // Sound stays off unless the media Player class can be resolved.
            Class cls = Class.forName("javax.microedition.media.Player");
            if (cls != null) GameScreen.loaded = true;
        } catch (Exception exception) {
            // no media API on this device: sound stays off
        }
    }

    private static final void loadSounds() {
        DataInputStream dis = null;
        if (GameScreen.loaded) {
            try {
                soundClips = new ByteArrayInputStream[2];
                // colors holds the exact byte lengths of /0.amr and /1.amr only while they are
                // read, and is then set to null.
                colors = new int[]{4423, 8292};
                for (int i = 0; i < 2; i++) {
                    // An exception ends the whole loop, so clips after a failing one stay null.
                    try {
                        dis = openResource(new StringBuffer().append("/").append(i).append(".amr").toString());
                        byte[] buf = new byte[colors[i]];
                        dis.read(buf);
                        soundClips[i] = new ByteArrayInputStream(buf);
                    }
                    finally {
                        dis.close();
                    }
                }
                colors = null;
            } catch (Exception exception) {
                // sounds that cannot be loaded are left out
            }
        }
    }

    private static final void playSound(int id) {
        if (GameScreen.loaded && GameScreen.soundEnabled) {
            try {
                // Stopping first keeps at most one Player alive. Stop and start are guarded
                // separately, so a failed stop still lets the new sound play.
                stopSound();
            } catch (Exception exception) {
                // a failing stop does not prevent the next sound
            }
            try {
                startSound(id);
            } catch (Exception exception) {
                // playback errors are ignored
            }
        }
    }

    /**
     * stop, deallocate and close run in this order to release the device's audio resources before
     * the reference is dropped.
     */
    private static final void stopSound() throws Exception {
        if (currentPlayer != null) {
            ((Player)currentPlayer).stop();
            ((Player)currentPlayer).deallocate();
            ((Player)currentPlayer).close();
            currentPlayer = null;
        }
    }

    private static final void startSound(int id) throws Exception {
        try {
            currentPlayer = Manager.createPlayer(soundClips[id], "audio/amr");
            ((Player)currentPlayer).prefetch();
            ((Player)currentPlayer).setLoopCount(1);
            ((Player)currentPlayer).start();
        }
        finally {
            // Rewinding the stream lets the same clip be passed to a new Player next time, even
            // when creating this one failed.
            soundClips[id].reset();
        }
    }
}

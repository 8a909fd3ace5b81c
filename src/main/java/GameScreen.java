import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static byte[] tileFlags;
	private static byte phase = 0;
	private static byte[] tileFrames;
	private static short[][] cellLists;
	private static byte cellCols;
	private static byte cellRows;
	private static short mapWidth;
	private static short mapHeight;
	private static short screenWidth;
	private static short screenHeight;
	private static byte[][] frameIndexes;
	private static short[][] lineTable;
	private static short[][] spritePositions;
	private static short[][] spriteBounds;
	private static short[] cellIndex;
	private static byte[] spriteKinds;
	private static short objectTotal;
	private static byte[] entityFlags;
	private static short[][][][] reachOffsets;
	private static byte[][][][] reachGroups;
	private static byte[][][][] reachLevels;
	private static byte[][][] reachCounts;
	private static short[][][] viewOffsets;
	private static byte[][][] viewGroups;
	private static byte[][][] viewLevels;
	private static byte[][] viewCounts;
	private static short[][] reachableCells;
	private static short[][] directionVectors;
	private static short[] unitSprites;
	private static short[] unitCells;
	private static byte[][] unitProps;
	private static short[] unitModes;
	private static byte[][] paths;
	private static byte[] pathSteps;
	private static byte[][] savedPaths;
	private static byte[] savedPathSteps;
	private static byte[][] neighbourOffsets;
	private static byte[][] stepSizes;
	private static byte[] entityHealthTable;
	private static short entityTotal;
	private static byte[] entityHealth;
	private static int enemiesLeft;
	private static int score;
	private static short[] doorSprites;
	private static short[] doorOrigins;
	private static short[] doorCells;
	private static byte[] doorStates;
	private static short[][] moveOffsets;
	private static short doorCount;
	private static short[] tileBox;
	private static short[] playerBox;
	private static short[] viewBounds;
	private static short[][] playerPos;
	private static short[][] cameraPositions;
	private static short[] viewSlots;
	private static int cameraCol;
	private static int cameraRow;
	private static byte playerStance;
	private static byte[][] stanceRows;
	private static short playerCell;
	private static short playerIndex;
	private static short[] aheadCells;
	private static int keyBits;
	private static int releasedKeys;
	private static short[] visibleTiles;
	private static byte[][] frameTable;
	private static short[][][] frameOffsets;
	private static byte[][] anchorTable;
	private static byte[][][][] layerOffsets;
	private static byte[][] anchorIndex;
	private static byte[][] columnOffsets;
	private static int loadProgress = -1;
	private static byte loadingDigit;
	private static byte[][] menuEntries;
	private static byte viewCols;
	private static byte viewRows;
	private static short tileUpdateCount;
	private static short actorCount;
	private static short objectCount;
	private static short[][] layout;
	private static byte[][] glyphWidths;
	private static byte[][][] glyphOffsets;
	private static byte[] savedData;
	private static byte[][][] pageTexts;
	private static byte scrollOffset;
	private static byte scrollSteps;
	private static byte[][] resultTexts;
	private static byte readDepth;
	private static RecordStore recordStore;
	private static String recordStoreName;
	private static int nextState;
	private static int actionFlags;
	private static byte slideFlags;
	private static byte slideDone;
	private static byte cursor;
	private static byte levelIndex;
	private static byte drawPhase;
	private static byte outcome;
	private static byte eventTimer;
	private static Image[] bufferImages;
	private static Graphics[] bufferGraphics;
	private static byte bufferIndex;
	private static Image[] backgrounds;
	private static Image[] packImages;
	private static Image[] introImages;
	private static Image[] fontImages;
	private static Thread gameThread;
	private static Thread loaderThread;
	private static GameScreen instance;
	private static boolean running;
	private static int[] timeValues;
	private static long lastFrameTime;
	private static byte[] cornerTable;
	private static ElementList mainGrid;
	private static ElementList smallGrid;
	private static ElementList cellGrid;
	private static Object[] actors;
	private static Object[] objects;
	private static short introX1 = 0;
	private static short introY1 = 0;
	private static short introX2 = 0;
	private static short introY2 = 0;
	private static short introOffset = 0;
	private static byte[][] captions;
	private static boolean menuLoadPending;
	private static byte fadeBufferIndex;
	private static Object[] fadeBuffers;
	private static int tileCount;
	private static int animStep;
	private static byte[][] shuffleTable;
	private static boolean fadingIn;
	private static byte fadeState = 0;
	public static int frameDelay = 0;
	public static boolean showHighlights;
	private static short[][] cellGroups;
	private static int activeCount = 0;
	private static short[] returnCells;
	/**
	 * Cell where a unit last saw playerCell, and -1 before any sighting.
	 */
	private static short lastSighting = -1;
	private static byte playerWeapon = 0;
	private static byte[] weaponLocks;
	private static byte healTimer;
	private static short queueTail;
	private static short queueFront;
	private static byte[] costMap;
	private static byte[] walkable;
	private static short[] queue;
	private static short currentNode;
	private static boolean soundSupported;
	private static boolean soundEnabled = true;
	private static Object currentPlayer;
	private static ByteArrayInputStream[] soundClips;
	private static int[] soundLengths;
	/**
	 * -1 until a sighting lifts it to 0.
	 */
	private static byte goalStage = -1;
	private static short deadline;
	private static final short TIME_LIMIT = 240;
	private static int playSeconds;
	private static byte[] cheatBuffer;
	private static byte cheatIndex;
	private static boolean paused;
	private static Image stripImage;


	//Push a node onto the shortest path algorithm queue
	private static void pushNode(int pos, int cost) {
		// Costs compare unsigned, so an unreached cell (255) takes any lower cost. An equal or
		// higher cost is ignored, so a cell is queued again only when it got cheaper.
		if ((costMap[pos] & 0xFF) <= cost) {
			return;
		}

		costMap[pos] = (byte) cost;
		queue[queueTail] = (short) pos;

		// The queue never grows. Once the tail reaches the last slot, later pushes rewrite that
		// slot.
		if ((queueTail + 1) < queue.length) {
			queueTail++;
		} else {
			return;
		}
	}
	
	//Poll for the next node in the shortest path algorithm queue
	private static boolean pollNode() {
		// The queue is empty when the front meets the tail. Slots are never reused, so the array
		// length bounds the total pushes.
		if (queueFront == queueTail) {
			return false;
		}

		currentNode = queue[queueFront];
		queueFront++;

		return true;
	}
	
	//Determine the cheapest way to move between two points and store it as step offsets for the entity
	private static void computePath(int startPos, int targetPos, int unit) {
		currentNode = 0;

		int pos = targetPos;
		int bestCost = 0;
		int bestIndex = 0;
		int s = 0;

		costMap = new byte[mapWidth * mapHeight];

		queue = new short[walkable.length];
		queueFront = 0;
		queueTail = 0;

		// -1 reads as 255 unsigned and marks a cell as not yet reached.
		for (int i = 0; i < costMap.length; i++) {
			costMap[i] = (byte) -1;
		}

		pushNode(startPos, 0);

		while (pollNode()) {

			if (currentNode == targetPos) {
				s = costMap[currentNode] & 0xFF;
				break;
			}

			// Entering a neighbour costs the current cost plus the weight of the cell being left.
			int newCost = (costMap[currentNode] & 0xFF) + walkable[currentNode];

			// Alternate rows use different neighbour offsets, picked by the row's parity.
			int parity = (currentNode / mapWidth) & 1;

			for (int i = 0; i < 4; i++) {
				int newIndex = currentNode + neighbourOffsets[parity][i];
				if (newIndex >= 0 && newIndex < walkable.length && walkable[newIndex] > 0) {
					pushNode(newIndex, newCost);
				}
			}
		}

		int cost = costMap[targetPos] & 0xFF;

		// There is one slot per cost unit plus the start. With weight 1 per cell, a target three
		// steps away has cost 3 and gets 4 slots. An unreached target leaves s at 0, so the path
		// holds only the start.
		s += 1;

		short aux[] = new short[s];

		// Walk back from the target along decreasing costs
		while (s > 0 && pos != startPos) {
			s--;
			aux[s] = (short) pos;

			int parity = (pos / mapWidth) & 1;

			for (int i = 0; i < 4; i++) {
				int neighbour = pos + neighbourOffsets[parity][i];

				// The last neighbour in offset order that is cheaper than the current cell is
				// followed.
				if ((costMap[neighbour] & 0xFF) < cost) {
					bestIndex = neighbour;
					bestCost = costMap[neighbour] & 0xFF;
				}
			}

			pos = bestIndex;
			cost = bestCost;
		}

		// The scratch arrays are dropped before System.gc() so it can reclaim them.
		costMap = null;
		queue = null;

		System.gc();

		aux[0] = (short) startPos;

		// When unitProps[9][unit] is 0, the current route and its position are kept before being
		// replaced.
		if (unitProps[9][unit] == 0) {
			savedPaths[unit] = paths[unit];
			savedPathSteps[unit] = pathSteps[unit];
		}

		paths[unit] = new byte[aux.length];

		// Each entry holds the index difference between consecutive path cells, so cells 40 then
		// 41 store 1.
		for (int i = aux.length - 1; i > 0; i--) {
			paths[unit][i] = (byte) (aux[i] - aux[i - 1]);
		}

		// Entry 0 is -1 and the position resets to 0, so following starts from the beginning.
		paths[unit][0] = -1;
		pathSteps[unit] = 0;
	}

	public GameScreen() {
		// false does not suppress key events, so the key callbacks still fire.
		super(false);
		instance = this;
		// The size is fixed at 176x220, and initTables derives its bounds from it, so it must run
		// afterwards.
		screenWidth = 176;
		screenHeight = 220;
		timeValues = new int[5];
		lastFrameTime = System.currentTimeMillis();
		// This is seconds since the epoch, and slots 1 to 3 start at the same value.
		timeValues[0] = (int)(lastFrameTime / 1000L);
		timeValues[1] = timeValues[0];
		timeValues[2] = timeValues[0];
		timeValues[3] = timeValues[0];
		mainGrid = new ElementList(60, 20);
		smallGrid = new ElementList(15, 10);
		setFullScreenMode(true);
		fadeBufferIndex = 1;
		recordStoreName = "DM_aZone";
		if (openRecordStore(false)) {
			closeRecordStore();
			loadState();
		}
				
		loadIntroImages();
		initTables();
		// This fills glyphWidths, which encodeRow reads, so any row width encoding must come after
		// it.
		loadFonts();
		loadMenuTexts();
		initShuffle();
		detectSoundSupport();
		loadSounds();
		initCheatCode();
		
		playerIndex = -1;
		eventTimer = 15;
		menuLoadPending = true;
		actionFlags = 1;
		nextState = 5;
	}
	
	public static void start() {
		running = true;
		gameThread = new Thread(instance);
		gameThread.start();
	}
	
	public static void stop() {
		running = false;
	}
	
	public static void pause() {
		// This sets paused and, when nextState is 2, records when the pause began.
		paused = true;
		if (nextState == 2) {
			markPauseStart();
		}
	}
		
	private static final void initTables() {
		aheadCells = new short[] { -1, -1, -1, -1, };
		viewBounds = new short[4];
		cameraPositions = new short[2][3];
		tileBox = new short[4];
		viewSlots = new short[8];
		playerBox = new short[4];
		// With 176x220 the bounds are 15, 37, 161 and 205.
		playerBox[0] = 15;
		playerBox[1] = 37;
		playerBox[2] = (short) (screenWidth - 15);
		playerBox[3] = (short) (screenHeight - 15);
		// With 176x220 these are 260 and 283.
		tileBox[2] = (short) (screenWidth + 84);
		tileBox[3] = (short) (screenHeight + 63);
		// 176 / 28 + 15 = 21 and 220 / 7 + 15 = 46, so visibleTiles gets (21 - 12) * (46 - 12) =
		// 306 entries, and cellGrid matches.
		viewCols = (byte) (screenWidth / 28 + 15);
		viewRows = (byte) (screenHeight / 7 + 15);
		visibleTiles = new short[(viewCols - 12) * (viewRows - 12)];
		cellGrid = new ElementList(visibleTiles.length, 20);
		playerPos = new short[2][1];
		frameTable = new byte[2][];
		readArray("/cs.b", null, (byte) 0, (byte) 0, frameTable, (short) 0);
		columnOffsets = new byte[8][13];
		int i = 0;
		int secondRun = 0;
		int thirdRun = 0;

		// Each entry is i + 8k, where columns 0..7 use k = 0..7, columns 8..9 restart at k = 0..1,
		// and columns 10..12 use k = 0..2. Row 0 is 0, 8, ..., 56, 0, 8, 0, 8, 16.
		while (i < columnOffsets.length) {
			secondRun = 0;
			thirdRun = 0;
			int j = 0;
			while (j < columnOffsets[i].length) {
				if (j < 8) {
					columnOffsets[i][j] = (byte) (i + (j << 3));
				} else if (j > 7 && j < 10) {
					columnOffsets[i][j] = (byte) (i + (secondRun << 3));
					secondRun++;
				} else {
					columnOffsets[i][j] = (byte) (i + (thirdRun << 3));
					thirdRun++;
				}
				j++;
			}
			i++;
		}

		anchorIndex = new byte[8][9];
		i = 0;
		secondRun = 0;

		// The same pattern uses k = 0..6, then 0..1, so row 1 is 1, 9, ..., 49, 1, 9.
		while (i < anchorIndex.length) {
			secondRun = 0;
			int j = 0;
			while (j < anchorIndex[i].length) {

				if (j < 7) {
					anchorIndex[i][j] = (byte) (i + (j << 3));
				} else {
					anchorIndex[i][j] = (byte) (i + (secondRun << 3));
					secondRun++;
				}

				j++;
			}
			i++;
		}
		
		moveOffsets = new short[5][8];
		neighbourOffsets = new byte[2][4];
		entityHealthTable = new byte[] { 120, 90 };
		stepSizes = new byte[][]{{6,4,6,4,4 },{3,2,3,2,2}};
		// Eight directions in 4096 fixed point: row 0 is x, row 1 is y
		directionVectors = new short[][] { { -4096, -1860, 0, 1860, 4096, 1860, 0, -1860 },
				{ 0, -3650, -4096, -3650, 0, 3650, 4096, 3650 } };
		stanceRows = new byte[][] { { 4, 0, 4, 10 }, { 6, 3, 6, }, { 7, 4, 7 } };
		weaponLocks = new byte[] { 0, 0, -1, -1 };
		byte[] table[] = new byte[1][];
		readArray("/cr.b", null, (byte) 0, (byte) 0, table, (short) 0);
		cornerTable = table[0];
		layout = new short[2][7];
		layout[0][0] = 30;
		layout[1][0] = 60+31;
		layout[0][1] = 80+36;
		layout[1][1] = 23+1;
		layout[0][2] = screenWidth;
		layout[1][2] = 33;
		layout[0][3] = 0;
		layout[1][3] = 93;
		layout[0][4] = 0;
		// The strip ends at 93 + 33 = 126.
		layout[1][4] = (short) (layout[1][3] + layout[1][2]);
		layout[0][5] = 0;
		layout[1][5] = 93;
		layout[0][6] = 0;
		layout[1][6] = 93+1;
	}
	
	private static void initCheatCode() {
		cheatBuffer = new byte[] { KEY_STAR, KEY_NUM5, KEY_NUM5, KEY_NUM5, KEY_STAR,
				(byte) -1, (byte) -1, KEY_POUND
		};
	}
	
	private static void initShuffle() {
		Random rand = new Random();
		fadeBuffers = new Object[2];
		fadeBuffers[fadeBufferIndex] = new short[5808];
		// 484 tiles of 4x3 pixels cover the 176x33 strip (44 across, 11 down). The buffer holds
		// 176 * 33 = 5808 pixels.
		tileCount = 484;
		shuffleTable = new byte[12][tileCount];
		boolean masks[][] = new boolean[12][tileCount];
		int pixel = 0, step = 0, tile = 0;
		// Each tile gets a random order of its 12 pixels
		while (tile < tileCount) {
			while (step < 12) {
				// Draws are repeated until an unused pixel of this tile comes up, so the 12 steps
				// of each tile form a permutation of 0..11.
				pixel = Math.abs(rand.nextInt() % 12);
				if (!masks[pixel][tile]) {
					masks[pixel][tile] = true;
					shuffleTable[step][tile] = (byte) pixel;
					step++;
				}
			}
			step = 0;
			tile++;
		}
	}
	
	// Captures the 176x33 strip at the top of the layout into the 4444 pixel buffer
	private static void renderFrame(boolean fullFrame, byte[] text) {
		DirectGraphics g2;
		short[] pixels = null;
		int pLen = 0;
		stripImage = Image.createImage(176, 33);
		Graphics g = stripImage.getGraphics();
		// Shifting up by layout[1][3] (93) puts rows 93 to 125 of the background into the 33-pixel
		// image.
		g.translate(0, -layout[1][3]);
		if (phase == 4 && bufferImages != null && bufferImages[1] != null) {
			g.drawImage(bufferImages[1], 0, 0, Graphics.LEFT | Graphics.TOP);
		} else if (backgrounds[0] != null) {
			g.drawImage(backgrounds[0], 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		if (loadProgress < 0 && text != null) {
			// text[0] holds the width from encodeRow, and the line is centred in 118 px from x 30,
			// so width 58 gives x 60.
			drawText(g, text, 30 + ((118 - text[0]) >> 1), 102, 1);
			g.setClip(0, layout[1][3], 176, 33);
		} else {
			drawBlinkDigits(g);
		}
		g.translate(0, layout[1][3]);
		pixels = (short[]) fadeBuffers[fadeBufferIndex];
		g2 = DirectUtils.getDirectGraphics(g);
		// Scan length 176 over 176 * 33 pixels fills the 5808-entry buffer exactly.
		g2.getPixels(pixels, 0, 176, 0, 0, 176, 33,
				DirectGraphics.TYPE_USHORT_4444_ARGB);
		pLen = pixels.length;
		stripImage = null;
		// A full frame starts with every alpha nibble cleared.
		if (fullFrame) {
			for (int i = 0; i < pLen; i++) {
				pixels[i] &= 0x0fff;
			}
		}
	}
	
	// Fades the strip one shuffled pixel per 4x3 tile at a time, in or out
	private static void stepFade() {
		int xOff = 0, yOff = 0;
		// Step 12 turns the direction so the next calls count back from 11, and a negative step
		// turns it forward again. These turning calls touch no pixels.
		if (animStep >= 12) {
			fadingIn = false;
			animStep = 11;
			fadeState = 1;
			return;
		} else if (animStep < 0) {
			fadingIn = true;
			animStep++;
			fadeState = 0;
			return;
		}
		short pixels[] = (short[])fadeBuffers[fadeBufferIndex];
		for (int j = 0, index = 0; j < tileCount; j++, index = 0) {
			// Pixel number 0..11 inside a 4x3 tile: the low two bits give the column and /4 gives
			// the row. Tile 45 (xOff 4, yOff 528) with pixel 5 lands at 528 + 4 + 1 + 176 = 709.
			index += xOff + yOff + (shuffleTable[animStep][j] & 0x03)
					+ (shuffleTable[animStep][j] / 4) * 176;
			// In 4444 ARGB the top nibble is alpha: clearing it makes the pixel transparent and
			// setting it makes it opaque.
			if (fadingIn) {
				pixels[index] = (short) (pixels[index] & 0x0fff);
			} else {
				pixels[index] = (short) (pixels[index] | 0xf000);
			}
			xOff += 4;
			if (xOff == 176) {
				xOff = 0;
				// 44 tiles span the 176 px width, so the next tile row starts 3 lines (3 * 176 =
				// 528) further down.
				yOff += 528;
			}
		}
		if (fadingIn) {
			animStep++;
		} else {
			animStep--;
		}
	}
		
	private static final void clearMaps(){
		menuEntries = null;
		pageTexts = null;
	}
	
	private static final void loadMaps() {
		// State 0 uses built-in rows, and other states load them from /task.b, keeping only the
		// levelIndex table.
		if (phase == 0) {
			menuEntries = new byte[][] {
					{ 0, 98, 43, 87, 91, 87, 97, 92, 94, 49, 106, 108, 94, 90, 43,
							54 },
					{ 0, 35, 28, 102, 28, 49, 106, 108, 35, 87, 29, 54, 69, 108,
							94, 90, 43, 54 } ,  };

			for (int i = 0; i < menuEntries.length; i++) {
				encodeRow(menuEntries[i], 0, 1);
			}
		} else {
			byte[][][] table = new byte[6][][];
			readArray("/task.b", null, (byte) 0, (byte) 0, table, (short) 0);
			pageTexts = new byte[1][][];
			pageTexts[0] = table[levelIndex];
			scrollOffset = 0;
			for (int i = 0; i < pageTexts[0].length; i++) {
				encodeRow(pageTexts[0][i], 0, 1);
			}
		}
	}
	
	// Reads a length-prefixed image; when bs1 is false the data is skipped
	private static final Image readImage(DataInputStream ds, boolean load) throws Exception {
		Image image = null;
		byte[] values = null;
		int dataLen = 0;
		try {
			// The length is four bytes, lowest first, so 10 00 00 00 gives 16.
			for (int i = 0; i < 4; i++) {
				dataLen |= ds.read() << i * 8;
			}
			if (load) {
				values = new byte[dataLen];
				ds.readFully(values, 0, dataLen);
				image = Image.createImage(values, 0, dataLen);
			} else {
				ds.skipBytes(dataLen);
				image = null;
			}
		} catch (Exception e) {
			image = null;
		}
		return image;
	}
	
	private static final void loadFontImages(boolean load) {
		if (load) {
			DataInputStream ds = null;
			fontImages = new Image[2];
			try {
				ds = openResource("/f.s");
				// The first byte is skipped before the two images. Any failure leaves the
				// remaining entries null.
				ds.skipBytes(1);
				for (int i = 0; i < 2; i++) {
					fontImages[i] = readImage(ds, true);
				}
			} catch (Exception e) {
			} finally {
				try {
					ds.close();
				} catch (Exception e) {
				}
			}
		} else {
			fontImages = null;
			System.gc();
		}
	}
		
	// The intro's two images, in the same container as the fonts of /f.s
	private static final void loadIntroImages() {
		introImages = new Image[2];
		try {
			DataInputStream ds = openResource("/i.s");
			ds.skipBytes(1);
			for (int i = 0; i < 2; i++) {
				introImages[i] = readImage(ds, true);
			}
			ds.close();
		} catch (Exception e) {
		}
	}

	private static final void clearIntroImages() {
		introImages = null;
	}

	// Screen-size back buffers that the menus and the world are drawn into
	private static final void createBuffers(int n) {
		bufferImages = new Image[n];
		bufferGraphics = new Graphics[n];
		for (int i = 0; i < n; i++) {
			bufferImages[i] = Image.createImage(screenWidth, screenHeight);
			bufferGraphics[i] = bufferImages[i].getGraphics();
		}
	}

	// The menu texts: help lines in pageTexts[0] and credit lines, measured for centring, in
	// pageTexts[1]
	private static final void loadMenuTexts() {
		pageTexts = new byte[2][][];
		readArray("/t.b", null, (byte) 0, (byte) 0, pageTexts, (short) 0);
		for (int i = 0; i < pageTexts[1].length; i++) {
			encodeRow(pageTexts[1][i], 0, 1);
		}
	}

	private static final void loadFonts() {
		glyphWidths = new byte[2][];
		glyphOffsets = new byte[2][][];
		readArray("/fs.b", null, (byte) 0, (byte) 0, glyphWidths, (short) 0);
		readArray("/fo.b", null, (byte) 0, (byte) 0, glyphOffsets, (short) 0);
		captions = new byte[][] { { 0, 8, 9, 1, 0, 20, 22, 5, 2, 12, 0 },
				{ 0, 11, 12, 9, 21, 9, 7, 4, 5, 14, 19 },
				{ 0, 5, 8, 13, 14, 12, 15, 6, 17, 5, 20 },
				{ 0, 0, 1, 14, 9, 12, 18 }, { 0, 1, 18, 16, 9, 21 },
				{ 0, 12, 10, 3, 15, 7, 19, 14, 0, 14, 18 },
				{ 0, 3, 0, 21, 0, 8, 5, 10 } };
		for (int i = 0; i < captions.length; i++) {
			encodeRow(captions[i], 1, 2);
		}
	}
	
	private static final void loadResultTexts() {
		resultTexts = new byte[9][];
		readArray("/rf.b", null, (byte) 0, (byte) 0, resultTexts, (short) 0);
		for (int i = 0; i < resultTexts.length; i++) {
			encodeRow(resultTexts[i], 0, 1);
		}
	}
	
	// Stores the summed widths of a row's entries, plus spacing, in its first byte
	private static final void encodeRow(byte[] array, int n, int dataIdx) {
		int value = 0;
		// Index 0 is overwritten, and entries from 1 index into glyphWidths[n]. Widths 5, 6 and 7
		// with spacing 1 give 5+6+7+3-1 = 20, where the -1 drops the spacing after the last entry.
		for (int i = array.length - 1; i > 0; i--) {
			value += glyphWidths[n][array[i]] + dataIdx;
		}
		array[0] = (byte) (value - 1);
	}
	
	// Reads a palette of packed 12-bit colours and expands it to ARGB; magenta becomes fully transparent
	private static Object readPalette(DataInputStream ds) throws Exception {
		int count = ds.readUnsignedByte();
		short[] colors = new short[count];
		// Two 12-bit colours are packed into three bytes, so 0x12 0x34 0x56 gives 0x123 and 0x456.
		// With an odd count the last colour uses only two bytes.
		for (int i = 0; i < count; i += 2) {
			byte first = ds.readByte();
			byte second = ds.readByte();
			colors[i] = (short) (0xf000 | (first & 0xff) << 4 | second >> 4 & 0xf);
			// 0x0F0F is magenta with alpha cleared.
			if ((colors[i] & 0xfff) == 3855) {
				colors[i] = 3855;
			}
			if (i < colors.length - 1) {
				colors[i + 1] = (short) (0xf000 | (second & 0xf) << 8 | ds.readByte() & 0xff);
				if ((colors[i + 1] & 0xfff) == 3855) {
					colors[i + 1] = 3855;
				}
			}
		}
		int[] argb = new int[count];
		for (int i = 0; i < count; i++) {
			int red = colors[i] >> 8 & 0xf;
			int green = colors[i] >> 4 & 0xf;
			int blue = colors[i] & 0xf;
			// Each 4-bit channel is doubled into 8 bits, so 0xA becomes 0xAA.
			argb[i] = 0xff000000 | red << 20 | red << 16 | green << 12 | green << 8 | blue << 4 | blue;
			// Opaque magenta 0xFF00FF loses its alpha here, which makes it the transparent colour.
			if ((argb[i] & 0xffffff) == 16711935) {
				argb[i] = 16711935;
			}
		}
		return argb;
	}
	
	// Maps palette indices to pixels; mode 1 returns the raw array, 16 draws onto black, 2 keeps alpha
	private static Object buildImage(byte[] indices, Object palette, int mode, int width, int height) {
		int[] colors = (int[]) palette;
		int[] pixels = new int[indices.length];
		for (int i = 0; i < indices.length; i++) {
			pixels[i] = colors[indices[i] & 0xff];
		}
		System.gc();
		if (mode == 1) {
			return pixels;
		}
		Image image;
		// Mode 16 draws onto black, so transparent pixels become black. Modes other than 2 and 16
		// treat every pixel as opaque.
		if (mode == 16) {
			System.gc();
			Image rgbImage = Image.createRGBImage(pixels, width, height, true);
			image = Image.createImage(width, height);
			Graphics g = image.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.setClip(0, 0, width, height);
			g.drawImage(rgbImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		} else {
			image = Image.createRGBImage(pixels, width, height, mode == 2);
		}
		System.gc();
		return image;
	}
	
	// Run-length decoding: short runs are packed with the value, longer ones come from the length stream
	private static byte[] decodeRle(DataInputStream ds, int valueBits, boolean readSize, int size, boolean decode) throws Exception {
		int runBits = 8 - valueBits;
		int valueMask = (1 << valueBits) - 1;
		// With valueBits 4, code 0x35 is a run of 3 of value 5. A code whose run bits are zero
		// takes its length from the length stream.
		int runMask = (1 << runBits) - 1 << valueBits;
		if (readSize) {
			size = ds.readShort() * ds.readShort();
		}
		int codeCount = ds.readShort() & 0xffff;
		int lengthCount = ds.readShort() & 0xffff;
		// Without decode both blocks are skipped, so the stream still ends after this entry.
		if (!decode) {
			ds.skipBytes(codeCount);
			ds.skipBytes(lengthCount);
			return null;
		}
		byte[] codes = new byte[codeCount];
		byte[] lengths = new byte[lengthCount];
		// read may return fewer bytes than asked, so it repeats until the whole block is in.
		for (int left = codeCount; left > 0; left -= ds.read(codes, codeCount - left, left)) {}
		for (int left = lengthCount; left > 0; left -= ds.read(lengths, lengthCount - left, left)) {}
		byte[] result = new byte[size];
		int lengthPos = 0;
		int outPos = 0;
		for (int i = 0; i < codeCount; i++) {
			int value = codes[i] & 0xff;
			int run;
			if ((value & runMask) != 0) {
				run = value >> valueBits;
				value &= valueMask;
			} else {
				int extra = 0;
				// Each 0xFF length byte adds 255 and reading continues, so FF FF 10 gives 255 +
				// 255 + 16 = 526.
				for (; lengths[lengthPos] == -1; lengthPos++) {
					extra += 255;
				}
				run = extra + (lengths[lengthPos++] & 0xff);
			}
			// Output stops at size, and anything beyond it is dropped.
			for (int j = 0; j < run && outPos < size; j++) {
				result[outPos++] = (byte) value;
			}
		}
		return result;
	}
	
	private static DataInputStream openResource(String name) {
		// name.getClass() is String.class, so a name starting with / is looked up from the archive
		// root. A missing resource gives null.
		InputStream in = name.getClass().getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		return new DataInputStream(in);
	}

	private static final void loadPaths(String name) {
		DataInputStream is = null;
		short[] pos = new short[2];
		try {
			// 清空实体数据
			for (int i = 0; i < entityTotal; ++i) {
				paths[i] = null;
			}

			// 打开关卡地图文件
			if ((is = openResource(name)) == null) {
				return;
			}
			byte count = is.readByte();

			for (int k = 0; k < count; ++k) {
				is.readShort();
				byte id = is.readByte();
				is.readByte();
				int n = is.readByte();
				short tile = is.readShort();
				if (unitModes[id] != 128) {
					// 实体移到新的图块
					if (unitCells[id] != tile) {
						// The new tile is marked before the old one is cleared. This branch runs
						// only when the tiles differ, so the clear never undoes the mark.
						tileFlags[tile] |= 4;
						cellIndex[tile] = id;
						cellToScreen(tile, pos);
						// Entities are drawn 13 px right and 7 px down from their tile's screen
						// origin.
						spritePositions[0][unitSprites[id]] = (short) (pos[0] + 13);
						spritePositions[1][unitSprites[id]] = (short) (pos[1] + 7);
						tileFlags[unitCells[id]] &= ~4;
						cellIndex[unitCells[id]] = -1;
						unitCells[id] = tile;
					}

					if (n > 1) {
						pathSteps[id] = 0;
						paths[id] = new byte[n];
						paths[id][0] = -1;
						int target = tile;

						for (int j = 1; j < paths[id].length; ++j) {
							paths[id][j] = is.readByte();
							target += paths[id][j];
						}

						// Odd rows are shifted, so the neighbour offsets are chosen by row parity.
						int row = tile / mapWidth & 1;

						for (int c = 0; c < neighbourOffsets[row].length; ++c) {
							if (tile + neighbourOffsets[row][c] == target) {
								// Slot 0 holds the step back from the path's end to its start only
								// when the end is a direct neighbour. Otherwise it stays -1.
								paths[id][0] = (byte) (tile - target);
								break;
							}
						}
					}
				} else if (--n > 0) {
					// The length counts slot 0, which is never stored in the file, so only n - 1
					// bytes follow.
					is.skipBytes(n);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	// 从文件递归读入多维数组; type 为剩余维数, bpv 为每个元素的字节数
	private static void readArray(String filePath, DataInputStream is, byte type, byte bpv, Object array, short arraySize) {
		try {
			if (is == null) {
				// Only the outermost call opens the stream and reads the header, and it resets the
				// depth so that it alone closes the stream.
				readDepth = 0;
				is = openResource(filePath);
				type = is.readByte();
				bpv = is.readByte();
				arraySize = is.readShort();
			}

			for (int i = 0; i < arraySize; ++i) {
				switch (type) {
				case 0: { // 1D数组, 低字节在前
					int m = 0;
					for (int j = 0; j < bpv; ++j) {
						// Bytes are assembled low byte first. With bpv 2, the bytes 0x34 and 0x12
						// give 0x1234.
						m |= (is.read() << (j << 3));
					}
					if (bpv == 1) {
						((byte[]) array)[i] = (byte) m;
					} else {
						((short[]) array)[i] = (short) m;
					}
					break;
				}
				case 1:
				case 2:
				case 3: { // 多维数组
					short len = is.readShort();
					if (type == 1) {
						if (bpv == 1) {
							((byte[][]) array)[i] = new byte[len];
						} else {
							((short[][]) array)[i] = new short[len];
						}
					} else if (type == 2) {
						if (bpv == 1) {
							((byte[][][]) array)[i] = new byte[len][];
						} else {
							((short[][][]) array)[i] = new short[len][];
						}
					} else if (bpv == 1) {
						((byte[][][][]) array)[i] = new byte[len][][];
					} else {
						((short[][][][]) array)[i] = new short[len][][];
					}
					++readDepth;
					// Each level reads its own length, allocates one dimension and recurses with
					// one fewer remaining dimension. readDepth keeps the inner calls from closing
					// the shared stream.
					readArray(null, is, (byte) (type - 1), bpv, ((Object[]) array)[i], len);
					--readDepth;
					break;
				}
				default:
					break;
				}
			}
		} catch (Exception e) {
			return;
		} finally {
			try {
				if (readDepth == 0) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private static final void loadFlags(String name) throws Exception {
		DataInputStream is = null;
		try {
			// From level 3 on, door states are left untouched. Levels other than 1 get only the
			// reset and not the per-tile pass.
			if ((is = openResource(name)) == null || levelIndex >= 3) {
				return;
			}
			for (int i = 0; i < doorStates.length; ++i) {
				if (((doorStates[i] >> 3) & 3) != 2) {
					doorStates[i] = 24;
				}
				doorStates[i] &= ~0xe0;
			}

			if (levelIndex != 1) {
				return;
			}
			is.skipBytes(2);
			short count = is.readShort();

			for (int i = 0; i < count; ++i) {
				int low = is.read();
				int high = is.read();
				// read returns -1 at end of stream, which stops the loop early.
				if (low < 0 || high < 0) {
					break;
				}

				int tile = low | (high << 8);
				// 复位数据
				if ((tileFlags[tile] & 0x10) == 16 && ((doorStates[cellIndex[tile]] >> 3) & 3) != 2) {
					doorStates[cellIndex[tile]] = 0;
				}
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	private static final boolean openRecordStore(boolean create) {
		boolean r = false;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, create);
			r = true;
		} catch (Exception e) {
		}
		return r;
	}

	private static final void closeRecordStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static final void deleteRecordStore() {
		// A record store cannot be deleted while it is open. Each failure closes it again before
		// retrying, until there is nothing left to close.
		while (true) {
			try {
				RecordStore.deleteRecordStore(recordStoreName);
				break;
			} catch (Exception e) {
			}
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
				break;
			}
		}
	}

	private static final void loadState() {
		if (openRecordStore(true)) {
			try {
				if (recordStore.getNumRecords() > 0) {
					// Only one record is kept, with id 1, which addRecord gives to the first
					// record. Only the level byte is decoded here, and the full state waits for
					// restoreState.
					savedData = recordStore.getRecord(1);
					readSavedLevel();
				}
			} catch (Exception e) {
			} finally {
				closeRecordStore();
			}
		}
	}

	public static final void saveState() {
		ByteArrayOutputStream baos = null;
		DataOutputStream os = null;
		boolean snapshotGame = false;

		// 在关卡, 存储位置
		if (nextState == 2) {
			snapshotGame = true;
		} else {
			snapshotGame = false;
		}

		if (snapshotGame) {
			if (openRecordStore(true)) {
				try {
					baos = new ByteArrayOutputStream();
					os = new DataOutputStream(baos);

					writeState(os);

					if (recordStore.getNumRecords() == 0) {
						recordStore.addRecord(baos.toByteArray(), 0, baos.size());
					} else {
						recordStore.setRecord(1, baos.toByteArray(), 0, baos.size());
					}
				} catch (Exception e) {
				} finally {
					try {
						if (baos != null) {
							baos.close();
							os.close();
						}
						closeRecordStore();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	// 辅助方法: 解码游戏数据
	private static final void restoreState() {
		ByteArrayInputStream bais = null;
		DataInputStream is = null;
		if (savedData == null) {
			return;
		}
		try {
			bais = new ByteArrayInputStream(savedData);
			is = new DataInputStream(bais);
			// 读取游戏数据
			readState(is);
		} catch (Exception e) {
		} finally {
			try {
				if (bais != null) {
					bais.close();
					is.close();
				}
			} catch (Exception e) {
			}
			// Clearing the buffer means a loaded save is applied at most once.
			savedData = null;
			// 执行垃圾收集
			System.gc();
		}
	}

	private static final void readSavedLevel() {
		byte result = 0;
		if (savedData != null) {
			result = savedData[0];
		}
		levelIndex = result;
	}

	private static final void readState(DataInputStream is) throws IOException {
		short[] pos = new short[]{0, 0};

		levelIndex = is.readByte();

		// Sound is stored as 1 or -1, so any non-negative byte means on.
		soundEnabled = is.readByte() >= 0;

		goalStage = is.readByte();

		if (levelIndex == 1) {
			// On level 1, a stored goal stage above 0 is dropped to 0.
			goalStage = (byte) Math.min(goalStage, 0);
		}

		playSeconds = is.readInt();

		// unitProps has to be restored before the entity loops, because the second loop reads
		// unitProps[9][id] to decide whether a path follows.
		for (int i = 0; i < unitProps.length; ++i) {
			for (int j = 0; j < unitProps[i].length; ++j) {
				unitProps[i][j] = is.readByte();
			}
		}

		enemiesLeft = is.readInt();
		byte count = is.readByte();

		for (short k = 0; k < count; ++k) {
			byte id = is.readByte();
			short tile = is.readShort();
			unitSprites[id] = is.readShort();
			unitModes[id] = is.readShort();
			returnCells[id] = is.readShort();
			entityHealth[id] = is.readByte();
			pathSteps[id] = is.readByte();
			savedPathSteps[id] = is.readByte();
			cellIndex[unitCells[id]] = -1;
			tileFlags[unitCells[id]] &= ~4;
			linkCell(tile, id);
			unitCells[id] = tile;
			cellToScreen(tile, pos);
			spritePositions[0][unitSprites[id]] = (short) (pos[0] + 13);
			spritePositions[1][unitSprites[id]] = (short) (pos[1] + 7);
		}

		for (short k = 0; k < enemiesLeft + 1; ++k) {
			byte id = is.readByte();
			short tile = is.readShort();
			unitSprites[id] = is.readShort();
			unitModes[id] = is.readShort();
			returnCells[id] = is.readShort();
			entityHealth[id] = is.readByte();
			pathSteps[id] = is.readByte();
			savedPathSteps[id] = is.readByte();
			moveUnit(tile, id);

			if (unitProps[9][id] > 0) {
				savedPaths[id] = paths[id];
				byte len = is.readByte();
				paths[id] = new byte[len];
				for (int j = 0; j < len; ++j) {
					paths[id][j] = is.readByte();
				}
			}

			if (id == playerIndex) {
				playerCell = tile;
			}
			cellToScreen(tile, pos);
			spritePositions[0][unitSprites[id]] = (short) (pos[0] + 13);
			spritePositions[1][unitSprites[id]] = (short) (pos[1] + 7);
		}

		lastSighting = is.readShort();

		for (int i = 0; i < doorCount; ++i) {
			doorSprites[i] = is.readShort();
			doorOrigins[i] = is.readShort();
			doorCells[i] = is.readShort();
			doorStates[i] = is.readByte();
		}

		byte facing = is.readByte();
		playerStance = is.readByte();
		// The facing is applied only now, because unitSprites[playerIndex] is restored in the entity
		// loop above.
		spriteKinds[unitSprites[playerIndex]] = facing;

		cameraPositions[0][0] = is.readShort();
		cameraPositions[1][0] = is.readShort();
		initEntities();
		initView();
		// The view sits 52 px left of and 14 px above the map origin.
		tileBox[0] = (short) (cameraPositions[0][0] - 52);
		tileBox[1] = (short) (cameraPositions[1][0] - 14);
		playerPos[0][0] = spritePositions[0][unitSprites[playerIndex]];
		playerPos[1][0] = spritePositions[1][unitSprites[playerIndex]];
	}

	/**
	 * The field order here must match readState exactly. Entities with type 64 or more go first,
	 * then the rest, and the reader relies on that split and on the count byte.
	 */
	private static final void writeState(DataOutputStream os) throws IOException {
		byte facing = spriteKinds[unitSprites[playerIndex]];
		// The header byte counts only the first group. The reader expects enemiesLeft + 1
		// entries in the second group, so the groups must have exactly these sizes. Both must fit
		// a signed byte.
		int len = entityTotal - 1 - enemiesLeft;

		os.writeByte(levelIndex);

		os.writeByte(soundEnabled ? 1 : -1);

		os.writeByte(goalStage);

		os.writeInt(playSeconds);

		for (int i = 0; i < unitProps.length; ++i) {
			for (int j = 0; j < unitProps[i].length; ++j) {
				os.writeByte(unitProps[i][j]);
			}
		}

		os.writeInt(enemiesLeft);

		os.writeByte(len);

		for (int j = 0; j < entityTotal; ++j) {
			if (unitModes[j] >= 64) {
				os.writeByte(j);
				os.writeShort(unitCells[j]);
				os.writeShort(unitSprites[j]);
				os.writeShort(unitModes[j]);
				os.writeShort(returnCells[j]);
				os.writeByte(entityHealth[j]);
				os.writeByte(pathSteps[j]);
				os.writeByte(savedPathSteps[j]);
			}
		}

		for (int j = 0; j < entityTotal; ++j) {
			if (unitModes[j] < 64) {
				os.writeByte(j);
				os.writeShort(unitCells[j]);
				os.writeShort(unitSprites[j]);
				os.writeShort(unitModes[j]);
				os.writeShort(returnCells[j]);
				os.writeByte(entityHealth[j]);
				os.writeByte(pathSteps[j]);
				os.writeByte(savedPathSteps[j]);
				// A path is written only when unitProps[9][j] > 0. readState makes the same test,
				// so the two must stay identical.
				if (unitProps[9][j] > 0) {
					os.writeByte(paths[j].length);
					for (int i = 0; i < paths[j].length; ++i) {
						os.writeByte(paths[j][i]);
					}
				}
			}
		}

		os.writeShort(lastSighting);
		for (int j = 0; j < doorCount; ++j) {
			os.writeShort(doorSprites[j]);
			os.writeShort(doorOrigins[j]);
			os.writeShort(doorCells[j]);
			os.writeByte(doorStates[j]);
		}

		os.writeByte(facing);

		os.writeByte(playerStance);

		os.writeShort(cameraPositions[0][0]);
		os.writeShort(cameraPositions[1][0]);
	}

	private static final boolean isInside(short[] r, int x, int y, int w, int h) {
		short rX = r[0];
		short rY = r[1];
		short rW = r[2];
		short rH = r[3];
		if (x < rX)
			return false;
		if (y < rY)
			return false;
		// Edges are inclusive. A box at x=5 with w=5 fits inside r = {0, 0, 10, 10}.
		if ((x + w) > (rX + rW))
			return false;
		if ((y + h) > (rY + rH))
			return false;
		return true;
	}

	// 由像素坐标求图块索引; 菱形图块按 28x14 的格子查表修正
	private static final short tileIndex(int x, int y) {
		int offsetX = 0;
		int offsetY = 0;
		short index = 0;
		byte dir = 0;

		offsetX = x / 28;
		offsetY = y / 14;
		// One coarse cell of 28x14 spans two tile rows. For example, x=30 and y=3 give cell index
		// 1 and local point (2, 3). This expects non-negative coordinates.
		index = (short) ((offsetY * (mapWidth << 1)) + offsetX);
		offsetX *= 28;
		offsetY *= 14;
		x -= offsetX;
		y -= offsetY;
		// The lookup table holds 28 * 14 entries, one per pixel of a cell, and picks the
		// neighbouring diamond that owns that corner.
		dir = cornerTable[y * 28 + x];
		switch (dir) {
		case 1:
			index -= (mapWidth + 1);
			break;
		case 2:
			index -= mapWidth;
			break;
		case 3:
			index += (mapWidth - 1);
			break;
		case 4:
			index += mapWidth;
			break;
		}
		return index;
	}

	private static final short getPositionIndex(int x, int y, int direction, int target) {
		short[][] position = new short[][]{{(short) x}, {(short) y}};
		int offsetX = 0;
		int offsetY = 0;
		if (direction != -1) {
			offsetX = stepSizes[0][target];
			offsetY = stepSizes[1][target];
			// Even directions are axis-aligned, so they get an extra 10x5 push.
			if ((direction & 1) == 0) {
				offsetX += 10;
				offsetY += 5;
			}
			applyDirection(position, offsetX, offsetY, direction, 0);
			if (position[0][0] < viewBounds[0]) {
				position[0][0] = viewBounds[0];
			} else if (position[0][0] > viewBounds[2]) {
				position[0][0] = viewBounds[2];
			}
			// y is clamped only from above. x is clamped on both sides.
			if (position[1][0] > viewBounds[3]) {
				position[1][0] = viewBounds[3];
			}
		}
		return tileIndex(position[0][0], position[1][0]);
	}

	// 将方向位组合换算为方向编号; 0 时沿用玩家当前方向
	private static final byte mapDirection(int dir) {
		byte result = unitProps[0][playerIndex];
		if (dir != 0) {
			// Bit pairs that cancel out, such as 3 or 12, fall to the default and keep the
			// player's current direction.
			switch (dir) {
			case 1:
				result = 5;
				break;
			case 2:
				result = 1;
				break;
			case 4:
				result = 3;
				break;
			case 5:
				result = 4;
				break;
			case 6:
				result = 2;
				break;
			case 8:
				result = 7;
				break;
			case 9:
				result = 6;
				break;
			case 10:
				result = 0;
				break;
			default:
				break;
			}
		}
		return result;
	}

	private static final short neighborTile(int dir, int index) {
		short result = -1;
		boolean evenRow = ((index / mapWidth) & 1) == 0;
		switch (dir) {
		case 1:
			// Odd rows sit half a tile to the right. With mapWidth 10, tile 23 goes up-left to 13,
			// but tile 33 goes to 24.
			result = (short) (index - mapWidth + (evenRow ? 0 : 1));
			break;
		case 3:
			result = (short) (index + mapWidth + (evenRow ? 0 : 1));
			break;
		case 5:
			result = (short) (index + mapWidth + (evenRow ? -1 : 0));
			break;
		case 7:
			result = (short) (index - mapWidth + (evenRow ? -1 : 0));
			break;
		}
		// Only the diagonal codes 1, 3, 5 and 7 give a tile. Any other code returns -1.
		return result;
	}

	private static final boolean isAheadBlocked() {
		short k = -1;
		boolean result = false;
		if (aheadCells[0] == -1) {
			return false;
		}
		// The second button is checked only when the first is set.
		for (byte i = 0; i < 2; ++i) {
			k = aheadCells[i];
			if (k != -1) {
				if (((tileFlags[k] & 2) == 2) || ((tileFlags[k] & 8) == 8)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private static final void applyDirection(short[][] pos, int x, int y, int direction, int index) {
		int offsetX = 0;
		int offsetY = 0;
		switch (direction) {
		case 0:
			offsetY += y;
			break;
		case 4:
			offsetY -= y;
			break;
		case 2:
			offsetX -= x;
			break;
		case 6:
			offsetX += x;
			break;
		case 1:
			offsetX -= x;
			offsetY += y;
			break;
		case 5:
			offsetX += x;
			offsetY -= y;
			break;
		case 3:
			offsetX -= x;
			offsetY -= y;
			break;
		case 7:
			offsetX += x;
			offsetY += y;
			break;
		}
		pos[0][index] += offsetX;
		pos[1][index] += offsetY;
	}

	public final void hideNotify() {
		super.hideNotify();
		// Clearing key state stops keys that were held when the screen was hidden from staying
		// pressed.
		keyBits = 0;
		releasedKeys = 0;
		pause();
	}

	public final void showNotify() {
		paused = false;
		accumulatePause();
	}

	private static void handleScrollKey(int key) {
		switch (key) {
		case -6:
		case -5:
		case KEY_NUM5:
			cursor |= 8;
			return;
		case -2:
		case KEY_NUM8:
			scrollSteps = 2;
			break;
		case -1:
		case KEY_NUM2:
			scrollSteps = -2;
			return;
		default:
			break;
		}
	}

	private static void handleResultKey(int key) {
		switch (key) {
		case -6:
		case -5:
		case KEY_NUM5:
			cursor |= 8;
			return;
		case -2:
		case KEY_NUM8:
			if (levelIndex < 6) {
				// Toggling between 0 and 1 assumes bit 8 is not set at that moment.
				cursor = (byte) (1 - cursor);
			}
			break;
		case -1:
		case KEY_NUM2:
			if (levelIndex < 6) {
				cursor = (byte) (1 - cursor);
				return;
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Bit 3 of cursor marks a confirmed choice and the low three bits hold the highlighted entry;
	 * once bit 3 is set, further keys are ignored.
	 */
	private final void navigateMenu(int key, int count) {
		if ((cursor & 8) == 0) { 
			if (phase == 2 && count == 2) {
				handleScrollKey(key);
				return;
			}
			switch (key) {
				case -2:
				case KEY_NUM8:
					// Wraps forward, so with five entries index 4 goes to 0.
					cursor = (byte) ((cursor + 1) % count);
					return;
				case -1:
				case KEY_NUM2:
					// Wraps backward, so index 0 becomes count - 1.
					if (--cursor < 0) {
						cursor += count;
					}
					return;
				case -5:
				case -6:
				case KEY_NUM5:
					cursor |= 8;
					return;
				default:
					return;
			}
		}
	}

	/**
	 * Maps a key to an input bit in the low 14 bits of keyBits; the same bit shifted by 14
	 * records that the key was already seen by an update.
	 */
	private final void applyKey(int key, boolean down) {
		int bit = 0;
		switch (key) {
			case KEY_NUM0: 
				bit = 128;
				if (down) {
					// Pressing also runs the release path at once, so this key acts as a single
					// pulse that releasedKeys clears after one update.
					applyKey(key, false);
				}
				break;
			case KEY_NUM7: 
				bit = 512;
				if (down) {
					applyKey(key, false);
				}
				break;
			case KEY_NUM3: 
				if (down) {
					soundEnabled = !soundEnabled;
				}
				break;
			case KEY_POUND: 
				bit = 256;
				break;
			case -5: 
			case KEY_NUM5: 
				bit = 16;
				break;
			case -7: 
				bit = 64;
				if (down) {
					showHighlights = !showHighlights;
				}
				break;
			case -2: 
			case KEY_NUM8: 
				bit = 2;
				break;
			case -6: 
				cursor |= 8;
				break;
			case -4: 
			case KEY_NUM6: 
				bit = 8;
				break;
			case -3: 
			case KEY_NUM4: 
				bit = 4;
				break;
			case -1: 
			case KEY_NUM2: 
				bit = 1;
				break;
			default:
				break;
		}
		if (unitModes[playerIndex] < 64) {
			if (down) {
				// A new key is only accepted while fewer than two keys are counted as held.
				if ((keyBits >> 28 & 3) < 2) {
					keyBits |= bit;
				}
			} else {
				// A key an update has already seen is cleared now; otherwise it is cleared through
				// releasedKeys after the next update, so even a very short tap is seen once.
				if ((keyBits >> 14 & bit) != 0) {
					keyBits &= ~bit;
					keyBits &= ~(bit << 14);
				} else {
					releasedKeys |= bit;
				}
			}
			refreshPieceMode();
		}
	}

	/**
	 * The slot is the two cheat digits read as a decimal number, so 9 then 3 gives 93; slots 0 to
	 * 5 select levelIndex slot - 1.
	 */
	private static void applyCommand(int slot) {
		switch (slot) {
			case 93: 
				for (int idx = 0;idx < entityTotal;idx++) {
					if (idx != playerIndex) {
						unitModes[idx] = 64;
						entityHealth[idx] = -1;
					}
				}
				break;
			case 98: 
				for (int idx = 0;idx < doorStates.length;idx++) {
					doorStates[idx] = 0;
				}
				break;
			case 99: 
				healTimer = 0;
				break;
			case 96: 
				weaponLocks[2] = 0;
				playerWeapon = 2;
				spriteKinds[unitSprites[playerIndex]] = 2;
				return;
			case 97: 
				weaponLocks[3] = 0;
				playerWeapon = 3;
				spriteKinds[unitSprites[playerIndex]] = 3;
				return;
			case 0: 
			case 1: 
			case 2: 
			case 3: 
			case 4: 
			case 5: 
				if (slot < 6) {
					levelIndex = (byte) (slot - 1);
					keyBits = 0;
					releasedKeys = 0;
					outcome = 1;
					nextState = 18;
					eventTimer = 1;
					unitModes[playerIndex] = 0;
					return;
				}
				break;
		}
	}

	private static void resetCheatBuffer() {
		// The two digit slots go back to -1 so a stale command cannot be read.
		cheatBuffer[5] = -1;
		cheatBuffer[6] = -1;
		cheatIndex = 0;
	}

	// The first five entries must match the keys in order; the last two take any digits that select the command.
	private final boolean matchCheatCode(int key) {
		boolean matched = false;
		if (cheatIndex == 5 || cheatIndex == 6) {
			if (key >= KEY_NUM0 && key <= KEY_NUM9) {
				cheatBuffer[cheatIndex] = (byte) (key - KEY_NUM0);
				cheatIndex++;
				matched = true;
			}
		} else if (key == cheatBuffer[cheatIndex]) {
			matched = true;
			cheatIndex++;
			if (cheatIndex == cheatBuffer.length) {
				StringBuffer buf = new StringBuffer();
				buf.append(cheatBuffer[5]);
				buf.append(cheatBuffer[6]);
				applyCommand(Integer.parseInt(buf.toString()));
				resetCheatBuffer();
			}
		}
		// Any key that does not fit restarts matching from the first entry.
		if (!matched) {
			resetCheatBuffer();
		}
		return matched;
	}

	public final void keyPressed(int key) {
		switch (nextState) {
			case 1: 
			case 49: 
				// State 1 shows a five-entry menu and state 49 a two-entry one.
				navigateMenu(key, nextState == 1 ? 5 : 2);
				return;
			case 2: 
				// During play every key feeds the cheat matcher and also counts as normal input.
				matchCheatCode(key);
				applyKey(key, true);
				return;
			case 13: 
				handleScrollKey(key);
				return;
			case 17: 
				handleResultKey(key);
				return;
		}
	}

	public final void keyReleased(int key) {
		if (nextState == 2) {
			applyKey(key, false);
		}
	}

	/**
	 * Repeats behave like fresh presses.
	 */
	public final void keyRepeated(int key) {
		keyPressed(key);
	}

	// The low 14 bits of keyBits hold the pressed keys; bits 28-29 keep their count.
	private static void refreshPieceMode() {
		int total = 0;
		for (int t = 0;t < 14;t++) {
			total += keyBits >> t & 0x01;
		}
		// 0xCFFFFFFF clears only bits 28-29 before the new count goes in; with keys on bits 0 and
		// 4 the count is 2.
		keyBits &= 0xCFFFFFFF;
		keyBits |= total << 28;
		// With no key held, a finished turn returns to its saved mode, modes 0 and 2 fall back to
		// 0, and modes 8 and 16 fall back to 8.
		if (total == 0) {
			if (unitModes[playerIndex] == 1 && unitProps[3][playerIndex] != -1) {
				unitModes[playerIndex] = unitProps[3][playerIndex];
				unitProps[3][playerIndex] = -1;
			}
			switch (unitModes[playerIndex]) {
				case 0: 
				case 2: 
					unitModes[playerIndex] = 0;
					unitProps[1][playerIndex] = stanceRows[0][playerStance];
					return;
				case 8: 
				case 16: 
					unitModes[playerIndex] = 8;
					unitProps[1][playerIndex] = stanceRows[1][playerStance];
					return;
			}
		}
	}

	private static final void updateScroll() {
		// scrollSteps is a signed count of queued scroll steps, used one per call; the offset
		// stays between 0 and the row count minus 18, and a step is still used up when clamped.
		if (scrollSteps < 0) {
			if (scrollOffset > 0) {
				scrollOffset--;
			}
			scrollSteps++;
			return;
		}
		if (scrollSteps > 0) {
			if (scrollOffset + 18 < pageTexts[0].length) {
				scrollOffset++;
			}
			scrollSteps--;
		}
	}

	/**
	 * Scans a square of (2 * radius + 1) cells per side around cell. Steps come from
	 * neighbourOffsets, whose row depends on the current parity, and the parity flips after each
	 * step. The first linked entity whose mode is 64 or more is written to out as {cell, entity}.
	 */
	private static boolean findTarget(int cell, int radius, int[] out) {
		int len = radius * 2 + 1;
		int idx = 0;
		int current = cell - radius * 1;
		int rowParity = (current / mapWidth & 1);
		int nextParity = rowParity;
		for (int i = 0;i < len;i++) {
			idx = current;
			int thisParity = nextParity;
			nextParity = 1 - nextParity;
			for (int n = 0;n < len;n++) {
				if (idx < cellIndex.length && cellIndex[idx] > 0 && (cellIndex[idx] & 0x800) == 2048) {
					int linkIdx = cellIndex[idx] & 255;
					for (int k = 0;k < cellGroups[linkIdx].length;k++) {
						// Group entries are (1 << 12) | entity, so entity 5 is stored as 0x1005.
						if ((cellGroups[linkIdx][k] >> 12 & 1) == 1 && unitModes[cellGroups[linkIdx][k] & 255] >= 64) {
							out[0] = idx;
							out[1] = cellGroups[linkIdx][k] & 255;
							return true;
						}
					}
				}
				idx += neighbourOffsets[thisParity][3];
				thisParity = 1 - thisParity;
			}
			current += neighbourOffsets[rowParity][2];
			rowParity = 1 - rowParity;
		}
		return false;
	}

	private static final int findNearestTarget() {
		int entity = -1;
		int[] found = {-1, -1};
		if (findTarget(playerCell, 1, found)) {
			entity = found[1];
		}
		return entity;
	}

	/**
	 * Marks the target as carried and detaches it from its cell; the caller stores the returned
	 * index as the player's held piece.
	 */
	private static final int claimCell(int target) {
		short cell = unitCells[target];
		unitProps[7][target] = 1;
		releaseCell(cell, target);
		return target;
	}

	/**
	 * If the entity is the only link, the group slot is freed and the cell becomes -1. If only the
	 * player is left afterwards, the cell stores playerIndex directly without a group.
	 */
	private static final void releaseCell(int cell, int entity) {
		int linkIdx = 0;
		boolean found = false;
		if (cellIndex[cell] > 0 && (cellIndex[cell] & 0x800) == 2048) {
			linkIdx = cellIndex[cell] & 255;
			for (int k = 0;k < cellGroups[linkIdx].length;k++) {
				if ((cellGroups[linkIdx][k] >> 12 & 1) == 1 && (cellGroups[linkIdx][k] & 255) == entity) {
					found = true;
				}
			}
			if (found) {
				if (cellGroups[linkIdx].length == 1) {
					cellGroups[linkIdx] = null;
					cellIndex[cell] = -1;
				} else if (cellGroups[linkIdx].length > 1) {
					editGroup(cellIndex[cell] & 255, false, entity);
					if (cellGroups[linkIdx].length == 1 && (cellGroups[linkIdx][0] >> 12 & 1) == 1 && (cellGroups[linkIdx][0] & 255) == playerIndex) {
						cellGroups[linkIdx] = null;
						cellIndex[cell] = playerIndex;
					}
				}
			}
		}
	}

	private static final void linkCell(int cell, int entity) {
		if (cellIndex[cell] > 0 && (cellIndex[cell] & 0x800) == 2048) {
			boolean found = false;
			int linkIdx = cellIndex[cell] & 255;
			for (int k = 0;k < cellGroups[linkIdx].length;k++) {
				if ((cellGroups[linkIdx][k] >> 12 & 1) == 1 && (cellGroups[linkIdx][k] & 255) == entity) {
					found = true;
					break;
				}
			}
			if (!found) {
				editGroup(cellIndex[cell] & 255, true, entity);
			}
			tileFlags[cell] &= ~4;
		} else {
			int linkIdx = -1;
			// Group slots below activeCount are never handed out here.
			for (int idx = activeCount;idx < cellGroups.length;idx++) {
				if (cellGroups[idx] == null) {
					linkIdx = idx;
					break;
				}
			}
			cellGroups[linkIdx] = new short[1];
			cellGroups[linkIdx][0] = (short) ((1 << 12) | entity);
			cellIndex[cell] = (short) (linkIdx | 0x800);
			tileFlags[cell] &= ~4;
		}
	}

	/**
	 * Drops the carried piece on playerCell and turns both the piece and the player to face the
	 * opposite way, e.g. 1 becomes 5 and 6 becomes 2.
	 */
	private static final void relocatePiece() {
		short old = unitProps[7][playerIndex];
		short oldCell = unitProps[5][old];
		unitCells[old] = playerCell;
		updateCellBounds(old);
		removeFromCell(oldCell, (short) (old | (1 << 12)));
		short[] base = {0, 0};
		cellToScreen(playerCell, base);
		// Offsets 13 and 7 place the sprite relative to the cell's screen origin.
		spritePositions[0][unitSprites[old]] = (short) (base[0] + 13);
		spritePositions[1][unitSprites[old]] = (short) (base[1] + 7);
		unitProps[0][old] = (byte) ((unitProps[0][playerIndex] + 4) & 7);
		unitProps[0][playerIndex] = (byte) ((unitProps[0][playerIndex] + 4) & 7);
		if (cellIndex[playerCell] > 0 && (cellIndex[playerCell] & 0x800) == 2048) {
			linkCell(playerCell, old);
		} else {
			linkCell(playerCell, old);
			editGroup(cellIndex[playerCell] & 255, true, playerIndex);
		}
		unitProps[5][old] = addToCell(playerCell, (short) (old | (1 << 12)));
		unitProps[7][old] = -1;
	}

	private static final void updatePlayer() {
		int changed = 0;
		int inputs = keyBits;
		if (playerStance == 2) {
			// The value saved when '#' was pressed decides the new stance: 4 gives 1 and 0
			// gives 0.
			if (unitProps[3][playerIndex] == 4) {
				playerStance = 1;
			} else if (unitProps[3][playerIndex] == 0) {
				playerStance = 0;
			}
			unitProps[3][playerIndex] = -1;
			unitProps[1][playerIndex] = stanceRows[0][playerStance];
		} else {
			if (unitModes[playerIndex] < 64) {
				if ((inputs & 0x80) == 128 && playerStance != 3) {
					unitModes[playerIndex] = 0;
					unitProps[1][playerIndex] = stanceRows[0][playerStance];
					byte turns = 0;
					byte weapon = spriteKinds[unitSprites[playerIndex]];
					// Moves to the next weapon 0-3 whose weaponLocks entry is not -1, skipping 1 on
					// levelIndex 2; turns caps the loop at weaponLocks.length steps.
					do {
						weapon = (byte) ((weapon + 1) & 3);
						turns++;
						if (levelIndex == 2 && weapon == 1) {
							weapon = (byte) ((weapon + 1) & 3);
							turns++;
						}
					} while (weaponLocks[weapon] == -1 && turns < weaponLocks.length);
					spriteKinds[unitSprites[playerIndex]] = weapon;
				}
				if ((inputs & 0x100) == 256 && playerStance != 3) {
					unitModes[playerIndex] = 0;
					unitProps[3][playerIndex] = stanceRows[0][playerStance];
					unitProps[1][playerIndex] = 5;
					playerStance = 2;
				}
				if ((inputs & 0x200) == 512) {
					unitModes[playerIndex] = 0;
					if (unitProps[7][playerIndex] == -1) {
						int target = -1;
						if ((target = findNearestTarget()) > -1) {
							unitProps[7][playerIndex] = (byte) claimCell(target);
							playerStance = 3;
							unitProps[1][playerIndex] = 10;
							unitProps[0][playerIndex] = (byte) ((unitProps[0][target] + 4) & 7);
						}
					} else {
						if (playerStance == 3) {
							playerStance = 0;
							unitProps[1][playerIndex] = 4;
							relocatePiece();
							unitProps[7][playerIndex] = -1;
						}
					}
				}
				// A new facing saves the current mode in unitProps[3] and switches to mode 1
				// until turnPiece reaches it.
				if (unitModes[playerIndex] != 1) {
					unitProps[2][playerIndex] = mapDirection(inputs & 0xf);
					if (unitProps[2][playerIndex] != unitProps[0][playerIndex]) {
						unitProps[3][playerIndex] = (byte) unitModes[playerIndex];
						unitModes[playerIndex] = 1;
					}
				}
				switch (unitModes[playerIndex]) {
					case 0:
						if ((inputs & 0xf) != 0) {
							if (unitProps[2][playerIndex] == unitProps[0][playerIndex]) {
								unitModes[playerIndex] = 2;
							}
						} else {
							if ((inputs & 0x10) == 16 && playerStance != 3) {
								if (spriteKinds[unitSprites[playerIndex]] > 0) {
									unitModes[playerIndex] = 16;
									unitProps[1][playerIndex] = stanceRows[1][playerStance];
									unitProps[4][playerIndex] = 0;
								}
							}
						}
						break;
					case 1:
						byte oldDir = unitProps[0][playerIndex];
						turnPiece(playerIndex);
						if (unitModes[playerIndex] == 0) {
							unitModes[playerIndex] = 2;
						}
						if (1 == playerStance) {
							aheadCells[2] = aheadCells[0];
							aheadCells[3] = aheadCells[1];
							aheadCells[0] = neighborTile(unitProps[0][playerIndex], playerCell);
							aheadCells[1] = neighborTile(unitProps[0][playerIndex], aheadCells[0]);
							// If the two cells ahead are both valid and isAheadBlocked reports
							// true, the turn is undone and the previous cells are restored.
							if (aheadCells[0] != -1 && aheadCells[1] != -1) {
								boolean blocked = isAheadBlocked();
								if (blocked) {
									unitProps[0][playerIndex] = oldDir;
									aheadCells[0] = aheadCells[2];
									aheadCells[1] = aheadCells[3];
								}
							}
						}
						break;
					case 2:
						if ((inputs & 0xf) == 0) {
							if (unitProps[3][playerIndex] != -1) {
								unitModes[playerIndex] = unitProps[3][playerIndex];
								unitProps[3][playerIndex] = -1;
								if (unitModes[playerIndex] == 8) {
									unitProps[1][playerIndex] = stanceRows[1][playerStance];
									unitProps[4][playerIndex] = 0;
								}
							}
						} else {
							if ((inputs & 0x10) == 16) {
								unitModes[playerIndex] = 16;
							}
						}
						break;
					case 8:
						if ((inputs & 0xf) != 0) {
							if (unitProps[2][playerIndex] == unitProps[0][playerIndex]) {
								unitProps[3][playerIndex] = (byte) unitModes[playerIndex];
								unitModes[playerIndex] = 2;
							}
						} else {
							if ((inputs & 0x10) == 16) {
								if (spriteKinds[unitSprites[playerIndex]] == 1) {
									unitProps[4][playerIndex] = 0;
								}
								if (unitProps[4][playerIndex] == 0) {
									unitModes[playerIndex] = 16;
								} else {
									unitProps[4][playerIndex]--;
								}
							}
						}
						break;
				}
				if (unitModes[playerIndex] == 16) {
					// Rows 7 and 4 switch to mode 8 with a countdown of 3 updates.
					if (unitProps[1][playerIndex] == 7 || unitProps[1][playerIndex] == 4) {
						unitModes[playerIndex] = 8;
						unitProps[1][playerIndex] = stanceRows[1][playerStance];
						unitProps[4][playerIndex] = 3;
					} else {
						int count = spriteKinds[unitSprites[playerIndex]];
						unitProps[1][playerIndex] = stanceRows[2][playerStance];
						if (count > 0) {
							count--;
							if (count > 0) {
								if (levelIndex == 3) {
									goalStage = 0;
								}
								// Sound 0 plays when one step remains, otherwise sound 1.
								playSound(count == 1 ? 0 : 1);
							}
							damageNearby(count);
						}
					}
				}
			} else {
				switch (unitModes[playerIndex]) {
					case 64:
						unitModes[playerIndex] = 128;
						break;
					case 128:
						unitProps[1][playerIndex] = 9;
						break;
				}
			}
		}
		if (unitModes[playerIndex] == 2) {
			scanAround(playerCell);
			stepPlayer(inputs & 0xf);
		}
		moveDoors();
		updateUnits();
		healPlayer();
		// Keep this frame's keys in the upper bits so held keys can be told apart from new presses.
		keyBits |= (inputs & 0x3fff) << 14;
		// Deferred releases are cleared only now, after this update has seen the press.
		if (releasedKeys != 0) {
			keyBits &= ~releasedKeys;
			keyBits &= ~(releasedKeys << 14);
			releasedKeys = 0;
		}
		reachableCells[playerIndex] = null;
		// No turn is finished while a piece is carried or the player is out.
		if (playerStance != 3 && unitModes[playerIndex] < 64) {
			updatePlayerReach();
		}
	}

	/**
	 * Steps the facing one of eight positions toward unitProps[2] the short way round. From 1 to
	 * 6 the gaps are 5 and 3, so it goes 0, 7, 6. On arrival it restores the saved mode.
	 */
	private static final void turnPiece(int piece) {
		int dir = unitProps[0][piece];
		byte dir2 = unitProps[2][piece];
		int a = dir < dir2 ? dir2 - dir : dir - dir2;
		int b = dir < dir2 ? dir - dir2 + 8 : dir2 - dir + 8;
		if (b > a) {
			if (dir2 > dir) {
				dir++;
				dir &= 7;
			} else {
				dir--;
				if (dir < 0) {
					dir += 8; 
				}
			}
		} else {
			if (dir2 > dir) {
				dir--;
				if (dir < 0) {
					dir += 8; 
				}
			} else {
				dir++;
				dir &= 7;
			}
		}
		unitProps[0][piece] = (byte) dir;
		if (unitProps[2][piece] == unitProps[0][piece]) {
			unitModes[piece] = unitProps[3][piece];
			unitProps[3][piece] = -1;
			unitProps[2][piece] = -1;
			unitProps[4][piece] = 0;
		}
	}

	private static final void updateState() {
		switch (nextState) {
			case 17: 
				int idx = (cursor & 7);
				// After the last level the saved record is deleted and option 1 is forced.
				if (outcome == 1 && levelIndex == 6) {
					idx = 1;
					levelIndex = 0;
					if (openRecordStore(false)) {
						deleteRecordStore();
					}
					playerWeapon = 0;
				}
				switch (idx) {
					case 0: 
						if (outcome == 1) {
							// Levels run from 0 to 5; after 5 the game wraps to 0 and the record
							// is cleared.
							if (levelIndex < 5) {
								levelIndex++;
							} else {
								levelIndex = 0;
								if (openRecordStore(false)) {
									deleteRecordStore();
								}
								playerWeapon = 0;
							}
						}
						phase = 1;
						loadMaps();
						scrollSteps = 0;
						drawPhase = 1;
						slideFlags = 2;
						nextState = 57;
						actionFlags = actionFlags | 0x80;
						cursor = 6;
						renderFrame(true, captions[(cursor & 7)]);
						break;
					case 1: 
						actionFlags = actionFlags | 0x80;
						nextState = 57;
						slideFlags = 2;
						cursor = 0;
						renderFrame(true, captions[(cursor & 7)]);
						break;
				}
				break;
			case 49: 
				if (phase == 0) {
					int flag = 0;
					if ((cursor & 7) == 1) {
						levelIndex = 0;
						flag = 1;
					}
					phase = 1;
					loadMaps();
					scrollSteps = 0;
					slideFlags = 2;
					nextState = 9;
					actionFlags = actionFlags | 2;
					// 14 is the confirm bit 8 plus index 6; bit 16 is added unless option 1 was
					// chosen.
					cursor = (byte) (14 | (flag != 0 ? 0 : 16));
					renderFrame(true, captions[(cursor & 7)]);
				} else {
					phase = 3;
					loadingDigit = 0;
					nextState = 61;
					slideFlags = 2;
					renderFrame(true, null);
				}
				actionFlags = actionFlags | 0x80;
				break;
			case 13: 
				scrollSteps = 0;
				drawPhase = 1;
				slideFlags = 2;
				nextState = 9;
				actionFlags = actionFlags | 2;
				break;
			case 2: 
				// The board is drawn once into the current back buffer before world data is
				// unloaded.
				drawPhase = 1;
				drawWorld(bufferGraphics[bufferIndex]);
				drawPhase = 2;
				playSeconds = playSeconds + elapsedSeconds();
				saveState();
				unloadWorldData();
				loadImages();
				renderFrame(true, captions[(cursor & 7)]);
				loadMenuTexts();
				resetRound();
				keyBits = 0;
				slideFlags = 2;
				// Moves from state 2 to state 3.
				nextState = nextState | 1;
				// 130 is 0x82 and replaces all earlier action flags instead of adding to them.
				actionFlags = 130;
				break;
			case 1: 
				switch (cursor & 7) {
					case 1: 
						phase = 2;
						loadMaps();
						renderFrame(false, captions[(cursor & 7)]);
						slideFlags = 17;
						nextState = 33;
						actionFlags = actionFlags | 0x40;
						drawPhase = 1;
						cursor = (byte) (cursor | 16);
						break;
					case 0: 
						// An existing record selects phase 0, otherwise phase 2.
						if (openRecordStore(false)) {
							closeRecordStore();
							phase = 0;
						} else {
							phase = 2;
						}
						loadMaps();
						renderFrame(false, captions[(cursor & 7)]);
						slideFlags = 17;
						nextState = 33;
						actionFlags = actionFlags | 0x40;
						drawPhase = 1;
						break;
					case 2: 
					case 3: 
						nextState = 9;
						slideFlags = 17;
						renderFrame(false, captions[(cursor & 7)]);
						if ((cursor & 7) == 2) {
							actionFlags = actionFlags | 4;
							scrollOffset = 0;
							scrollSteps = 0;
						} else {
							actionFlags = actionFlags | 8;
						}
						drawPhase = 1;
						break;
					case 6: 
						phase = 2;
						slideFlags = 17;
						nextState = 33;
						actionFlags = actionFlags | 0x40;
						drawPhase = 1;
						break;
					case 4: 
						AtomicZoneMIDlet.getInstance().quit();
						break;
				}
				break;
		}
	}

   /**
    * Visits 2 * radius + 1 rows of as many cells around center in the staggered layout; radius 2
    * gives 5 rows of 5. Any idle door on a cell with bit 16 is started. Row and column steps
    * depend on row parity. The first cell outside the map ends the whole scan, so near an edge the
    * remaining cells are not visited.
    */
   private static void scanArea(int center, int radius) {
      int start = center - radius;
      int rows;
      int columns = rows = radius * 2 + 1;
      int rowOffset = 0;

      for(int row = 0; row < rows; ++row) {
         int rowStart;
         if ((rowStart = start + rowOffset) < 0 || rowStart >= tileFlags.length) {
            return;
         }

         // The first cell of each row is handled here, which is why the inner loop skips column 0.
         // openDoor ignores doors already moving, so reaching a cell twice starts nothing twice.
         if ((tileFlags[rowStart] & 16) == 16) {
            openDoor(rowStart);
         }

         int first = rowStart;
         int columnOffset = 0;

         for(int column = 0; column < columns; ++column) {
            int cell;
            if ((cell = first - columnOffset) < 0 || cell >= tileFlags.length) {
               return;
            }

            if (column != 0 && center != cell && (tileFlags[cell] & 16) == 16) {
               openDoor(cell);
            }

            // the step to the next cell depends on the parity of the current row
            if ((cell / mapWidth & 1) != 0) {
               columnOffset += mapWidth - 1;
            } else {
               columnOffset += mapWidth;
            }
         }

         if ((rowStart / mapWidth & 1) == 0) {
            rowOffset += mapWidth;
         } else {
            rowOffset += mapWidth + 1;
         }
      }

   }

   private static final void scanAround(int cell) {
      scanArea(cell, 2);
   }

   /**
    * Starts the door named by the cell's low index byte by setting it to 8 (state 1, step 0).
    * This happens only when the cell has bit 16, the low byte is not 255 (as for -1, no door) and
    * the door is idle. Returns whether it started.
    */
   private static final boolean openDoor(int cell) {
      int door = cellIndex[cell] & 255;
      if ((tileFlags[cell] & 16) == 16 && door != 255 && doorStates[door] == 0) {
         doorStates[door] = 8;
         return true;
      } else {
         return false;
      }
   }

   private static final void moveDoors() {
      // Time since the previous tick; only countdowns use it.
      int elapsed = timeValues[2] - timeValues[1];
      int sizeX = 0;
      int sizeY = 0;

      for(short index = 0; index < doorStates.length; ++index) {
         // packed as step (bits 0-2), state (bits 3-4) and countdown (bits 5-7)
         int state;
         if ((state = doorStates[index] >> 3 & 3) > 0 && state < 3) {
            byte step = (byte)(doorStates[index] & 7);
            byte countdown;
            if ((countdown = (byte)(doorStates[index] >> 5 & 7)) == 0) {
               byte kind;
               switch(kind = spriteKinds[doorSprites[index]]) {
               case 0:
                  sizeX = 1;
                  sizeY = 2;
                  break;
               case 1:
               case 2:
                  sizeX = 3;
                  sizeY = 1;
                  break;
               case 3:
               case 4:
                  sizeX = 2;
                  sizeY = 1;
                  break;
               default:
                  break;
               }

               if (state == 1) {
                  // State 1 walks step up to the last offset for this kind, then switches to state
                  // 2 and waits a countdown of 5 before walking back down. State 2 reaching step 0
                  // ends the move at state 0.
                  if (step == moveOffsets[kind].length - 1) {
                     state = 2;
                     countdown = 5;
                  } else {
                     ++step;
                  }
               } else if (state == 2) {
                  if (step == 0) {
                     state = 0;
                  } else {
                     --step;
                  }
               }

               short target = doorCell(index, kind, step);

               // The piece only enters a cell without bit 4 that is either empty (negative index)
               // or holds a single entry rather than a 2048-tagged group.
               if ((tileFlags[target] & 4) != 4 && (cellIndex[target] <= -1 || (cellIndex[target] & 2048) != 2048)) {
                  short current = doorCells[index];
                  if (target != current) {
                     markTiles(current, index, (byte)sizeX, (byte)sizeY, false);
                     markTiles(target, index, (byte)sizeX, (byte)sizeY, true);
                     doorCells[index] = target;
                  }

                  // The packed byte turns negative once countdown exceeds 3, because countdown <<
                  // 5 reaches bit 7. Decoding masks after each shift, so sign extension never
                  // leaks into a field. Example: step 2, state 2, countdown 5 gives 2 | 16 | 160 =
                  // 178, stored as -78, which still decodes to 2, 2 and 5.
                  doorStates[index] = (byte)(step | state << 3 | countdown << 5);
               } else if (state == 2 && (doorStates[index] >> 3 & 3) == 2) {
                  // If a closing move is blocked, state 1 with step + 1 restores this tick's
                  // starting step and turns the move back to opening, keeping the countdown. If an
                  // opening move is blocked, even the turn at its last step, or state has just
                  // dropped to 0, nothing is written and the same move is retried next tick.
                  doorStates[index] = (byte)((byte)(step + 1) | 8 | countdown << 5);
               }
            } else if (elapsed != 0) {
               byte remaining;
               if ((remaining = (byte)(countdown - elapsed)) < 0) {
                  remaining = 0;
               }

               doorStates[index] = (byte)(step | state << 3 | remaining << 5);
            }
         }
      }

   }

   // The first cell of door index at a step of its slide
   private static final short doorCell(short index, byte kind, int step) {
      short target = (short)(doorOrigins[index] + moveOffsets[kind][step]);
      // On odd rows the cells sit one column further along, so these steps need one extra
      // cell to keep the same shape.
      if ((doorOrigins[index] / mapWidth & 1) == 1) {
         switch(kind) {
         case 0:
         case 3:
         case 4:
            if (step >= 5 && step < 7) {
               ++target;
            }
            break;
         case 1:
         case 2:
            if (step >= 3 && step < 5 || step == 7) {
               ++target;
            }
            break;
         default:
            break;
         }
      }
      return target;
   }

   /**
    * Applies a pickup by kind 29 to 32. Kind 31 is refused while health is already at
    * entityHealthTable[0]. Only a used tile is removed from its cell, made walkable and cleared,
    * including bit 2 (&= -3 is &= ~2).
    */
   private static final boolean usePickup(int cell) {
      byte kind = spriteKinds[cellIndex[cell] & 255];
      boolean used = true;
      switch(kind) {
      case 29:
         if (levelIndex == 0 && weaponLocks[2] == 0) {
            for(int k = 0; k < doorStates.length; ++k) {
               doorStates[k] = 0;
            }
         }

         weaponLocks[2] = 0;
         playerWeapon = 2;
         spriteKinds[unitSprites[playerIndex]] = 2;
         break;
      case 30:
         for(int k = 0; k < doorStates.length; ++k) {
            doorStates[k] = 0;
         }
         break;
      case 31:
         if (entityHealth[playerIndex] >= entityHealthTable[0]) {
            used = false;
            break;
         }

         healTimer = 0;
         break;
      case 32:
         weaponLocks[3] = 0;
         playerWeapon = 3;
         spriteKinds[unitSprites[playerIndex]] = 3;
         break;
      default:
         used = false;
         break;
      }

      if (used) {
         removeFromCell(cellOf((short)cell), cellIndex[cell] & 255 | 2048);
         walkable[cell] = 1;
         cellIndex[cell] = -1;
         tileFlags[cell] &= -3;
      }

      return used;
   }

   /**
    * healTimer times the healing, and -1 means idle. Each call adds 8 health and 8 to the timer.
    * The run stops once the timer reaches 60 or health reaches entityHealthTable[0]. Starting from
    * 0, the run lasts at most 8 calls and heals at most 64.
    */
   private static final void healPlayer() {
      if (healTimer != -1) {
         healTimer += 8;
         if (healTimer >= 60) {
            healTimer = -1;
         }

         int health = entityHealth[playerIndex];
         health += 8;
         if (health >= entityHealthTable[0]) {
            health = entityHealthTable[0];
            healTimer = -1;
         }

         entityHealth[playerIndex] = (byte)health;
      }
   }

   private static final void locateCamera() {
      short position = getPositionIndex(cameraPositions[0][0], cameraPositions[1][0], -1, -1);
      // Splits the cell index into column and row. For example, mapWidth 20 and index 45 give
      // column 5, row 2.
      cameraCol = position % mapWidth;
      cameraRow = position / mapWidth;
   }

   /**
    * Unit entries carry unit | 4096 to tell them apart from other group entries. Removing drops
    * the first matching entry and shifts the rest down, e.g. removing index 1 of [a, b, c] gives
    * [a, c]; when the match is last, the second copy is skipped. Removal expects the entry to be
    * present.
    */
   private static final void editGroup(int group, boolean add, int unit) {
      int entry = unit | 4096;
      byte found = 0;
      short[] resized;
      if (add) {
         resized = new short[cellGroups[group].length + 1];
         System.arraycopy(cellGroups[group], 0, resized, 0, cellGroups[group].length);
         cellGroups[group] = resized;
         cellGroups[group][cellGroups[group].length - 1] = (short)(unit | 4096);
      } else {
         for(byte k = 0; k < cellGroups[group].length; ++k) {
            if (cellGroups[group][k] == entry) {
               found = k;
               break;
            }
         }

         resized = new short[cellGroups[group].length - 1];
         System.arraycopy(cellGroups[group], 0, resized, 0, found);
         if (found != resized.length) {
            System.arraycopy(cellGroups[group], found + 1, resized, found, resized.length - found);
         }

         cellGroups[group] = resized;
      }

   }

   /**
    * Keeps three records in step: the cell's occupant, occupancy bit 4, and the unit's 4096-tagged
    * entry in the cell list. The occupant is either a direct unit index or, for a cell whose index
    * has 2048, an entry in that group.
    */
   private static final void moveUnit(int cell, short unit) {
      short oldCell = unitCells[unit];
      if (cellIndex[oldCell] > 0 && (cellIndex[oldCell] & 2048) == 2048) {
         editGroup(cellIndex[oldCell] & 255, false, unit);
      } else {
         cellIndex[oldCell] = -1;
      }

      tileFlags[oldCell] &= -5;
      tileFlags[cell] |= 4;
      if (cellIndex[cell] > 0 && (cellIndex[cell] & 2048) == 2048) {
         editGroup(cellIndex[cell] & 255, true, unit);
      } else {
         cellIndex[cell] = unit;
      }

      unitCells[unit] = (short)cell;
      updateCellBounds(unit);
      short tag = (short)(unit | 4096);
      removeFromCell(unitProps[5][unit], tag);
      unitProps[5][unit] = addToCell((short)cell, tag);
   }

   /**
    * All three levels deal 110. Only the first occupied cell other than playerCell in the player's
    * area is hit, and only one unit in it; for a group cell that is the first group entry tagged
    * 4096. unitModes below 64 means alive, and at 0 health or less the unit becomes 64 with
    * health -1.
    */
   private static final void damageNearby(int level) {
      short[] area = reachableCells[playerIndex];
      byte damage = (new byte[]{110, 110, 110})[level];

      for(int k = 0; k < area.length; ++k) {
         if (area[k] != playerCell && (tileFlags[area[k]] & 4) == 4) {
            short cell = area[k];
            if (cellIndex[cell] > -1) {
               int unit = cellIndex[cell] & 255;
               if ((cellIndex[cell] & 2048) == 2048) {
                  for(int m = 0; m < cellGroups[unit].length; ++m) {
                     if ((cellGroups[unit][m] & 4096) == 4096) {
                        unit = cellGroups[unit][m] & 255;
                        break;
                     }
                  }
               }

               if (unit != -1) {
                  if (unitModes[unit] < 64) {
                     entityHealth[unit] -= damage;
                     if (entityHealth[unit] <= 0) {
                        unitModes[unit] = 64;
                        entityHealth[unit] = -1;
                        return;
                     }
                  }
                  return;
               }
            }
         }
      }

   }

   /**
    * Steps a unit along paths, with pathSteps as the step index. Each move is applied first
    * and undone with the negated step whenever the unit must stay put. At the path end, mode 2
    * repaths to the cell saved in returnCells and becomes mode 4. Mode 4 restores the saved
    * patrol path and returns to state 2.
    */
   private static final void advanceUnit(short unit) {
      byte direction = unitProps[0][unit];
      applyDirection(spritePositions, stepSizes[0][4], stepSizes[1][4], direction, unitSprites[unit]);
      short nextCell = getPositionIndex(spritePositions[0][unitSprites[unit]], spritePositions[1][unitSprites[unit]], direction, 4);
      switch(unitProps[1][unit]) {
      case 4:
         unitProps[1][unit] = 0;
         break;
      default:
         // Frame 4 means restart; otherwise frames cycle 0 to 3, so 3 becomes 0.
         unitProps[1][unit] = (byte)(++unitProps[1][unit] & 3);
         break;
      }

      if (nextCell != unitCells[unit]) {
         int nextStep;
         if ((nextStep = pathSteps[unit] + 1) == paths[unit].length) {
            applyDirection(spritePositions, -stepSizes[0][4], -stepSizes[1][4], direction, unitSprites[unit]);
            if (unitProps[9][unit] == 2) {
               computePath(unitCells[unit], returnCells[unit], unit);
               unitProps[9][unit] = 4;
               return;
            }

            if (unitProps[9][unit] == 4) {
               unitProps[9][unit] = 0;
               returnCells[unit] = -1;
               paths[unit] = savedPaths[unit];
               pathSteps[unit] = savedPathSteps[unit];
               unitModes[unit] = 2;
               savedPaths[unit] = null;
               savedPathSteps[unit] = -1;
               return;
            }
         } else {
            int expected = unitCells[unit] + paths[unit][nextStep];
            if (nextCell != expected) {
               applyDirection(spritePositions, -stepSizes[0][4], -stepSizes[1][4], direction, unitSprites[unit]);
               int delta = expected - unitCells[unit];
               int parity = unitCells[unit] / mapWidth & 1;

               for(int k = 0; k < neighbourOffsets[parity].length; ++k) {
                  if (neighbourOffsets[parity][k] == delta) {
                     // Neighbour index k maps to direction 2k + 1, e.g. k = 2 gives 5. The unit
                     // turns toward the next path cell instead of moving.
                     direction = (byte)((k << 1) + 1);
                     break;
                  }
               }

               unitProps[1][unit] = 4;
               unitProps[2][unit] = direction;
               unitProps[3][unit] = (byte)unitModes[unit];
               unitModes[unit] = 1;
               turnPiece(unit);
               return;
            }

            // Bits 4 and 8 block and force a new path. Bit 16 only holds the unit in place. Bit 2
            // blocks unless the cell is a 2048 group.
            int blocked = 0;
            if (tileFlags[nextCell] > 1) {
               if ((tileFlags[nextCell] & 4) == 4) {
                  blocked = 1;
               } else if ((tileFlags[nextCell] & 8) == 8) {
                  blocked = 1;
               } else if ((tileFlags[nextCell] & 16) == 16) {
                  blocked = 2;
               } else if ((tileFlags[nextCell] & 2) == 2 && (cellIndex[nextCell] & 2048) != 2048) {
                  blocked = 1;
               }
            }

            // Runs whether or not the unit can enter, so doors around the target cell still
            // start.
            scanAround(nextCell);
            if (blocked > 0) {
               applyDirection(spritePositions, -stepSizes[0][4], -stepSizes[1][4], direction, unitSprites[unit]);
               unitProps[1][unit] = 4;
               if (blocked == 1) {
                  computePath(unitCells[unit], returnCells[unit], unit);
                  unitProps[9][unit] = 4;
                  return;
               }
            } else {
               moveUnit(nextCell, unit);
               ++pathSteps[unit];
               if (pathSteps[unit] == paths[unit].length) {
                  pathSteps[unit] = 0;
               }
            }
         }
      }

   }

   /**
    * Scans the unit's view cells. Finding a unit above 64 in a group cell sends every idle living
    * unit toward lastSighting. Seeing playerCell puts this unit in state 8 and sends the others too.
    * Nothing happens without a view or once the player is at 64 or above.
    */
   private static final void engageUnit(int unit) {
      boolean targetSeen = false;
      if (reachableCells[unit] == null) {
         return;
      }

      if (unitModes[playerIndex] >= 64) {
         return;
      }

      int length = reachableCells[unit].length;
      int k = 0;

      scan:
      while(k < length) {
         if (reachableCells[unit][k] != playerCell) {
            if (cellIndex[reachableCells[unit][k]] > 0 && (cellIndex[reachableCells[unit][k]] & 2048) == 2048) {
               int group = cellIndex[reachableCells[unit][k]] & 255;
               int groupLength = cellGroups[group].length;

               for(byte m = 0; m < groupLength; ++m) {
                  if ((cellGroups[group][m] & 4096) == 4096 && unitModes[cellGroups[group][m] & 255] > 64) {
                     if (levelIndex == 0 || levelIndex == 2 || levelIndex == 5) {
                        // Lifts goalStage from -1 to 0 but keeps any positive value.
                        goalStage = goalStage <= 0 ? 0 : goalStage;
                     }

                     if (unitModes[unit] != 8) {
                        for(int other = 0; other < entityTotal; ++other) {
                           if (other != playerIndex && unitModes[other] < 64 && unitProps[9][other] == 0) {
                              computePath(unitCells[other], lastSighting, other);
                              // The start cell is kept so advanceUnit can path back to it.
                              returnCells[other] = unitCells[other];
                              unitModes[other] = 32;
                              unitProps[9][other] = 2;
                           }
                        }
                        break scan;
                     }
                  }
               }
            }

            ++k;
            continue;
         }

         if (levelIndex == 0 || levelIndex == 2 || levelIndex == 3 || levelIndex == 5) {
            goalStage = goalStage <= 0 ? 0 : goalStage;
         }

         if (unitModes[unit] != 8) {
            switch(unitProps[9][unit]) {
            case 0:
            case 2:
            case 4:
               unitModes[unit] = 8;
               lastSighting = playerCell;
               computePath(unitCells[unit], lastSighting, unit);
               // Modes 0, 2 and 4 become 1, 3 and 5, which the lost-sight branch below turns back
               // into mode 2.
               ++unitProps[9][unit];
               break;
            default:
               break;
            }

            for(int other = 0; other < entityTotal; ++other) {
               if (other != playerIndex && other != unit && unitModes[other] < 64 && unitProps[9][other] == 0) {
                  computePath(unitCells[other], lastSighting, other);
                  returnCells[other] = unitCells[other];
                  unitModes[other] = 32;
                  unitProps[9][other] = 2;
               }
            }
         }

         targetSeen = true;
         break;
      }

      if (unitModes[unit] == 8 && !targetSeen) {
         switch(unitProps[9][unit]) {
         case 1:
         case 3:
         case 5:
            unitModes[unit] = 32;
            // Only mode 1 records the start cell here; modes 3 and 5 already hold one.
            if (unitProps[9][unit] == 1) {
               returnCells[unit] = unitCells[unit];
            }

            unitProps[9][unit] = 2;
            break;
         default:
            break;
         }
      }
   }

   private static final void updateUnits() {
      for(short unit = 0; unit < entityTotal; ++unit) {
         if (unit != playerIndex) {
            switch(unitModes[unit]) {
            case 0:
               unitModes[unit] = 2;
               unitProps[1][unit] = 4;
               break;
            case 1:
               turnPiece(unit);
               if (unitModes[unit] == 0) {
                  unitModes[unit] = 2;
               }

               updateUnitView(unit);
               engageUnit(unit);
               break;
            case 2: {
               byte direction = unitProps[0][unit];
               applyDirection(spritePositions, stepSizes[0][4], stepSizes[1][4], direction, unitSprites[unit]);
               short nextCell = getPositionIndex(spritePositions[0][unitSprites[unit]], spritePositions[1][unitSprites[unit]], direction, 4);
               switch(unitProps[1][unit]) {
               case 4:
                  unitProps[1][unit] = 0;
                  break;
               default:
                  unitProps[1][unit] = (byte)(++unitProps[1][unit] & 3);
                  break;
               }

               if (nextCell != unitCells[unit]) {
                  if (paths[unit] != null) {
                     int nextStep;
                     // A path whose first step is -1 is walked once, then dropped so the unit
                     // wanders. Any other path wraps to step 0.
                     if ((nextStep = pathSteps[unit] + 1) == paths[unit].length) {
                        nextStep = 0;
                        if (paths[unit][0] == -1) {
                           applyDirection(spritePositions, -stepSizes[0][4], -stepSizes[1][4], direction, unitSprites[unit]);
                           unitProps[1][unit] = 4;
                           paths[unit] = null;
                           break;
                        }
                     }

                     int expected = unitCells[unit] + paths[unit][nextStep];
                     if (nextCell != expected) {
                        applyDirection(spritePositions, -stepSizes[0][4], -stepSizes[1][4], direction, unitSprites[unit]);
                        int delta = expected - unitCells[unit];
                        int parity = unitCells[unit] / mapWidth & 1;

                        for(int k = 0; k < neighbourOffsets[parity].length; ++k) {
                           if (neighbourOffsets[parity][k] == delta) {
                              direction = (byte)((k << 1) + 1);
                              break;
                           }
                        }

                        unitProps[1][unit] = 4;
                        unitProps[2][unit] = direction;
                        unitProps[3][unit] = (byte)unitModes[unit];
                        unitModes[unit] = 1;
                        turnPiece(unit);
                     } else {
                        int blocked = 0;
                        // Unlike advanceUnit, bit 16 blocks here and bit 8 does not, and a blocked
                        // patrol waits instead of repathing.
                        if (tileFlags[nextCell] > 1) {
                           if ((tileFlags[nextCell] & 4) == 4) {
                              blocked = 1;
                           } else if ((tileFlags[nextCell] & 16) == 16) {
                              blocked = 1;
                           } else if ((tileFlags[nextCell] & 2) == 2 && (cellIndex[nextCell] & 2048) != 2048) {
                              blocked = 1;
                           }
                        }

                        scanAround(nextCell);
                        if (blocked != 0) {
                           applyDirection(spritePositions, -stepSizes[0][4], -stepSizes[1][4], direction, unitSprites[unit]);
                           unitProps[1][unit] = 4;
                        } else {
                           moveUnit(nextCell, unit);
                           ++pathSteps[unit];
                           if (pathSteps[unit] == paths[unit].length) {
                              pathSteps[unit] = 0;
                           }
                        }
                     }
                  } else if (tileFlags[nextCell] <= 1) {
                     // Without a path the unit enters any cell with flags 0 or 1; otherwise it
                     // turns to the next of 8 directions.
                     moveUnit(nextCell, unit);
                  } else {
                     applyDirection(spritePositions, -stepSizes[0][4], -stepSizes[1][4], direction, unitSprites[unit]);
                     unitProps[0][unit] = (byte)(++unitProps[0][unit] & 7);
                     unitProps[1][unit] = 4;
                  }
               }

               updateUnitView(unit);
               engageUnit(unit);
               break;
            }
            case 8:
               unitProps[1][unit] = 5;
               if (unitProps[4][unit] == 0) {
                  unitModes[unit] = 16;
               } else {
                  --unitProps[4][unit];
               }

               engageUnit(unit);
               break;
            case 16:
               if (entityHealth[playerIndex] > 0) {
                  // Each strike costs the player 2. In stance 1 the player also turns round
                  // and gets frame 9.
                  entityHealth[playerIndex] -= 2;
                  if (entityHealth[playerIndex] <= 0) {
                     unitModes[playerIndex] = 64;
                     entityHealth[playerIndex] = -1;
                     unitProps[1][playerIndex] = 8;
                     if (1 == playerStance) {
                        unitProps[1][playerIndex] = 9;
                        unitModes[playerIndex] = 64;
                        // turn the player to the opposite of its eight directions
                        int facing = 0;
                        switch(unitProps[0][playerIndex]) {
                        case 0:
                           facing = 4;
                           break;
                        case 1:
                           facing = 5;
                           break;
                        case 2:
                           facing = 6;
                           break;
                        case 3:
                           facing = 7;
                           break;
                        case 4:
                           facing = 0;
                           break;
                        case 5:
                           facing = 1;
                           break;
                        case 6:
                           facing = 2;
                           break;
                        case 7:
                           facing = 3;
                           break;
                        default:
                           break;
                        }

                        // Same as (facing + 4) & 7, e.g. 6 becomes 2.
                        unitProps[0][playerIndex] = (byte)facing;
                     }
                  }
               }

               // The attacker counts down from 3 in state 8 before it can strike again.
               unitModes[unit] = 8;
               unitProps[1][unit] = 6;
               unitProps[4][unit] = 3;
               unitProps[6][unit] = -1;
               break;
            case 32:
               advanceUnit(unit);
               updateUnitView(unit);
               engageUnit(unit);
               break;
            case 64:
               unitProps[1][unit] = 7;
               unitModes[unit] = 128;
               // A null view makes engageUnit return at once for this unit. Because the state
               // moves on to 128, score and enemiesLeft change only once per unit.
               reachableCells[unit] = null;
               linkCell(unitCells[unit], unit);
               score += 68;
               --enemiesLeft;
               break;
            case 128:
               unitProps[1][unit] = 8;
               break;
            default:
               break;
            }
         }
      }

   }

	/**
	 * Performs one step of the player entity.
	 * If dir is non-zero, the player is moved one step in its current
	 * direction and the camera follows it. Otherwise its frame is reset.
	 *
	 * @param dir non-zero to move the player
	 */
	private static final void stepPlayer(int dir) {
		int i = 0;
		int blocking = 0;
		byte stance = playerStance;
		boolean refused = false;
		byte direction = unitProps[0][playerIndex];
		byte animRow = unitProps[1][playerIndex];

		if (dir != 0) {
			// The step is applied to playerPos before the target tile is checked and is undone
			// further down if the tile blocks.
			applyDirection(playerPos,
				stepSizes[0][stance],
				stepSizes[1][stance], direction, 0);
			i = getPositionIndex(playerPos[0][0],
					playerPos[1][0], direction,
					stance);

			// Tile rules are only re-checked when the step enters a tile other than playerCell;
			// moving within the same tile keeps blocking at 0 and always passes.
			if (playerCell != i) {
				// Only the low five flag bits count, and any value above 1 blocks the step.
				blocking = tileFlags[i] & 0x1f;

				if ((tileFlags[i] & 4) == 4) {
					if ((cellIndex[i] & 2048) == 2048) {
						int group = cellIndex[i] & 255;
						int length = cellGroups[group].length;

						for (int step = 0;
								step < length &&
								(cellGroups[group][step] & 0x1000) != 4096;
								++step) {
							;
						}
					}
				} else if ((tileFlags[i] & 2) == 2) {
					// A flag-2 tile is made passable when bit 2048 of its cellIndex is set or
					// usePickup returns true.
					if ((cellIndex[i] & 2048) == 2048) {
						blocking = 0;
					} else if (usePickup(i)) {
						blocking = 0;
					}
				} else if (walkable[i] == 0) {
					// A tile with no walkable entry gets blocking 2, which blocks.
					blocking = 2;
				}
			}

			if (blocking > 1) {
				applyDirection(playerPos, -stepSizes[0]
					[stance],
					-stepSizes[1][stance], direction, 0);
				// refused is set when the step is undone, so the camera and frame update
				// below only runs after a successful step.
				refused = true;
				animRow = stanceRows[0][playerStance];
			}

			if (!refused) {
				// Centers screen on the player
				cameraPositions[0][0] = (short) (playerPos[0][0]
								- (screenWidth >> 1));
				cameraPositions[1][0] = (short) (playerPos[1][0]
								- (screenHeight >> 1));

				// Checks camera bounds
				if (cameraPositions[0][0] < viewBounds[0])
					cameraPositions[0][0] = viewBounds[0];
				// Right
				else if ((cameraPositions[0][0] + screenWidth) > viewBounds
									[2])
					cameraPositions[0][0] = (short) (viewBounds[2]
									- screenWidth);

				// Up
				if (cameraPositions[1][0] < viewBounds[1])
					cameraPositions[1][0] = viewBounds[1];
				// Bottom
				else if ((cameraPositions[1][0] + screenHeight) > viewBounds
									[3])
					cameraPositions[1][0] = (short) (viewBounds[3] -
									screenHeight);

				locateCamera();
				// Needs the clamped camera above, since the visible cell slots are computed from
				// cameraPositions.
				updateSlots();

				int screenX = playerPos[0][0] -
					  cameraPositions[0][0];
				int screenY = playerPos[1][0] -
					  cameraPositions[1][0];

				// The player's screen position must stay inside the playerBox area with an 18 by 32
				// box, or the step is reverted.
				if (!isInside(playerBox, screenX, screenY, 18, 32)) {
					applyDirection(playerPos,
						-stepSizes[0]
						[stance],
						-stepSizes[1][stance],
						direction, 0);
				}

				tileBox[0] = (short) (cameraPositions[0][0] -
								52);
				tileBox[1] = (short) (cameraPositions[1][0] -
							14);

				moveUnit(i, playerIndex);
				// Remembers the entered tile so later steps inside it skip the tile checks.
				playerCell = (short) i;

				if (1 == playerStance) {
					// In stance 1 the two previous look-ahead tiles move to slots 2 and 3
					// before two new ones are taken from neighborTile in the facing direction.
					aheadCells[2] = aheadCells[0];
					aheadCells[3] = aheadCells[1];
					aheadCells[0] = neighborTile(unitProps[0]
							[playerIndex],
							playerCell);
					aheadCells[1] = neighborTile(unitProps[0]
							[playerIndex],
							aheadCells[0]);
				}

				spritePositions[0][unitSprites[playerIndex]] = playerPos[0][0];
				spritePositions[1][unitSprites[playerIndex]] = playerPos[1][0];

				if (playerStance == 0) {
					// Stance 0 cycles frames 0 to 3, and frames 4 and 6 restart at 0: 3
					// becomes 4 & 3 = 0. Stance 1 cycles 0, 1, 2 and stance 2 keeps the
					// frame.
					switch (animRow) {
					case 4:
					case 6:
						animRow = 0;

						break;

					default:

						// Frames 0-3
						++animRow;
						animRow = (byte) (animRow &
								3);
					}
				} else if (playerStance == 1) {
					animRow = (byte) ((animRow + 1) % 3);
				} else if (playerStance == 3) {
					// Frames 10-12
					if (++animRow > 12) {
						animRow = 10;
					}

					unitCells[unitProps[7][playerIndex]] = playerCell;
				}
			}
		} else {
			animRow = stanceRows[0][playerStance];
		}

		// The facing is stored in both rows 0 and 2.
		unitProps[0][playerIndex] = direction;
		unitProps[2][playerIndex] = direction;
		unitProps[1][playerIndex] = animRow;
	}

	/**
	 * Clips the sprite to the camera view.
	 *
	 * @return true if part of the sprite is still visible
	 */
	private static boolean clipToBox(ZoneData sprite) {
		short dx = cameraPositions[0][0];
		short dy = cameraPositions[1][0];
		int leftEdge = sprite.x - dx;
		int topEdge = sprite.y - dy;
		int rightEdge = (sprite.x + sprite.width) - (dx + screenWidth);
		int bottomEdge = (sprite.y + sprite.height) - (dy + screenHeight);

		// This branch covers a sprite fully inside, which stays as it is, or one wider than the
		// view on both sides, which is cut to the screen width. The else branches crop one crossed
		// edge. A sprite fully off one side ends with a width of zero or less, and the method
		// returns false.
		if (!((leftEdge > 0) && (rightEdge > 0)) &&
				!((leftEdge < 0) && (rightEdge < 0))) {
			if ((leftEdge < 0) && (rightEdge > 0)) {
				sprite.x = dx;
				sprite.offsetX -= leftEdge;
				sprite.width = screenWidth;
			}
		} else if (leftEdge < 0) {
			sprite.x = dx;
			// Example: a sprite 5 pixels left of the camera with width 20 becomes width 15, with
			// offsetX advanced by 5.
			sprite.width += leftEdge;
			sprite.offsetX -= leftEdge;
		} else {
			sprite.width -= rightEdge;
		}

		if (!((topEdge > 0) && (bottomEdge > 0)) &&
				!((topEdge < 0) && (bottomEdge < 0))) {
			if ((topEdge < 0) && (bottomEdge > 0)) {
				sprite.y = dy;
				sprite.offsetY -= topEdge;
				sprite.height = screenHeight;
			}
		} else if (topEdge < 0) {
			sprite.y = dy;
			sprite.height += topEdge;
			sprite.offsetY -= topEdge;
		} else {
			sprite.height -= bottomEdge;
		}

		if ((sprite.width > 0) && (sprite.height > 0)) {
			return true;
		}

		return false;
	}

	/**
	 * Fills the sprite for the packed entity reference and, if visible,
	 * adds a copy of it to the draw lists.
	 */
	private static final void collectSprite(int reference, ZoneData sprite) {
		int i = 0;
		int graphIndex = -1;
		int anchorY = 0;
		int key = 0;
		int anchorRow = 0;
		int anchorColumn = 0;
		byte spriteKind = 0;
		int spriteStatus = 0;

		int offset = 0;
		short mode = 0;
		short owner = 0;
		int index = 0;
		int byteSet = 0;
		byte image = 0;
		int offsetSet = 0;
		int frameBase = 0;
		// Low 10 bits hold the entity index, the next 5 bits its kind
		index = reference & 1023;

		// Bits 10 to 14 select the entity kind, each being a single bit: 2, 4, 8 or 16.
		switch (reference >> 10 & 31) {
		case 2:
			// Only entities marked -1 are drawn. Marking them 0 keeps an entity listed in more
			// than one cell from being added twice.
			if (entityFlags[index] != -1) {
				break;
			}

			entityFlags[index] = 0;

			// Each spriteKinds range picks an offset set (offsetSet), a sprite type (image) and a
			// frameTable base (frameBase), with offset as the place inside the range. Tile 45 gives
			// offsetSet 6 and frameTable column 46 + 2 = 48. Tile 60 gives offsetSet 13 and column
			// 63.
			if (spriteKinds[index] < 7) {
				image = 3;
				offsetSet = 2;
				frameBase = 3;
				offset = spriteKinds[index];
			} else if (spriteKinds[index] < 11) {
				image = 4;
				offsetSet = 3;
				frameBase = 10;
				offset = spriteKinds[index] - 7;
			} else if (spriteKinds[index] < 19) {
				image = 5;
				offsetSet = 4;
				frameBase = 14;
				offset = spriteKinds[index] - 11;
			} else if (spriteKinds[index] < 43) {
				image = 6;
				offsetSet = 5;
				frameBase = 22;
				offset = spriteKinds[index] - 19;
			} else if (spriteKinds[index] < 54) {
				image = 7;
				offsetSet = 6;
				frameBase = 46;
				offset = spriteKinds[index] - 43;
			} else if (spriteKinds[index] < 67) {
				image = (byte) (8 + (spriteKinds[index] - 54));
				offsetSet = 7 +
						(spriteKinds[index] - 54);
				frameBase = 57 +
						(spriteKinds[index] - 54);
				offset = 0;
			} else if (spriteKinds[index] < 69) {
				image = 21;
				offsetSet = 20;
				frameBase = 70;
				offset = spriteKinds[index] - 67;
			} else {
				image = (byte) (22 +
						(spriteKinds[index] - 69));
				offsetSet = 21 +
						(spriteKinds[index] - 69);
				frameBase = 72 +
						(spriteKinds[index] - 69);
				offset = 0;
			}

			sprite.x = spritePositions[0][index];
			sprite.y = spritePositions[1][index];
			sprite.offsetX = frameOffsets[offsetSet][0][offset];
			sprite.offsetY = frameOffsets[offsetSet][1][offset];
			sprite.width = (short) (frameTable[0][offset + frameBase] &
							255);
			sprite.height = (short) (frameTable[1][offset + frameBase] &
							255);
			sprite.type = image;
			sprite.frame = (short) index;
			sprite.state = 2;

			if (!clipToBox(sprite)) {
				break;
			}

			// These four types go to smallGrid, which is not depth-sorted.
			switch (spriteKinds[index]) {
			case 36:
			case 37:
			case 41:
			case 42:
				// The scratch sprite is copied because the caller reuses it for every entity.
				smallGrid.addElement(new ZoneData(sprite));
				++objectCount;

				break;

			default:
				mainGrid.addElement(new ZoneData(sprite));
				++actorCount;
			}

			break;

		case 4:

			if (index == playerIndex) {
				// Player found
				offset = spriteKinds[unitSprites[playerIndex]];
				anchorRow = columnOffsets[unitProps[0]
					     [playerIndex]][unitProps
					     [1][playerIndex]];
				mode = unitModes[playerIndex];

				if (playerStance == 1) {
					// Frames 3 and 4 in stance 1, or 6 and 7 otherwise, force the alternate
					// sprite sets below.
					switch (unitProps[1][playerIndex]) {
					case 3:
						mode = 8;

						break;

					case 4:
						mode = 16;

						break;
					}
				} else {
					switch (unitProps[1][playerIndex]) {
					case 6:
						mode = 8;

						break;

					case 7:
						mode = 16;

						break;
					}
				}

				switch (mode) {
				case 8:
				case 16:
					if (playerStance == 1) {
						switch (offset) {
						case 1:
							graphIndex = 450;

							break;

						case 2:
							graphIndex = 466;

							break;

						case 3:
							graphIndex = 482;

							break;
						}

						byteSet = 87;
						anchorRow -= 24;
						// offset 1 to 3 becomes offsets 0 to 2. With offset 0, graphIndex stays -1
						// and nothing is drawn.
						--offset;
						spriteKind = (byte) (43 + offset);
						spriteStatus = 11 + offset;
						anchorY = anchorTable[spriteStatus][anchorRow +
								16];
					} else {
						switch (offset) {
						case 1:
							graphIndex = 322;
							byteSet = 83;

							break;

						case 2:
							graphIndex = 338;
							byteSet = 84;

							break;

						case 3:
							graphIndex = 354;
							byteSet = 85;

							break;
						}

						anchorY = 0;
						anchorRow -= 48;
						--offset;
						spriteKind = (byte) (35 + offset);
						spriteStatus = 4 + offset;
					}

					break;

				case 64:
				case 128:
					spriteKind = 40;
					graphIndex = 402;
					byteSet = 88;
					spriteStatus = 9;
					anchorY = anchorTable[9][anchorRow +
							16];

					break;

				default:

					switch (playerStance) {
					case 0:
						spriteKind = (byte) (31 + offset);
						spriteStatus = offset;
						anchorY = 0;

						switch (offset) {
						case 0:
							graphIndex = 162;
							byteSet = 82;

							break;

						case 1:
							graphIndex = 202;
							byteSet = 83;

							break;

						case 2:
							graphIndex = 242;
							byteSet = 84;

							break;

						case 3:
							graphIndex = 282;
							byteSet = 85;

							break;
						}

						break;

					case 1:
						spriteKind = 39;
						graphIndex = 378;
						byteSet = 87;
						spriteStatus = 8;
						anchorY = anchorTable[8][anchorRow +
								24];

						break;

					case 2:
						spriteKind = 38;
						graphIndex = 370;
						byteSet = 86;
						// Difficulty 2 uses the facing direction itself as the frame column.
						anchorRow = unitProps[0]
							    [playerIndex];
						spriteStatus = 7;
						anchorY = 0;

						break;

					case 3:
						spriteKind = 41;
						graphIndex = 418;
						byteSet = 89;
						spriteStatus = 10;
						anchorY = anchorTable[10][anchorRow +
								24];

						break;
					}
				}
			} else {
				anchorRow = anchorIndex[unitProps[0]
					    [index]][unitProps[1][index]];

				if ((unitModes[index] & 255) < 64) {
					spriteKind = 46;
					graphIndex = 498;
					byteSet = 90;
					spriteStatus = 14;
					anchorY = 0;
				} else if (((unitModes[index] & 255) >= 64) &&
						(unitProps[7][index] == -1)) {
					spriteKind = 47;
					graphIndex = 554;
					byteSet = 91;
					spriteStatus = 15;
					anchorY = anchorTable[15][anchorRow +
							16];
				}
			}

			if (graphIndex == -1) {
				break;
			}

			key = graphIndex + anchorRow;
			sprite.state = 4;
			sprite.frame = unitSprites[index];
			sprite.type = spriteKind;
			sprite.width = frameTable[0][key];
			// Width varies per frame, but height comes from one fixed byteSet column.
			sprite.height = frameTable[1][byteSet];
			sprite.offsetX = frameOffsets[spriteKind - 1][0][anchorRow];
			sprite.offsetY = 0;
			sprite.x = (short) ((spritePositions[0][unitSprites[index]] +
						  anchorTable[spriteStatus][anchorRow]) -
						  9);
			// Bottom-anchored: the sprite's lower edge sits at the cell position plus anchorY.
			sprite.y = (short) ((spritePositions[1][unitSprites[index]] +
						  anchorY) -
						  sprite.height);

			if (clipToBox(sprite)) {
				mainGrid.addElement(new ZoneData(sprite));
				++actorCount;
			}

			break;

		case 8:
			int lineRow = 2;

			// Layer 1 reads lineTable rows 2 and 3, then layer 0 reads rows 0 and 1.
			for (i = 1; i >= 0; --i) {
				if (frameIndexes[i][index] != -1) {
					if (frameIndexes[i][index] < 24) {
						byteSet = 1;
					} else {
						byteSet = 2;
					}

					sprite.x = lineTable[lineRow][index];
					sprite.y = lineTable[lineRow +
							   1][index];
					sprite.offsetX = frameOffsets[1][0][frameIndexes[i][index]];
					sprite.offsetY = 0;
					sprite.width = frameTable[0][byteSet];
					sprite.height = frameTable[1][byteSet];
					sprite.type = (byte) byteSet;
					sprite.state = 8;
					// Offset by entityTotal + objectTotal, unlike the entity-based indexes of the
					// other kinds.
					sprite.frame = (short) (index +
						    entityTotal + objectTotal);

					if (clipToBox(sprite)) {
						mainGrid.addElement(new ZoneData(sprite));
						++actorCount;
					}
				}

				lineRow -= 2;
			}

			break;

		case 16:
			owner = doorSprites[index];
			key = index;
			anchorColumn = index;

			// The door is drawn through its owning entity, so owner carries the drawn-once mark.
			if (entityFlags[owner] != -1) {
				break;
			}

			entityFlags[owner] = 0;

			switch (spriteKinds[owner]) {
			case 0:
				spriteKind = 6;
				spriteStatus = 5;
				graphIndex = 22;
				anchorRow = 19;
				anchorColumn = 0;

				break;

			case 1:
				spriteKind = 6;
				spriteStatus = 5;
				graphIndex = 22;
				anchorRow = 1;
				anchorColumn = 2;

				break;

			case 2:
				spriteKind = 7;
				spriteStatus = 6;
				graphIndex = 46;
				anchorRow = 6;
				anchorColumn = 4;

				break;

			case 3:
				spriteKind = 4;
				spriteStatus = 3;
				graphIndex = 10;
				anchorRow = 2;
				anchorColumn = 6;

				break;

			case 4:
				spriteKind = 4;
				spriteStatus = 3;
				graphIndex = 10;
				anchorRow = 3;
				anchorColumn = 8;

				break;
			}

			sprite.x = spritePositions[0][owner];
			sprite.y = spritePositions[1][owner];

			// XY offsets of the doors, per frame
			short sheet[][] =
			{
				{
					0, (-3),
					(-7), (-11),
					(-15), (-20),
					(-24), (-28)
				},
				{
					0, 0, (-2),
					(-4), (-6),
					(-8), (-10),
					(-12)
				},
				{ 0, 6, 12, 18, 24, 30, 36, 43 },
				{ 0, (-3), (-6), (-9), (-12), (-15), (-18), (-21) },
				{ 0, 6, 12, 18, 24, 30, 36, 44 },
				{ 0, (-3), (-6), (-9), (-12), (-15), (-18), (-22) },
				{
					0, (-4),
					(-8), (-12),
					(-16), (-20),
					(-24), (-28)
				},
				{ 0, 2, 4, 6, 8, 10, 12, 14 },
				{ 0, 4, 8, 12, 16, 20, 24, 28 },
				{
					0, (-2),
					(-4), (-6),
					(-8), (-10),
					(-12), (-14)
				}
			};
			// anchorColumn is the x row and, after the increment, the y row. With spriteKinds 2 and
			// frame 3 the offset is x + 18, y - 9.
			sprite.x += sheet[anchorColumn++][doorStates[key] & 7];
			sprite.y += sheet[anchorColumn][doorStates[key] & 7];
			sprite.offsetX = frameOffsets[spriteStatus][0][anchorRow];
			sprite.offsetY = frameOffsets[spriteStatus][1][anchorRow];
			sprite.width = (short) (frameTable[0][anchorRow + graphIndex] &
							255);
			sprite.height = (short) (frameTable[1][anchorRow +
							graphIndex] &
							255);
			sprite.type = spriteKind;
			sprite.state = 16;
			sprite.frame = (short) owner;

			if (clipToBox(sprite)) {
				mainGrid.addElement(new ZoneData(sprite));
				++actorCount;
			}

			break;
		}
	}

	/**
	 * Rebuilds the sprite lists from the entities in the cells around the
	 * viewport.
	 */
	private static final void rebuildCandidates() {
		int i = 0;

		// One scratch sprite is shared by every collectSprite call.
		ZoneData s = new ZoneData();
		objectCount = 0;
		actorCount = 0;

		objects = null;
		actors = null;
		smallGrid.removeAllElements();
		mainGrid.removeAllElements();

		for (int z = 0; z < viewSlots.length; ++z) {
			short value = viewSlots[z];
			// Slots of -1 lie past the end of the grid.
			if (value != -1) {
				for (int b = 0; b < cellLists[value].length; ++b) {
					collectSprite(cellLists[value][b], s);
				}
			}
		}

		objects = smallGrid.toArray();
		// sortCandidates reorders only this array, using actorCount as its length.
		actors = mainGrid.toArray();
	}

	/**
	 * Computes the indexes of the grid cells around the camera.
	 */
	private static final void updateSlots() {
		byte grid;
		short x = cameraPositions[0][0];
		short y = cameraPositions[1][0];

		viewSlots[0] = getPositionIndex(x, y, -1, -1);
		// Example: with mapWidth 40, tile 130 moves two rows up to 50. When fewer than two rows
		// are above, it stays put.
		int i = viewSlots[0] - (mapWidth << 1);

		// Two rows up, if there are two rows above
		if (i >= 0) {
			viewSlots[0] = (short) i;
		}

		// One tile left, if not on the left edge
		if ((viewSlots[0] % mapWidth) > 0) {
			--viewSlots[0];
		}

		viewSlots[0] = cellOf(viewSlots[0]);

		// Each even slot is the cell right of the previous one, each odd
		// slot the cell below the one two slots back
		for (int p = 1, q = 0; p < viewSlots.length; ++p, ++q) {
			if ((q & 0x01) == 0) {
				grid = 1;
			} else {
				grid = cellCols;
			}

			// With cellCols 5 and start cell 7, the slots become 7, 8, 12, 13, 17, 18. The right
			// neighbour of a last-column cell is the first cell of the next row.
			viewSlots[p] = (short) (viewSlots[q - (q & 0x01)] + grid);

			// Impossible cell
			if (viewSlots[p] >= cellLists.length) {
				viewSlots[p] = -1;
			}
		}
	}

	/**
	 * Sorts the elements like a z-order.
	 */
	private static final void sortCandidates() {
		int q = 0;

		int i = 0;
		ZoneData sp, sp2;
		int count = actorCount;
		boolean done = false;

		for (; i < count;) {
			sp = (ZoneData) actors[i];

			for (q = i + 1; q < count; ++q) {
				sp2 = (ZoneData) actors[q];

				// After a swap, i is not advanced and the new sprite at i is checked again. i
				// moves on only when no later sprite calls for a swap.
				if (boxesCross(sp.frame, sp2.frame)) {
					Object o = actors[i];
					actors[i] = actors[q];
					actors[q] = o;
					done = true;

					break;
				}
			}

			if (done) {
				done = false;
				q = 0;
			} else {
				++i;
			}
		}
	}

	/**
	 * Returns true if the bounds of the two entities call for swapping them
	 * in the drawing order.
	 */
	private static final boolean boxesCross(int e1, int e2) {
		byte p1 = 0;
		byte p2 = 0;
		byte p3 = 0;
		byte p4 = 0;
		short d = 0;
		boolean reverse = false;
		// Each p value is 1 when its difference is negative, since the shift of the promoted short
		// gives -1 or 0. A zero difference forces p1 and p2 to differ.
		d = (short) (spriteBounds[0][e2] - spriteBounds[1][e1]);
		short d2 = (short) (spriteBounds[1][e2] - spriteBounds[0][e1]);

		if ((d == 0) || (d2 == 0)) {
			p1 = 1;
			p2 = -1;
		} else {
			// Get sign bit
			p1 = (byte) (d >> 31);
			p1 = (byte) (p1 & 0x01);
			p2 = (byte) (d2 >> 31);
			p2 = (byte) (p2 & 0x01);
		}

		d = (short) (spriteBounds[2][e2] - spriteBounds[3][e1]);
		d2 = (short) (spriteBounds[3][e2] - spriteBounds[2][e1]);

		if ((d == 0) || (d2 == 0)) {
			p3 = 1;
			p4 = -1;
		} else {
			p3 = (byte) (d >> 31);
			p3 = (byte) (p3 & 0x01);
			p4 = (byte) (d2 >> 31);
			p4 = (byte) (p4 & 0x01);
		}

		// Swap when e2 lies below e1 on one axis pair and is not above it on the other.
		if ((p1 == p2) && (p1 > 0) &&
				((p3 != p4) || ((p3 == p4) && (p3 > 0)))) {
			reverse = true;
		}

		if ((p3 == p4) && (p3 > 0) && (p1 != p2)) {
			reverse = true;
		}

		return reverse;
	}

	/**
	 * This initializes the grid information. A cell spans 10 x 16 tiles.
	 */
	private static final void initGrid() {
		// Rounded up so a partial cell still counts: mapWidth 45 gives 5 columns.
		cellCols = (byte) (mapWidth / 10);
		cellRows = (byte) (mapHeight / 16);

		if ((cellCols * 10) < mapWidth) {
			++cellCols;
		}

		if ((cellRows * 16) < mapHeight) {
			++cellRows;
		}

		cellLists = new short[cellCols * cellRows][0];
	}

	/**
	 * Accepts a tile index, and computes the cell index for that tile.
	 */
	private static final byte cellOf(short index) {
		// Example: mapWidth 45 and index 100 give tile row 2, column 10, which is cell row 0,
		// column 1, so cell 1.
		short row = (short) (index / mapWidth);
		short col = (short) (index - (row * mapWidth));
		row /= 16;
		col /= 10;
		return (byte) ((row * cellCols) + col);
	}

	/**
	 * Removes the value from the specified cell list.
	 */
	private static final void removeFromCell(short cellIndex, int value) {
		int i = -1;
		int j = cellLists[cellIndex].length - 1;

		for (int o = 0; o < cellLists[cellIndex].length; ++o) {
			// Only the first match is removed, and a missing value leaves the list unchanged.
			if (cellLists[cellIndex][o] == value) {
				i = o;

				break;
			}
		}

		if (i != -1) {
			short tmp[] = new short[j];

			System.arraycopy(cellLists[cellIndex], 0, tmp, 0, i);

			if (i != j) {
				System.arraycopy(cellLists[cellIndex], i + 1, tmp, i,
					j - i);
			}

			cellLists[cellIndex] = tmp;
		}
	}

	/**
	 * Adds the value to the list of the cell holding the given tile index,
	 * if it is not there yet.
	 *
	 * @param tile the tile index
	 * @param value the entity ID to add
	 * @return the cell index
	 */
	private static final byte addToCell(short tile, short value) {
		// Compute cell index from the tile index
		byte id = cellOf(tile);
		boolean missing = true;

		// Test if value exists
		for (int i = 0; i < cellLists[id].length; ++i) {
			if (cellLists[id][i] == value) {
				missing = false;

				break;
			}
		}

		if (missing) {
			// Add to cell.
			byte i = (byte) cellLists[id].length;
			short[] tmp = new short[i + 1];

			if (i > 0) {
				System.arraycopy(cellLists[id], 0, tmp, 0, i);
			}

			tmp[i] = value;
			cellLists[id] = tmp;
		}

		return id;
	}

	/**
	 * Runs on two threads. loaderThread loads one level and returns; any other thread runs the
	 * frame loop until running is cleared.
	 */
	public final void run() {
		if (Thread.currentThread() == loaderThread) {
			try {
				Thread.sleep(200L);
				// The old back buffer and fadeBuffers lose their references before System.gc, so
				// their memory can be reclaimed before the level data loads.
				bufferImages[0] = null;
				bufferGraphics[0] = null;
				fadeBuffers = null;
				resetState();
				clearLevelArrays();
				System.gc();
				loadGameData();
				System.out.println(" use in load memory = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
				if (cursor == 0) {
					if (levelIndex == 0) {
						if (openRecordStore(false)) deleteRecordStore();
						playerWeapon = 0;
					}
					loadLevel("/l" + levelIndex + ".pr");
					loadPaths("/l" + levelIndex + ".pt");
					loadFlags("/l" + levelIndex + ".pd");
					spriteKinds[unitSprites[playerIndex]] = playerWeapon;
				} else {
					if (openRecordStore(false)) {
						closeRecordStore();
						loadState();
					}
					loadLevel("/l" + levelIndex + ".pr");
					loadPaths("/l" + levelIndex + ".pt");
					loadFlags("/l" + levelIndex + ".pd");
					spriteKinds[unitSprites[playerIndex]] = playerWeapon;
					if (openRecordStore(false)) {
						closeRecordStore();
						restoreState();
					}
				}
				System.out.println(" before initlevelgraph  memory = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
				resetTimers();
				clearVisited();
				rebuildCandidates();
				updateTileGrid();
				sortCandidates();
				bufferImages[0] = Image.createImage(screenWidth, screenHeight);
				bufferGraphics[0] = bufferImages[0].getGraphics();
				drawTiles(bufferGraphics[bufferIndex]);
				if (fadeBuffers == null) {
					initShuffle();
				}
				Thread.yield();
			} catch (Exception exception) {
				exception.printStackTrace();
				return;
			} finally {
				System.gc();
				loadProgress = 1;
			}
			return;
		}
		while (running) {
			try {
				// This is the handshake with the loader thread. Its 1 becomes 0 here, and state 29
				// consumes the 0 by setting -1. Other values are left alone.
				if (loadProgress == 1) {
					loadProgress = 0;
				}
				frameDelay = 100;
				if (!paused) {
					timeValues[2] = elapsedSeconds();
					long frameStart = System.currentTimeMillis();
					// lastFrameTime holds the previous frame's start time; here it briefly holds
					// the milliseconds since then, and it is set back to a timestamp once the
					// delay is computed.
					lastFrameTime = (int) (frameStart - lastFrameTime);
					// Bit 8 of cursor is a one-shot request that is cleared once updateState has
					// run. The low three bits index captions.
					if ((cursor & 8) == 8) {
						updateState();
						cursor = (byte) (cursor & ~8);
					}
                    switch (nextState) {
                        case 29:
                            // Cycles through 0..10: 9 becomes 10 and 10 becomes 0.
                            loadingDigit = (byte) (loadingDigit > 9 ? 0 : loadingDigit + 1);
                            frameDelay = 150;
                            if (loadProgress == 0) {
                                slideFlags = 17;
                                actionFlags |= 0x80;
                                nextState = 3;
                                renderFrame(false, captions[cursor & 7]);
                                loadProgress = -1;
                                markStartTime();
                            }
                            break;
                        case 49:
                            if (phase == 2 && scrollSteps != 0) {
                                updateScroll();
                            }
                            // falls through
                        case 3:
                        case 9:
                        case 19:
                        case 21:
                        case 33:
                        case 57:
                        case 61:
                        case 121:
                            frameDelay = 80;
                            if (loadProgress < 0) {
                                updateSlide();
                                frameDelay = 50;
                            }
                            break;
                        case 2:
                        case 18:
                            if (phase < 0) {
                                updatePlayer();
                            }
                            clearVisited();
                            rebuildCandidates();
                            updateTileGrid();
                            sortCandidates();
                            // Once phase reaches 4, the frame is also drawn to back buffer 1 and
                            // phase goes to -1, so the next pass calls updatePlayer.
                            if (phase >= 4) {
                                drawTiles(bufferGraphics[1]);
                                phase = -1;
                            }
                            if (levelIndex == 5) loadFontImages(true);
                            drawTiles(bufferGraphics[bufferIndex]);
                            refreshPieceMode();
                            checkLevelEvents();
                            if (eventTimer > 0) {
                                endTransition();
                                frameDelay = 120;
                            }
                            break;
                        case 5:
                            applyPendingLoad();
                            updateIntro();
                            frameDelay = 50;
                            break;
                        case 13:
                            if (scrollSteps != 0) {
                                updateScroll();
                                frameDelay = 120;
                            }
                            break;
                    }
					// Sleeps for what is left of frameDelay, kept within 1..frameDelay ms.
					// Example: with frameDelay 80, 30 ms already spent gives 50 and 100 ms spent
					// gives 1. A negative or overflowed interval, as on the first frame while
					// lastFrameTime is still 0, also lands in that range.
					frameDelay = (int) Math.max(1L, Math.min(frameDelay - lastFrameTime, frameDelay));
					lastFrameTime = frameStart;
					timeValues[1] = elapsedSeconds();
					if (running && !paused) {
						repaint();
						serviceRepaints();
					}
				}
				Thread.sleep(frameDelay);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * The same diagonal coordinate is stored as both bounds, in rows 0/1 and 2/3, indexed through
	 * unitSprites.
	 */
	private static final void updateCellBounds(short unit) {
		short sprite = unitSprites[unit];
		spriteBounds[0][sprite] = (short) layerRowMirror(unitCells[unit]);
		spriteBounds[1][sprite] = spriteBounds[0][sprite];
		spriteBounds[2][sprite] = (short) cellCol(unitCells[unit]);
		spriteBounds[3][sprite] = spriteBounds[2][sprite];
	}

	/**
	 * Example with mapWidth 10: cell 23 lies in row 2, column 3, giving 23/20 + (9 - 3) = 7.
	 */
	private static final int layerRowMirror(int cellNum) {
		return cellNum / (mapWidth << 1) + (mapWidth - 1 - cellNum % mapWidth);
	}

	/**
	 * Example with mapWidth 10: cell 23 gives (23 + 10)/20 + 3 = 4.
	 */
	private static final int cellCol(int cellNum) {
		return (cellNum + mapWidth) / (mapWidth << 1) + cellNum % mapWidth;
	}

	/**
	 * Tiles are 28 wide and rows step 7 down, half the 14-pixel height tested in collectCells.
	 * Example with mapWidth 10: cell 23 maps to (84, 14) and cell 13 to (98, 7).
	 */
	private static final void cellToScreen(int cellNum, short[] result) {
		int row = cellNum / mapWidth;
		result[0] = (short) ((cellNum - row * mapWidth) * 28);
		result[1] = (short) (row * 7);
		// odd rows are shifted by half a tile
		if ((row & 1) == 1) {
			result[0] += 14;
		}
	}

	/**
	 * Collects the visible cells of a cols-by-rows window. Negative cell numbers are skipped, and
	 * a cell past the end of tileFlags ends the current row. visibleTiles and cellGrid grow
	 * together, with tileUpdateCount counting both.
	 */
	private static final void collectCells(int startCol, int startRow, int cols, int rows) {
		short rowStart = (short) (startRow * mapWidth + startCol);
		short[] screenPos = new short[2];
		for (int row = 0; row < rows; row++) {
			short cell = rowStart;
			for (int col = 0; col < cols; col++) {
				if (cell < 0) {
					cell++;
				} else if (cell >= tileFlags.length) {
					break;
				} else {
					cellToScreen(cell, screenPos);
					// A cell is kept only if its 28x14 footprint passes isInside against
					// tileBox and its tileFlags bit 0 is set.
					if (isInside(tileBox, screenPos[0], screenPos[1], 28, 14) && (tileFlags[cell] & 1) == 1) {
						visibleTiles[tileUpdateCount] = cell;
						cellGrid.addElement(new short[] {screenPos[0], screenPos[1]});
						tileUpdateCount++;
					}
					cell++;
				}
			}
			rowStart += mapWidth;
		}
		// On level 1 the deadline cell is added once, outside the window test. goalStage moves
		// from 0 to 1, so this never repeats.
		if (goalStage == 0 && levelIndex == 1) {
			tileFrames[deadline]++;
			cellToScreen(deadline, screenPos);
			visibleTiles[tileUpdateCount] = (short) deadline;
			cellGrid.addElement(new short[] {screenPos[0], screenPos[1]});
			tileUpdateCount++;
			goalStage = 1;
			for (int i = 0; i < doorStates.length; i++) {
				doorStates[i] = 0;
			}
		}
	}

	private static final void updateTileGrid() {
		// cameraPositions[axis] holds the current position, the previous one and the last delta;
		// -1 as previous means there is no earlier position. If the camera has not moved, nothing
		// is collected and cellGrid stays empty.
		int startCol = cameraCol - 1;
		int startRow = cameraRow - 1;
		short rowSpan = (short) (viewRows - 12);
		short colSpan = (short) (viewCols - 12);
		short rowCount = 0;
		int colCount = 0;
		tileUpdateCount = 0;
		cellGrid.removeAllElements();
		// without a previous camera position the whole visible area is collected
		if (cameraPositions[0][1] == -1 || cameraPositions[1][1] == -1) {
			cameraPositions[0][1] = cameraPositions[0][0];
			cameraPositions[1][1] = cameraPositions[1][0];
			collectCells(startCol, startRow, colSpan, rowSpan);
			return;
		}
		// after a camera move only the strips that scrolled into view are collected
		if (cameraPositions[0][1] != (cameraPositions[0][0]) || cameraPositions[1][1] != (cameraPositions[1][0])) {
			// Any camera movement flips the back buffer.
			bufferIndex = (byte) (1 - bufferIndex);
			cameraPositions[0][2] = (short) (cameraPositions[0][1] - cameraPositions[0][0]);
			cameraPositions[1][2] = (short) (cameraPositions[1][1] - cameraPositions[1][0]);
			cameraPositions[0][1] = cameraPositions[0][0];
			cameraPositions[1][1] = cameraPositions[1][0];
			int stripCol = startCol;
			int stripRow = startRow;
			// This is a horizontal strip of 3 columns on the side that scrolled in: the far side
			// for a negative delta, the near side for a positive one. colSpan shrinks by 3 and
			// startCol skips the strip on a positive delta, so the vertical strip does not collect
			// the shared corner twice.
			if (cameraPositions[0][2] < 0) {
				rowCount = rowSpan;
				colCount = 3;
				stripCol += viewCols - 3 - 12;
				colSpan -= 3;
			} else if (cameraPositions[0][2] > 0) {
				rowCount = rowSpan;
				colCount = 3;
				colSpan -= 3;
			}
			collectCells(stripCol, stripRow, colCount, rowCount);
			startCol += cameraPositions[0][2] > 0 ? 3 : 0;
			int stripRows = 0;
			short stripCols = 0;
			if (cameraPositions[1][2] < 0) {
				stripRows = 3;
				stripCols = colSpan;
				startRow += rowSpan - 3;
			} else if (cameraPositions[1][2] > 0) {
				stripRows = 3;
				stripCols = colSpan;
			}
			collectCells(startCol, startRow, stripCols, stripRows);
		}
	}

	/**
	 * Writes score starting at column 7 of the second-to-last message line. Example: 305 is
	 * written 5, 0, 3 and then swapped to 3, 0, 5. A value of 0 or below writes no digits.
	 */
	private static final void writeCounterDigits() {
		int value = score;
		int line = resultTexts.length - 2;
		int digits = 0;
		// digits go in least significant first and are reversed afterwards
		for (int divisor = 1; divisor <= value; divisor *= 10) {
			resultTexts[line][7 + digits] = (byte) ('8' + value / divisor % 10);
			digits++;
		}
		for (int pairs = digits >> 1, left = 0, right = digits - 1; pairs > 0; pairs--, left++, right--) {
			byte swap = resultTexts[line][7 + left];
			resultTexts[line][7 + left] = resultTexts[line][7 + right];
			resultTexts[line][7 + right] = swap;
		}
	}

	// writes h:mm:ss; a negative limit shows the elapsed time, otherwise the time left
	private static final void formatTimeDigits(byte[] dest, int offset, int seconds) {
		// Writes positions 0, 2-3 and 5-6 after offset and leaves 1 and 4 untouched. Hours keep
		// only their last digit. Example: 3725 seconds gives 1, 02, 05.
		int pos = 0;
		int remaining = seconds < 0 ? playSeconds + elapsedSeconds() : seconds - playSeconds - elapsedSeconds();
		for (int field = 0, unit = 3600; field < 3; unit /= 60, field++) {
			if (field == 0) {
				dest[offset + pos] = (byte) ('8' + remaining / unit % 10);
				pos += 2;
			} else {
				dest[offset + pos] = (byte) ('8' + remaining / unit / 10);
				dest[1 + offset + pos] = (byte) ('8' + remaining / unit % 10);
				pos += 3;
			}
			remaining %= unit;
		}
	}

	private static final void markStartTime() {
		timeValues[0] = (int) ((System.currentTimeMillis()) / 1000L);
	}

	private static final void markPauseStart() {
		timeValues[3] = (int) ((System.currentTimeMillis()) / 1000L);
	}

	/**
	 * Moves the start time forward by the length of the pause, so elapsedSeconds leaves out paused
	 * time. markPauseStart must have run first.
	 */
	private static final void accumulatePause() {
		timeValues[0] += (int) ((System.currentTimeMillis()) / 1000L - timeValues[3]);
	}

	private static final int elapsedSeconds() {
		return (int) (((System.currentTimeMillis()) / 1000L) - timeValues[0]);
	}

	private static final void resetTimers() {
		timeValues[1] = timeValues[0];
		timeValues[2] = timeValues[0];
	}

	/**
	 * Outcomes are checked only until one is set; a -1 or 1 in outcome blocks further checks.
	 * A triggered outcome switches to state 18 with eventTimer 10.
	 */
	private static final void checkLevelEvents() {
		int triggered = 0;
		if (outcome != 0) {
			return;
		}
		if (unitModes[playerIndex] == 128) {
			outcome = -1;
			triggered = 1;
		}
		// The level checks below can replace the -1 set above with 1. goalStage goes from -1 to
		// 0 to 1.
		switch (levelIndex) {
		case 0:
			if (goalStage >= 0) {
				outcome = -1;
				triggered = 1;
			} else if (spriteBounds[2][unitSprites[playerIndex]] <= 13) {
				outcome = 1;
				triggered = 1;
			}
			break;
		case 1:
			if (goalStage < 0 && tileFrames[playerCell] == 13) {
				goalStage = 0;
			} else if (goalStage > 0 && spriteBounds[2][unitSprites[playerIndex]] <= 19 && spriteBounds[0][unitSprites[playerIndex]] >= 47) {
				outcome = 1;
				triggered = 1;
			}
			break;
		case 2:
			if (goalStage == 0) {
				outcome = -1;
				triggered = 1;
			} else if (goalStage < 0 && enemiesLeft == 0) {
				for (int k = 1; k < doorStates.length; k++) {
					doorStates[k] = 0;
				}
				goalStage = 1;
			} else if (spriteBounds[2][unitSprites[playerIndex]] >= 47) {
				outcome = 1;
				triggered = 1;
			}
			break;
		case 3:
			if (goalStage == 0) {
				outcome = -1;
				triggered = 1;
			} else if (spriteBounds[2][unitSprites[playerIndex]] >= 42 && spriteBounds[0][unitSprites[playerIndex]] >= 50) {
				outcome = 1;
				triggered = 1;
			}
			break;
		case 4:
			if (goalStage < 0 && spriteBounds[2][unitSprites[playerIndex]] <= 16 && spriteBounds[0][unitSprites[playerIndex]] >= 34) {
				outcome = 1;
				triggered = 1;
			}
			break;
		case 5:
			// && binds tighter than ||. On this level deadline is compared against seconds, while
			// level 1 uses it as a cell index.
			if (goalStage < 0 && deadline <= playSeconds + elapsedSeconds() || goalStage == 0) {
				outcome = -1;
				triggered = 1;
			} else if (goalStage < 0 && enemiesLeft == 0 && playerCell == 745) {
				goalStage = 1;
			} else if (goalStage == 1) {
				outcome = 1;
				triggered = 1;
			}
			break;
		}
		if (triggered != 0) {
			nextState = 18;
			eventTimer = 10;
		}
	}

	// walks a fixed-point line and appends every tile index not yet in the list
	private static final byte collectUniqueTiles(short[] tiles, int x, int y, int dx, int dy, int steps, byte count) {
		// Coordinates are 12-bit fixed point. The start point itself is never sampled, only the
		// steps points after it. Duplicates are found by linear search over the first count
		// entries.
		int step = 0;
		for (step = 0; step < steps; step++) {
			x += dx;
			y += dy;
			short tile = tileIndex(x >> 12, y >> 12);
			int k;
			for (k = 0; k < count; k++) {
				if (tiles[k] == tile) {
					tile = -1;
					break;
				}
			}
			if (tile != -1) {
				tiles[count] = tile;
				count++;
			}
		}
		return count;
	}

	/**
	 * Builds three versions of the sector layers, with reach 20, 40 and 70. range holds a single
	 * value, so each target may have at most two layers.
	 */
	private static final void buildReachTables() {
		short[] anchors = new short[] {(short) (40 * mapWidth + (mapWidth >> 1)), (short) (41 * mapWidth + (mapWidth >> 1))};
		short[][] baseOffsets = new short[][] {{13, 13, 13, 13, 13, 13, 13, 13}, {2, 7, 7, 7, 7, 7, 7, 7}, {13, 13, 13, 13, 13, 13, 13, 13}, {2, 7, 7, 7, 8, 7, 7, 7}};
		short[] ranges = new short[]{20, 40, 70};
		short[] range = {ranges[0]};
		buildLayerMesh(reachOffsets[0], reachGroups[0], reachLevels[0], anchors, baseOffsets, range, 6, 10);
		sortTileRows(reachOffsets[0], reachGroups[0], reachLevels[0], reachCounts[0]);
		range[0] = ranges[1];
		buildLayerMesh(reachOffsets[1], reachGroups[1], reachLevels[1], anchors, baseOffsets, range, 6, 10);
		sortTileRows(reachOffsets[1], reachGroups[1], reachLevels[1], reachCounts[1]);
		range[0] = ranges[2];
		buildLayerMesh(reachOffsets[2], reachGroups[2], reachLevels[2], anchors, baseOffsets, range, 6, 10);
		sortTileRows(reachOffsets[2], reachGroups[2], reachLevels[2], reachCounts[2]);
	}

	private static final void buildViewTables() {
		short[] anchors = {(short) (40 * mapWidth + (mapWidth >> 1)), (short) (41 * mapWidth + (mapWidth >> 1))};
		short[][] baseOffsets = {{13, 13, 13, 13, 13, 13, 13, 13}, {2, 7, 7, 7, 7, 7, 7, 7}, {13, 13, 13, 13, 13, 13, 13, 13}, {2, 7, 7, 7, 8, 7, 7, 7}};
		short[] reaches = {70, 50, 70, 70};
		buildLayerMesh(viewOffsets, viewGroups, viewLevels, anchors, baseOffsets, reaches, 6, 10);
		sortTileRows(viewOffsets, viewGroups, viewLevels, viewCounts);
	}

	// for each layer and each of the 8 directions, collects the tiles covered by a sector fanned out from the anchor
	private static final void buildLayerMesh(short[][][] offsets, byte[][][] groups, byte[][][] levels, short[] anchors, short[][] baseOffsets, short[] reaches, int steps, int cellSize) {
		// reaches gives one reach per pair of layers, and baseOffsets gives two rows (x
		// offsets, then y offsets) per pair. Even layers use anchors[0] and odd ones anchors[1].
		// At most 40 distinct tiles per direction fit in tiles.
		int rowParity = 0;
		int row = 0;
		short[] tiles = new short[40];
		short[] corners = new short[4];
		for (int layer = 0, layerCount = offsets.length; layer < layerCount; layer++) {
			short reach = reaches[layer >> 1];
			for (byte dir = 0; dir < 8; dir++) {
				cellToScreen(anchors[layer & 1], corners);
				// corners also receives the origin from cellToScreen, so the origin is copied out
				// before the rays overwrite the array.
				short originX = corners[0];
				short originY = corners[1];
				short baseX = (short) (originX + baseOffsets[layer >> 1 << 1][dir]);
				short baseY = (short) (originY + baseOffsets[(layer >> 1 << 1) + 1][dir]);
				// directionVectors entries act as 12-bit fixed point, since every product is shifted by
				// 12. The steps + 1 rays move offset from -sweep to about +sweep. Example: reach
				// 20 with steps 6 gives sweep 47300 and sweepStep 15766, so offset runs from -12
				// to 11.
				int sweep = reach * 2365;
				int sweepStep = sweep / (steps >> 1);
				for (int k = 0; k < tiles.length; tiles[k] = -1, k++) {
				}
				byte count = 0;
				int step = steps;
				while (step >= 0) {
					int offset = -sweep >> 12;
					int dx = reach * directionVectors[1][dir] - offset * directionVectors[0][dir];
					int dy = -(offset * directionVectors[1][dir] + reach * directionVectors[0][dir]);
					// the first and last rays give the two far corners of the sector
					if (step == steps || step == 0) {
						int slot = step == 0 ? 0 : 2;
						corners[slot++] = (short) ((dx >> 12) + baseX);
						corners[slot] = (short) ((dy >> 12) + baseY);
					}
					// Each ray is split into cellSize equal steps from the base point.
					count = collectUniqueTiles(tiles, baseX << 12, baseY << 12, dx / cellSize, dy / cellSize, cellSize, count);
					sweep -= sweepStep;
					step--;
				}
				// The edge between the two far corners closes the sector.
				count = collectUniqueTiles(tiles, corners[0] << 12, corners[1] << 12, (corners[2] - corners[0] << 12) / cellSize, (corners[3] - corners[1] << 12) / cellSize, cellSize, count);

				offsets[layer][dir] = new short[count];
				groups[layer][dir] = new byte[count];
				levels[layer][dir] = new byte[count];
				for (int t = 0; t < count; t++) {
					// Stored relative to the layer's anchor cell.
					offsets[layer][dir][t] = (short) (tiles[t] - anchors[layer & 1]);
					// Each pair of directions shares one mapping, and one direction of each pair
					// mirrors the level as 100 - level. Results must fit in a byte.
					switch (dir) {
						case 4:
						case 0:
							row = tiles[t] / mapWidth;
							rowParity = row & 1;
							groups[layer][dir][t] = (byte) (tiles[t] - row * mapWidth << 1);
							if (rowParity == 0) {
								groups[layer][dir][t]--;
							}
							levels[layer][dir][t] = (byte) (tiles[t] / mapWidth);
							if (dir == 4) {
								levels[layer][dir][t] = (byte) (100 - levels[layer][dir][t]);
							}
							break;
						case 6:
						case 2:
							row = tiles[t] / mapWidth;
							rowParity = row & 1;
							groups[layer][dir][t] = (byte) (tiles[t] / mapWidth);
							levels[layer][dir][t] = (byte) (tiles[t] - row * mapWidth << 1);
							if (rowParity == 0) {
								levels[layer][dir][t]--;
							}
							if (dir == 2) {
								levels[layer][dir][t] = (byte) (100 - levels[layer][dir][t]);
							}
							break;
						case 1:
						case 5:
							groups[layer][dir][t] = (byte) cellCol(tiles[t]);
							levels[layer][dir][t] = (byte) layerRowMirror(tiles[t]);
							if (dir == 5) {
								levels[layer][dir][t] = (byte) (100 - levels[layer][dir][t]);
							}
							break;
						case 3:
						case 7:
							groups[layer][dir][t] = (byte) layerRowMirror(tiles[t]);
							levels[layer][dir][t] = (byte) cellCol(tiles[t]);
							if (dir == 3) {
								levels[layer][dir][t] = (byte) (100 - levels[layer][dir][t]);
							}
							break;
					}
				}
			}
		}
	}


  // Sorts every offset list by group, then orders offsets inside each group and
  // renumbers the groups from 0; the number of groups goes to counts[n >> 1][dir].
  private static final void sortTileRows(short[][][] offsets, byte[][][] groups, byte[][][] levels, byte[][] counts)
  {
    int layerCount = offsets.length;
    int dirCount = offsets[0].length;
    for (int n = 0; n < layerCount; n++) {
      for (int dir = 0; dir < dirCount; dir++)
      {
        int size = offsets[n][dir].length;
        for (int first = 0; first < size; first++) {
          // Pass 1 sorts each list by group with an exchange sort. Offsets and levels move with
          // their group so the three arrays stay aligned.
          for (int second = first + 1; second < size; second++) {
            if (groups[n][dir][second] < groups[n][dir][first])
            {
              byte group = groups[n][dir][second];
              groups[n][dir][second] = groups[n][dir][first];
              groups[n][dir][first] = group;
              short offset = offsets[n][dir][second];
              offsets[n][dir][second] = offsets[n][dir][first];
              offsets[n][dir][first] = offset;
              byte level = levels[n][dir][second];
              levels[n][dir][second] = levels[n][dir][first];
              levels[n][dir][first] = level;
            }
          }
        }
      }
    }
    for (int n = 0; n < layerCount; n++) {
      for (int dir = 0; dir < dirCount; dir++)
      {
        int size = offsets[n][dir].length;
        int runLength;
        for (int runStart = 0; runStart < size; runStart += runLength)
        {
          runLength = 0;
          // This is the length of the run of equal groups starting at runStart. It is at least 1, so
          // the outer loop always advances.
          for (int i = runStart; (i < size) && (groups[n][dir][runStart] == groups[n][dir][i]); i++) {
            runLength++;
          }
          int i = 0;
          int a = runStart;
          while (i < runLength)
          {
            int j = i + 1;
            int b = a + 1;
            while (j < runLength)
            {
              // Within a run, lists 0, 1, 6 and 7 put offsets in ascending order and lists 2 to 5
              // in descending order. Any other list index keeps its order.
              switch (dir)
              {
              case 0: 
              case 1: 
              case 6: 
              case 7: 
                if (offsets[n][dir][a] > offsets[n][dir][b])
                {
                  short offset = offsets[n][dir][a];
                  offsets[n][dir][a] = offsets[n][dir][b];
                  offsets[n][dir][b] = offset;
                  byte level = levels[n][dir][a];
                  levels[n][dir][a] = levels[n][dir][b];
                  levels[n][dir][b] = level;
                }
                break;
              case 2: 
              case 3: 
              case 4: 
              case 5: 
                if (offsets[n][dir][b] > offsets[n][dir][a])
                {
                  short offset = offsets[n][dir][a];
                  offsets[n][dir][a] = offsets[n][dir][b];
                  offsets[n][dir][b] = offset;
                  byte level = levels[n][dir][a];
                  levels[n][dir][a] = levels[n][dir][b];
                  levels[n][dir][b] = level;
                }
                break;
              default: 
                break;
              }
              j++;
              b++;
            }
            i++;
            a++;
          }
        }
      }
    }
    for (int n = 0; n < layerCount; n++) {
      for (int dir = 0; dir < dirCount; dir++)
      {
        int size = offsets[n][dir].length;
        int groupCount = 0;
        // Pass 3 renumbers the groups 0, 1, 2 ... in sorted order. Every list needs at least one
        // entry, since entry 0 is read unconditionally.
        byte group = groups[n][dir][0];
        byte number = 0;
        for (byte k = 0; k < size; k++)
        {
          if (groups[n][dir][k] != group)
          {
            group = groups[n][dir][k];
            number++;
            groupCount++;
          }
          groups[n][dir][k] = number;
        }
        // Lists n = 2m and 2m + 1 share counts row m, so the count from the odd n is the one kept.
        byte[] row = counts[(n >> 1)];
        groupCount++;
        row[dir] = ((byte)groupCount);
      }
    }
  }
  
  // Marks every entry whose group lies in [fromGroup, toGroup] and whose level is at least minLevel.
  private static final int markRange(boolean[] marked, byte[] groups, byte[] levels, int fromGroup, int toGroup, int minLevel)
  {
    int group = fromGroup;
    int index = 0;
    int count = 0;
    // fromGroup must occur in groups, or this scan runs off the end. groups must be sorted
    // ascending, as sortTileRows leaves them, for the run-by-run walk below.
    while (groups[index] != fromGroup) {
      index++;
    }
    while (group <= toGroup)
    {
      for (; (index < groups.length) && (groups[index] == group); index++) {
        if (levels[index] >= minLevel)
        {
          marked[index] = true;
          count++;
        }
      }
      group++;
    }
    return count;
  }
  
  private static final void collectNeighbors(int unit, short[] offsets, byte[] groups, byte[] levels, byte groupCount)
  {
    short origin = unitCells[unit];
    int kept = 0;
    byte fromGroup = -1;
    byte toGroup = -1;
    // which half of the map row the origin lies in
    int originSide = origin % mapWidth - (mapWidth >> 1) >>> 31;
    int length;
    short[] cells = new short[length = offsets.length];
    boolean[] blocked = new boolean[length];
    int n = 0;
    int slot = 0;
    while (n < length)
    {
      byte block = 0;
      short cell;
      // Offsets landing before the first cell or past the last are blocked and never counted in
      // kept.
      if ((cell = (short)(origin + offsets[n])) >= 0 && cell < tileFlags.length)
      {
        // This is the same sign-bit test as originSide. With mapWidth 20, column 3 gives 3 - 10 =
        // -7 and so 1, while column 12 gives 0. A cell in the other half blocks, which also stops
        // offsets that wrap onto the next or previous row.
        int side = cell % mapWidth - (mapWidth >> 1) >>> 31;
        cells[slot] = cell;
        short flags;
        // With flag 0x2 set and attribute bit 0x800 clear, the state in the low byte decides: the
        // listed states let the range through and any other state blocks. With 0x800 set the cell
        // does not block by itself.
        if (((flags = (short)tileFlags[cells[slot]]) & 0x2) == 2)
        {
          if ((cellIndex[cells[slot]] & 0x800) != 2048)
          {
            int state = cellIndex[cells[slot]] & 0xFF;
            switch (spriteKinds[state])
            {
            case 4: 
            case 16: 
            case 17: 
            case 18: 
            case 21: 
            case 24: 
            case 28: 
            case 33: 
            case 35: 
            case 36: 
            case 37: 
            case 39: 
            case 40: 
            case 41: 
            case 42: 
            case 45: 
            case 46: 
            case 47: 
            case 48: 
            case 50: 
            case 51: 
            case 53: 
              block = 0;
              break;
            default: 
              block = 1;
              break;
            }
          }
        }
        else if ((flags & 0x10) == 16) {
          block = 1;
        } else if (((flags & 0x8) == 8) && ((flags & 0x1) == 0)) {
          block = 1;
        }
        if (side != originSide) {
          block = 1;
        }
        // A blocking entry also blocks the rest of its group, which is contiguous because
        // sortTileRows sorted the lists. block ends as that run's size, so skip moves n past the
        // group.
        if (block > 0)
        {
          byte group = groups[n];
          int i = n + 1;
          blocked[n] = true;
          for (; (i < length) && (groups[i] == group); i++)
          {
            blocked[i] = true;
            block++;
          }
          slot--;
          byte skip = (byte)(block - 1);
          // Groups up to half of groupCount block every group from 0 to this one; later groups
          // block from this one to groupCount. Either way only entries at or above this entry's
          // level are blocked. With groupCount 6, group 3 covers 0..3 and group 4 covers 4..6.
          if (groups[n] <= groupCount >> 1)
          {
            fromGroup = 0;
            toGroup = groups[n];
          }
          else if (groups[n] > groupCount >> 1)
          {
            fromGroup = groups[n];
            toGroup = groupCount;
          }
          if ((fromGroup != -1) || (toGroup != -1))
          {
            markRange(blocked, groups, levels, fromGroup, toGroup, levels[n]);
            fromGroup = -1;
            toGroup = -1;
          }
          n += skip;
        }
      }
      else
      {
        slot--;
        blocked[n] = true;
      }
      n++;
      slot++;
    }
    // Entries left unblocked are stored as absolute cells, in offset-list order; drawHighlights
    // reads these arrays. They are counted once all are marked, because markRange can also block
    // entries before or after the one being looked at.
    for (int i = 0; i < length; i++) {
      if (!blocked[i]) {
        kept++;
      }
    }
    reachableCells[unit] = new short[kept];
    int next = 0;
    for (int i = 0; i < length; i++) {
      if (!blocked[i])
      {
        reachableCells[unit][next] = ((short)(origin + offsets[i]));
        next++;
      }
    }
  }
  
  private static final void updatePlayerReach()
  {
    // Row parity (0 for even rows, 1 for odd) selects between separate offset tables.
    int parity = unitCells[playerIndex] / mapWidth & 0x1;
    byte facing = unitProps[0][playerIndex];
    int type;
    // A state of 0 or below leaves the player's reachableCells untouched; otherwise it becomes a
    // 0-based table index. The group count is always taken from row 0 of reachCounts.
    if ((type = spriteKinds[unitSprites[playerIndex]]) > 0)
    {
      type--;
      collectNeighbors(playerIndex, reachOffsets[type][parity][facing], reachGroups[type][parity][facing], reachLevels[type][parity][facing], reachCounts[type][0][facing]);
    }
  }
  
  private static final void updateUnitView(int unit)
  {
    int table = unitCells[unit] / mapWidth & 0x1;
    byte facing = unitProps[0][unit];
    // Stance 1 uses tables 2 and 3 in place of 0 and 1, still chosen by row parity.
    if (playerStance == 1) {
      table += 2;
    }
    collectNeighbors(unit, viewOffsets[table][facing], viewGroups[table][facing], viewLevels[table][facing], viewCounts[0][facing]);
  }
  
  private static final void drawIndexedImage(Graphics g, int cell, int image)
  {
    short[] position = new short[2];
    cellToScreen(cell, position);
    // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), the anchor used by every draw in this
    // class.
    g.drawImage(packImages[image], position[0], position[1], 20);
  }
  
  private static final void drawHighlights(Graphics g)
  {
    if (reachableCells == null) {
      return;
    }
    int color = g.getColor();
    for (int unit = 0; unit < entityTotal; unit++)
    {
      if (reachableCells[unit] != null)
      {
        int image;
        if (unit == playerIndex) {
          image = 50;
        } else if (unitProps[9][unit] == 0) {
          image = 49;
        } else {
          image = 48;
        }
        int count = reachableCells[unit].length;
        for (int k = 0; k < count; k++) {
          drawIndexedImage(g, reachableCells[unit][k], image);
        }
      }
    }
    g.setColor(color);
  }
  
  private static final void drawTiles(Graphics g)
  {
    short shiftX = cameraPositions[0][2];
    short shiftY = cameraPositions[1][2];
    Object[] positions = cellGrid.getElementData();
    // A pending shift in cameraPositions[0][2] and [1][2] is applied once by drawing the other buffer
    // offset by it. It is then cleared so the next call does not repeat it.
    if ((shiftX != 0) || (shiftY != 0))
    {
      cameraPositions[0][2] = 0;
      cameraPositions[1][2] = 0;
      g.drawImage(bufferImages[(1 - bufferIndex)], shiftX, shiftY, 20);
    }
    g.translate(-cameraPositions[0][0], -cameraPositions[1][0]);
    for (int i = 0; i < tileUpdateCount; i++)
    {
      int tileFrame = tileFrames[visibleTiles[i]] & 0xFF;
      short[] position = (short[])positions[i];
      // Each tile is clipped to 26 x 14 and the sheet shifted so only frame tileFrame shows; & 0xFF
      // reads the byte as 0..255.
      g.setClip(position[0], position[1], 26, 14);
      g.drawImage(packImages[0], position[0] - frameOffsets[0][0][tileFrame], position[1] - frameOffsets[0][1][tileFrame], 20);
    }
    g.translate(cameraPositions[0][0], cameraPositions[1][0]);
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static final void drawBlinkDigits(Graphics g)
  {
    int x = 35;
    for (int digit = 0; digit < 10; digit++)
    {
      g.setClip(x, 100, 7, 18);
      // There are ten 7 px cells 11 px apart from x 35. The selected digit draws the strip 7 px
      // further left, showing its second 7 px column.
      g.drawImage(backgrounds[2], x - (digit == loadingDigit ? 7 : 0), 100, 20);
      x += 11;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static final void drawScrollableMenu(Graphics g, int index, boolean copyBack)
  {
    if (drawPhase > 0)
    {
      // drawPhase 1 renders the menu once into the other buffer; setting it to 0 first makes the
      // recursive call really draw. Phase 2 then makes later calls only copy that buffer, and with
      // copyBack false nothing is drawn here.
      if (drawPhase == 1)
      {
        drawPhase = 0;
        drawScrollableMenu(bufferGraphics[(1 - index)], index, copyBack);
        drawPhase = 2;
      }
      if (copyBack)
      {
        g.drawImage(bufferImages[(1 - index)], 0, 0, 20);
        return;
      }
    }
    else
    {
      int trackColor = 1380619;
      int thumbColor = 5590077;
      int textX;
      int barX = (textX = (screenWidth - 120 >> 1) - 1) + 120;
      // The 140 px track is split over the scroll positions, and Math.max avoids dividing by zero
      // with 14 lines or fewer. With 24 lines the step is 140 / 10 = 14.
      int step = 140 / Math.max(pageTexts[0].length - 14, 1);
      int thumbY = 54 + scrollOffset * step - 2;
      // On the last position the thumb is pinned to 183 = 52 + 140 - 9, the bottom of the track,
      // because the integer step can fall short of it.
      if (scrollOffset + 14 == pageTexts[0].length) {
        thumbY = 183;
      }
      g.drawImage(backgrounds[1], 0, 0, 20);
      int color = g.getColor();
      g.setColor(trackColor);
      g.fillRect(barX, 52, 4, 140);
      g.setColor(thumbColor);
      g.fillRect(barX, thumbY, 4, 9);
      g.setColor(color);
      int line = scrollOffset;
      for (int row = 0; row < 14; row++)
      {
        if (line < pageTexts[0].length) {
          drawText(g, pageTexts[0][line], textX, 54 + row * 10, 0);
        }
        line++;
      }
      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }
  
  // Draws the glyphs of text (from index 1 on, up to the first negative entry) with font index.
  private static final void drawText(Graphics g, byte[] text, int x, int y, int index)
  {
    // Font 0 is 8 px high with 1 px spacing and font 1 is 14 px with 2 px. Any other index gets
    // clip height 0 and draws nothing.
    int height = 0;
    int spacing = 0;
    switch (index)
    {
    case 0: 
      height = 8;
      spacing = 1;
      break;
    case 1: 
      height = 14;
      spacing = 2;
      break;
    default: 
      break;
    }
    // Entry 0 is not a glyph; drawCredits and drawStatusBar use it as the text's pixel width.
    for (int i = 1; i < text.length; i++)
    {
      if (text[i] < 0) {
        return;
      }
      g.setClip(x, y, glyphWidths[index][text[i]], height);
      g.drawImage(fontImages[index], x - glyphOffsets[index][0][text[i]], y - glyphOffsets[index][1][text[i]], 20);
      x += glyphWidths[index][text[i]] + spacing;
    }
  }
  
  private static final void drawCredits(Graphics g)
  {
    g.drawImage(backgrounds[1], 0, 0, 20);
    for (int line = 0; line < pageTexts[1].length; line++)
    {
      // Each line is centred using the width kept in entry 0, with lines 10 px apart from y 88.
      int x = screenWidth - pageTexts[1][line][0] >> 1;
      drawText(g, pageTexts[1][line], x, 88 + line * 10, 0);
    }
  }
  
  private static final void drawSpriteFrames(Graphics g, ZoneData sprite)
  {
    byte set = spriteKinds[unitSprites[playerIndex]];
    short mode = unitModes[playerIndex];
    int frame;
    int weaponFrame = frame = columnOffsets[unitProps[0][playerIndex]][unitProps[1][playerIndex]];
    int shieldFrame = frame;
    short clipHeight = sprite.height;
    int frameBase = 122;
    int weaponImage = 30;
    int drawShield = 1;
    int plain = 0;
    byte[] yShifts = { 0, 0, 3, 4 };
    // set indexes a four-entry table, so the player's state must be 0..3 here.
    byte yShift = yShifts[set];
    if (playerStance == 1)
    {
      switch (unitProps[1][playerIndex])
      {
      case 3: 
        mode = 8;
        break;
      case 4: 
        mode = 16;
        break;
      default: 
        break;
      }
    }
    else
    {
      switch (unitProps[1][playerIndex])
      {
      case 6: 
        mode = 8;
        break;
      case 7: 
        mode = 16;
        break;
      default: 
        break;
      }
    }
    switch (mode)
    {
    // Modes 8 and 16 drop the shield layer and rebase frame into another table set. In stance 1
    // that is frame - 24 with set + 6, otherwise frame - 48 with set + 3.
    case 8: 
    case 16: 
      if (playerStance == 1)
      {
        frame -= 24;
        weaponFrame = unitProps[0][playerIndex];
        set += 6;
        drawShield = 0;
        frameBase = 442;
        weaponImage = 42;
        yShift = 0;
        break;
      }
      frame -= 48;
      weaponFrame = unitProps[0][playerIndex] + 32;
      set += 3;
      drawShield = 0;
      yShift = 0;
      break;
    case 64: 
    case 128: 
      plain = 1;
      break;
    default: 
      break;
    }
    // In stances 1 to 3 only modes 8 and 16 get layered drawing. Modes 64 and 128 are
    // drawn plainly in every stance.
    switch (playerStance)
    {
    case 1: 
    case 2: 
    case 3: 
      if ((mode != 8) && (mode != 16)) {
        plain = 1;
      }
      break;
    default: 
      break;
    }
    if (plain != 0)
    {
      g.setClip(sprite.x, sprite.y, sprite.width, sprite.height);
      g.drawImage(packImages[sprite.type], sprite.x - sprite.offsetX, sprite.y - sprite.offsetY, 20);
      return;
    }
    // Layers are drawn as weapon (0), body (1), then shield (2), each offset by
    // layerOffsets[set][axis][layer][frame], so later layers cover earlier ones.
    int weaponX = sprite.x + layerOffsets[set][0][0][frame];
    int weaponY = sprite.y + layerOffsets[set][1][0][frame] + yShift;
    g.setClip(weaponX, weaponY, frameTable[0][weaponFrame + frameBase], clipHeight);
    g.drawImage(packImages[weaponImage], weaponX - frameOffsets[(weaponImage - 1)][0][weaponFrame], weaponY, 20);
    int bodyX = sprite.x + layerOffsets[set][0][1][frame];
    int bodyY = sprite.y + layerOffsets[set][1][1][frame] + yShift;
    g.setClip(bodyX, bodyY, sprite.width, sprite.height);
    g.drawImage(packImages[sprite.type], bodyX - sprite.offsetX, bodyY - sprite.offsetY, 20);
    if (drawShield != 0)
    {
      int shieldX = sprite.x + layerOffsets[set][0][2][shieldFrame];
      int shieldY = sprite.y + layerOffsets[set][1][2][shieldFrame] + yShift;
      g.setClip(shieldX, shieldY, frameTable[0][shieldFrame + 82], clipHeight);
      g.drawImage(packImages[29], shieldX - frameOffsets[28][0][shieldFrame], shieldY, 20);
    }
  }
  
  private static final void drawWorld(Graphics g)
  {
    if (drawPhase > 0)
    {
      if (drawPhase == 1)
      {
        drawPhase = 0;
        drawWorld(bufferGraphics[(1 - bufferIndex)]);
        drawPhase = 2;
      }
      g.drawImage(bufferImages[(1 - bufferIndex)], 0, 0, 20);
      return;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(bufferImages[bufferIndex], 0, 0, 20);
    // Sprites and highlights are drawn in world coordinates under this translate. It is undone
    // before the status bar, which uses screen coordinates.
    g.translate(-cameraPositions[0][0], -cameraPositions[1][0]);
    for (int i = 0; i < objectCount; i++)
    {
      ZoneData sprite = (ZoneData)objects[i];
      g.setClip(sprite.x, sprite.y, sprite.width, sprite.height);
      g.drawImage(packImages[sprite.type], sprite.x - sprite.offsetX, sprite.y - sprite.offsetY, 20);
    }
    if (showHighlights)
    {
      // Under the translate, this clip is exactly the visible screen.
      g.setClip(cameraPositions[0][0], cameraPositions[1][0], screenWidth, screenHeight);
      drawHighlights(g);
    }
    for (int i = 0; i < actorCount; i++)
    {
      ZoneData sprite;
      if (((sprite = (ZoneData)actors[i]).state == 4) && (sprite.frame == unitSprites[playerIndex]))
      {
        drawSpriteFrames(g, sprite);
      }
      else
      {
        g.setClip(sprite.x, sprite.y, sprite.width, sprite.height);
        g.drawImage(packImages[sprite.type], sprite.x - sprite.offsetX, sprite.y - sprite.offsetY, 20);
      }
    }
    g.translate(cameraPositions[0][0], cameraPositions[1][0]);
    drawStatusBar(g);
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static void drawStatusBar(Graphics g)
  {
    // With entityHealth null, playerWeapon keeps the last icon index.
    if (entityHealth != null) {
      playerWeapon = spriteKinds[unitSprites[playerIndex]];
    }
    byte iconX = (byte)((65 - packImages[52 + playerWeapon].getWidth() >> 1) + 10);
    int iconY = (14 - packImages[52 + playerWeapon].getHeight() >> 1) + 3 + (screenHeight - 19);
    int barY = screenHeight - 19 + 13;
    byte health;
    if (entityHealth != null) {
      health = entityHealth[playerIndex];
    } else {
      health = 0;
    }
    int barX = 101;
    // health shown as up to six segments
    byte segments;
    // Each segment is worth entityHealthTable[0] / 6 health. With 60, health 25 gives 2 segments, and
    // health 5 gives 0, which is raised to 1 so any health left still shows. entityHealthTable[0] below 6
    // makes the divisor 0.
    if ((segments = (byte)(health / (entityHealthTable[0] / 6))) == 0 && health > 0) {
      segments = 1;
    }
    if (levelIndex == 5 && fontImages != null)
    {
      // encodeRow writes the width into entry 0; the digits start at entry 1.
      byte[] text = { 0, 56, 67, 56, 56, 67, 56, 56 };
      if (phase == 4) {
        updateDeadline();
      }
      formatTimeDigits(text, 1, deadline);
      encodeRow(text, 0, 1);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(13369344);
      // The red box sits 5 px from the right edge, with a 1 px border around a black fill and a 2
      // px text inset.
      g.fillRect(screenWidth - 5 - 4 - text[0], 5, text[0] + 4, 12);
      g.setColor(0);
      g.fillRect(screenWidth - 5 - 3 - text[0], 6, text[0] + 2, 10);
      drawText(g, text, screenWidth - 5 - 2 - text[0], 7, 0);
    }
    g.setClip(0, screenHeight - 19, screenWidth, 19);
    g.drawImage(packImages[51], 0, screenHeight - 19, 20);
    g.drawImage(packImages[52 + playerWeapon], iconX, iconY, 20);
    int color = g.getColor();
    g.setColor(4817680);
    // Filled segments come first, then red ones up to six, each 7 px wide on an 11 px pitch from x
    // 101.
    for (byte i = 0; i < segments; i++)
    {
      g.fillRect(barX, barY, 7, 2);
      barX += 11;
    }
    g.setColor(16711680);
    for (byte i = segments; i < 6; i++)
    {
      g.fillRect(barX, barY, 7, 2);
      barX += 11;
    }
    g.setColor(color);
  }
  
  public final void paint(Graphics g)
  {
    // Bit 0x2 draws the world and bit 0x1 the frame; with both set the frame is painted over the
    // world. Phase 4 clears drawPhase so the cached world image is never reused.
    if ((nextState & 0x2) == 2)
    {
      if (phase == 4) {
        drawPhase = 0;
      }
      drawWorld(g);
    }
    if ((nextState & 0x1) == 1) {
      paintFrame(g);
    }
  }

    /**
     * Marks or clears a block of w by h cells starting at cell, on a grid where odd and even rows
     * use different neighbour offsets. The outer loop steps with offset column 2 and the inner
     * loop with column 3. Parity starts from the row of cell and is toggled after every step, not
     * recomputed, so each step is expected to move exactly one row.
     */
    private static void markTiles(short cell, short flag, byte w, byte h, boolean set) {
        int stepParity;
        int parity = stepParity = cell / mapWidth & 1;
        short first = cell;
        short corner = 0;
        // Every cell gets flag with bit 0x100 set. Clearing that bit on the first cell afterwards
        // leaves it as the only cell holding the bare flag.
        int idx = (flag | 256);
        for (int y = 0; y < w; y++) {
            short x = cell;
            int cellParity = parity;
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
                    corner = x;
                }
                x += neighbourOffsets[cellParity][3];
                cellParity = 1 - cellParity;
            }
            cell += neighbourOffsets[stepParity][2];
            stepParity = 1 - stepParity;
        }
        cellIndex[first] = (short)(cellIndex[first] & 0xFFFFFEFF);
        if (set) {
            // The first cell now holds the bare flag, which serves as the index into doorSprites.
            int sprite = doorSprites[cellIndex[first]];
            spriteBounds[0][sprite] = (short)layerRowMirror(corner);
            spriteBounds[1][sprite] = (short)layerRowMirror(first);
            spriteBounds[2][sprite] = (short)cellCol(first);
            spriteBounds[3][sprite] = (short)cellCol(corner);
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
        short first = cell;
        int collect = mode == 2 ? 1 : 0;
        int idx = (flag | 256);
        buf[0] = (short)cell;
        for (int y = 0; y < w; y++) {
            short x = cell;
            int cellParity = parity;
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
                x += neighbourOffsets[cellParity][3];
                cellParity = 1 - cellParity;
            }
            cell += neighbourOffsets[stepParity][2];
            stepParity = 1 - stepParity;
        }
        cellIndex[first] = (short)(cellIndex[first] & 0xFFFFFEFF);
    }

    private static final void clearVisited() {
        int n = entityFlags.length;
        for (int i = 0; i < n; i++) entityFlags[i] = -1;
    }

    private static final void applyPendingLoad() {
        if (menuLoadPending) {
            if (openRecordStore(false)) { cursor = 1; }
            loadImages();
            loadFontImages(true);
            menuLoadPending = false;
            // Sets bits 2 and 16, which paintFrame reads as the menu layer group and the selection
            // screen.
            actionFlags |= 18;
        }
    }

    private static final void paintIntro(Graphics g) {
        if (introImages != null) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(introImages[0], introX1, introY1, Graphics.LEFT | Graphics.TOP, 0);
            dg.drawImage(introImages[1], introX2, introY2, Graphics.LEFT | Graphics.TOP, 0);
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
            drawWorld(bufferGraphics[bufferIndex]);
            drawPhase = 2;
            unloadWorldData();
            loadImages();
            loadMenuTexts();
            loadResultTexts();
            formatTimeDigits(resultTexts[resultTexts.length - 1], 12, -1);
            writeCounterDigits();
            renderFrame(true, captions[captions.length - 2]);
            cursor = 0;
            nextState = 19;
            // Bit 128 shows the strip layer. slideFlags 2 hands control to the opening branch of
            // updateSlide.
            actionFlags = 128 | 2;
            eventTimer = 0;
            slideFlags = 2;
        }
    }

    /**
     * In slideFlags, bit 1 drives the closing slide, bit 2 the opening slide, and bit 16 marks that
     * the slide is in progress. Each frame moves the two bands in layout by 5 pixels. slideDone is
     * set for one call when a slide ends and then triggers the state change.
     */
    private static final void updateSlide() {
        if (slideDone > 0) {
            slideDone = 0;
        }
        if ((slideFlags & 1) == 1) {
            if ((slideFlags & 16) == 16) {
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
                        outcome = 0;
                        slideFlags = 0;
                        layout[0][5] = 0;
                        // Restores the resting band geometry: tops 0, heights 93 and 94.
                        layout[1][5] = 93;
                        layout[0][6] = 0;
                        layout[1][6] = 94;
                        return;
                    } else {
                        slideFlags &= 0xFFFFFFEF;
                        actionFlags &= 0xFFFFFFEF;
                        actionFlags |= 128;
                        actionFlags &= 0xFFFFFEFF;
                    }
                }
            } else if (fadeState == 0) {
                stepFade();
            } else if (fadeState == 1) {
                slideDone = 1;
            }
            if (slideDone > 0) {
                slideFlags = 0;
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
                        if (outcome == 1 && levelIndex == 5) levelIndex = 6;
                        break;
                }
                drawPhase = 0;
            }
        } else if ((slideFlags & 2) == 2) {
            if ((slideFlags & 16) == 16) {
                layout[0][5] -= 5;
                layout[1][5] += 5;
                layout[0][6] += 5;
                layout[1][6] += 5;
                if (layout[0][5] <= 0) {
                    slideDone = 1;
                    // In phase 2 the opening is not finished until the first band is also back
                    // at its full height of 93.
                    if (phase == 2 && layout[1][5] < 93) {
                        slideDone = 0;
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
                            slideFlags = 18;
                            // Starts the bands collapsed, with height 0 and tops at 93 and -94, so
                            // the opening slide grows them back.
                            layout[1][5] = 0;
                            layout[0][5] = 93;
                            layout[1][6] = 0;
                            layout[0][6] = -94;
                        } else {
                            actionFlags = 1024 | 16 | 2;
                            nextState = 121;
                            slideFlags = 17;
                        }
                        break;
                    case 61:
                        layout[0][5] = 0;
                        layout[1][5] = 93;
                        layout[0][6] = 0;
                        layout[1][6] = 94;
                        animStep = -1;
                        // Keeps only bit 4 of cursor, moved down to bit 0.
                        cursor = (byte)(cursor >> 4 & 0x1);
                        actionFlags = 256 + 2;
                        nextState = 29;
                        loadProgress = 2;
                        loadingDigit = 0;
                        // Loading runs on its own thread with instance as the Runnable. The return
                        // skips setting bit 16, so no slide starts.
                        loaderThread = new Thread(instance);
                        loaderThread.start();
                        return;
                }
                actionFlags &= 0xFFFFFF7F;
                slideFlags |= 16;
            }
            if (slideDone > 0) {
                slideFlags = 0;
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
                        slideFlags = 1;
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
        int top1 = layout[0][5];
        // Heights shrink by 5 per frame and can go below zero, for example 93 reaches -2 after 19
        // steps, so they are clamped to 0.
        int height1 = Math.max(layout[1][5], 0);
        int top2 = layout[0][6];
        int height2 = Math.max(layout[1][6], 0);
        int top3 = layout[1][3];
        int height3 = layout[1][2];
        g.setClip(0, top1, screenWidth, height1);
        g.drawImage(img, 0, top1, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, layout[1][4], screenWidth, height2);
        g.drawImage(img, 0, top2, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, top3, screenWidth, height3);
        g.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    private static final void paintTitle(Graphics g) {
        int idx = cursor & 0x7;
        g.drawImage(backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        drawSplitImage(g, backgrounds[1]);
        g.setClip(0, layout[1][3], screenWidth, layout[1][2]);
        g.drawImage(backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // The shift binds looser than the minus, so this centres within 118 pixels starting at x
        // 30. A text width of 40 gives 30 + 39 = 69.
        drawText(g, captions[idx], 30 + (118 - captions[idx][0] >> 1), 102, 1);
    }

    private static final void paintStage(Graphics g) {
        // Phase 3 composes the screen once into bufferImages[1] and then drops backgrounds 0, 1
        // and 3 to free memory. Setting phase to 4 means every later call only redraws from that
        // buffer.
        if (phase >= 3) {
            byte saved = drawPhase;
            drawPhase = phase == 3 ? (byte)1 : (byte)2;
            if (drawPhase == 1) {
                drawScrollableMenu(g, 0, false);
                bufferGraphics[1].setClip(0, layout[1][3], screenWidth, layout[1][2]);
                bufferGraphics[1].drawImage(backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bufferImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                loadFontImages(false);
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
        g.setClip(0, layout[1][3], screenWidth, layout[1][2]);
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
                int idx = cursor & 0x7;
                g.drawImage(backgrounds[1], 0, 0, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < 2; i++) {
                    drawText(g, menuEntries[i], 45, y, 0);
                    if (idx == i) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        DirectUtils.getDirectGraphics(g).drawImage(backgrounds[3], 33, y, Graphics.LEFT | Graphics.TOP, 0);
                    }
                    y += 13;
                }
            }
        } else {
            drawScrollableMenu(g, bufferIndex, true);
        }
    }

    private static final void paintResult(Graphics g) {
        int idx = captions.length - 2;
        drawSplitImage(g, backgrounds[1]);
        g.setClip(0, layout[1][3], screenWidth, layout[1][2]);
        g.drawImage(backgrounds[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        int x = 30 + (118 - captions[idx][0] >> 1);
        drawText(g, captions[idx], x, 102, 1);
    }

    private static final int centerOffset(int w) {
        // For example, a 176-wide screen and a width of 60 give 58.
        return screenWidth - w >> 1;
    }

    private static final void paintOptions(Graphics g) {
        int idx = cursor & 0x7;
        g.drawImage(backgrounds[1], 0, 0, Graphics.LEFT | Graphics.TOP);
        if (nextState == 17) {
            int x;
            if (outcome == 1) {
                x = centerOffset(resultTexts[0][0]);
                drawText(g, resultTexts[0], x, 0x41, 0);
                if (levelIndex == 6) {
                    x = centerOffset(resultTexts[2][0]);
                    drawText(g, resultTexts[2], x, 0x50, 0);
                    x = centerOffset(resultTexts[5][0]);
                    drawText(g, resultTexts[5], x, 0x64, 0);
                } else {
                    x = centerOffset(resultTexts[6][0]);
                    drawText(g, resultTexts[6], x, 0x50, 0);
                    x = centerOffset(resultTexts[4][0]);
                    drawText(g, resultTexts[4], x, 0x64, 0);
                    x = centerOffset(resultTexts[5][0]);
                    drawText(g, resultTexts[5], x, 0x6E, 0);
                }
            } else {
                x = centerOffset(resultTexts[1][0]);
                drawText(g, resultTexts[1], x, 0x41, 0);
                x = centerOffset(resultTexts[3][0]);
                drawText(g, resultTexts[3], x, 0x64, 0);
                x = centerOffset(resultTexts[5][0]);
                drawText(g, resultTexts[5], x, 0x6E, 0);
            }
            x = centerOffset(resultTexts[7][0]);
            drawText(g, resultTexts[7], x, 0x86, 0);
            x = centerOffset(resultTexts[8][0]);
            drawText(g, resultTexts[8], x, 0xA0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            DirectUtils.getDirectGraphics(g).drawImage(backgrounds[3], 30, 100 + idx * 10, Graphics.LEFT | Graphics.TOP, 0);
        }
    }

    private static final void paintSelection(Graphics g) {
        int idx = cursor & 0x7;
        drawSplitImage(g, backgrounds[0]);
        if (loadProgress < 0) {
            int x = 30 + (118 - captions[idx][0] >> 1);
            drawText(g, captions[idx], x, 102, 1);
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
            drawScrollableMenu(g, bufferIndex, true);
        }
        if ((actionFlags & 8) == 8) {
            drawCredits(g);
        }
        if ((actionFlags & 2) == 2) {
            if ((actionFlags & 64) == 64) paintMainMenu(g, true);
            if ((actionFlags & 256) == 256) paintStage(g);
            if ((actionFlags & 512) == 512) paintResult(g);
            if ((actionFlags & 32) == 32) paintOptions(g);
            if ((actionFlags & 16) == 16) paintSelection(g);
            if ((actionFlags & 1024) == 1024) paintTitle(g);
            if ((actionFlags & 128) == 128) paintStrip(g);
            if (loadProgress >= 0) drawBlinkDigits(g);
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
        if (fontImages == null) loadFontImages(true);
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
            backgrounds[i] = (Image)buildImage(pixels[i], pal, (i == 3 ? 2 : 4), w[i], h[i]);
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
        introOffset += 5;
        if (introOffset > screenHeight >> 1) {
            clearIntroImages();
            System.gc();
            createBuffers(2);
            introOffset = 0;
            actionFlags = 2 | 16;
            nextState = 0x1;
        }
    }

    private static void paintStrip(Graphics g) {
        g.setClip(0, layout[1][3], layout[0][2], layout[1][2]);
        // Reads a 176 by 33 block of 16-bit pixels in DirectGraphics 4444 format, so the selected
        // buffer must be a short[] of at least 5808 entries.
        DirectUtils.getDirectGraphics(g).drawPixels((short[])fadeBuffers[fadeBufferIndex], true, 0, 176, 0, layout[1][3], 176, 33, 0, 4444);
    }

    private static final void detectSoundSupport() {
        GameScreen.soundSupported = false;
        try {
            // Sound stays off unless the media Player class can be resolved.
            Class cls = Class.forName("javax.microedition.media.Player");
            if (cls != null) GameScreen.soundSupported = true;
        } catch (Exception exception) {
            // no media API on this device: sound stays off
        }
    }

    private static final void loadSounds() {
        DataInputStream dis = null;
        if (GameScreen.soundSupported) {
            try {
                soundClips = new ByteArrayInputStream[2];
                // soundLengths holds the exact byte lengths of /0.amr and /1.amr only while they
                // are read, and is then set to null.
                soundLengths = new int[]{4423, 8292};
                for (int i = 0; i < 2; i++) {
                    // An exception ends the whole loop, so clips after a failing one stay null.
                    try {
                        dis = openResource(new StringBuffer().append("/").append(i).append(".amr").toString());
                        byte[] buf = new byte[soundLengths[i]];
                        dis.readFully(buf);
                        soundClips[i] = new ByteArrayInputStream(buf);
                    }
                    finally {
                        dis.close();
                    }
                }
                soundLengths = null;
            } catch (Exception exception) {
                // sounds that cannot be loaded are left out
            }
        }
    }

    private static final void playSound(int id) {
        if (GameScreen.soundSupported && GameScreen.soundEnabled) {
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
    // What loadGameData loaded; leaving play may call this twice
    private static final void unloadWorldData() {
        packImages = null;
        frameOffsets = null;
        anchorTable = null;
        layerOffsets = null;
        System.gc();
    }

    // The menu's images and fonts, which loadImages loads again on the way back
    private static final void clearOverlayImages() {
        backgrounds = null;
        fontImages = null;
    }

    // The result texts, which loadResultTexts reads again when a level ends
    private static final void clearLevelData() {
        resultTexts = null;
    }

    // The menu that the player comes back to opens on its first entry
    private static final void resetRound() {
        cursor = 0;
        phase = 0;
    }

    // Level 5's time limit, in seconds of level time (playSeconds plus the running time)
    private static final void updateDeadline() {
        if (levelIndex == 5) deadline = TIME_LIMIT;
    }

    // After a saved game is read: each entity in the cell list and bounds of its saved cell, and
    // each door slid again from its closed cells through the steps that brought it to its saved
    // step (a closing door went up to step 7 first), so that each cell it left holds what
    // moveDoors left there. The entities' own cell marks are put back last.
    private static final void initEntities() {
        short[] marks = new short[entityTotal];
        for (short e = 0; e < entityTotal; e++) {
            for (short list = 0; list < cellLists.length; list++) {
                removeFromCell(list, e | 4096);
            }
            unitProps[5][e] = addToCell(unitCells[e], (short) (e | 4096));
            updateCellBounds(e);
            marks[e] = cellIndex[unitCells[e]];
        }
        for (short i = 0; i < doorCount; i++) {
            int step = doorStates[i] & 7, state = doorStates[i] >> 3 & 3;
            short at = doorOrigins[i];
            for (int s = 1; s <= (state == 2 ? 14 - step : state == 1 ? step : 0); s++) {
                short next = doorCell(i, spriteKinds[doorSprites[i]], s < 8 ? s : 14 - s);
                if (next != at) {
                    markDoor(i, at, false);
                    markDoor(i, at = next, true);
                }
            }
        }
        for (short e = 0; e < entityTotal; e++) {
            cellIndex[unitCells[e]] = marks[e];
        }
    }

    // A door's cells from cell, in the sizes that moveDoors moves it by
    private static final void markDoor(short i, short cell, boolean set) {
        byte kind = spriteKinds[doorSprites[i]];
        markTiles(cell, i, (byte) (kind == 0 ? 1 : kind < 3 ? 3 : 2), (byte) (kind == 0 ? 2 : 1), set);
    }

    // The camera as saved: its cell, the visible cell lists, and a whole redraw on the next frame
    private static final void initView() {
        locateCamera();
        updateSlots();
        cameraPositions[0][1] = cameraPositions[1][1] = -1;
    }

    // The per-level values that the play loop reads as soon as a level starts
    private static final void resetState() {
        playSeconds = 0;
        eventTimer = 0;
        outcome = 0;
        goalStage = -1;
        lastSighting = -1;
        healTimer = -1;
        playerStance = 0;
        score = 0;
        keyBits = 0;
        releasedKeys = 0;
        cheatIndex = 0;
    }

    private static final void clearLevelArrays() {
        tileFlags = tileFrames = walkable = spriteKinds = entityFlags = entityHealth = pathSteps = null;
        savedPathSteps = doorStates = null;
        cellIndex = unitSprites = unitCells = unitModes = returnCells = doorSprites = doorOrigins = doorCells = null;
        cellLists = spritePositions = spriteBounds = reachableCells = lineTable = cellGroups = null;
        unitProps = paths = savedPaths = frameIndexes = viewCounts = null;
        reachOffsets = null;
        reachGroups = reachLevels = null;
        reachCounts = viewGroups = viewLevels = null;
        viewOffsets = null;
    }

    // The world's sprite images and their frame tables
    private static final void loadGameData() {
        packImages = new Image[56];
        try {
            DataInputStream ds = openResource("/w.s");
            ds.skipBytes(1);
            for (int i = 0; i < packImages.length; i++) {
                packImages[i] = readImage(ds, true);
            }
            ds.close();
        } catch (Exception e) {
        }
        frameOffsets = new short[56][][];
        readArray("/g.b", null, (byte) 0, (byte) 0, frameOffsets, (short) 0);
        anchorTable = new byte[16][];
        readArray("/a.b", null, (byte) 0, (byte) 0, anchorTable, (short) 0);
        layerOffsets = new byte[10][][][];
        readArray("/r.b", null, (byte) 0, (byte) 0, layerOffsets, (short) 0);
    }

    /**
     * Reads a level: row 0 holds the map size, the player's entity and level 1's lamp cell; row 1
     * a tile frame and flags per tile; then objects (kind, cell, width, height; a width of 0 is a
     * door's object), entities (cell, facing), doors (object, cell, door state) and layers (cell,
     * two frames). Sprite ids run objects, entities, then layers.
     */
    private static final void loadLevel(String name) {
        short[][] level = new short[6][];
        readArray(name, null, (byte) 0, (byte) 0, level, (short) 0);
        mapWidth = level[0][0];
        mapHeight = level[0][1];
        playerIndex = level[0][2];
        deadline = level[0][3];
        int tiles = mapWidth * mapHeight;
        tileFlags = new byte[tiles];
        tileFrames = new byte[tiles];
        walkable = new byte[tiles];
        cellIndex = new short[tiles];
        for (int i = 0; i < tiles; i++) {
            tileFrames[i] = (byte) level[1][i];
            tileFlags[i] = (byte) (level[1][i] >> 8);
            walkable[i] = (byte) ((tileFlags[i] & 8) == 8 ? 0 : 1);
            cellIndex[i] = -1;
        }
        short w = mapWidth;
        neighbourOffsets[0] = new byte[] { (byte) (w - 1), (byte) (-w - 1), (byte) -w, (byte) w };
        neighbourOffsets[1] = new byte[] { (byte) w, (byte) -w, (byte) (1 - w), (byte) (w + 1) };
        // Door steps by kind, for a door on an even row: the number of cells it has slid along
        // its direction (a neighbourOffsets column) at each of its eight steps.
        byte[] slide = { 1, 2, 2, 0, 2 };
        byte[][] reach = { { 0, 0, 0, 0, 0, 1, 1, 2 }, { 0, 0, 0, 1, 1, 2, 2, 3 } };
        for (int kind = 0; kind < 5; kind++) {
            for (int step = 0; step < 8; step++) {
                int offset = 0;
                for (int n = 0; n < reach[kind == 1 || kind == 2 ? 1 : 0][step]; n++) {
                    offset += neighbourOffsets[n & 1][slide[kind]];
                }
                moveOffsets[kind][step] = (short) offset;
            }
        }
        objectTotal = (short) (level[2].length >> 2);
        entityTotal = (short) (level[3].length >> 1);
        doorCount = (short) (level[4].length / 3);
        int layers = level[5].length / 3;
        int ids = objectTotal + entityTotal + layers;
        spriteKinds = new byte[ids];
        entityFlags = new byte[ids];
        spritePositions = new short[2][ids];
        spriteBounds = new short[4][ids];
        initGrid();
        short[] pos = new short[2];
        short[] corners = new short[4];
        for (int id = 0; id < objectTotal; id++) {
            short cell = level[2][(id << 2) + 1];
            byte width = (byte) level[2][(id << 2) + 2];
            spriteKinds[id] = (byte) level[2][id << 2];
            cellToScreen(cell, pos);
            // The sprite stands on its first cell, its 20 px frame ending at the tile's foot.
            spritePositions[0][id] = pos[0];
            spritePositions[1][id] = (short) (pos[1] - 6);
            if (width > 0) {
                collectTiles(cell, (short) id, width, (byte) level[2][(id << 2) + 3], corners, (byte) 2);
                spriteBounds[0][id] = (short) layerRowMirror(corners[2]);
                spriteBounds[1][id] = (short) layerRowMirror(cell);
                spriteBounds[2][id] = (short) cellCol(cell);
                spriteBounds[3][id] = (short) cellCol(corners[2]);
                addToCell(cell, (short) (2048 | id));
            }
        }
        unitSprites = new short[entityTotal];
        unitCells = new short[entityTotal];
        unitModes = new short[entityTotal];
        returnCells = new short[entityTotal];
        entityHealth = new byte[entityTotal];
        pathSteps = new byte[entityTotal];
        savedPathSteps = new byte[entityTotal];
        paths = new byte[entityTotal][];
        savedPaths = new byte[entityTotal][];
        reachableCells = new short[entityTotal][];
        unitProps = new byte[10][entityTotal];
        enemiesLeft = entityTotal - 1;
        for (int e = 0; e < entityTotal; e++) {
            short cell = level[3][e << 1];
            unitSprites[e] = (short) (objectTotal + e);
            unitCells[e] = cell;
            entityHealth[e] = entityHealthTable[e == playerIndex ? 0 : 1];
            returnCells[e] = -1;
            savedPathSteps[e] = -1;
            unitProps[0][e] = (byte) level[3][(e << 1) + 1];
            unitProps[1][e] = 4;
            unitProps[2][e] = unitProps[3][e] = unitProps[6][e] = unitProps[7][e] = -1;
            tileFlags[cell] |= 4;
            cellIndex[cell] = (short) e;
            updateCellBounds((short) e);
            unitProps[5][e] = addToCell(cell, (short) (e | 4096));
            cellToScreen(cell, pos);
            spritePositions[0][unitSprites[e]] = (short) (pos[0] + 13);
            spritePositions[1][unitSprites[e]] = (short) (pos[1] + 7);
        }
        doorSprites = new short[doorCount];
        doorOrigins = new short[doorCount];
        doorCells = new short[doorCount];
        doorStates = new byte[doorCount];
        for (int i = 0; i < doorCount; i++) {
            doorSprites[i] = level[4][i * 3];
            doorOrigins[i] = doorCells[i] = level[4][i * 3 + 1];
            doorStates[i] = (byte) level[4][i * 3 + 2];
            markDoor((short) i, doorOrigins[i], true);
            addToCell(doorOrigins[i], (short) (16384 | i));
        }
        frameIndexes = new byte[2][layers];
        lineTable = new short[4][layers];
        for (int i = 0; i < layers; i++) {
            short cell = level[5][i * 3];
            int id = objectTotal + entityTotal + i;
            frameIndexes[0][i] = (byte) level[5][i * 3 + 1];
            frameIndexes[1][i] = (byte) level[5][i * 3 + 2];
            cellToScreen(cell, pos);
            lineTable[0][i] = lineTable[2][i] = pos[0];
            lineTable[1][i] = lineTable[3][i] = (short) (pos[1] - 6);
            spriteBounds[0][id] = spriteBounds[1][id] = (short) layerRowMirror(cell);
            spriteBounds[2][id] = spriteBounds[3][id] = (short) cellCol(cell);
            addToCell(cell, (short) (8192 | i));
        }
        // Group slots, all free for the bodies that come to lie on a cell
        activeCount = 0;
        cellGroups = new short[entityTotal][];
        reachOffsets = new short[3][2][8][];
        reachGroups = new byte[3][2][8][];
        reachLevels = new byte[3][2][8][];
        reachCounts = new byte[3][1][8];
        viewOffsets = new short[4][8][];
        viewGroups = new byte[4][8][];
        viewLevels = new byte[4][8][];
        viewCounts = new byte[2][8];
        buildReachTables();
        buildViewTables();
        // The camera centres on the player inside the map; -1 as its previous position makes the
        // first frame collect the whole view.
        playerCell = unitCells[playerIndex];
        playerPos[0][0] = spritePositions[0][unitSprites[playerIndex]];
        playerPos[1][0] = spritePositions[1][unitSprites[playerIndex]];
        // The view's top-left stays on the first whole row and column: above row 0 or left of
        // the odd rows, tileIndex would give a cell outside the map.
        viewBounds[0] = 14;
        viewBounds[1] = 7;
        viewBounds[2] = (short) (mapWidth * 28 + 14);
        viewBounds[3] = (short) (mapHeight * 7 + 7);
        cameraPositions[0][0] = (short) Math.max(viewBounds[0], Math.min(playerPos[0][0] - (screenWidth >> 1), viewBounds[2] - screenWidth));
        cameraPositions[1][0] = (short) Math.max(viewBounds[1], Math.min(playerPos[1][0] - (screenHeight >> 1), viewBounds[3] - screenHeight));
        cameraPositions[0][1] = cameraPositions[1][1] = -1;
        cameraPositions[0][2] = cameraPositions[1][2] = 0;
        tileBox[0] = (short) (cameraPositions[0][0] - 52);
        tileBox[1] = (short) (cameraPositions[1][0] - 14);
        locateCamera();
        updateSlots();
        updateDeadline();
    }
}

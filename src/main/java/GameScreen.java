import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static byte[] dataBytes;
	private static byte gameState = 0;
	private static byte[] flagBytes;
	private static short[][] shortGrid;
	private static byte modeByte;
	private static byte stepByte;
	private static short mapWidth;
	private static short mapHeight;
	private static short screenWidth;
	private static short screenHeight;
	private static byte[][] byteRows;
	private static short[][] pointRows;
	private static short[][] rectRows;
	private static short[][] valueRows;
	private static short[] shortValues;
	private static byte[] stateBytes;
	private static short shortCounter;
	private static byte[] countBytes;
	private static short[][][][] shortFrames;
	private static byte[][][][] byteFrames;
	private static byte[][][][] animFrames;
	private static byte[][][] byteLayers;
	private static short[][][] shortLayers;
	private static byte[][][] spriteLayers;
	private static byte[][][] animLayers;
	private static byte[][] spriteRows;
	private static short[][] offsetRows;
	private static short[][] directionVectors;
	private static short[] xValues;
	private static short[] yValues;
	private static byte[][] animRoutes;
	private static short[] widthValues;
	private static byte[][] entityModes;
	private static byte[] entityStates;
	private static byte[][] entityAuxValues;
	private static byte[] pathDirectionTable;
	private static byte[][] neighbourOffsets;
	private static byte[][] entityIndexes;
	private static byte[] entityHealthTable;
	private static short shortIndex;
	private static byte[] typeBytes;
	private static int timerValue;
	private static int limitValue;
	private static short[] startValues;
	private static short[] endValues;
	private static short[] stepValues;
	private static byte[] indexBytes;
	private static short[][] moveOffsets;
	private static short cursorValue;
	private static short[] collisionMap;
	private static short[] hitMap;
	private static short[] viewBounds;
	private static short[][] cursorPos;
	private static short[][] cameraPositions;
	private static short[] ammo;
	private static int posValue;
	private static int sizeValue;
	private static byte kindByte;
	private static byte[][] rotations;
	private static short selectedValue;
	private static short playerIndex;
	private static short[] buttonIds;
	private static int offsetX;
	private static int offsetY;
	private static short[] heights;
	private static byte[][] frameTable;
	private static short[][][] pathTables;
	private static byte[][] tileRows;
	private static byte[][][][] layerFrames;
	private static byte[][] anchorIndex;
	private static byte[][] columnOffsets;
	private static int loadProgress = -1;
	private static byte phaseByte;
	private static byte[][] mapTexts;
	private static byte cs;
	private static byte cs2;
	private static short scrollX;
	private static short scrollY;
	private static short scrollStep;
	private static short[][] layout;
	private static byte[][] dialogLines;
	private static byte[][][] objectData;
	private static byte[] textBytes;
	private static byte[][][] boardCells;
	private static byte mapIndex;
	private static byte textIndex;
	private static byte[][] frameData;
	private static byte textCount;
	private static RecordStore recordStore;
	private static String str;
	private static int nextGameState;
	private static int actionFlags;
	private static byte menuIndex;
	private static byte menuCount;
	private static byte optionIndex;
	private static byte levelIndex;
	private static byte stageIndex;
	private static byte pageIndex;
	private static byte eventTimer;
	private static Image[] bufferImages;
	private static Graphics[] bufferGraphics;
	private static byte imageIndex;
	private static Image[] backgrounds;
	private static Image[] spriteImages;
	private static Image[] iconImages;
	private static Image[] logoImages;
	private static Thread gameThread;
	private static Thread gameThread2;
	private static GameScreen instance;
	private static boolean running;
	private static int[] timeValues;
	private static long lastFrameTime;
	private static byte[] mapRle;
	private static ActorList mainGrid;
	private static ActorList smallGrid;
	private static ActorList cellGrid;
	private static Object[] dataCache;
	private static Object[] imageCache;
	private static short introX1 = 0;
	private static short introY1 = 0;
	private static short introX2 = 0;
	private static short introY2 = 0;
	private static short endX = 0;
	private static byte[][] levelInfo;
	private static boolean reloadSound;
	private static byte bufferIndex2;
	private static Object[] buffers;
	private static int tileCount;
	private static int animStep;
	private static byte[][] shuffleTable;
	private static boolean fadingIn;
	private static byte fadeState = 0;
	public static int sharedState = 0;
	public static boolean sharedFlag;
	private static short[][] pointTable;
	private static int itemCount = 0;
	private static short[] itemValues;
	private static short selectedItem = -1;
	private static byte itemState = 0;
	private static byte[] moveDx;
	private static byte directionByte;
	private static short queueTail;
	private static short queueFront;
	private static byte[] costMap;
	private static byte[] walkable;
	private static short[] queue;
	private static short currentNode;
	private static boolean optionEnabled;
	private static boolean visible = true;
	private static Object currentPlayer;
	private static ByteArrayInputStream[] dataStreams;
	private static int[] intTable;
	private static byte activeIndex = -1;
	private static short totalValue;
	private static int keyState;
	private static byte[] cheatBuffer;
	private static byte inputIndex;
	private static boolean paused;
	private static Image frame;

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
	private static void computePath(int startPos, int targetPos, int type) {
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

		while (pollNode() == true) {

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
		costMap = (byte[])(null);
		queue = (short[])(null);

		System.gc();

		aux[0] = (short) startPos;

		// When animRoutes[9][type] is 0, the current route and its position are kept before being
		// replaced.
		if (animRoutes[9][type] == 0) {
			entityAuxValues[type] = entityModes[type];
			pathDirectionTable[type] = entityStates[type];
		}

		entityModes[type] = new byte[aux.length];

		// Each entry holds the index difference between consecutive path cells, so cells 40 then
		// 41 store 1.
		for (int i = aux.length - 1; i > 0; i--) {
			entityModes[type][i] = (byte) (aux[i] - aux[i - 1]);
		}

		// Entry 0 is -1 and the position resets to 0, so following starts from the beginning.
		entityModes[type][0] = -1;
		entityStates[type] = 0;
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
		timeValues[1] = (int)(timeValues[0]); 
		timeValues[2] = (int)(timeValues[0]);
		timeValues[3] = (int)(timeValues[0]); 
		mainGrid = new ActorList(60, 20);
		smallGrid = new ActorList(15, 10);
		setFullScreenMode(true);
		bufferIndex2 = 1;
		str = "DM_aZone";
		if (openRecordStore(false)) {
			closeRecordStore();
			loadState();
		}
				
		loadSprites();
		initTables();
		// This fills dialogLines, which encodeRow reads, so any row width encoding must come after
		// it.
		loadTables();
		loadLevelData();
		initShuffle();
		detectSoundSupport();
		loadSounds();
		initSizes();
		
		playerIndex = -1;
		eventTimer = 15;
		reloadSound = true;
		actionFlags = 1;
		nextGameState = 5;
	}
	
	public static void start2() {
		running = true;
		gameThread = new Thread(instance);
		gameThread.start();
	}
	
	public static void stop2() {
		running = false;
	}
	
	public static void resume() {
		// This sets paused and redraws at once when nextGameState is 2.
		paused = true;
		if (nextGameState == 2) {
			refreshScreen();
		}
	}
		
	private static final void initTables() {
		buttonIds = new short[] { -1, -1, -1, -1, };
		viewBounds = new short[4];
		cameraPositions = new short[2][3];
		collisionMap = new short[4];
		ammo = new short[8];
		hitMap = new short[4];
		// With 176x220 the bounds are 15, 37, 161 and 205.
		hitMap[0] = 15;
		hitMap[1] = 37;
		hitMap[2] = (short) (screenWidth - 15);
		hitMap[3] = (short) (screenHeight - 15);
		// With 176x220 these are 260 and 283.
		collisionMap[2] = (short) (screenWidth + 84);
		collisionMap[3] = (short) (screenHeight + 63);
		// 176 / 28 + 15 = 21 and 220 / 7 + 15 = 46, so heights gets (21 - 12) * (46 - 12) = 306
		// entries, and cellGrid matches.
		cs = (byte) (screenWidth / 28 + 15);
		cs2 = (byte) (screenHeight / 7 + 15);
		heights = new short[(cs - 12) * (cs2 - 12)];
		cellGrid = new ActorList(heights.length, 20);
		cursorPos = new short[2][1];
		frameTable = new byte[2][];
		readArray("/cs.b", null, (byte) 0, (byte) 0, frameTable, (short) 0);
		columnOffsets = new byte[8][13];
		int i = 0;
		int i2 = 0;
		int i3 = 0;

		// Each entry is i + 8k, where columns 0..7 use k = 0..7, columns 8..9 restart at k = 0..1,
		// and columns 10..12 use k = 0..2. Row 0 is 0, 8, ..., 56, 0, 8, 0, 8, 16.
		while (i < columnOffsets.length) {
			i2 = 0;
			i3 = 0;
			int j = 0;
			while (j < columnOffsets[i].length) {
				if (j < 8) {
					columnOffsets[i][j] = (byte) (i + (j << 3));
				} else if (j > 7 && j < 10) {
					columnOffsets[i][j] = (byte) (i + (i2 << 3));
					i2++;
				} else {
					columnOffsets[i][j] = (byte) (i + (i3 << 3));
					i3++;
				}
				j++;
			}
			i++;
		}

		anchorIndex = new byte[8][9];
		i = 0;
		i2 = 0;

		// The same pattern uses k = 0..6, then 0..1, so row 1 is 1, 9, ..., 49, 1, 9.
		while (i < anchorIndex.length) {
			i2 = 0;
			int j = 0;
			while (j < anchorIndex[i].length) {

				if (j < 7) {
					anchorIndex[i][j] = (byte) (i + (j << 3));
				} else {
					anchorIndex[i][j] = (byte) (i + (i2 << 3));
					i2++;
				}

				j++;
			}
			i++;
		}
		
		moveOffsets = new short[5][8];
		neighbourOffsets = new byte[2][4];
		entityHealthTable = new byte[] { 120, 90 };
		entityIndexes = new byte[][]{{6,4,6,4,4 },{3,2,3,2,2}};
		// Eight directions in 4096 fixed point: row 0 is x, row 1 is y
		directionVectors = new short[][] { { -4096, -1860, 0, 1860, 4096, 1860, 0, -1860 },
				{ 0, -3650, -4096, -3650, 0, 3650, 4096, 3650 } };
		rotations = new byte[][] { { 4, 0, 4, 10 }, { 6, 3, 6, }, { 7, 4, 7 } };
		moveDx = new byte[] { 0, 0, -1, -1 };
		byte[] itemsArray[] = new byte[1][];
		readArray("/cr.b", null, (byte) 0, (byte) 0, itemsArray, (short) 0);
		mapRle = itemsArray[0];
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
	
	private static void initSizes() {
		cheatBuffer = new byte[] { 42, 53, 53, 53, 42,
				(byte) -1, (byte) -1, 35
		};
	}
	
	private static void initShuffle() {
		Random rand = new Random();
		buffers = new Object[2];
		buffers[bufferIndex2] = new short[5808];
		// 484 tiles of 4x3 pixels cover the 176x33 strip (44 across, 11 down). The buffer holds
		// 176 * 33 = 5808 pixels.
		tileCount = 484;
		shuffleTable = new byte[12][tileCount];
		boolean masks[][] = new boolean[12][tileCount];
		int i3 = 0, id = 0, index = 0;
		// Each tile gets a random order of its 12 pixels
		while (index < tileCount) {
			while (id < 12) {
				// Draws are repeated until an unused pixel of this tile comes up, so the 12 steps
				// of each tile form a permutation of 0..11.
				i3 = Math.abs(rand.nextInt() % 12);
				if (!masks[i3][index]) {
					masks[i3][index] = true;
					shuffleTable[id][index] = (byte) i3;
					id++;
				}
			}
			id = 0;
			index++;
		}
	}
	
	// Captures the 176x33 strip at the top of the layout into the 4444 pixel buffer
	private static void renderFrame(boolean fullFrame, byte[] text) {
		DirectGraphics g2;
		short[] pixels = null;
		int pLen = 0;
		frame = Image.createImage(176, 33);
		Graphics g = frame.getGraphics();
		// Shifting up by layout[1][3] (93) puts rows 93 to 125 of the background into the 33-pixel
		// image.
		g.translate(0, -layout[1][3]);
		if (gameState == 4 && bufferImages != null && bufferImages[1] != null) {
			g.drawImage(bufferImages[1], 0, 0, Graphics.LEFT | Graphics.TOP);
		} else if (backgrounds[0] != null) {
			g.drawImage(backgrounds[0], 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		if (loadProgress < 0 && text != null) {
			// text[0] holds the width from encodeRow, and the line is centred in 118 px from x 30,
			// so width 58 gives x 60.
			drawCenteredLine(g, text, 30 + ((118 - text[0]) >> 1), 102, 1);
			g.setClip(0, layout[1][3], 176, 33);
		} else {
			paintBackdrop(g);
		}
		g.translate(0, layout[1][3]);
		pixels = (short[]) buffers[bufferIndex2];
		g2 = DirectUtils.getDirectGraphics(g);
		// Scan length 176 over 176 * 33 pixels fills the 5808-entry buffer exactly.
		g2.getPixels(pixels, 0, 176, 0, 0, 176, 33,
				DirectGraphics.TYPE_USHORT_4444_ARGB);
		pLen = pixels.length;
		frame = null;
		// A full frame starts with every alpha nibble cleared.
		if (fullFrame) {
			for (int i2 = 0; i2 < pLen; i2++) {
				pixels[i2] &= 0x0fff;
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
		short pixels[] = (short[])buffers[bufferIndex2];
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
		mapTexts = (byte[][])(null);
		boardCells = (byte[][][])(null);
	}
	
	private static final void loadMaps() {
		// State 0 uses built-in rows, and other states load them from /task.b, keeping only the
		// levelIndex table.
		if (gameState == 0) {
			mapTexts = new byte[][] {
					{ 0, 98, 43, 87, 91, 87, 97, 92, 94, 49, 106, 108, 94, 90, 43,
							54 },
					{ 0, 35, 28, 102, 28, 49, 106, 108, 35, 87, 29, 54, 69, 108,
							94, 90, 43, 54 } ,  };

			for (int i = 0; i < mapTexts.length; i++) {
				encodeRow(mapTexts[i], 0, 1);
			}
		} else {
			byte[][][] table = new byte[6][][];
			readArray("/task.b", null, (byte) 0, (byte) 0, table, (short) 0);
			boardCells = new byte[1][][];
			boardCells[0] = table[levelIndex];
			mapIndex = 0;
			for (int i = 0; i < boardCells[0].length; i++) {
				encodeRow(boardCells[0][i], 0, 1);
			}
		}
	}
	
	// Reads a length-prefixed image; when bs1 is false the data is skipped
	private static final Image readImage(DataInputStream ds, boolean bs1) throws Exception {
		Image ig = null;
		byte[] values = null;
		int dataLen = 0;
		try {
			// The length is four bytes, lowest first, so 10 00 00 00 gives 16.
			for (int i = 0; i < 4; i++) {
				dataLen |= ds.read() << i * 8;
			}
			if (bs1) {
				values = new byte[dataLen];
				ds.read(values, 0, dataLen);
				ig = Image.createImage(values, 0, dataLen);
			} else {
				ds.skipBytes(dataLen);
				ig = null;
			}
		} catch (Exception e) {
			ig = null;
		}
		return ig;
	}
	
	private static final void loadIcons(boolean bs1) {
		if (bs1) {
			DataInputStream ds = null;
			logoImages = new Image[2];
			try {
				ds = openResource("/f.s");
				// The first byte is skipped before the two images. Any failure leaves the
				// remaining entries null.
				ds.skipBytes(1);
				for (int i = 0; i < 2; i++) {
					logoImages[i] = readImage(ds, true);
				}
			} catch (Exception e) {
			}
		} else {
			logoImages = null;
			System.gc();
		}
	}
		
	private static final void loadTables() {
		dialogLines = new byte[2][];
		objectData = new byte[2][][];
		readArray("/fs.b", null, (byte) 0, (byte) 0, dialogLines, (short) 0);
		readArray("/fo.b", null, (byte) 0, (byte) 0, objectData, (short) 0);
		levelInfo = new byte[][] { { 0, 8, 9, 1, 0, 20, 22, 5, 2, 12, 0 },
				{ 0, 11, 12, 9, 21, 9, 7, 4, 5, 14, 19 },
				{ 0, 5, 8, 13, 14, 12, 15, 6, 17, 5, 20 },
				{ 0, 0, 1, 14, 9, 12, 18 }, { 0, 1, 18, 16, 9, 21 },
				{ 0, 12, 10, 3, 15, 7, 19, 14, 0, 14, 18 },
				{ 0, 3, 0, 21, 0, 8, 5, 10 } };
		for (int i = 0; i < levelInfo.length; i++) {
			encodeRow(levelInfo[i], 1, 2);
		}
	}
	
	private static final void loadFrames() {
		frameData = new byte[9][];
		readArray("/rf.b", null, (byte) 0, (byte) 0, frameData, (short) 0);
		for (int i = 0; i < frameData.length; i++) {
			encodeRow(frameData[i], 0, 1);
		}
	}
	
	// Stores the summed widths of a row's entries, plus spacing, in its first byte
	private static final void encodeRow(byte[] array, int n, int dataIdx) {
		int value = 0;
		// Index 0 is overwritten, and entries from 1 index into dialogLines[n]. Widths 5, 6 and 7
		// with spacing 1 give 5+6+7+3-1 = 20, where the -1 drops the spacing after the last entry.
		for (int i = array.length - 1; i > 0; i--) {
			value += dialogLines[n][array[i]] + dataIdx;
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
		// Mode 16 draws onto black, so transparent pixels become black. Modes other than 2 treat
		// every pixel as opaque.
		if (mode == 16) {
			System.gc();
			Image rgbImage = Image.createRGBImage(pixels, width, height, false);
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
}

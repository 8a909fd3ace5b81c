import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static byte[] tileFlags;

	private static byte phase = 0;

	private static byte[] buffer;

	private static short[][] layerRows;

	private static byte levelMode;

	private static short mapWidth;

	private static short screenWidth;

	private static short screenHeight;

	private static short[][] cellLinks;

	private static short[][] spriteBounds;

	private static short[] tileValues;

	private static byte[] cellStates;

	private static short[][][][] animFrames;

	private static byte[][][][] animData;

	private static byte[][][][] animTiming;

	private static byte[][][] animIndex;

	private static short[][][] finalVertices;

	private static byte[][][] finalU;

	private static byte[][][] finalV;

	private static byte[][] animFrames2;

	private static short[][] angleTable;

	private static short[] cellIds;

	private static short[] cellOrder;

	private static short[] cellValues;

	private static byte[][] cellBytes;

	private static int extraCount;

	private static int displayValue;

	private static byte[] eventKinds;

	private static short[] collisionMap;

	private static short[][] cameraPositions;

	private static int cellBufW;

	private static int cellBufH;

	private static short targetCell;

	private static short playerIndex;

	private static short[] heights;

	private static int loadStatus = -1;

	private static byte frameIndex;

	private static byte anchorY;

	private static byte anchorX;

	private static short cameraX;

	private static byte pendingEvent;

	private static byte[][] messageBuffers;

	private static int nextState;

	private static int actionFlags;

	private static byte delay;

	private static byte cursor;

	private static byte levelIndex;

	private static byte eventLocked;

	private static byte eventTimer;

	private static Image[] bufferImages;

	private static Graphics[] bufferGraphics;

	private static byte bufferIndex;

	private static Thread gameThread2;

	private static boolean running;

	private static int[] timeValues;

	private static long lastFrameTime;

	private static ActorList cellGrid;

	private static byte[][] levelInfo;

	private static byte menuState;

	private static Object[] buffers;

	private static byte soundState = 0;

	public static int frameDelay = 0;

	private static byte lastKey = 0;

	private static byte inputState;

	private static byte pendingMove = -1;

	private static short deadline;

	private static int seed;

	private static byte displayMode;

	private static boolean paused;


	/**
	 * Runs on two threads. The loader thread, gameThread2, loads one level and returns; any other
	 * thread runs the frame loop until running is cleared.
	 */
	public final void run() {
		if (Thread.currentThread() == gameThread2) {
			try {
				Thread.sleep(200L);
				// The old back buffer and buffers lose their references before System.gc, so their
				// memory can be reclaimed before the level data loads.
				bufferImages[0] = null;
				bufferGraphics[0] = null;
				buffers = null;
				resetState();
				clearLevelArrays();
				System.gc();
				loadGameData();
				System.out.println(" use in load memory = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
				if (cursor == 0) {
					if (levelIndex == 0) {
						if (openRecordStore(false)) deleteRecordStore();
						lastKey = 0;
					}
					loadLevel("/l" + levelIndex + ".pr");
					loadLevelData("/l" + levelIndex + ".pt");
					loadFlags("/l" + levelIndex + ".pd");
					cellStates[cellIds[playerIndex]] = lastKey;
				} else {
					if (openRecordStore(false)) {
						closeRecordStore();
						restoreState();
					}
					loadLevel("/l" + levelIndex + ".pr");
					loadLevelData("/l" + levelIndex + ".pt");
					loadFlags("/l" + levelIndex + ".pd");
					cellStates[cellIds[playerIndex]] = lastKey;
					if (openRecordStore(false)) {
						closeRecordStore();
						loadState();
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
				paintBuffer(bufferGraphics[bufferIndex]);
				if (buffers == null) {
					initShuffle();
				}
				Thread.yield();
			} catch (Exception exception) {
				exception.printStackTrace();
				return;
			} finally {
				System.gc();
				loadStatus = 1;
			}
			return;
		}
		while (running) {
			try {
				// This is the handshake with the loader thread. Its 1 becomes 0 here, and state 29
				// consumes the 0 by setting -1. Other values pass through unchanged.
				loadStatus = loadStatus == 1 ? 0 : loadStatus;
				frameDelay = 100;
				if (!paused) {
					timeValues[2] = elapsedSeconds();
					long long0 = System.currentTimeMillis();
					// lastFrameTime holds the previous frame's start time; here it briefly holds
					// the milliseconds since then, and it is set back to a timestamp once the
					// delay is computed.
					lastFrameTime = (int) (long0 - lastFrameTime);
					// Bit 8 of cursor is a one-shot request that is cleared once updateState has
					// run. The low three bits index levelInfo.
					if ((cursor & 8) == 8) {
						updateState();
						cursor = (byte) (cursor & ~8);
					}
                    switch (nextState) {
                        case 29:
                            // Cycles through 0..10: 9 becomes 10 and 10 becomes 0.
                            frameIndex = (byte) (frameIndex > 9 ? 0 : frameIndex + 1);
                            frameDelay = 150;
                            if (loadStatus == 0) {
                                delay = 17;
                                actionFlags |= 0x80;
                                nextState = 3;
                                renderFrame(false, levelInfo[cursor & 7]);
                                loadStatus = -1;
                                markStartTime();
                            }
                            break;
                        case 49:
                            if (phase == 2 && pendingEvent != 0) {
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
                            if (loadStatus < 0) {
                                updateInput();
                                frameDelay = 50;
                            }
                            break;
                        case 2:
                        case 18:
                            if (phase < 0) {
                                updatePiece();
                            }
                            clearVisited();
                            rebuildCandidates();
                            updateTileGrid();
                            sortCandidates();
                            // Once phase reaches 4, the frame is also drawn to back buffer 1 and
                            // phase goes to -1, so the next pass calls updatePiece.
                            if (phase >= 4) {
                                paintBuffer(bufferGraphics[1]);
                                phase = -1;
                            }
                            if (levelIndex == 5) loadIcons(true);
                            paintBuffer(bufferGraphics[bufferIndex]);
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
                            if (pendingEvent != 0) {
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
					lastFrameTime = long0;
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
	 * cellIds.
	 */
	private static final void updateCellBounds(short cellNum) {
		short cellNumRC = cellIds[cellNum];
		spriteBounds[0][cellNumRC] = (short) layerRowMirror(cellOrder[cellNum]);
		spriteBounds[1][cellNumRC] = spriteBounds[0][cellNumRC];
		spriteBounds[2][cellNumRC] = (short) cellCol(cellOrder[cellNum]);
		spriteBounds[3][cellNumRC] = spriteBounds[2][cellNumRC];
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
	 * a cell past the end of tileFlags ends the current row. heights and cellGrid grow together,
	 * with cameraX counting both.
	 */
	private static final void collectCells(int startCol, int startRow, int cols, int rows) {
		short rowStart = (short) (startRow * mapWidth + startCol);
		int unusedCount = 0;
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
					// collisionMap and its tileFlags bit 0 is set.
					if (isInside(collisionMap, screenPos[0], screenPos[1], 28, 14) && (tileFlags[cell] & 1) == 1) {
						heights[cameraX] = cell;
						cellGrid.addElement(new short[] {screenPos[0], screenPos[1]});
						cameraX++;
					}
					cell++;
				}
			}
			rowStart += mapWidth;
		}
		// On level 1 the deadline cell is added once, outside the window test. pendingMove moves
		// from 0 to 1, so this never repeats.
		if (pendingMove == 0 && levelIndex == 1) {
			buffer[deadline]++;
			cellToScreen(deadline, screenPos);
			heights[cameraX] = (short) deadline;
			cellGrid.addElement(new short[] {screenPos[0], screenPos[1]});
			cameraX++;
			pendingMove = 1;
			for (int i = 0; i < eventKinds.length; i++) {
				eventKinds[i] = 0;
			}
		}
	}

	private static final void updateTileGrid() {
		// cameraPositions[axis] holds the current position, the previous one and the last delta;
		// -1 as previous means there is no earlier position. If the camera has not moved, nothing
		// is collected and cellGrid stays empty.
		int startCol = cellBufW - 1;
		int startRow = cellBufH - 1;
		short rowSpan = (short) (anchorX - 12);
		short colSpan = (short) (anchorY - 12);
		short rowCount = 0;
		int colCount = 0;
		int unusedShift = 0;
		int unusedSpan = 0;
		cameraX = 0;
		cellGrid.removeAllElements();
		// without a previous camera position the whole visible area is collected
		if (cameraPositions[0][1] == -1 || cameraPositions[1][1] == -1) {
			short fullRows;
			fullRows = rowSpan;
			short fullCols = (short) (anchorY - 12);
			cameraPositions[0][1] = cameraPositions[0][0];
			cameraPositions[1][1] = cameraPositions[1][0];
			collectCells(startCol, startRow, fullCols, fullRows);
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
				stripCol += anchorY - 3 - 12;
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
	 * Writes displayValue starting at column 7 of the second-to-last message line. Example: 305 is
	 * written 5, 0, 3 and then swapped to 3, 0, 5. A value of 0 or below writes no digits.
	 */
	private static final void writeCounterDigits() {
		int value = displayValue;
		int line = messageBuffers.length - 2;
		int digits = 0;
		// digits go in least significant first and are reversed afterwards
		for (int divisor = 1; divisor <= value; divisor *= 10) {
			messageBuffers[line][7 + digits] = (byte) ('8' + value / divisor % 10);
			digits++;
		}
		for (int pairs = digits >> 1, left = 0, right = digits - 1; pairs > 0; pairs--, left++, right--) {
			byte swap = messageBuffers[line][7 + left];
			messageBuffers[line][7 + left] = messageBuffers[line][7 + right];
			messageBuffers[line][7 + right] = swap;
		}
	}

	// writes h:mm:ss; a negative limit shows the elapsed time, otherwise the time left
	private static final void formatTimeDigits(byte[] dest, int offset, int seconds) {
		// Writes positions 0, 2-3 and 5-6 after offset and leaves 1 and 4 untouched. Hours keep
		// only their last digit. Example: 3725 seconds gives 1, 02, 05.
		int pos = 0;
		int remaining = seconds < 0 ? seed + elapsedSeconds() : seconds - seed - elapsedSeconds();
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
	 * Outcomes are checked only until one is set; a -1 or 1 in eventLocked blocks further checks.
	 * A triggered outcome switches to state 18 with eventTimer 10.
	 */
	private static final void checkLevelEvents() {
		int triggered = 0;
		if (eventLocked != 0) {
			return;
		}
		if (cellValues[playerIndex] == 128) {
			eventLocked = -1;
			triggered = 1;
		}
		// The level checks below can replace the -1 set above with 1. pendingMove goes from -1 to
		// 0 to 1.
		switch (levelIndex) {
		case 0:
			if (pendingMove >= 0) {
				eventLocked = -1;
				triggered = 1;
			} else if (spriteBounds[2][cellIds[playerIndex]] <= 13) {
				eventLocked = 1;
				triggered = 1;
			}
			break;
		case 1:
			if (pendingMove < 0 && buffer[targetCell] == 13) {
				pendingMove = 0;
			} else if (pendingMove > 0 && spriteBounds[2][cellIds[playerIndex]] <= 19 && spriteBounds[0][cellIds[playerIndex]] >= 47) {
				eventLocked = 1;
				triggered = 1;
			}
			break;
		case 2:
			if (pendingMove == 0) {
				eventLocked = -1;
				triggered = 1;
			} else if (pendingMove < 0 && extraCount == 0) {
				for (int k = 1; k < eventKinds.length; k++) {
					eventKinds[k] = 0;
				}
				pendingMove = 1;
			} else if (spriteBounds[2][cellIds[playerIndex]] >= 47) {
				eventLocked = 1;
				triggered = 1;
			}
			break;
		case 3:
			if (pendingMove == 0) {
				eventLocked = -1;
				triggered = 1;
			} else if (spriteBounds[2][cellIds[playerIndex]] >= 42 && spriteBounds[0][cellIds[playerIndex]] >= 50) {
				eventLocked = 1;
				triggered = 1;
			}
			break;
		case 4:
			if (pendingMove < 0 && spriteBounds[2][cellIds[playerIndex]] <= 16 && spriteBounds[0][cellIds[playerIndex]] >= 34) {
				eventLocked = 1;
				triggered = 1;
			}
			break;
		case 5:
			// && binds tighter than ||. On this level deadline is compared against seconds, while
			// level 1 uses it as a cell index.
			if (pendingMove < 0 && deadline <= seed + elapsedSeconds() || pendingMove == 0) {
				eventLocked = -1;
				triggered = 1;
			} else if (pendingMove < 0 && extraCount == 0 && targetCell == 745) {
				pendingMove = 1;
			} else if (pendingMove == 1) {
				eventLocked = 1;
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
	private static final void buildSpriteLayers() {
		short[] anchors = new short[] {(short) (40 * mapWidth + (mapWidth >> 1)), (short) (41 * mapWidth + (mapWidth >> 1))};
		short[][] spriteCellXY = new short[][] {{13, 13, 13, 13, 13, 13, 13, 13}, {2, 7, 7, 7, 7, 7, 7, 7}, {13, 13, 13, 13, 13, 13, 13, 13}, {2, 7, 7, 7, 8, 7, 7, 7}};
		short[] ranges = new short[]{20, 40, 70};
		short[] range = {ranges[0]};
		buildLayerMesh(animFrames[0], animData[0], animTiming[0], anchors, spriteCellXY, range, 6, 10);
		buildLayerIndex(animFrames[0], animData[0], animTiming[0], animIndex[0]);
		range[0] = ranges[1];
		buildLayerMesh(animFrames[1], animData[1], animTiming[1], anchors, spriteCellXY, range, 6, 10);
		buildLayerIndex(animFrames[1], animData[1], animTiming[1], animIndex[1]);
		range[0] = ranges[2];
		buildLayerMesh(animFrames[2], animData[2], animTiming[2], anchors, spriteCellXY, range, 6, 10);
		buildLayerIndex(animFrames[2], animData[2], animTiming[2], animIndex[2]);
	}

	private static final void buildFinalLayers() {
		short[] anchors = {(short) (40 * mapWidth + (mapWidth >> 1)), (short) (41 * mapWidth + (mapWidth >> 1))};
		short[][] spriteCellXY = {{13, 13, 13, 13, 13, 13, 13, 13}, {2, 7, 7, 7, 7, 7, 7, 7}, {13, 13, 13, 13, 13, 13, 13, 13}, {2, 7, 7, 7, 8, 7, 7, 7}};
		short[] spriteAlpha = {70, 50, 70, 70};
		buildLayerMesh(finalVertices, finalU, finalV, anchors, spriteCellXY, spriteAlpha, 6, 10);
		buildLayerIndex(finalVertices, finalU, finalV, animFrames2);
	}

	// for each layer and each of the 8 directions, collects the tiles covered by a sector fanned out from the anchor
	private static final void buildLayerMesh(short[][][] meshVertices, byte[][][] meshU, byte[][][] meshV, short[] anchors, short[][] spriteCellXY, short[] spriteAlpha, int steps, int cellSize) {
		// spriteAlpha gives one reach per pair of layers, and spriteCellXY gives two rows (x
		// offsets, then y offsets) per pair. Even layers use anchors[0] and odd ones anchors[1].
		// At most 40 distinct tiles per direction fit in tiles.
		int rowParity = 0;
		int row = 0;
		short[] tiles = new short[40];
		short[] corners = new short[4];
		int unusedU = 0;
		int unusedV = 0;
		int unusedX = 0;
		int unusedY = 0;
		int unusedW = 0;
		int unusedH = 0;
		for (int layer = 0, layerCount = meshVertices.length; layer < layerCount; layer++) {
			short reachLength = spriteAlpha[layer >> 1];
			for (byte dir = 0; dir < 8; dir++) {
				byte dirIndex = dir;
				cellToScreen(anchors[layer & 1], corners);
				// corners also receives the origin from cellToScreen, so the origin is copied out
				// before the rays overwrite the array.
				short originX = corners[0];
				short originY = corners[1];
				short baseX = (short) (originX + spriteCellXY[layer >> 1 << 1][dirIndex]);
				short baseY = (short) (originY + spriteCellXY[(layer >> 1 << 1) + 1][dirIndex]);
				// angleTable entries act as 12-bit fixed point, since every product is shifted by
				// 12. The steps + 1 rays move offset from -sweep to about +sweep. Example: reach
				// 20 with steps 6 gives sweep 47300 and sweepStep 15766, so offset runs from -12
				// to 11.
				int sweep = reachLength * 2365;
				int sweepStep = sweep / (steps >> 1);
				for (int k = 0; k < tiles.length; tiles[k] = -1, k++) {
				}
				byte count = 0;
				int step = steps;
				while (step >= 0) {
					short reach = reachLength;
					int offset = -sweep >> 12;
					int dx = reach * angleTable[1][dirIndex] - offset * angleTable[0][dirIndex];
					int dy = -(offset * angleTable[1][dirIndex] + reach * angleTable[0][dirIndex]);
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

				meshVertices[layer][dirIndex] = new short[count];
				meshU[layer][dirIndex] = new byte[count];
				meshV[layer][dirIndex] = new byte[count];
				for (int t = 0; t < count; t++) {
					// Stored relative to the layer's anchor cell.
					meshVertices[layer][dirIndex][t] = (short) (tiles[t] - anchors[layer & 1]);
					// Each pair of directions shares one mapping, and one direction of each pair
					// mirrors V as 100 - V. Results must fit in a byte.
					switch (dirIndex) {
						case 4:
						case 0:
							row = tiles[t] / mapWidth;
							rowParity = row & 1;
							meshU[layer][dirIndex][t] = (byte) (tiles[t] - row * mapWidth << 1);
							if (rowParity == 0) {
								meshU[layer][dirIndex][t]--;
							}
							meshV[layer][dirIndex][t] = (byte) (tiles[t] / mapWidth);
							if (dirIndex == 4) {
								meshV[layer][dirIndex][t] = (byte) (100 - meshV[layer][dirIndex][t]);
							}
							break;
						case 6:
						case 2:
							row = tiles[t] / mapWidth;
							rowParity = row & 1;
							meshU[layer][dirIndex][t] = (byte) (tiles[t] / mapWidth);
							meshV[layer][dirIndex][t] = (byte) (tiles[t] - row * mapWidth << 1);
							if (rowParity == 0) {
								meshV[layer][dirIndex][t]--;
							}
							if (dirIndex == 2) {
								meshV[layer][dirIndex][t] = (byte) (100 - meshV[layer][dirIndex][t]);
							}
							break;
						case 1:
						case 5:
							meshU[layer][dirIndex][t] = (byte) cellCol(tiles[t]);
							meshV[layer][dirIndex][t] = (byte) layerRowMirror(tiles[t]);
							if (dirIndex == 5) {
								meshV[layer][dirIndex][t] = (byte) (100 - meshV[layer][dirIndex][t]);
							}
							break;
						case 3:
						case 7:
							meshU[layer][dirIndex][t] = (byte) layerRowMirror(tiles[t]);
							meshV[layer][dirIndex][t] = (byte) cellCol(tiles[t]);
							if (dirIndex == 3) {
								meshV[layer][dirIndex][t] = (byte) (100 - meshV[layer][dirIndex][t]);
							}
							break;
					}
				}
			}
		}
	}

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Static fields hold all game state; mode values of 64 and above in cellValues mark a piece as out
 * of play, and cellIndex holds -1, a plain entity index, or a route slot OR 0x800.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	private static byte[] tileFlags;
	private static byte phase = 0;
	private static byte[] levelData;
	private static byte stage;
	private static byte menuIndex;
	private static short mapWidth;
	private static short mapHeight;
	private static short cellCount;
	private static short[][] cellPositions;
	private static short[] cellIndex;
	private static byte[] cellStates;
	private static short tileCount;
	private static short[][][][] frameTable;
	private static byte[][][][] spriteTable;
	private static byte[][][] animTable;
	private static short[][][] pathTable;
	private static byte[][][] layerData;
	private static short[][] animOffsets;
	private static short[][] spriteBounds;
	private static short[] cellIds;
	private static short[] cellOrder;
	private static byte[][] cursorGrid;
	private static short[] cellValues;
	private static byte[][] neighbourOffsets;
	private static byte[][] tileSets;
	private static short entityTotal;
	private static byte[] entityHealth;
	private static byte[] eventKinds;
	private static short[] scoreTable;
	private static short[] timerTable;
	private static byte difficulty;
	private static byte[][] dirTable;
	private static short targetCell;
	private static short playerIndex;
	private static short[] buttonIds;
	private static int flagBits;
	private static int bonus;
	private static byte frameIndex;
	private static byte[][][] boardCells;
	private static byte scrollOffset;
	private static byte pendingEvent;
	private static byte[][] textLines;
	private static int nextState;
	private static int actionFlags;
	private static byte delay;
	private static byte cursor;
	private static byte levelIndex;
	private static byte drawPhase;
	private static byte eventLocked;
	private static byte eventTimer;
	private static Graphics[] bufferGraphics;
	private static byte bufferIndex;
	private static byte[][] levelInfo;
	public static boolean isReady;
	private static short[][] animRoutes;
	private static int activeCount = 0;
	private static byte lastKey = 0;
	private static byte[] moveDx;
	private static byte lastDir;
	private static boolean soundEnabled = true;
	private static byte pendingMove = -1;
	private static int seed;
	private static byte[] cheatBuffer;
	private static byte cheatIndex;

	/**
	 * Bit 3 of cursor marks a confirmed choice and the low three bits hold the highlighted entry;
	 * once bit 3 is set, further keys are ignored.
	 */
	private final void navigateMenu(int key, int count) {
		if ((cursor & 8) == 0) { 
			if (phase == 2 && count == 2) {
				handleKeyPressed(key);
				return;
			}
			switch (key) {
				case -2:
				case 56:
					// Wraps forward, so with five entries index 4 goes to 0.
					cursor = (byte) ((cursor + 1) % count);
					return;
				case -1:
				case 50:
					// Wraps backward, so index 0 becomes count - 1.
					if (--cursor < 0) {
						cursor += count;
					}
					return;
				case -5:
				case -6:
				case 53:
					cursor |= 8;
					return;
				default:
					return;
			}
		}
	}

	/**
	 * Maps a key to an input bit in the low 14 bits of flagBits; the same bit shifted by 14
	 * records that the key was already seen by an update.
	 */
	private final void applyKey(int key, boolean down) {
		int axis = 0;
		int event = 0;
		switch (key) {
			// Keys 48 to 57 are the digit keys 0 to 9; 35 is '#'.
			case 48: 
				axis = 128;
				if (down) {
					// Pressing also runs the release path at once, so this key acts as a single
					// pulse that bonus clears after one update.
					applyKey(key, false);
				}
				break;
			case 55: 
				axis = 512;
				if (down) {
					applyKey(key, false);
				}
				break;
			case 51: 
				if (down) {
					soundEnabled = !soundEnabled;
				}
				break;
			case 35: 
				axis = 256;
				break;
			case -5: 
			case 53: 
				axis = 16;
				break;
			case -7: 
				axis = 64;
				if (down) {
					isReady = !isReady;
				}
				break;
			case -2: 
			case 56: 
				axis = 2;
				break;
			case -6: 
				cursor |= 8;
				break;
			case -4: 
			case 54: 
				axis = 8;
				break;
			case -3: 
			case 52: 
				axis = 4;
				break;
			case -1: 
			case 50: 
				axis = 1;
				break;
			default:
				break;
		}
		if (cellValues[playerIndex] < 64) {
			if (down) {
				// A new key is only accepted while fewer than two keys are counted as held.
				if ((flagBits >> 28 & 3) < 2) {
					flagBits |= axis;
				}
			} else {
				// A key an update has already seen is cleared now; otherwise it is cleared through
				// bonus after the next update, so even a very short tap is seen once.
				if ((flagBits >> 14 & axis) != 0) {
					flagBits &= ~axis;
					flagBits &= ~(axis << 14);
				} else {
					bonus |= axis;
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
						cellValues[idx] = 64;
						entityHealth[idx] = -1;
					}
				}
				break;
			case 98: 
				for (int idx = 0;idx < eventKinds.length;idx++) {
					eventKinds[idx] = 0;
				}
				break;
			case 99: 
				lastDir = 0;
				break;
			case 96: 
				moveDx[2] = 0;
				lastKey = 2;
				cellStates[cellIds[playerIndex]] = 2;
				return;
			case 97: 
				moveDx[3] = 0;
				lastKey = 3;
				cellStates[cellIds[playerIndex]] = 3;
				return;
			case 0: 
			case 1: 
			case 2: 
			case 3: 
			case 4: 
			case 5: 
				if (slot < 6) {
					levelIndex = (byte) (slot - 1);
					flagBits = 0;
					bonus = 0;
					eventLocked = 1;
					nextState = 18;
					eventTimer = 1;
					cellValues[playerIndex] = 0;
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
			if (key >= 48 && key <= 57) {
				cheatBuffer[cheatIndex] = (byte) (key - 48);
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
				handleKeyPressed(key);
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

	// The low 14 bits of flagBits hold the pressed keys; bits 28-29 keep their count.
	private static void refreshPieceMode() {
		int total = 0;
		for (int t = 0;t < 14;t++) {
			total += flagBits >> t & 0x01;
		}
		// 0xCFFFFFFF clears only bits 28-29 before the new count goes in; with keys on bits 0 and
		// 4 the count is 2.
		flagBits &= 0xCFFFFFFF;
		flagBits |= total << 28;
		// With no key held, a finished turn returns to its saved mode, modes 0 and 2 fall back to
		// 0, and modes 8 and 16 fall back to 8.
		if (total == 0) {
			if (cellValues[playerIndex] == 1 && cursorGrid[3][playerIndex] != -1) {
				cellValues[playerIndex] = (short) cursorGrid[3][playerIndex];
				cursorGrid[3][playerIndex] = -1;
			}
			switch (cellValues[playerIndex]) {
				case 0: 
				case 2: 
					cellValues[playerIndex] = 0;
					cursorGrid[1][playerIndex] = dirTable[0][difficulty];
					return;
				case 8: 
				case 16: 
					cellValues[playerIndex] = 8;
					cursorGrid[1][playerIndex] = dirTable[1][difficulty];
					return;
			}
		}
	}

	private static final void updateScroll() {
		// pendingEvent is a signed count of queued scroll steps, used one per call; the offset
		// stays between 0 and the row count minus 18, and a step is still used up when clamped.
		if (pendingEvent < 0) {
			if (scrollOffset > 0) {
				scrollOffset--;
			}
			pendingEvent++;
			return;
		}
		if (pendingEvent > 0) {
			if (scrollOffset + 18 < boardCells[0].length) {
				scrollOffset++;
			}
			pendingEvent--;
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
					for (int k = 0;k < animRoutes[linkIdx].length;k++) {
						// Route entries are (1 << 12) | entity, so entity 5 is stored as 0x1005.
						if ((animRoutes[linkIdx][k] >> 12 & 1) == 1 && cellValues[animRoutes[linkIdx][k] & 255] >= 64) {
							out[0] = idx;
							out[1] = animRoutes[linkIdx][k] & 255;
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
		if (findTarget(targetCell, 1, found)) {
			entity = found[1];
		}
		return entity;
	}

	/**
	 * Marks the target as carried and detaches it from its cell; the caller stores the returned
	 * index as the player's held piece.
	 */
	private static final int claimCell(int target) {
		short cell = cellOrder[target];
		cursorGrid[7][target] = 1;
		releaseCell(cell, target);
		return target;
	}

	/**
	 * If the entity is the only link, the route slot is freed and the cell becomes -1. If only the
	 * player is left afterwards, the cell stores playerIndex directly without a route.
	 */
	private static final void releaseCell(int cell, int entity) {
		int linkIdx = 0;
		boolean found = false;
		if (cellIndex[cell] > 0 && (cellIndex[cell] & 0x800) == 2048) {
			linkIdx = cellIndex[cell] & 255;
			for (int k = 0;k < animRoutes[linkIdx].length;k++) {
				if ((animRoutes[linkIdx][k] >> 12 & 1) == 1 && (animRoutes[linkIdx][k] & 255) == entity) {
					found = true;
				}
			}
			if (found) {
				if (animRoutes[linkIdx].length == 1) {
					animRoutes[linkIdx] = null;
					cellIndex[cell] = -1;
				} else if (animRoutes[linkIdx].length > 1) {
					setLink(cellIndex[cell] & 255, false, entity);
					if (animRoutes[linkIdx].length == 1 && (animRoutes[linkIdx][0] >> 12 & 1) == 1 && (animRoutes[linkIdx][0] & 255) == playerIndex) {
						animRoutes[linkIdx] = null;
						cellIndex[cell] = (short) playerIndex;
					}
				}
			}
		}
	}

	private static final void linkCell(int cell, int entity) {
		if (cellIndex[cell] > 0 && (cellIndex[cell] & 0x800) == 2048) {
			boolean found = false;
			int linkIdx = cellIndex[cell] & 255;
			for (int k = 0;k < animRoutes[linkIdx].length;k++) {
				if ((animRoutes[linkIdx][k] >> 12 & 1) == 1 && (animRoutes[linkIdx][k] & 255) == entity) {
					found = true;
					break;
				}
			}
			if (!found) {
				setLink(cellIndex[cell] & 255, true, entity);
			}
			tileFlags[cell] &= ~4;
		} else {
			int linkIdx = -1;
			// Route slots below activeCount are never handed out here.
			for (int idx = activeCount;idx < animRoutes.length;idx++) {
				if (animRoutes[idx] == null) {
					linkIdx = idx;
					break;
				}
			}
			animRoutes[linkIdx] = new short[1];
			animRoutes[linkIdx][0] = (short) ((1 << 12) | entity);
			cellIndex[cell] = (short) (linkIdx | 0x800);
			tileFlags[cell] &= ~4;
		}
	}

	/**
	 * Drops the carried piece on targetCell and turns both the piece and the player to face the
	 * opposite way, e.g. 1 becomes 5 and 6 becomes 2.
	 */
	private static final void relocatePiece() {
		short old = (short) cursorGrid[7][playerIndex];
		short oldCell = (short) cursorGrid[5][old];
		cellOrder[old] = (short) targetCell;
		updateCellBounds(old);
		removeFromCell(oldCell, (short) (old | (1 << 12)));
		short[] base = {0, 0};
		cellToScreen(targetCell, base);
		// Offsets 13 and 7 place the sprite relative to the cell's screen origin.
		cellPositions[0][cellIds[old]] = (short) (base[0] + 13);
		cellPositions[1][cellIds[old]] = (short) (base[1] + 7);
		cursorGrid[0][old] = (byte) ((cursorGrid[0][playerIndex] + 4) & 7);
		cursorGrid[0][playerIndex] = (byte) ((cursorGrid[0][playerIndex] + 4) & 7);
		if (cellIndex[targetCell] > 0 && (cellIndex[targetCell] & 0x800) == 2048) {
			linkCell(targetCell, old);
		} else {
			linkCell(targetCell, old);
			setLink(cellIndex[targetCell] & 255, true, playerIndex);
		}
		cursorGrid[5][old] = addToCell(targetCell, (short) (old | (1 << 12)));
		cursorGrid[7][old] = -1;
	}

	private static final void updatePiece() {
		int changed = 0;
		int inputs = flagBits;
		if (difficulty == 2) {
			// The value saved when '#' was pressed decides the new difficulty: 4 gives 1 and 0
			// gives 0.
			if (cursorGrid[3][playerIndex] == 4) {
				difficulty = 1;
			} else if (cursorGrid[3][playerIndex] == 0) {
				difficulty = 0;
			}
			cursorGrid[3][playerIndex] = -1;
			cursorGrid[1][playerIndex] = dirTable[0][difficulty];
		} else {
			if (cellValues[playerIndex] < 64) {
				if ((inputs & 0x80) == 128 && difficulty != 3) {
					cellValues[playerIndex] = 0;
					cursorGrid[1][playerIndex] = dirTable[0][difficulty];
					byte turns = 0;
					byte dir = cellStates[cellIds[playerIndex]];
					// Moves to the next direction 0-3 whose moveDx is not -1, skipping 1 on
					// levelIndex 2; turns caps the loop at moveDx.length steps.
					do {
						dir = (byte) ((dir + 1) & 3);
						turns++;
						if (levelIndex == 2 && dir == 1) {
							dir = (byte) ((dir + 1) & 3);
							turns++;
						}
					} while (moveDx[dir] == -1 && turns < moveDx.length);
					cellStates[cellIds[playerIndex]] = dir;
				}
				if ((inputs & 0x100) == 256 && difficulty != 3) {
					cellValues[playerIndex] = 0;
					cursorGrid[3][playerIndex] = dirTable[0][difficulty];
					cursorGrid[1][playerIndex] = 5;
					difficulty = 2;
				}
				if ((inputs & 0x200) == 512) {
					cellValues[playerIndex] = 0;
					if (cursorGrid[7][playerIndex] == -1) {
						int target = -1;
						if ((target = findNearestTarget()) > -1) {
							cursorGrid[7][playerIndex] = (byte) claimCell(target);
							difficulty = 3;
							cursorGrid[1][playerIndex] = 10;
							cursorGrid[0][playerIndex] = (byte) ((cursorGrid[0][target] + 4) & 7);
						}
					} else {
						if (difficulty == 3) {
							difficulty = 0;
							cursorGrid[1][playerIndex] = 4;
							relocatePiece();
							cursorGrid[7][playerIndex] = -1;
						}
					}
				}
				// A new facing saves the current mode in cursorGrid[3] and switches to mode 1
				// until turnPiece reaches it.
				if (cellValues[playerIndex] != 1) {
					cursorGrid[2][playerIndex] = mapDirection(inputs & 0xf);
					if (cursorGrid[2][playerIndex] != cursorGrid[0][playerIndex]) {
						cursorGrid[3][playerIndex] = (byte) cellValues[playerIndex];
						cellValues[playerIndex] = 1;
					}
				}
				switch (cellValues[playerIndex]) {
					case 0:
						if ((inputs & 0xf) != 0) {
							if (cursorGrid[2][playerIndex] == cursorGrid[0][playerIndex]) {
								cellValues[playerIndex] = 2;
							}
						} else {
							if ((inputs & 0x10) == 16 && difficulty != 3) {
								if (cellStates[cellIds[playerIndex]] > 0) {
									cellValues[playerIndex] = 16;
									cursorGrid[1][playerIndex] = dirTable[1][difficulty];
									cursorGrid[4][playerIndex] = 0;
								}
							}
						}
						break;
					case 1:
						byte oldDir = cursorGrid[0][playerIndex];
						turnPiece(playerIndex);
						if (cellValues[playerIndex] == 0) {
							cellValues[playerIndex] = 2;
						}
						if (1 == difficulty) {
							buttonIds[2] = buttonIds[0];
							buttonIds[3] = buttonIds[1];
							buttonIds[0] = neighborTile(cursorGrid[0][playerIndex], targetCell);
							buttonIds[1] = neighborTile(cursorGrid[0][playerIndex], buttonIds[0]);
							// If the two cells ahead are both valid and isTargetAdjacent reports
							// true, the turn is undone and the previous cells are restored.
							if (buttonIds[0] != -1 && buttonIds[1] != -1) {
								boolean blocked = isTargetAdjacent();
								if (blocked) {
									cursorGrid[0][playerIndex] = oldDir;
									buttonIds[0] = buttonIds[2];
									buttonIds[1] = buttonIds[3];
								}
							}
						}
						break;
					case 2:
						if ((inputs & 0xf) == 0) {
							if (cursorGrid[3][playerIndex] != -1) {
								cellValues[playerIndex] = (short) cursorGrid[3][playerIndex];
								cursorGrid[3][playerIndex] = -1;
								if (cellValues[playerIndex] == 8) {
									cursorGrid[1][playerIndex] = dirTable[1][difficulty];
									cursorGrid[4][playerIndex] = 0;
								}
							}
						} else {
							if ((inputs & 0x10) == 16) {
								cellValues[playerIndex] = 16;
							}
						}
						break;
					case 8:
						if ((inputs & 0xf) != 0) {
							if (cursorGrid[2][playerIndex] == cursorGrid[0][playerIndex]) {
								cursorGrid[3][playerIndex] = (byte) cellValues[playerIndex];
								cellValues[playerIndex] = 2;
							}
						} else {
							if ((inputs & 0x10) == 16) {
								if (cellStates[cellIds[playerIndex]] == 1) {
									cursorGrid[4][playerIndex] = 0;
								}
								if (cursorGrid[4][playerIndex] == 0) {
									cellValues[playerIndex] = 16;
								} else {
									cursorGrid[4][playerIndex]--;
								}
							}
						}
						break;
				}
				if (cellValues[playerIndex] == 16) {
					// Rows 7 and 4 switch to mode 8 with a countdown of 3 updates.
					if (cursorGrid[1][playerIndex] == 7 || cursorGrid[1][playerIndex] == 4) {
						cellValues[playerIndex] = 8;
						cursorGrid[1][playerIndex] = dirTable[1][difficulty];
						cursorGrid[4][playerIndex] = 3;
					} else {
						int count = cellStates[cellIds[playerIndex]];
						cursorGrid[1][playerIndex] = dirTable[2][difficulty];
						if (count > 0) {
							count--;
							if (count > 0) {
								if (levelIndex == 3) {
									pendingMove = 0;
								}
								// Sound 0 plays when one step remains, otherwise sound 1.
								playSound(count == 1 ? 0 : 1);
							}
							stepCount(count);
						}
					}
				}
			} else {
				switch (cellValues[playerIndex]) {
					case 64:
						cellValues[playerIndex] = 128;
						break;
					case 128:
						cursorGrid[1][playerIndex] = 9;
						break;
				}
			}
		}
		if (cellValues[playerIndex] == 2) {
			selectTarget(targetCell);
			stepPlayer(inputs & 0xf);
		}
		advanceTimers();
		syncSprites();
		updateHealth();
		// Keep this frame's keys in the upper bits so held keys can be told apart from new presses.
		flagBits |= (inputs & 0x3fff) << 14;
		// Deferred releases are cleared only now, after this update has seen the press.
		if (bonus != 0) {
			flagBits &= ~bonus;
			flagBits &= ~(bonus << 14);
			bonus = 0;
		}
		animOffsets[playerIndex] = null;
		// No turn is finished while a piece is carried or the player is out.
		if (difficulty != 3 && cellValues[playerIndex] < 64) {
			finishTurn();
		}
	}

	/**
	 * Steps the facing one of eight positions toward cursorGrid[2] the short way round. From 1 to
	 * 6 the gaps are 5 and 3, so it goes 0, 7, 6. On arrival it restores the saved mode.
	 */
	private static final void turnPiece(int piece) {
		int dir = cursorGrid[0][piece];
		byte dir2 = cursorGrid[2][piece];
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
		cursorGrid[0][piece] = (byte) dir;
		if (cursorGrid[2][piece] == cursorGrid[0][piece]) {
			cellValues[piece] = (short) cursorGrid[3][piece];
			cursorGrid[3][piece] = -1;
			cursorGrid[2][piece] = -1;
			cursorGrid[4][piece] = 0;
		}
	}

	private static final void updateState() {
		switch (nextState) {
			case 17: 
				int idx = (cursor & 7);
				// After the last level the saved record is deleted and option 1 is forced.
				if (eventLocked == 1 && levelIndex == 6) {
					idx = 1;
					levelIndex = 0;
					if (openRecordStore(false)) {
						deleteRecordStore();
					}
					lastKey = 0;
				}
				switch (idx) {
					case 0: 
						if (eventLocked == 1) {
							// Levels run from 0 to 5; after 5 the game wraps to 0 and the record
							// is cleared.
							if (levelIndex < 5) {
								levelIndex++;
							} else {
								levelIndex = 0;
								if (openRecordStore(false)) {
									deleteRecordStore();
								}
								lastKey = 0;
							}
						}
						phase = 1;
						loadMaps();
						pendingEvent = 0;
						drawPhase = 1;
						delay = 2;
						nextState = 57;
						actionFlags = actionFlags | 0x80;
						cursor = 6;
						renderFrame(true, levelInfo[(cursor & 7)]);
						break;
					case 1: 
						actionFlags = actionFlags | 0x80;
						nextState = 57;
						delay = 2;
						cursor = 0;
						renderFrame(true, levelInfo[(cursor & 7)]);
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
					pendingEvent = 0;
					delay = 2;
					nextState = 9;
					actionFlags = actionFlags | 2;
					// 14 is the confirm bit 8 plus index 6; bit 16 is added unless option 1 was
					// chosen.
					cursor = (byte) (14 | (flag != 0 ? 0 : 16));
					renderFrame(true, levelInfo[(cursor & 7)]);
				} else {
					phase = 3;
					frameIndex = 0;
					nextState = 61;
					delay = 2;
					renderFrame(true, null);
				}
				actionFlags = actionFlags | 0x80;
				break;
			case 13: 
				pendingEvent = 0;
				drawPhase = 1;
				delay = 2;
				nextState = 9;
				actionFlags = actionFlags | 2;
				break;
			case 2: 
				// The board is drawn once into the current back buffer before world data is
				// unloaded.
				drawPhase = 1;
				paintBoard(bufferGraphics[bufferIndex]);
				drawPhase = 2;
				seed = seed + elapsedSeconds();
				saveState();
				unloadWorldData();
				loadImages();
				renderFrame(true, levelInfo[(cursor & 7)]);
				loadLevelData();
				resetRound();
				flagBits = 0;
				delay = 2;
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
						renderFrame(false, levelInfo[(cursor & 7)]);
						delay = 17;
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
						renderFrame(false, levelInfo[(cursor & 7)]);
						delay = 17;
						nextState = 33;
						actionFlags = actionFlags | 0x40;
						drawPhase = 1;
						break;
					case 2: 
					case 3: 
						nextState = 9;
						delay = 17;
						renderFrame(false, levelInfo[(cursor & 7)]);
						if ((cursor & 7) == 2) {
							actionFlags = actionFlags | 4;
							scrollOffset = 0;
							pendingEvent = 0;
						} else {
							actionFlags = actionFlags | 8;
						}
						drawPhase = 1;
						break;
					case 6: 
						phase = 2;
						delay = 17;
						nextState = 33;
						actionFlags = actionFlags | 0x40;
						drawPhase = 1;
						break;
					case 4: 
						AtomicZoneMIDlet.getInstance().exitApp();
						break;
				}
				break;
		}
	}
}

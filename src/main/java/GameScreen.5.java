import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

	private static byte tileFlags[];
	private static byte buffer[];
	private static short cellLists[][];
	private static byte cellCols;
	private static byte cellRows;
	private static short mapWidth;
	private static short mapHeight;
	private static short screenWidth;
	private static short screenHeight;
	private static byte frameIndexes[][];
	private static short lineTable[][];
	private static short cellPositions[][];
	private static short spriteBounds[][];
	private static short cellIndex[];
	private static byte tileType[];
	private static short cursorIndex;
	private static byte entityFlags[];
	private static short cellIds[];
	private static short cellOrder[];
	private static byte cursorGrid[][];
	private static short cellValues[];
	private static byte messageBuffers[][];
	private static short entityTotal;
	private static short bulletX[];
	private static byte eventKinds[];
	private static short collisionMap[];
	private static short hitMap[];
	private static short viewBounds[];
	private static short cursorPos[][];
	private static short cameraPositions[][];
	private static short ammo[];
	private static byte difficulty;
	private static byte dirTable[][];
	private static short targetCell;
	private static short playerIndex;
	private static short buttonIds[];
	private static byte frameTable[][];
	private static short glyphOffsets[][][];
	private static byte anchorTable[][];
	private static byte anchorIndex[][];
	private static byte columnOffsets[][];
	private static short actorCount;
	private static short objectCount;
	private static RecordStore recordStore;
	private static String saveName;
	private static ActorList mainGrid;
	private static ActorList smallGrid;
	private static Object dataCache[];
	private static Object objects[];
	private static short animRoutes[][];
	private static byte walkable[];

	/**
	 * Performs one step of the player entity.
	 * If dir is non-zero, the player is moved one step in its current
	 * direction and the camera follows it. Otherwise its frame is reset.
	 *
	 * @param dir non-zero to move the player
	 */
	private static final void stepPlayer(int dir) {
		int i = 0;
		int failcore = 0;
		int xx = 0;
		int yy = 0;
		byte x1 = difficulty;
		boolean move = false;
		byte direction = cursorGrid[0][playerIndex];
		byte graph = cursorGrid[1][playerIndex];

		if (dir != 0) {
			// The step is applied to cursorPos before the target tile is checked and is undone
			// further down if the tile blocks.
			applyDirection(cursorPos,
				messageBuffers[0][x1],
				messageBuffers[1][x1], direction, 0);
			i = getPositionIndex(cursorPos[0][0],
					cursorPos[1][0], direction,
					x1);

			// Tile rules are only re-checked when the step enters a tile other than targetCell;
			// moving within the same tile keeps failcore at 0 and always passes.
			if (targetCell != i) {
				// Only the low five flag bits count, and any value above 1 blocks the step.
				failcore = tileFlags[i] & '\u001f';

				if ((tileFlags[i] & 4) == 4) {
					if ((cellIndex[i] & 2048) == 2048) {
						int route = cellIndex[i] & 255;
						int length = animRoutes[route].length;

						for (int step = 0;
								step < length &&
								(animRoutes[route][step] & '\u1000') != 4096;
								++step) {
							;
						}
					}
				} else if ((tileFlags[i] & 2) == 2) {
					// A flag-2 tile is made passable when bit 2048 of its cellIndex is set or
					// isBlocked returns true.
					if ((cellIndex[i] & 2048) == 2048) {
						failcore = 0;
					} else if (isBlocked(i)) {
						failcore = 0;
					}
				} else if (walkable[i] == 0) {
					// A tile with no walkable entry gets failcore 2, which blocks.
					failcore = 2;
				}
			}

			if (failcore > 1) {
				applyDirection(cursorPos, -messageBuffers[0]
					[x1],
					-messageBuffers[1][x1], direction, 0);
				// move set to true means the step was refused, so the camera and frame update
				// below only runs after a successful step.
				move = true;
				graph = dirTable[0][difficulty];
			}

			if (!move) {
				// Centers screen on the player
				cameraPositions[0][0] = (short) (cursorPos[0][0]
								- (screenWidth >> 1));
				cameraPositions[1][0] = (short) (cursorPos[1][0]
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

				clampCameraToBounds();
				// Needs the clamped camera above, since the visible cell slots are computed from
				// cameraPositions.
				updateSlots();

				int xx2 = cursorPos[0][0] -
					  cameraPositions[0][0];
				int yy2 = cursorPos[1][0] -
					  cameraPositions[1][0];

				// The player's screen position must stay inside the hitMap area with an 18 by 32
				// box, or the step is reverted.
				if (!isInside(hitMap, xx2, yy2, 18, 32)) {
					applyDirection(cursorPos,
						-messageBuffers[0]
						[x1],
						-messageBuffers[1][x1],
						direction, 0);
				}

				collisionMap[0] = (short) (cameraPositions[0][0] -
								52);
				collisionMap[1] = (short) (cameraPositions[1][0] -
							14);

				pushNode(i, playerIndex);
				// Remembers the entered tile so later steps inside it skip the tile checks.
				targetCell = (short) i;

				if (1 == difficulty) {
					// With difficulty 1 the two previous look-ahead tiles move to slots 2 and 3
					// before two new ones are taken from neighborTile in the facing direction.
					buttonIds[2] = buttonIds[0];
					buttonIds[3] = buttonIds[1];
					buttonIds[0] = neighborTile(cursorGrid[0]
							[playerIndex],
							targetCell);
					buttonIds[1] = neighborTile(cursorGrid[0]
							[playerIndex],
							buttonIds[0]);
				}

				cellPositions[0][cellIds[playerIndex]] = cursorPos[0][0];
				cellPositions[1][cellIds[playerIndex]] = cursorPos[1][0];

				if (difficulty == 0) {
					// Difficulty 0 cycles frames 0 to 3, and frames 4 and 6 restart at 0: 3
					// becomes 4 & 3 = 0. Difficulty 1 cycles 0, 1, 2 and difficulty 2 keeps the
					// frame.
					switch (graph) {
					case 4:
					case 6:
						graph = 0;

						break;

					default:

						// Frames 0-3
						++graph;
						graph = (byte) (graph &
								3);
					}
				} else if (difficulty == 1) {
					graph = (byte) ((graph + 1) % 3);
				} else if (difficulty == 3) {
					// Frames 10-12
					if (++graph > 12) {
						graph = 10;
					}

					cellOrder[cursorGrid[7][playerIndex]] = targetCell;
				}
			}
		} else {
			graph = dirTable[0][difficulty];
		}

		// The facing is stored in both rows 0 and 2.
		cursorGrid[0][playerIndex] = direction;
		cursorGrid[2][playerIndex] = direction;
		cursorGrid[1][playerIndex] = graph;
	}

	/**
	 * Clips the sprite to the camera view.
	 *
	 * @return true if part of the sprite is still visible
	 */
	private static boolean clipToBox(Sprite sprite) {
		short dx = cameraPositions[0][0];
		short dy = cameraPositions[1][0];
		int spr_dx = sprite.x - dx;
		int spr_dy = sprite.y - dy;
		int spr_dx2 = (sprite.x + sprite.width) - (dx + screenWidth);
		int spr_dy2 = (sprite.y + sprite.height) - (dy + screenHeight);

		// This branch covers a sprite fully inside, which stays as it is, or one wider than the
		// view on both sides, which is cut to the screen width. The else branches crop one crossed
		// edge. A sprite fully off one side ends with a width of zero or less, and the method
		// returns false.
		if (!((spr_dx > 0) && (spr_dx2 > 0)) &&
				!((spr_dx < 0) && (spr_dx2 < 0))) {
			if ((spr_dx < 0) && (spr_dx2 > 0)) {
				sprite.x = dx;
				sprite.srcX -= spr_dx;
				sprite.width = screenWidth;
			}
		} else if (spr_dx < 0) {
			sprite.x = dx;
			// Example: a sprite 5 pixels left of the camera with width 20 becomes width 15, with
			// srcX advanced by 5.
			sprite.width += spr_dx;
			sprite.srcX -= spr_dx;
		} else {
			sprite.width -= spr_dx2;
		}

		if (!((spr_dy > 0) && (spr_dy2 > 0)) &&
				!((spr_dy < 0) && (spr_dy2 < 0))) {
			if ((spr_dy < 0) && (spr_dy2 > 0)) {
				sprite.y = dy;
				sprite.srcY -= spr_dy;
				sprite.height = screenHeight;
			}
		} else if (spr_dy < 0) {
			sprite.y = dy;
			sprite.height += spr_dy;
			sprite.srcY -= spr_dy;
		} else {
			sprite.height -= spr_dy2;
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
	private static final void collectSprite(int whatsprite, Sprite bobosprite) {
		int i = 0;
		int graphIndex = -1;
		int graphArray = 0;
		int anchorY = 0;
		int key = 0;
		int anchorRow = 0;
		int anchorColumn = 0;
		byte spriteKind = 0;
		int spriteStatus = 0;

		int flag = 0;
		short data = 0;
		short k = 0;
		int bulletKey = 0;
		int byteSet = 0;
		byte step1 = 0;
		int step2 = 0;
		int step3 = 0;
		// Low 10 bits hold the entity index, the next 5 bits its kind
		bulletKey = whatsprite & 1023;

		// Bits 10 to 14 select the entity kind, each being a single bit: 2, 4, 8 or 16.
		switch (whatsprite >> 10 & 31) {
		case 2:
			// Only entities marked -1 are drawn. Marking them 0 keeps an entity listed in more
			// than one cell from being added twice.
			if (entityFlags[bulletKey] != -1) {
				break;
			}

			entityFlags[bulletKey] = 0;

			// Each tileType range picks a glyph set (step2), a sprite type (step1) and a
			// frameTable base (step3), with flag as the offset inside the range. Tile 45 gives
			// step2 6 and frameTable column 46 + 2 = 48. Tile 60 gives step2 13 and column 63.
			if (tileType[bulletKey] < 7) {
				step1 = 3;
				step2 = 2;
				step3 = 3;
				flag = tileType[bulletKey];
			} else if (tileType[bulletKey] < 11) {
				step1 = 4;
				step2 = 3;
				step3 = 10;
				flag = tileType[bulletKey] - 7;
			} else if (tileType[bulletKey] < 19) {
				step1 = 5;
				step2 = 4;
				step3 = 14;
				flag = tileType[bulletKey] - 11;
			} else if (tileType[bulletKey] < 43) {
				step1 = 6;
				step2 = 5;
				step3 = 22;
				flag = tileType[bulletKey] - 19;
			} else if (tileType[bulletKey] < 54) {
				step1 = 7;
				step2 = 6;
				step3 = 46;
				flag = tileType[bulletKey] - 43;
			} else if (tileType[bulletKey] < 67) {
				step1 = (byte) (8 + (tileType[bulletKey] - 54));
				step2 = 7 +
						(tileType[bulletKey] - 54);
				step3 = 57 +
						(tileType[bulletKey] - 54);
				flag = 0;
			} else if (tileType[bulletKey] < 69) {
				step1 = 21;
				step2 = 20;
				step3 = 70;
				flag = tileType[bulletKey] - 67;
			} else {
				step1 = (byte) (22 +
						(tileType[bulletKey] - 69));
				step2 = 21 +
						(tileType[bulletKey] - 69);
				step3 = 72 +
						(tileType[bulletKey] - 69);
				flag = 0;
			}

			bobosprite.x = cellPositions[0][bulletKey];
			bobosprite.y = cellPositions[1][bulletKey];
			bobosprite.srcX = glyphOffsets[step2][0][flag];
			bobosprite.srcY = glyphOffsets[step2][1][flag];
			bobosprite.width = (short) (frameTable[0][flag + step3] &
							255);
			bobosprite.height = (short) (frameTable[1][flag + step3] &
							255);
			bobosprite.type = step1;
			bobosprite.index = (short) bulletKey;
			bobosprite.kind = 2;

			if (!clipToBox(bobosprite)) {
				break;
			}

			// These four types go to smallGrid, which is not depth-sorted.
			switch (tileType[bulletKey]) {
			case 36:
			case 37:
			case 41:
			case 42:
				// The scratch sprite is copied because the caller reuses it for every entity.
				smallGrid.addElement(new Sprite(bobosprite));
				++objectCount;

				break;

			default:
				mainGrid.addElement(new Sprite(bobosprite));
				++actorCount;
			}

			break;

		case 4:

			if (bulletKey == playerIndex) {
				// Player found
				flag = tileType[cellIds[playerIndex]];
				anchorRow = columnOffsets[cursorGrid[0]
					     [playerIndex]][cursorGrid
					     [1][playerIndex]];
				data = cellValues[playerIndex];

				if (difficulty == 1) {
					// Frames 3 and 4 with difficulty 1, or 6 and 7 otherwise, force the alternate
					// sprite sets below.
					switch (cursorGrid[1][playerIndex]) {
					case 3:
						data = 8;

						break;

					case 4:
						data = 16;

						break;
					}
				} else {
					switch (cursorGrid[1][playerIndex]) {
					case 6:
						data = 8;

						break;

					case 7:
						data = 16;

						break;
					}
				}

				switch (data) {
				case 8:
				case 16:
					if (difficulty == 1) {
						switch (flag) {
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
						// flag 1 to 3 becomes offsets 0 to 2. With flag 0, graphIndex stays -1 and
						// nothing is drawn.
						--flag;
						spriteKind = (byte) (43 + flag);
						spriteStatus = 11 + flag;
						anchorY = anchorTable[spriteStatus][anchorRow +
								16];
					} else {
						switch (flag) {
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
						--flag;
						spriteKind = (byte) (35 + flag);
						spriteStatus = 4 + flag;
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

					switch (difficulty) {
					case 0:
						spriteKind = (byte) (31 + flag);
						spriteStatus = flag;
						anchorY = 0;

						switch (flag) {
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
						anchorRow = cursorGrid[0]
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
				anchorRow = anchorIndex[cursorGrid[0]
					    [bulletKey]][cursorGrid[1][bulletKey]];

				if ((cellValues[bulletKey] & 255) < 64) {
					spriteKind = 46;
					graphIndex = 498;
					byteSet = 90;
					spriteStatus = 14;
					anchorY = 0;
				} else if (((cellValues[bulletKey] & 255) >= 64) &&
						(cursorGrid[7][bulletKey] == -1)) {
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
			bobosprite.kind = 4;
			bobosprite.index = cellIds[bulletKey];
			bobosprite.type = spriteKind;
			bobosprite.width = (short) frameTable[0][key];
			// Width varies per frame, but height comes from one fixed byteSet column.
			bobosprite.height = (short) frameTable[1][byteSet];
			bobosprite.srcX = glyphOffsets[spriteKind - 1][0][anchorRow];
			bobosprite.srcY = 0;
			bobosprite.x = (short) ((cellPositions[0][cellIds[bulletKey]] +
						  anchorTable[spriteStatus][anchorRow]) -
						  9);
			// Bottom-anchored: the sprite's lower edge sits at the cell position plus anchorY.
			bobosprite.y = (short) ((cellPositions[1][cellIds[bulletKey]] +
						  anchorY) -
						  bobosprite.height);

			if (clipToBox(bobosprite)) {
				mainGrid.addElement(new Sprite(bobosprite));
				++actorCount;
			}

			break;

		case 8:
			int lineRow = 2;

			// Layer 1 reads lineTable rows 2 and 3, then layer 0 reads rows 0 and 1.
			for (i = 1; i >= 0; --i) {
				if (frameIndexes[i][bulletKey] != -1) {
					if (frameIndexes[i][bulletKey] < 24) {
						int bb = 1;

						byteSet = bb;
					} else {
						byteSet = 2;
						byteSet = 2;
					}

					bobosprite.x = lineTable[lineRow][bulletKey];
					bobosprite.y = lineTable[lineRow +
							   1][bulletKey];
					bobosprite.srcX = glyphOffsets[1][0][frameIndexes[i][bulletKey]];
					bobosprite.srcY = 0;
					bobosprite.width = (short) frameTable[0][byteSet];
					bobosprite.height = (short) frameTable[1][byteSet];
					bobosprite.type = (byte) byteSet;
					bobosprite.kind = 8;
					// Offset by entityTotal + cursorIndex, unlike the entity-based indexes of the
					// other kinds.
					bobosprite.index = (short) (bulletKey +
						    entityTotal + cursorIndex);

					if (clipToBox(bobosprite)) {
						mainGrid.addElement(new Sprite(bobosprite));
						++actorCount;
					}
				}

				lineRow -= 2;
			}

			break;

		case 16:
			k = bulletX[bulletKey];
			key = bulletKey;
			anchorColumn = bulletKey;

			// The bullet is drawn through its owning entity k, so k carries the drawn-once mark.
			if (entityFlags[k] != -1) {
				break;
			}

			entityFlags[k] = 0;

			switch (tileType[k]) {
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

			bobosprite.x = cellPositions[0][k];
			bobosprite.y = cellPositions[1][k];

			// XY offsets of the bullets, per frame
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
			// anchorColumn is the x row and, after the increment, the y row. With tileType 2 and
			// frame 3 the offset is x + 18, y - 9.
			bobosprite.x += (short) sheet[anchorColumn++][eventKinds[key] & 7];
			bobosprite.y += (short) sheet[anchorColumn][eventKinds[key] & 7];
			bobosprite.srcX = glyphOffsets[spriteStatus][0][anchorRow];
			bobosprite.srcY = glyphOffsets[spriteStatus][1][anchorRow];
			bobosprite.width = (short) (frameTable[0][anchorRow + graphIndex] &
							255);
			bobosprite.height = (short) (frameTable[1][anchorRow +
							graphIndex] &
							255);
			bobosprite.type = spriteKind;
			bobosprite.kind = 16;
			bobosprite.index = (short) k;

			if (clipToBox(bobosprite)) {
				mainGrid.addElement(new Sprite(bobosprite));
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
		Sprite s = new Sprite();
		objectCount = 0;
		actorCount = 0;

		objects = null;
		dataCache = null;
		smallGrid.removeAllElements();
		mainGrid.removeAllElements();

		for (int z = 0; z < ammo.length; ++z) {
			short value = ammo[z];
			// Slots of -1 lie past the end of the grid.
			if (value != -1) {
				for (int b = 0; b < cellLists[value].length; ++b) {
					collectSprite(cellLists[value][b], s);
				}
			}
		}

		objects = smallGrid.toArray();
		// sortCandidates reorders only this array, using actorCount as its length.
		dataCache = mainGrid.toArray();
	}

	/**
	 * Computes the indexes of the grid cells around the camera.
	 */
	private static final void updateSlots() {
		byte grid;
		short x = cameraPositions[0][0];
		short y = cameraPositions[1][0];

		ammo[0] = getPositionIndex(x, y, -1, -1);
		// Example: with mapWidth 40, tile 130 moves two rows up to 50. When fewer than two rows
		// are above, it stays put.
		int i = ammo[0] - (mapWidth << 1);

		// Two rows up, if there are two rows above
		if (i >= 0) {
			ammo[0] = (short) i;
		}

		// One tile left, if not on the left edge
		if ((ammo[0] % mapWidth) > 0) {
			--ammo[0];
		}

		ammo[0] = cellOf(ammo[0]);

		// Each even slot is the cell right of the previous one, each odd
		// slot the cell below the one two slots back
		for (int p = 1, q = 0; p < ammo.length; ++p, ++q) {
			if ((q & 0x01) == 0) {
				grid = 1;
			} else {
				grid = cellCols;
			}

			// With cellCols 5 and start cell 7, the slots become 7, 8, 12, 13, 17, 18. The right
			// neighbour of a last-column cell is the first cell of the next row.
			ammo[p] = (short) (ammo[q - (q & 0x01)] + grid);

			// Impossible cell
			if (ammo[p] >= cellLists.length) {
				ammo[p] = -1;
			}
		}
	}

	/**
	 * Sorts the elements like a z-order.
	 */
	private static final void sortCandidates() {
		int q = 0;

		int i = 0;
		Sprite sp, sp2;
		int realsize = actorCount;
		boolean done = false;

		for (; i < realsize;) {
			sp = (Sprite) dataCache[i];

			for (q = i + 1; q < realsize; ++q) {
				sp2 = (Sprite) dataCache[q];

				// After a swap, i is not advanced and the new sprite at i is checked again. i
				// moves on only when no later sprite calls for a swap.
				if (boxesCross(sp.index, sp2.index)) {
					Object o = dataCache[i];
					dataCache[i] = dataCache[q];
					dataCache[q] = o;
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
	 * @param xPosition the tile index
	 * @param value the entity ID to add
	 * @return the cell index
	 */
	private static final byte addToCell(short xPosition, short value) {
		// Compute cell index from the tile index
		byte id = cellOf(xPosition);
		boolean yes = true;

		// Test if value exists
		for (int i = 0; i < cellLists[id].length; ++i) {
			if (cellLists[id][i] == value) {
				yes = false;

				break;
			}
		}

		if (yes) {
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
}

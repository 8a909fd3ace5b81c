import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	private static byte[] tileFlags;
	private static byte[] tileLayer;
	private static byte mapMode;
	private static byte mapVariant;
	private static short mapWidth;
	private static short mapHeight;
	private static byte[][] tileGraphics;
	private static short[][] entityPos;
	private static short[] tileOccupant;
	private static byte[] entityFacing;
	private static short[][][][] spriteFrames;
	private static short[] entitySlot;
	private static short[] entityTile;
	private static byte[][] crossData;
	private static short[] entityType;
	private static byte[][] entityData;
	private static byte[] entityStep;
	private static byte[][] prevEntityData;
	private static byte[] entityState;
	private static byte[][] neighborOffsets;
	private static byte[][] moveOffsets;
	private static short entityTotal;
	private static byte[] entityFrame;
	private static int lostMonsterNum;
	private static short[] eventX;
	private static short[] eventY;
	private static short[] eventData;
	private static byte[] eventKinds;
	private static short eventTotal;
	private static short[] viewOrigin;
	private static short[] walkBounds;
	private static short[][] cameraTarget;
	private static short[][] mapOrigin;
	private static byte playerAction;
	private static short playerTile;
	private static short playerId;
	private static short[] buttonIds;
	private static int keysHeld;
	private static int keysPressed;
	private static byte[] savedData;
	private static byte menuMove;
	private static byte readDepth;
	private static RecordStore recordStore;
	private static String rsName;
	private static int gameState;
	private static byte menuChoice;
	private static byte stage;
	private static byte[] mapRle;
	private static short[] entityValue;
	private static short selectedEvent = -1;
	private static byte dialogState;
	private static boolean soundOn = true;
	private static byte mapRotate = -1;
	private static int randomSeed;
	private static byte hintState;
	private static boolean paused;

	private static final void loadLevelData(String name) {
		DataInputStream is = null;
		new Random();
		short[] pos = new short[2];
		try {
			// 清空实体数据
			for (int i = 0; i < entityTotal; ++i) {
				entityData[i] = null;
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
				if (entityType[id] != 128) {
					// 实体移到新的图块
					if (entityTile[id] != tile) {
						// The new tile is marked before the old one is cleared. This branch runs
						// only when the tiles differ, so the clear never undoes the mark.
						tileFlags[tile] |= 4;
						tileOccupant[tile] = id;
						tileToScreen(tile, pos);
						// Entities are drawn 13 px right and 7 px down from their tile's screen
						// origin.
						entityPos[0][entitySlot[id]] = (short) (pos[0] + 13);
						entityPos[1][entitySlot[id]] = (short) (pos[1] + 7);
						tileFlags[entityTile[id]] &= ~4;
						tileOccupant[entityTile[id]] = -1;
						entityTile[id] = tile;
					}

					if (n > 1) {
						entityStep[id] = 0;
						entityData[id] = new byte[n];
						entityData[id][0] = -1;
						int target = tile;

						for (int j = 1; j < entityData[id].length; ++j) {
							entityData[id][j] = is.readByte();
							target += entityData[id][j];
						}

						// Odd rows are shifted, so the neighbour offsets are chosen by row parity.
						int row = tile / mapWidth & 1;

						for (int c = 0; c < neighborOffsets[row].length; ++c) {
							if (tile + neighborOffsets[row][c] == target) {
								// Slot 0 holds the step back from the path's end to its start only
								// when the end is a direct neighbour. Otherwise it stays -1.
								entityData[id][0] = (byte) (tile - target);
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
			// From stage 3 on, event kinds are left untouched. Stages other than 1 get only the
			// reset and not the per-tile pass.
			if ((is = openResource(name)) == null || stage >= 3) {
				return;
			}
			for (int i = 0; i < eventKinds.length; ++i) {
				if (((eventKinds[i] >> 3) & 3) != 2) {
					eventKinds[i] = 24;
				}
				eventKinds[i] &= ~0xe0;
			}

			if (stage != 1) {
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
				if ((tileFlags[tile] & 0x10) == 16 && ((eventKinds[tileOccupant[tile]] >> 3) & 3) != 2) {
					eventKinds[tileOccupant[tile]] = 0;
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
			recordStore = RecordStore.openRecordStore(rsName, create);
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
		// retrying.
		while (true) {
			try {
				RecordStore.deleteRecordStore(rsName);
				break;
			} catch (Exception e) {
			}
			closeRecordStore();
		}
	}

	private static final void loadState() {
		if (openRecordStore(true)) {
			try {
				if (recordStore.getNumRecords() > 0) {
					// Only one record is kept, with id 1, which addRecord gives to the first
					// record. Only the stage byte is decoded here, and the full state waits for
					// restoreState.
					savedData = recordStore.getRecord(1);
					readVersion();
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
		if (gameState == 2) {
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

	private static final void readVersion() {
		byte result = 0;
		if (savedData != null) {
			result = savedData[0];
		}
		stage = result;
	}

	private static final void readState(DataInputStream is) throws IOException {
		short[] pos = new short[]{0, 0};

		stage = is.readByte();

		// Sound is stored as 1 or -1, so any non-negative byte means on.
		soundOn = is.readByte() >= 0;

		mapRotate = is.readByte();

		if (stage == 1) {
			// In stage 1, a stored rotation above 0 is dropped to 0.
			mapRotate = (byte) Math.min(mapRotate, 0);
		}

		randomSeed = is.readInt();

		// crossData has to be restored before the entity loops, because the second loop reads
		// crossData[9][id] to decide whether a path follows.
		for (int i = 0; i < crossData.length; ++i) {
			for (int j = 0; j < crossData[i].length; ++j) {
				crossData[i][j] = is.readByte();
			}
		}

		lostMonsterNum = is.readInt();
		byte count = is.readByte();

		for (short k = 0; k < count; ++k) {
			byte id = is.readByte();
			short tile = is.readShort();
			entitySlot[id] = is.readShort();
			entityType[id] = is.readShort();
			entityValue[id] = is.readShort();
			entityFrame[id] = is.readByte();
			entityStep[id] = is.readByte();
			entityState[id] = is.readByte();
			tileOccupant[entityTile[id]] = -1;
			tileFlags[entityTile[id]] &= ~4;
			occupyTile(tile, id);
			entityTile[id] = tile;
			tileToScreen(tile, pos);
			entityPos[0][entitySlot[id]] = (short) (pos[0] + 13);
			entityPos[1][entitySlot[id]] = (short) (pos[1] + 7);
		}

		for (short k = 0; k < lostMonsterNum + 1; ++k) {
			byte id = is.readByte();
			short tile = is.readShort();
			entitySlot[id] = is.readShort();
			entityType[id] = is.readShort();
			entityValue[id] = is.readShort();
			entityFrame[id] = is.readByte();
			entityStep[id] = is.readByte();
			entityState[id] = is.readByte();
			moveEntity(tile, id);

			if (crossData[9][id] > 0) {
				prevEntityData[id] = entityData[id];
				byte len = is.readByte();
				entityData[id] = new byte[len];
				for (int j = 0; j < len; ++j) {
					entityData[id][j] = is.readByte();
				}
			}

			if (id == playerId) {
				playerTile = tile;
			}
			tileToScreen(tile, pos);
			entityPos[0][entitySlot[id]] = (short) (pos[0] + 13);
			entityPos[1][entitySlot[id]] = (short) (pos[1] + 7);
		}

		selectedEvent = is.readShort();

		for (int i = 0; i < eventTotal; ++i) {
			eventX[i] = is.readShort();
			eventY[i] = is.readShort();
			eventData[i] = is.readShort();
			eventKinds[i] = is.readByte();
		}

		byte facing = is.readByte();
		playerAction = is.readByte();
		// The facing is applied only now, because entitySlot[playerId] is restored in the entity
		// loop above.
		entityFacing[entitySlot[playerId]] = facing;

		mapOrigin[0][0] = is.readShort();
		mapOrigin[1][0] = is.readShort();
		initEntities();
		initView();
		// The view sits 52 px left of and 14 px above the map origin.
		viewOrigin[0] = (short) (mapOrigin[0][0] - 52);
		viewOrigin[1] = (short) (mapOrigin[1][0] - 14);
		cameraTarget[0][0] = entityPos[0][entitySlot[playerId]];
		cameraTarget[1][0] = entityPos[1][entitySlot[playerId]];
	}

	/**
	 * The field order here must match readState exactly. Entities with type 64 or more go first,
	 * then the rest, and the reader relies on that split and on the count byte.
	 */
	private static final void writeState(DataOutputStream os) throws IOException {
		byte facing = entityFacing[entitySlot[playerId]];
		// The header byte counts only the first group. The reader expects lostMonsterNum + 1
		// entries in the second group, so the groups must have exactly these sizes. Both must fit
		// a signed byte.
		int len = entityTotal - 1 - lostMonsterNum;

		os.writeByte(stage);

		os.writeByte(soundOn ? 1 : -1);

		os.writeByte(mapRotate);

		os.writeInt(randomSeed);

		for (int i = 0; i < crossData.length; ++i) {
			for (int j = 0; j < crossData[i].length; ++j) {
				os.writeByte(crossData[i][j]);
			}
		}

		os.writeInt(lostMonsterNum);

		os.writeByte(len);

		for (int j = 0; j < entityTotal; ++j) {
			if (entityType[j] >= 64) {
				os.writeByte(j);
				os.writeShort(entityTile[j]);
				os.writeShort(entitySlot[j]);
				os.writeShort(entityType[j]);
				os.writeShort(entityValue[j]);
				os.writeByte(entityFrame[j]);
				os.writeByte(entityStep[j]);
				os.writeByte(entityState[j]);
			}
		}

		for (int j = 0; j < entityTotal; ++j) {
			if (entityType[j] < 64) {
				os.writeByte(j);
				os.writeShort(entityTile[j]);
				os.writeShort(entitySlot[j]);
				os.writeShort(entityType[j]);
				os.writeShort(entityValue[j]);
				os.writeByte(entityFrame[j]);
				os.writeByte(entityStep[j]);
				os.writeByte(entityState[j]);
				// A path is written only when crossData[9][j] > 0. readState makes the same test,
				// so the two must stay identical.
				if (crossData[9][j] > 0) {
					os.writeByte(entityData[j].length);
					for (int i = 0; i < entityData[j].length; ++i) {
						os.writeByte(entityData[j][i]);
					}
				}
			}
		}

		os.writeShort(selectedEvent);
		for (int j = 0; j < eventTotal; ++j) {
			os.writeShort(eventX[j]);
			os.writeShort(eventY[j]);
			os.writeShort(eventData[j]);
			os.writeByte(eventKinds[j]);
		}

		os.writeByte(facing);

		os.writeByte(playerAction);

		os.writeShort(mapOrigin[0][0]);
		os.writeShort(mapOrigin[1][0]);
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
		dir = mapRle[y * 28 + x];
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
			offsetX = moveOffsets[0][target];
			offsetY = moveOffsets[1][target];
			// Even directions are axis-aligned, so they get an extra 10x5 push.
			if ((direction & 1) == 0) {
				offsetX += 10;
				offsetY += 5;
			}
			applyDirection(position, offsetX, offsetY, direction, 0);
			if (position[0][0] < walkBounds[0]) {
				position[0][0] = walkBounds[0];
			} else if (position[0][0] > walkBounds[2]) {
				position[0][0] = walkBounds[2];
			}
			// y is clamped only from above. x is clamped on both sides.
			if (position[1][0] > walkBounds[3]) {
				position[1][0] = walkBounds[3];
			}
		}
		return tileIndex(position[0][0], position[1][0]);
	}

	// 将方向位组合换算为方向编号; 0 时沿用玩家当前方向
	private static final byte mapDirection(int dir) {
		byte result = crossData[0][playerId];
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
		boolean el = ((index / mapWidth) & 1) == 0 ? true : false;
		switch (dir) {
		case 1:
			// Odd rows sit half a tile to the right. With mapWidth 10, tile 23 goes up-left to 13,
			// but tile 33 goes to 24.
			result = (short) (index - mapWidth + (el ? 0 : 1));
			break;
		case 3:
			result = (short) (index + mapWidth + (el ? 0 : 1));
			break;
		case 5:
			result = (short) (index + mapWidth + (el ? -1 : 0));
			break;
		case 7:
			result = (short) (index - mapWidth + (el ? -1 : 0));
			break;
		}
		// Only the diagonal codes 1, 3, 5 and 7 give a tile. Any other code returns -1.
		return result;
	}

	private static final boolean isTargetAdjacent() {
		short k = -1;
		boolean result = false;
		if (buttonIds[0] == -1) {
			return false;
		}
		// The second button is checked only when the first is set.
		for (byte i = 0; i < 2; ++i) {
			k = buttonIds[i];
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
		int offset_x = 0;
		int offset_y = 0;
		switch (direction) {
		case 0:
			offset_y += y;
			break;
		case 4:
			offset_y -= y;
			break;
		case 2:
			offset_x -= x;
			break;
		case 6:
			offset_x += x;
			break;
		case 1:
			offset_x -= x;
			offset_y += y;
			break;
		case 5:
			offset_x += x;
			offset_y -= y;
			break;
		case 3:
			offset_x -= x;
			offset_y -= y;
			break;
		case 7:
			offset_x += x;
			offset_y += y;
			break;
		}
		pos[0][index] += offset_x;
		pos[1][index] += offset_y;
	}

	public final void hideNotify() {
		super.hideNotify();
		// Clearing key state stops keys that were held when the screen was hidden from staying
		// pressed.
		keysHeld = 0;
		keysPressed = 0;
		resume();
	}

	public final void showNotify() {
		paused = false;
		accumulatePause();
	}

	private static void handleKeyPressed(int key) {
		switch (key) {
		case -6:
		case -5:
		case 53:
			menuChoice |= 8;
			return;
		case -2:
		case 56:
			menuMove = 2;
			break;
		case -1:
		case 50:
			menuMove = -2;
			return;
		default:
			break;
		}
	}

	private static void handleKeyReleased(int key) {
		switch (key) {
		case -6:
		case -5:
		case 53:
			menuChoice |= 8;
			return;
		case -2:
		case 56:
			if (stage < 6) {
				// Toggling between 0 and 1 assumes bit 8 is not set at that moment.
				menuChoice = (byte) (1 - menuChoice);
			}
			break;
		case -1:
		case 50:
			if (stage < 6) {
				menuChoice = (byte) (1 - menuChoice);
				return;
			}
			break;
		default:
			break;
		}
	}

}

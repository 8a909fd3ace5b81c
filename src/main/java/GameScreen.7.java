import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  private static byte[] cellFlags;
  private static byte phase = 0;
  private static byte[] buffer;
  private static byte mode;
  private static short mapWidth;
  private static short screenWidth;
  private static short screenHeight;
  private static short[] cellAttributes;
  private static byte[] cellStates;
  private static short counter;
  private static short[][][][] unitRangeOffsets;
  private static byte[][][][] unitRangeGroups;
  private static byte[][][][] unitRangeLevels;
  private static byte[][][] unitRangeCounts;
  private static short[][][] moveOffsets;
  private static byte[][][] moveGroups;
  private static byte[][][] moveLevels;
  private static byte[][] moveCounts;
  private static short[][] reachableCells;
  private static short[][] cellTable;
  private static short[] cellIds;
  private static short[] unitCells;
  private static byte[][] unitProps;
  private static short[] cellValues;
  private static byte[] statLimits;
  private static short unitCount;
  private static byte[] unitHealth;
  private static short[] unitValues;
  private static short[][] clipWidths;
  private static byte stageType;
  private static short playerIndex;
  private static short[] clipHeights;
  private static byte[][] frameTable;
  private static short[][][] gridCoords;
  private static byte[][][][] rleFrames;
  private static byte[][] columnOffsets;
  private static byte selectedDigit;
  private static short tileUpdateCount;
  private static short actorCount;
  private static short backgroundCount;
  private static byte[][] dialogLines;
  private static byte[][][] objectData;
  private static byte[][][] boardCells;
  private static byte scrollOffset;
  private static int nextState;
  private static byte gameMode;
  private static byte drawPhase;
  private static Image[] bufferImages;
  private static Graphics[] bufferGraphics;
  private static byte bufferIndex;
  private static Image[] backgrounds;
  private static Image[] packImages;
  private static Image[] logoImages;
  private static ActorList actorList;
  private static Object[] actors;
  private static Object[] backgroundSprites;
  public static boolean showHighlights;
  private static byte lastKey = 0;
  private static short deadline;
  
  // Sorts every offset list by group, then orders offsets inside each group and
  // renumbers the groups from 0; the number of groups goes to counts[n >> 1][i1].
  private static final void sortTileRows(short[][][] offsets, byte[][][] groups, byte[][][] levels, byte[][] counts)
  {
    int i = offsets.length;
    int j = offsets[0].length;
    for (int n = 0; n < i; n++) {
      for (int i1 = 0; i1 < j; i1++)
      {
        int size = offsets[n][i1].length;
        for (int i2 = 0; i2 < size; i2++) {
          // Pass 1 sorts each list by group with an exchange sort. Offsets and levels move with
          // their group so the three arrays stay aligned.
          for (int i4 = i2 + 1; i4 < size; i4++) {
            if (groups[n][i1][i4] < groups[n][i1][i2])
            {
              short m1 = (short)groups[n][i1][i4];
              groups[n][i1][i4] = groups[n][i1][i2];
              groups[n][i1][i2] = ((byte)m1);
              short m2 = offsets[n][i1][i4];
              offsets[n][i1][i4] = offsets[n][i1][i2];
              offsets[n][i1][i2] = m2;
              short m3 = (short)levels[n][i1][i4];
              levels[n][i1][i4] = levels[n][i1][i2];
              levels[n][i1][i2] = ((byte)m3);
            }
          }
        }
      }
    }
    for (int n = 0; n < i; n++) {
      for (int i1 = 0; i1 < j; i1++)
      {
        int size = offsets[n][i1].length;
        int k;
        for (int i2 = 0; i2 < size; i2 += k)
        {
          k = 0;
          // This is the length of the run of equal groups starting at i2. It is at least 1, so the
          // outer loop always advances.
          for (int i4 = i2; (i4 < size) && (groups[n][i1][i2] == groups[n][i1][i4]); i4++) {
            k++;
          }
          int i4 = 0;
          int i5 = i2;
          while (i4 < k)
          {
            int i6 = i4 + 1;
            int i7 = i5 + 1;
            while (i6 < k)
            {
              // Within a run, lists 0, 1, 6 and 7 put offsets in ascending order and lists 2 to 5
              // in descending order. Any other list index keeps its order.
              switch (i1)
              {
              case 0: 
              case 1: 
              case 6: 
              case 7: 
                if (offsets[n][i1][i5] > offsets[n][i1][i7])
                {
                  short m1 = offsets[n][i1][i5];
                  offsets[n][i1][i5] = offsets[n][i1][i7];
                  offsets[n][i1][i7] = m1;
                  short m2 = (short)levels[n][i1][i5];
                  levels[n][i1][i5] = levels[n][i1][i7];
                  levels[n][i1][i7] = ((byte)m2);
                }
                break;
              case 2: 
              case 3: 
              case 4: 
              case 5: 
                if (offsets[n][i1][i7] > offsets[n][i1][i5])
                {
                  short m1 = offsets[n][i1][i5];
                  offsets[n][i1][i5] = offsets[n][i1][i7];
                  offsets[n][i1][i7] = m1;
                  short m2 = (short)levels[n][i1][i5];
                  levels[n][i1][i5] = levels[n][i1][i7];
                  levels[n][i1][i7] = ((byte)m2);
                }
                break;
              default: 
                break;
              }
              i6++;
              i7++;
            }
            i4++;
            i5++;
          }
        }
      }
    }
    for (int n = 0; n < i; n++) {
      for (int i1 = 0; i1 < j; i1++)
      {
        int size = offsets[n][i1].length;
        int i2 = 0;
        // Pass 3 renumbers the groups 0, 1, 2 ... in sorted order. Every list needs at least one
        // entry, since entry 0 is read unconditionally.
        byte b1 = groups[n][i1][0];
        byte i3 = 0;
        for (byte byte0 = 0; byte0 < size; byte0++)
        {
          if (groups[n][i1][byte0] != b1)
          {
            b1 = groups[n][i1][byte0];
            i3++;
            i2++;
          }
          groups[n][i1][byte0] = i3;
        }
        // Lists n = 2m and 2m + 1 share counts row m, so the count from the odd n is the one kept.
        byte[] row = counts[(n >> 1)];
        i2++;
        row[i1] = ((byte)i2);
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
    int i9 = 0;
    while (n < length)
    {
      byte k = 0;
      short cell;
      // Offsets landing before the first cell or past the last are blocked and never counted in
      // kept.
      if ((cell = (short)(origin + offsets[n])) >= 0 && cell < cellFlags.length)
      {
        // This is the same sign-bit test as originSide. With mapWidth 20, column 3 gives 3 - 10 =
        // -7 and so 1, while column 12 gives 0. A cell in the other half blocks, which also stops
        // offsets that wrap onto the next or previous row.
        int side = cell % mapWidth - (mapWidth >> 1) >>> 31;
        cells[i9] = cell;
        short flags;
        // With flag 0x2 set and attribute bit 0x800 clear, the state in the low byte decides: the
        // listed states let the range through and any other state blocks. With 0x800 set the cell
        // does not block by itself.
        if (((flags = (short)cellFlags[cells[i9]]) & 0x2) == 2)
        {
          if ((cellAttributes[cells[i9]] & 0x800) != 2048)
          {
            int state = cellAttributes[cells[i9]] & 0xFF;
            switch (cellStates[state])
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
              k = 0;
              break;
            default: 
              k = 1;
              break;
            }
          }
        }
        else if ((flags & 0x10) == 16) {
          k = 1;
        } else if (((flags & 0x8) == 8) && ((flags & 0x1) == 0)) {
          k = 1;
        }
        if (side != originSide) {
          k = 1;
        }
        // A blocking entry also blocks the rest of its group, which is contiguous because
        // sortTileRows sorted the lists. k ends as that run's size, so skip moves n past the
        // group, and kept-- cancels the kept++ below.
        if (k > 0)
        {
          byte group = groups[n];
          int i13 = n + 1;
          blocked[n] = true;
          for (; (i13 < length) && (groups[i13] == group); i13++)
          {
            blocked[i13] = true;
            k++;
          }
          i9--;
          kept--;
          byte skip = (byte)(k - 1);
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
        kept++;
      }
      else
      {
        i9--;
        blocked[n] = true;
      }
      n++;
      i9++;
    }
    // Entries left unblocked are stored as absolute cells, in offset-list order; drawHighlights
    // reads these arrays.
    reachableCells[unit] = new short[kept];
    int c2 = 0;
    for (int i13 = 0; i13 < length; i13++) {
      if (!blocked[i13])
      {
        reachableCells[unit][c2] = ((short)(origin + offsets[i13]));
        c2++;
      }
    }
  }
  
  private static final void updatePlayerAnim()
  {
    // Row parity (0 for even rows, 1 for odd) selects between separate offset tables.
    int h = unitCells[playerIndex] / mapWidth & 0x1;
    byte i1 = unitProps[0][playerIndex];
    int type;
    // A state of 0 or below leaves the player's reachableCells untouched; otherwise it becomes a
    // 0-based table index. The group count is always taken from row 0 of unitRangeCounts.
    if ((type = cellStates[cellIds[playerIndex]]) > 0)
    {
      type--;
      collectNeighbors(playerIndex, unitRangeOffsets[type][h][i1], unitRangeGroups[type][h][i1], unitRangeLevels[type][h][i1], unitRangeCounts[type][0][i1]);
    }
  }
  
  private static final void updateCellVertices(int paramInt)
  {
    int k = unitCells[paramInt] / mapWidth & 0x1;
    byte i = unitProps[0][paramInt];
    // Stage type 1 uses tables 2 and 3 in place of 0 and 1, still chosen by row parity.
    if (stageType == 1) {
      k += 2;
    }
    collectNeighbors(paramInt, moveOffsets[k][i], moveGroups[k][i], moveLevels[k][i], moveCounts[0][i]);
  }
  
  private static final void drawIndexedImage(Graphics paramGraphics, int index1, int index2)
  {
    short[] arrayOfShort1 = new short[2];
    cellToScreen(index1, arrayOfShort1);
    // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), the anchor used by every draw in this
    // class.
    paramGraphics.drawImage(packImages[index2], arrayOfShort1[0], arrayOfShort1[1], 20);
  }
  
  private static final void drawHighlights(Graphics paramGraphics)
  {
    if (reachableCells == null) {
      return;
    }
    int k = paramGraphics.getColor();
    for (int i1 = 0; i1 < unitCount; i1++)
    {
      if (reachableCells[i1] != null)
      {
        int index1;
        if (i1 == playerIndex) {
          index1 = 50;
        } else if (unitProps[9][i1] == 0) {
          index1 = 49;
        } else {
          index1 = 48;
        }
        int i2 = reachableCells[i1].length;
        for (int i3 = 0; i3 < i2; i3++) {
          drawIndexedImage(paramGraphics, reachableCells[i1][i3], index1);
        }
      }
    }
    paramGraphics.setColor(k);
  }
  
  private static final void drawUnits(Graphics paramGraphics)
  {
    short i4 = clipWidths[0][2];
    short i5 = clipWidths[1][2];
    Object[] positions = actorList.getPositions();
    // A pending shift in clipWidths[0][2] and [1][2] is applied once by drawing the other buffer
    // offset by it. It is then cleared so the next call does not repeat it.
    if ((i4 != 0) || (i5 != 0))
    {
      clipWidths[0][2] = 0;
      clipWidths[1][2] = 0;
      paramGraphics.drawImage(bufferImages[(1 - bufferIndex)], i4, i5, 20);
    }
    paramGraphics.translate(-clipWidths[0][0], -clipWidths[1][0]);
    for (int i = 0; i < tileUpdateCount; i++)
    {
      int i3 = buffer[clipHeights[i]] & 0xFF;
      short[] position = (short[])positions[i];
      // Each tile is clipped to 26 x 14 and the sheet shifted so only frame i3 shows; & 0xFF reads
      // the byte as 0..255.
      paramGraphics.setClip(position[0], position[1], 26, 14);
      paramGraphics.drawImage(packImages[0], position[0] - gridCoords[0][0][i3], position[1] - gridCoords[0][1][i3], 20);
    }
    paramGraphics.translate(clipWidths[0][0], clipWidths[1][0]);
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static final void drawBlinkDigits(Graphics paramGraphics)
  {
    int i = 35;
    for (int j = 0; j < 10; j++)
    {
      paramGraphics.setClip(i, 100, 7, 18);
      // There are ten 7 px cells 11 px apart from x 35. The selected digit draws the strip 7 px
      // further left, showing its second 7 px column.
      paramGraphics.drawImage(backgrounds[2], i - (j == selectedDigit ? 7 : 0), 100, 20);
      i += 11;
    }
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static final void drawScrollableMenu(Graphics paramGraphics, int index, boolean refertBack)
  {
    if (drawPhase > 0)
    {
      // drawPhase 1 renders the menu once into the other buffer; setting it to 0 first makes the
      // recursive call really draw. Phase 2 then makes later calls only copy that buffer, and with
      // refertBack false nothing is drawn here.
      if (drawPhase == 1)
      {
        drawPhase = 0;
        drawScrollableMenu(bufferGraphics[(1 - index)], index, refertBack);
        drawPhase = 2;
      }
      if (refertBack)
      {
        paramGraphics.drawImage(bufferImages[(1 - index)], 0, 0, 20);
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
      int step = 140 / Math.max(boardCells[0].length - 14, 1);
      int thumbY = 54 + scrollOffset * step - 2;
      // On the last position the thumb is pinned to 183 = 52 + 140 - 9, the bottom of the track,
      // because the integer step can fall short of it.
      if (scrollOffset + 14 == boardCells[0].length) {
        thumbY = 183;
      }
      paramGraphics.drawImage(backgrounds[1], 0, 0, 20);
      int color = paramGraphics.getColor();
      paramGraphics.setColor(trackColor);
      paramGraphics.fillRect(barX, 52, 4, 140);
      paramGraphics.setColor(thumbColor);
      paramGraphics.fillRect(barX, thumbY, 4, 9);
      paramGraphics.setColor(color);
      int line = scrollOffset;
      for (int row = 0; row < 14; row++)
      {
        if (line < boardCells[0].length) {
          drawText(paramGraphics, boardCells[0][line], textX, 54 + row * 10, 0);
        }
        line++;
      }
      paramGraphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }
  
  // Draws the glyphs of text (from index 1 on, up to the first negative entry) with font index.
  private static final void drawText(Graphics paramGraphics, byte[] paramArrayOfByte, int j, int k, int index)
  {
    // Font 0 is 8 px high with 1 px spacing and font 1 is 14 px with 2 px. Any other index gets
    // clip height 0 and draws nothing.
    int l = 0;
    int a1 = 0;
    switch (index)
    {
    case 0: 
      l = 8;
      a1 = 1;
      break;
    case 1: 
      l = 14;
      a1 = 2;
      break;
    default: 
      break;
    }
    // Entry 0 is not a glyph; drawCredits and drawStatusBar use it as the text's pixel width.
    for (int a2 = 1; a2 < paramArrayOfByte.length; a2++)
    {
      if (paramArrayOfByte[a2] < 0) {
        return;
      }
      paramGraphics.setClip(j, k, dialogLines[index][paramArrayOfByte[a2]], l);
      paramGraphics.drawImage(logoImages[index], j - objectData[index][0][paramArrayOfByte[a2]], k - objectData[index][1][paramArrayOfByte[a2]], 20);
      j += dialogLines[index][paramArrayOfByte[a2]] + a1;
    }
  }
  
  private static final void drawCredits(Graphics paramGraphics)
  {
    paramGraphics.drawImage(backgrounds[1], 0, 0, 20);
    for (int k = 0; k < boardCells[1].length; k++)
    {
      // Each line is centred using the width kept in entry 0, with lines 10 px apart from y 88.
      int i = screenWidth - boardCells[1][k][0] >> 1;
      drawText(paramGraphics, boardCells[1][k], i, 88 + k * 10, 0);
    }
  }
  
  private static final void drawSpriteFrames(Graphics paramGraphics, Sprite paramt)
  {
    byte byte0 = cellStates[cellIds[playerIndex]];
    short stance = cellValues[playerIndex];
    int frame;
    int weaponFrame = frame = columnOffsets[unitProps[0][playerIndex]][unitProps[1][playerIndex]];
    int shieldFrame = frame;
    short clipHeight = paramt.height;
    int frameBase = 122;
    int weaponImage = 30;
    int drawShield = 1;
    int plain = 0;
    byte[] yShifts = { 0, 0, 3, 4 };
    // byte0 indexes a four-entry table, so the player's state must be 0..3 here.
    byte yShift = yShifts[byte0];
    if (stageType == 1)
    {
      switch (unitProps[1][playerIndex])
      {
      case 3: 
        stance = 8;
        break;
      case 4: 
        stance = 16;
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
        stance = 8;
        break;
      case 7: 
        stance = 16;
        break;
      default: 
        break;
      }
    }
    switch (stance)
    {
    // Stances 8 and 16 drop the shield layer and rebase frame into another table set. In stage 1
    // that is frame - 24 with set byte0 + 6, otherwise frame - 48 with set byte0 + 3.
    case 8: 
    case 16: 
      if (stageType == 1)
      {
        frame -= 24;
        weaponFrame = unitProps[0][playerIndex];
        byte0 += 6;
        drawShield = 0;
        frameBase = 442;
        weaponImage = 42;
        yShift = 0;
        break;
      }
      frame -= 48;
      weaponFrame = unitProps[0][playerIndex] + 32;
      byte0 += 3;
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
    // In stage types 1 to 3 only stances 8 and 16 get layered drawing. Stances 64 and 128 are
    // drawn plainly in every stage.
    switch (stageType)
    {
    case 1: 
    case 2: 
    case 3: 
      if ((stance != 8) && (stance != 16)) {
        plain = 1;
      }
      break;
    default: 
      break;
    }
    if (plain != 0)
    {
      paramGraphics.setClip(paramt.x, paramt.y, paramt.width, paramt.height);
      paramGraphics.drawImage(packImages[paramt.imageIndex], paramt.x - paramt.offsetX, paramt.y - paramt.offsetY, 20);
      return;
    }
    // Layers are drawn as weapon (0), body (1), then shield (2), each offset by
    // rleFrames[set][axis][layer][frame], so later layers cover earlier ones.
    int a4 = paramt.x + rleFrames[byte0][0][0][frame];
    int a3 = paramt.y + rleFrames[byte0][1][0][frame] + yShift;
    paramGraphics.setClip(a4, a3, frameTable[0][weaponFrame + frameBase], clipHeight);
    paramGraphics.drawImage(packImages[weaponImage], a4 - gridCoords[(weaponImage - 1)][0][weaponFrame], a3, 20);
    int a2 = paramt.x + rleFrames[byte0][0][1][frame];
    int a1 = paramt.y + rleFrames[byte0][1][1][frame] + yShift;
    paramGraphics.setClip(a2, a1, paramt.width, paramt.height);
    paramGraphics.drawImage(packImages[paramt.imageIndex], a2 - paramt.offsetX, a1 - paramt.offsetY, 20);
    if (drawShield != 0)
    {
      int a0 = paramt.x + rleFrames[byte0][0][2][shieldFrame];
      int a_ = paramt.y + rleFrames[byte0][1][2][shieldFrame] + yShift;
      paramGraphics.setClip(a0, a_, frameTable[0][shieldFrame + 82], clipHeight);
      paramGraphics.drawImage(packImages[29], a0 - gridCoords[28][0][shieldFrame], a_, 20);
    }
  }
  
  private static final void drawWorld(Graphics paramGraphics)
  {
    if (drawPhase > 0)
    {
      if (drawPhase == 1)
      {
        drawPhase = 0;
        drawWorld(bufferGraphics[(1 - bufferIndex)]);
        drawPhase = 2;
      }
      paramGraphics.drawImage(bufferImages[(1 - bufferIndex)], 0, 0, 20);
      return;
    }
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
    paramGraphics.drawImage(bufferImages[bufferIndex], 0, 0, 20);
    // Sprites and highlights are drawn in world coordinates under this translate. It is undone
    // before the status bar, which uses screen coordinates.
    paramGraphics.translate(-clipWidths[0][0], -clipWidths[1][0]);
    for (int i = 0; i < backgroundCount; i++)
    {
      Sprite localt = (Sprite)backgroundSprites[i];
      paramGraphics.setClip(localt.x, localt.y, localt.width, localt.height);
      paramGraphics.drawImage(packImages[localt.imageIndex], localt.x - localt.offsetX, localt.y - localt.offsetY, 20);
    }
    if (showHighlights)
    {
      // Under the translate, this clip is exactly the visible screen.
      paramGraphics.setClip(clipWidths[0][0], clipWidths[1][0], screenWidth, screenHeight);
      drawHighlights(paramGraphics);
    }
    for (int i = 0; i < actorCount; i++)
    {
      Sprite localSprite;
      if (((localSprite = (Sprite)actors[i]).type == 4) && (localSprite.ownerId == cellIds[playerIndex]))
      {
        drawSpriteFrames(paramGraphics, localSprite);
      }
      else
      {
        paramGraphics.setClip(localSprite.x, localSprite.y, localSprite.width, localSprite.height);
        paramGraphics.drawImage(packImages[localSprite.imageIndex], localSprite.x - localSprite.offsetX, localSprite.y - localSprite.offsetY, 20);
      }
    }
    paramGraphics.translate(clipWidths[0][0], clipWidths[1][0]);
    drawStatusBar(paramGraphics);
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static void drawStatusBar(Graphics paramGraphics)
  {
    // With unitHealth null, lastKey keeps the last icon index.
    if (unitHealth != null) {
      lastKey = cellStates[cellIds[playerIndex]];
    }
    byte iconX = (byte)((65 - packImages[52 + lastKey].getWidth() >> 1) + 10);
    int i4;
    int iconY = (i4 = (14 - packImages[52 + lastKey].getHeight() >> 1) + 3) + (screenHeight - 19);
    int barY = screenHeight - 19 + 13;
    byte health;
    if (unitHealth != null) {
      health = unitHealth[playerIndex];
    } else {
      health = 0;
    }
    int barX = 101;
    // health shown as up to six segments
    byte segments;
    // Each segment is worth statLimits[0] / 6 health. With 60, health 25 gives 2 segments, and
    // health 5 gives 0, which is raised to 1 so any health left still shows. statLimits[0] below 6
    // makes the divisor 0.
    if ((segments = (byte)(health / (statLimits[0] / 6))) == 0 && health > 0) {
      segments = 1;
    }
    if (gameMode == 5 && logoImages != null)
    {
      // measureText writes the width into entry 0; the digits start at entry 1.
      byte[] text = { 0, 56, 67, 56, 56, 67, 56, 56 };
      if (phase == 4) {
        updateDeadline();
      }
      formatTimeDigits(text, 1, deadline);
      measureText(text, 0, 1);
      paramGraphics.setClip(0, 0, screenWidth, screenHeight);
      paramGraphics.setColor(13369344);
      // The red box sits 5 px from the right edge, with a 1 px border around a black fill and a 2
      // px text inset.
      paramGraphics.fillRect(screenWidth - 5 - 4 - text[0], 5, text[0] + 4, 12);
      paramGraphics.setColor(0);
      paramGraphics.fillRect(screenWidth - 5 - 3 - text[0], 6, text[0] + 2, 10);
      drawText(paramGraphics, text, screenWidth - 5 - 2 - text[0], 7, 0);
    }
    paramGraphics.setClip(0, screenHeight - 19, screenWidth, 19);
    paramGraphics.drawImage(packImages[51], 0, screenHeight - 19, 20);
    paramGraphics.drawImage(packImages[52 + lastKey], iconX, iconY, 20);
    int a1 = paramGraphics.getColor();
    paramGraphics.setColor(4817680);
    // Filled segments come first, then red ones up to six, each 7 px wide on an 11 px pitch from x
    // 101.
    for (byte a2 = 0; a2 < segments; a2++)
    {
      paramGraphics.fillRect(barX, barY, 7, 2);
      barX += 11;
    }
    paramGraphics.setColor(16711680);
    for (byte a2 = segments; a2 < 6; a2++)
    {
      paramGraphics.fillRect(barX, barY, 7, 2);
      barX += 11;
    }
    paramGraphics.setColor(a1);
  }
  
  public final void paint(Graphics paramGraphics)
  {
    // Bit 0x2 draws the world and bit 0x1 the frame; with both set the frame is painted over the
    // world. Phase 4 clears drawPhase so the cached world image is never reused.
    if ((nextState & 0x2) == 2)
    {
      if (phase == 4) {
        drawPhase = 0;
      }
      drawWorld(paramGraphics);
    }
    if ((nextState & 0x1) == 1) {
      paintFrame(paramGraphics);
    }
  }
}

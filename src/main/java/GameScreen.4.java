import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game state lives in static arrays indexed by cell or unit. Cells use staggered rows, so
 * neighbour and step tables come in row-parity pairs.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   private static byte[] tileFlags;
   private static byte[] buffer;
   private static short mapWidth;
   private static short screenWidth;
   private static short screenHeight;
   private static short[][] lineTable;
   private static short[][] cellPositions;
   private static short[] cellIndex;
   private static byte[] cellStates;
   private static short cursorIndex;
   private static short[][] animOffsets;
   private static short[][] angleTable;
   private static short[] cellIds;
   private static short[] cellOrder;
   private static byte[][] cursorGrid;
   private static short[] cellValues;
   private static byte[][] entityData;
   private static byte[] entityKinds;
   private static byte[][] entityAux;
   private static byte[] entityDirs;
   private static byte[][] neighbourOffsets;
   private static byte[][] messageBuffers;
   private static byte[] baseSpeeds;
   private static short entityTotal;
   private static byte[] entityHealth;
   private static int extraCount;
   private static int displayValue;
   private static short[] bulletX;
   private static short[] bulletY;
   private static short[] enemyX;
   private static byte[] eventKinds;
   private static short[][] moveOffsets;
   private static short[] viewBounds;
   private static short[][] cameraPositions;
   private static int mapWidth2;
   private static int hiScore;
   private static byte difficulty;
   private static short targetCell;
   private static short playerIndex;
   private static String saveName;
   private static byte levelIndex;
   private static int[] timeValues;
   private static short[][] animRoutes;
   private static short[] entityDirection;
   /**
    * Cell where a unit last saw targetCell, and -1 before any sighting.
    */
   private static short lastIndex = -1;
   private static byte lastKey = 0;
   private static byte[] moveDx;
   private static byte lastDir;
   private static byte[] walkable;
   /**
    * -1 until a sighting lifts it to 0.
    */
   private static byte pendingMove = -1;

   /**
    * Visits 2 * radius + 1 rows of as many cells around center in the staggered layout; radius 2
    * gives 5 rows of 5. Any idle event on a cell with bit 16 is started. Row and column steps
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
         // markCell ignores events already running, so reaching a cell twice starts nothing twice.
         if ((tileFlags[rowStart] & 16) == 16) {
            markCell(rowStart);
         }

         int first = rowStart;
         int columnOffset = 0;

         for(int column = 0; column < columns; ++column) {
            int cell;
            if ((cell = first - columnOffset) < 0 || cell >= tileFlags.length) {
               return;
            }

            if (column != 0 && center != cell && (tileFlags[cell] & 16) == 16) {
               markCell(cell);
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
    * Starts the event named by the cell's low index byte by setting it to 8 (state 1, step 0).
    * This happens only when the cell has bit 16, the low byte is not 255 (as for -1, no event) and
    * the event is idle. Returns whether it started.
    */
   private static final boolean markCell(int cell) {
      int event = cellIndex[cell] & 255;
      if ((tileFlags[cell] & 16) == 16 && event != 255 && eventKinds[event] == 0) {
         eventKinds[event] = 8;
         return true;
      } else {
         return false;
      }
   }

   private static final void moveEnemies() {
      // Time since the previous tick; only countdowns use it.
      int elapsed = timeValues[2] - timeValues[1];
      int sizeX = 0;
      int sizeY = 0;

      for(short index = 0; index < eventKinds.length; ++index) {
         // packed as step (bits 0-2), state (bits 3-4) and countdown (bits 5-7)
         int state;
         if ((state = eventKinds[index] >> 3 & 3) > 0 && state < 3) {
            byte step = (byte)(eventKinds[index] & 7);
            byte countdown;
            if ((countdown = (byte)(eventKinds[index] >> 5 & 7)) == 0) {
               byte kind;
               switch(kind = cellStates[bulletX[index]]) {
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

               short target = (short)(bulletY[index] + moveOffsets[kind][step]);
               // On odd rows the cells sit one column further along, so these steps need one extra
               // cell to keep the same shape.
               if ((bulletY[index] / mapWidth & 1) == 1) {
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

               // The piece only enters a cell without bit 4 that is either empty (negative index)
               // or holds a single entry rather than a 2048-tagged group.
               if ((tileFlags[target] & 4) != 4 && (cellIndex[target] <= -1 || (cellIndex[target] & 2048) != 2048)) {
                  short current = enemyX[index];
                  if (target != current) {
                     markTiles(current, index, (byte)sizeX, (byte)sizeY, false);
                     markTiles(target, index, (byte)sizeX, (byte)sizeY, true);
                     enemyX[index] = target;
                  }

                  // The packed byte turns negative once countdown exceeds 3, because countdown <<
                  // 5 reaches bit 7. Decoding masks after each shift, so sign extension never
                  // leaks into a field. Example: step 2, state 2, countdown 5 gives 2 | 16 | 160 =
                  // 178, stored as -78, which still decodes to 2, 2 and 5.
                  eventKinds[index] = (byte)(step | state << 3 | countdown << 5);
               } else if (state == 2) {
                  // If a closing move is blocked, state 1 with step + 1 restores this tick's
                  // starting step and turns the move back to opening, keeping the countdown. If an
                  // opening move is blocked, or state has just dropped to 0, nothing is written
                  // and the same move is retried next tick.
                  eventKinds[index] = (byte)((byte)(step + 1) | 8 | countdown << 5);
               }
            } else if (elapsed != 0) {
               byte remaining;
               if ((remaining = (byte)(countdown - elapsed)) < 0) {
                  remaining = 0;
               }

               eventKinds[index] = (byte)(step | state << 3 | remaining << 5);
            }
         }
      }

   }

   /**
    * Applies a pickup by kind 29 to 32. Kind 31 is refused while health is already at
    * baseSpeeds[0]. Only a used tile is removed from its cell, made walkable and cleared,
    * including bit 2 (&= -3 is &= ~2).
    */
   private static final boolean useTile(int cell) {
      byte kind = cellStates[cellIndex[cell] & 255];
      boolean used = true;
      switch(kind) {
      case 29:
         if (levelIndex == 0 && moveDx[2] == 0) {
            for(int k = 0; k < eventKinds.length; ++k) {
               eventKinds[k] = 0;
            }
         }

         moveDx[2] = 0;
         lastKey = 2;
         cellStates[cellIds[playerIndex]] = 2;
         break;
      case 30:
         for(int k = 0; k < eventKinds.length; ++k) {
            eventKinds[k] = 0;
         }
         break;
      case 31:
         if (entityHealth[playerIndex] >= baseSpeeds[0]) {
            used = false;
            break;
         }

         lastDir = 0;
         break;
      case 32:
         moveDx[3] = 0;
         lastKey = 3;
         cellStates[cellIds[playerIndex]] = 3;
         break;
      default:
         used = false;
         break;
      }

      if (used) {
         removeFromCell((short)cellOf((short)cell), cellIndex[cell] & 255 | 2048);
         walkable[cell] = 1;
         cellIndex[cell] = -1;
         tileFlags[cell] &= -3;
      }

      return used;
   }

   /**
    * lastDir is the heal timer, and -1 means idle. Each call adds 8 health and 8 to the timer. The
    * run stops once the timer reaches 60 or health reaches baseSpeeds[0]. Starting from 0, the run
    * lasts at most 8 calls and heals at most 64.
    */
   private static final void healPlayer() {
      if (lastDir != -1) {
         lastDir += 8;
         if (lastDir >= 60) {
            lastDir = -1;
         }

         int health = entityHealth[playerIndex];
         health += 8;
         if (health >= baseSpeeds[0]) {
            health = baseSpeeds[0];
            lastDir = -1;
         }

         entityHealth[playerIndex] = (byte)health;
      }
   }

   private static final void locatePlayer() {
      short position = getPositionIndex(cameraPositions[0][0], cameraPositions[1][0], -1, -1);
      // Splits the cell index into column and row. For example, mapWidth 20 and index 45 give
      // column 5, row 2.
      mapWidth2 = position % mapWidth;
      hiScore = position / mapWidth;
   }

   /**
    * Unit entries carry unit | 4096 to tell them apart from other route entries. Removing drops
    * the first matching entry and shifts the rest down, e.g. removing index 1 of [a, b, c] gives
    * [a, c]; when the match is last, the second copy is skipped. Removal expects the entry to be
    * present.
    */
   private static final void editRoute(int route, boolean add, int unit) {
      int entry = unit | 4096;
      byte found = 0;
      short[] resized;
      if (add) {
         resized = new short[animRoutes[route].length + 1];
         System.arraycopy(animRoutes[route], 0, resized, 0, animRoutes[route].length);
         animRoutes[route] = resized;
         animRoutes[route][animRoutes[route].length - 1] = (short)(unit | 4096);
      } else {
         for(byte k = 0; k < animRoutes[route].length; ++k) {
            if (animRoutes[route][k] == entry) {
               found = k;
               break;
            }
         }

         resized = new short[animRoutes[route].length - 1];
         System.arraycopy(animRoutes[route], 0, resized, 0, found);
         if (found != resized.length) {
            System.arraycopy(animRoutes[route], found + 1, resized, found, resized.length - found);
         }

         animRoutes[route] = resized;
      }

   }

   /**
    * Keeps three records in step: the cell's occupant, occupancy bit 4, and the unit's 4096-tagged
    * entry in the cell list. The occupant is either a direct unit index or, for a cell whose index
    * has 2048, an entry in that group's route.
    */
   private static final void moveUnit(int cell, short unit) {
      short oldCell = cellOrder[unit];
      if (cellIndex[oldCell] > 0 && (cellIndex[oldCell] & 2048) == 2048) {
         editRoute(cellIndex[oldCell] & 255, false, unit);
      } else {
         cellIndex[oldCell] = -1;
      }

      tileFlags[oldCell] &= -5;
      tileFlags[cell] |= 4;
      if (cellIndex[cell] > 0 && (cellIndex[cell] & 2048) == 2048) {
         editRoute(cellIndex[cell] & 255, true, unit);
      } else {
         cellIndex[cell] = unit;
      }

      cellOrder[unit] = (short)cell;
      updateCellBounds(unit);
      short tag = (short)(unit | 4096);
      removeFromCell((short)cursorGrid[5][unit], tag);
      cursorGrid[5][unit] = addToCell((short)cell, tag);
   }

   /**
    * All three levels deal 110. Only the first occupied cell other than targetCell in the player's
    * area is hit, and only one unit in it; for a group cell that is the first route entry tagged
    * 4096. cellValues below 64 means alive, and at 0 health or less the unit becomes 64 with
    * health -1.
    */
   private static final void damageNearby(int level) {
      short[] area = animOffsets[playerIndex];
      byte damage = (new byte[]{110, 110, 110})[level];

      for(int k = 0; k < area.length; ++k) {
         if (area[k] != targetCell && (tileFlags[area[k]] & 4) == 4) {
            short cell = area[k];
            if (cellIndex[cell] > -1) {
               int unit = cellIndex[cell] & 255;
               if ((cellIndex[cell] & 2048) == 2048) {
                  for(int m = 0; m < animRoutes[unit].length; ++m) {
                     if ((animRoutes[unit][m] & 4096) == 4096) {
                        unit = animRoutes[unit][m] & 255;
                        break;
                     }
                  }
               }

               if (unit != -1) {
                  if (cellValues[unit] < 64) {
                     entityHealth[unit] -= damage;
                     if (entityHealth[unit] <= 0) {
                        cellValues[unit] = 64;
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
    * Steps a unit along entityData, with entityKinds as the step index. Each move is applied first
    * and undone with the negated step whenever the unit must stay put. At the path end, mode 2
    * repaths to the cell saved in entityDirection and becomes mode 4. Mode 4 restores the saved
    * patrol path and returns to state 2.
    */
   private static final void advanceUnit(short unit) {
      byte direction = cursorGrid[0][unit];
      applyDirection(cellPositions, messageBuffers[0][4], messageBuffers[1][4], direction, cellIds[unit]);
      short nextCell = getPositionIndex(cellPositions[0][cellIds[unit]], cellPositions[1][cellIds[unit]], direction, 4);
      switch(cursorGrid[1][unit]) {
      case 4:
         cursorGrid[1][unit] = 0;
         break;
      default:
         // Frame 4 means restart; otherwise frames cycle 0 to 3, so 3 becomes 0.
         cursorGrid[1][unit] = (byte)(++cursorGrid[1][unit] & 3);
         break;
      }

      if (nextCell != cellOrder[unit]) {
         int nextStep;
         if ((nextStep = entityKinds[unit] + 1) == entityData[unit].length) {
            applyDirection(cellPositions, -messageBuffers[0][4], -messageBuffers[1][4], direction, cellIds[unit]);
            if (cursorGrid[9][unit] == 2) {
               computePath(cellOrder[unit], entityDirection[unit], unit);
               cursorGrid[9][unit] = 4;
               return;
            }

            if (cursorGrid[9][unit] == 4) {
               cursorGrid[9][unit] = 0;
               entityDirection[unit] = -1;
               entityData[unit] = entityAux[unit];
               entityKinds[unit] = entityDirs[unit];
               cellValues[unit] = 2;
               entityAux[unit] = null;
               entityDirs[unit] = -1;
               return;
            }
         } else {
            int expected = cellOrder[unit] + entityData[unit][nextStep];
            if (nextCell != expected) {
               applyDirection(cellPositions, -messageBuffers[0][4], -messageBuffers[1][4], direction, cellIds[unit]);
               int delta = expected - cellOrder[unit];
               int parity = cellOrder[unit] / mapWidth & 1;

               for(int k = 0; k < neighbourOffsets[parity].length; ++k) {
                  if (neighbourOffsets[parity][k] == delta) {
                     // Neighbour index k maps to direction 2k + 1, e.g. k = 2 gives 5. The unit
                     // turns toward the next path cell instead of moving.
                     direction = (byte)((k << 1) + 1);
                     break;
                  }
               }

               cursorGrid[1][unit] = 4;
               cursorGrid[2][unit] = direction;
               cursorGrid[3][unit] = (byte)cellValues[unit];
               cellValues[unit] = 1;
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

            // Runs whether or not the unit can enter, so events around the target cell still
            // start.
            scanAround(nextCell);
            if (blocked > 0) {
               applyDirection(cellPositions, -messageBuffers[0][4], -messageBuffers[1][4], direction, cellIds[unit]);
               cursorGrid[1][unit] = 4;
               if (blocked == 1) {
                  computePath(cellOrder[unit], entityDirection[unit], unit);
                  cursorGrid[9][unit] = 4;
                  return;
               }
            } else {
               moveUnit(nextCell, unit);
               ++entityKinds[unit];
               if (entityKinds[unit] == entityData[unit].length) {
                  entityKinds[unit] = 0;
               }
            }
         }
      }

   }

   /**
    * Scans the unit's view cells. Finding a unit above 64 in a group cell sends every idle living
    * unit toward lastIndex. Seeing targetCell puts this unit in state 8 and sends the others too.
    * Nothing happens without a view or once the player is at 64 or above.
    */
   private static final void engageUnit(int unit) {
      boolean targetSeen = false;
      if (animOffsets[unit] == null) {
         return;
      }

      if (cellValues[playerIndex] >= 64) {
         return;
      }

      int length = animOffsets[unit].length;
      int k = 0;

      scan:
      while(k < length) {
         if (animOffsets[unit][k] != targetCell) {
            if (cellIndex[animOffsets[unit][k]] > 0 && (cellIndex[animOffsets[unit][k]] & 2048) == 2048) {
               int route = cellIndex[animOffsets[unit][k]] & 255;
               int routeLength = animRoutes[route].length;

               for(byte m = 0; m < routeLength; ++m) {
                  if ((animRoutes[route][m] & 4096) == 4096 && cellValues[animRoutes[route][m] & 255] > 64) {
                     if (levelIndex == 0 || levelIndex == 2 || levelIndex == 5) {
                        // Lifts pendingMove from -1 to 0 but keeps any positive value.
                        pendingMove = pendingMove <= 0 ? 0 : pendingMove;
                     }

                     if (cellValues[unit] != 8) {
                        for(int other = 0; other < entityTotal; ++other) {
                           if (other != playerIndex && cellValues[other] < 64 && cursorGrid[9][other] == 0) {
                              computePath(cellOrder[other], lastIndex, other);
                              // The start cell is kept so advanceUnit can path back to it.
                              entityDirection[other] = cellOrder[other];
                              cellValues[other] = 32;
                              cursorGrid[9][other] = 2;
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
            pendingMove = pendingMove <= 0 ? 0 : pendingMove;
         }

         if (cellValues[unit] != 8) {
            switch(cursorGrid[9][unit]) {
            case 0:
            case 2:
            case 4:
               cellValues[unit] = 8;
               lastIndex = targetCell;
               computePath(cellOrder[unit], lastIndex, unit);
               // Modes 0, 2 and 4 become 1, 3 and 5, which the lost-sight branch below turns back
               // into mode 2.
               ++cursorGrid[9][unit];
               break;
            default:
               break;
            }

            for(int other = 0; other < entityTotal; ++other) {
               if (other != playerIndex && other != unit && cellValues[other] < 64 && cursorGrid[9][other] == 0) {
                  computePath(cellOrder[other], lastIndex, other);
                  entityDirection[other] = cellOrder[other];
                  cellValues[other] = 32;
                  cursorGrid[9][other] = 2;
               }
            }
         }

         targetSeen = true;
         break;
      }

      if (cellValues[unit] == 8 && !targetSeen) {
         switch(cursorGrid[9][unit]) {
         case 1:
         case 3:
         case 5:
            cellValues[unit] = 32;
            // Only mode 1 records the start cell here; modes 3 and 5 already hold one.
            if (cursorGrid[9][unit] == 1) {
               entityDirection[unit] = cellOrder[unit];
            }

            cursorGrid[9][unit] = 2;
            break;
         default:
            break;
         }
      }
   }

   private static final void updateUnits() {
      for(short unit = 0; unit < entityTotal; ++unit) {
         if (unit != playerIndex) {
            switch(cellValues[unit]) {
            case 0:
               cellValues[unit] = 2;
               cursorGrid[1][unit] = 4;
               break;
            case 1:
               turnPiece(unit);
               if (cellValues[unit] == 0) {
                  cellValues[unit] = 2;
               }

               refreshUnit(unit);
               engageUnit(unit);
               break;
            case 2: {
               byte direction = cursorGrid[0][unit];
               applyDirection(cellPositions, messageBuffers[0][4], messageBuffers[1][4], direction, cellIds[unit]);
               short nextCell = getPositionIndex(cellPositions[0][cellIds[unit]], cellPositions[1][cellIds[unit]], direction, 4);
               switch(cursorGrid[1][unit]) {
               case 4:
                  cursorGrid[1][unit] = 0;
                  break;
               default:
                  cursorGrid[1][unit] = (byte)(++cursorGrid[1][unit] & 3);
                  break;
               }

               if (nextCell != cellOrder[unit]) {
                  if (entityData[unit] != null) {
                     int nextStep;
                     // A path whose first step is -1 is walked once, then dropped so the unit
                     // wanders. Any other path wraps to step 0.
                     if ((nextStep = entityKinds[unit] + 1) == entityData[unit].length) {
                        nextStep = 0;
                        if (entityData[unit][0] == -1) {
                           cursorGrid[1][unit] = 4;
                           entityData[unit] = null;
                           break;
                        }
                     }

                     int expected = cellOrder[unit] + entityData[unit][nextStep];
                     if (nextCell != expected) {
                        applyDirection(cellPositions, -messageBuffers[0][4], -messageBuffers[1][4], direction, cellIds[unit]);
                        int delta = expected - cellOrder[unit];
                        int parity = cellOrder[unit] / mapWidth & 1;

                        for(int k = 0; k < neighbourOffsets[parity].length; ++k) {
                           if (neighbourOffsets[parity][k] == delta) {
                              direction = (byte)((k << 1) + 1);
                              break;
                           }
                        }

                        cursorGrid[1][unit] = 4;
                        cursorGrid[2][unit] = direction;
                        cursorGrid[3][unit] = (byte)cellValues[unit];
                        cellValues[unit] = 1;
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
                           applyDirection(cellPositions, -messageBuffers[0][4], -messageBuffers[1][4], direction, cellIds[unit]);
                           cursorGrid[1][unit] = 4;
                        } else {
                           moveUnit(nextCell, unit);
                           ++entityKinds[unit];
                           if (entityKinds[unit] == entityData[unit].length) {
                              entityKinds[unit] = 0;
                           }
                        }
                     }
                  } else if (tileFlags[nextCell] <= 1) {
                     // Without a path the unit enters any cell with flags 0 or 1; otherwise it
                     // turns to the next of 8 directions.
                     moveUnit(nextCell, unit);
                  } else {
                     applyDirection(cellPositions, -messageBuffers[0][4], -messageBuffers[1][4], direction, cellIds[unit]);
                     cursorGrid[0][unit] = (byte)(++cursorGrid[0][unit] & 7);
                     cursorGrid[1][unit] = 4;
                  }
               }

               refreshUnit(unit);
               engageUnit(unit);
               break;
            }
            case 8:
               cursorGrid[1][unit] = 5;
               if (cursorGrid[4][unit] == 0) {
                  cellValues[unit] = 16;
               } else {
                  --cursorGrid[4][unit];
               }

               engageUnit(unit);
               break;
            case 16:
               if (entityHealth[playerIndex] > 0) {
                  // Each strike costs the player 2. On difficulty 1 the player also turns round
                  // and gets frame 9.
                  entityHealth[playerIndex] -= 2;
                  if (entityHealth[playerIndex] <= 0) {
                     cellValues[playerIndex] = 64;
                     entityHealth[playerIndex] = -1;
                     cursorGrid[1][playerIndex] = 8;
                     if (1 == difficulty) {
                        cursorGrid[1][playerIndex] = 9;
                        cellValues[playerIndex] = 64;
                        // turn the player to the opposite of its eight directions
                        int facing = 0;
                        switch(cursorGrid[0][playerIndex]) {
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
                        cursorGrid[0][playerIndex] = (byte)facing;
                     }
                  }
               }

               // The attacker counts down from 3 in state 8 before it can strike again.
               cellValues[unit] = 8;
               cursorGrid[1][unit] = 6;
               cursorGrid[4][unit] = 3;
               cursorGrid[6][unit] = -1;
               break;
            case 32:
               advanceUnit(unit);
               refreshUnit(unit);
               engageUnit(unit);
               break;
            case 64:
               cursorGrid[1][unit] = 7;
               cellValues[unit] = 128;
               // A null view makes engageUnit return at once for this unit. Because the state
               // moves on to 128, displayValue and extraCount change only once per unit.
               animOffsets[unit] = null;
               linkCell(cellOrder[unit], unit);
               displayValue += 68;
               --extraCount;
               break;
            case 128:
               cursorGrid[1][unit] = 8;
               break;
            default:
               break;
            }
         }
      }

   }
}

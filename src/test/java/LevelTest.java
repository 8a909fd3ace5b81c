import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game of level 0: briefing, loading, the level's cells, moving, and the map rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;

    @BeforeClass
    public static void start() throws Exception {
        GameHost.startToMenu();
    }

    /** The cell at diamond column u and row v of the shipped 32-wide levels. */
    static int cell(int u, int v) {
        int r = u + v - 31;
        return r * 32 + (u - v + 31 - (r & 1)) / 2;
    }

    static int player() throws Exception {
        return ((short[]) GameHost.get("unitCells"))[0];
    }

    @Test
    public void a_newGameBriefsLoadsAndStartsOnTheLevelsCells() throws Exception {
        GameHost.key(FIRE);
        GameHost.waitFor(() -> GameHost.num("nextState") == 49);
        GameHost.key(DOWN);
        GameHost.waitFor(() -> GameHost.num("scrollOffset") == 2);
        GameHost.key(UP);
        GameHost.waitFor(() -> GameHost.num("scrollOffset") == 0);
        GameHost.key(FIRE);
        GameHost.waitFor(() -> GameHost.num("nextState") == 3);
        assertEquals(cell(38, 42), player());
        // The guard stands on the first cell of its path in /l0.pt.
        assertEquals(cell(20, 32), ((short[]) GameHost.get("unitCells"))[1]);
        GameHost.waitFor(() -> GameHost.num("nextState") == 2 && GameHost.num("phase") < 0);
    }

    @Test
    public void b_aMoveKeyStepsThePlayerAndTheCameraFollows() throws Exception {
        short[][] camera = (short[][]) GameHost.get("cameraPositions");
        int x = camera[0][0];
        GameHost.hold(RIGHT, () -> player() != cell(38, 42));
        assertEquals(cell(39, 42), player());
        GameHost.waitFor(() -> camera[0][0] != x);
    }

    /** Holds a key until the player has stood on the cell for a second with the key still down. */
    static void holdUntilStoppedOn(int key, int cell) throws Exception {
        long[] since = { System.currentTimeMillis() };
        GameHost.hold(key, () -> {
            if (player() != cell) {
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1000;
        });
    }

    @Test
    public void c_aWallAndACrateStopThePlayer() throws Exception {
        holdUntilStoppedOn(RIGHT, cell(40, 42));
        holdUntilStoppedOn(UP, cell(40, 41));
    }

    @Test
    public void d_computePathGoesRoundAWallThroughTheDoor() throws Exception {
        GameHost.paused(() -> {
            GameHost.call("computePath", new Class<?>[] { int.class, int.class, int.class },
                    cell(32, 40), cell(30, 40), 1);
            byte[] steps = ((byte[][]) GameHost.get("paths"))[1];
            byte[] walkable = (byte[]) GameHost.get("walkable");
            // The wall at u = 31 is open only at the door on v = 41 and 42: four steps, not two.
            assertEquals(5, steps.length);
            int at = cell(32, 40);
            for (int i = 1; i < steps.length; i++) {
                at += steps[i];
                assertTrue(walkable[at] > 0);
            }
            assertEquals(cell(30, 40), at);
            return true;
        });
    }

    @Test
    public void e_findTargetScansTheNineCellsRoundItsCentre() throws Exception {
        GameHost.paused(() -> {
            short[] cellIndex = (short[]) GameHost.get("cellIndex");
            short[][] routes = (short[][]) GameHost.get("cellGroups");
            short[] modes = (short[]) GameHost.get("unitModes");
            short saved = modes[1];
            modes[1] = 64;
            routes[0] = new short[] { 0x1000 | 1 };
            int[] found = new int[2];
            for (int du = -2; du <= 2; du++) {
                for (int dv = -2; dv <= 2; dv++) {
                    int c = cell(36 + du, 46 + dv);
                    short was = cellIndex[c];
                    cellIndex[c] = 0x800;
                    boolean hit = (Boolean) GameHost.call("findTarget",
                            new Class<?>[] { int.class, int.class, int[].class }, cell(36, 46), 1, found);
                    cellIndex[c] = was;
                    assertEquals(du + "," + dv, Math.abs(du) <= 1 && Math.abs(dv) <= 1, hit);
                }
            }
            assertEquals(1, found[1]);
            modes[1] = saved;
            routes[0] = null;
            return true;
        });
    }

    @Test
    public void f_aGuardsViewStopsAtAWall() throws Exception {
        GameHost.paused(() -> {
            GameHost.call("moveUnit", new Class<?>[] { int.class, short.class }, cell(30, 34), (short) 1);
            byte[][] grid = (byte[][]) GameHost.get("unitProps");
            short[][] views = (short[][]) GameHost.get("reachableCells");
            Class<?>[] unit = { int.class };
            grid[0][1] = 3;
            GameHost.call("updateUnitView", unit, 1);
            assertTrue(java.util.Arrays.binarySearch(sorted(views[1]), (short) cell(28, 34)) >= 0);
            // Facing the wall at u = 31, nothing beyond it is seen.
            grid[0][1] = 7;
            GameHost.call("updateUnitView", unit, 1);
            for (short c : views[1]) {
                assertTrue(c + " is behind the wall", (Integer) GameHost.call("cellCol", unit, (int) c) < 31);
            }
            // Every slot holds a seen cell: none is left at 0 by the wall blocking cells already kept.
            assertTrue(java.util.Arrays.binarySearch(sorted(views[1]), (short) 0) < 0);
            return true;
        });
    }

    static short[] sorted(short[] cells) {
        short[] copy = cells.clone();
        java.util.Arrays.sort(copy);
        return copy;
    }

    @Test
    public void g_turnPieceTurnsTheShortWayRound() throws Exception {
        GameHost.paused(() -> {
            byte[][] grid = (byte[][]) GameHost.get("unitProps");
            grid[0][1] = 1;
            grid[2][1] = 6;
            int[] seen = new int[3];
            for (int i = 0; i < 3; i++) {
                GameHost.call("turnPiece", new Class<?>[] { int.class }, 1);
                seen[i] = grid[0][1];
            }
            org.junit.Assert.assertArrayEquals(new int[] { 0, 7, 6 }, seen);
            return true;
        });
    }

    @Test
    public void h_aClosingDoorBlockedBySomeoneOpensAgain() throws Exception {
        GameHost.paused(() -> {
            byte[] doors = (byte[]) GameHost.get("doorStates");
            byte[] flags = (byte[]) GameHost.get("tileFlags");
            int at = ((short[]) GameHost.get("doorOrigins"))[0];
            byte was = doors[0];
            // Closing (state 2) at step 1 with no countdown left; someone stands in the doorway.
            doors[0] = 1 | 2 << 3;
            flags[at] |= 4;
            GameHost.call("moveDoors", new Class<?>[] {});
            flags[at] &= ~4;
            assertEquals(1 | 1 << 3, doors[0]);
            // Opening (state 1) at its last step, where it turns to closing; someone stands on
            // that cell: it waits there, still opening, and tries again next time.
            byte kind = ((byte[]) GameHost.get("spriteKinds"))[((short[]) GameHost.get("doorSprites"))[0]];
            short last = (Short) GameHost.call("doorCell", new Class<?>[] { short.class, byte.class, int.class },
                    (short) 0, kind, 7);
            doors[0] = 7 | 1 << 3;
            flags[last] |= 4;
            GameHost.call("moveDoors", new Class<?>[] {});
            flags[last] &= ~4;
            assertEquals(7 | 1 << 3, doors[0]);
            doors[0] = was;
            return true;
        });
    }
}

/*
 * Plays the ends of levels in one game, tests in name order: level 5 lost on time, a fresh level 0
 * won, level 1 entered, paused, quit and continued, then the saved game deleted. movePlayer and
 * quitAndContinue are shared with the other test classes, and waits test nextState with slideFlags
 * so a screen counts as reached once its slide has settled.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ends of a level: time limit, results, next level, pause, quit and continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultTest {

    static final int DOWN = -2, UP = -1, FIRE = -5, QUIT = -6;

    @BeforeClass
    public static void start() throws Exception {
        GameHost.startToMenu();
    }

    /**
     * The play loop is paused while unit 0's cell and playerCell are both set, so no frame runs
     * between the two writes.
     */
    static void movePlayer(int cell) throws Exception {
        GameHost.paused(() -> {
            GameHost.call("moveUnit", new Class<?>[] { int.class, short.class }, cell, (short) 0);
            GameHost.set("playerCell", (short) cell);
            return true;
        });
    }

    static void toResults() throws Exception {
        GameHost.waitFor(() -> GameHost.num("nextState") == 17 && GameHost.num("slideFlags") == 0);
    }

    @Test
    public void a_level5IsLostWhenItsTimeRunsOutAndOption1GoesToTheMenu() throws Exception {
        GameHost.newGame(5);
        // Setting 240 seconds of play already counted runs level 5 out of time, so the level ends
        // lost (-1).
        GameHost.set("playSeconds", 240);
        GameHost.waitFor(() -> GameHost.num("outcome") == -1);
        toResults();
        GameHost.key(DOWN);
        assertEquals(1, GameHost.num("cursor") & 7);
        GameHost.key(FIRE);
        GameHost.waitFor(() -> GameHost.num("nextState") == 1 && GameHost.num("slideFlags") == 0);
    }

    @Test
    public void b_aWonLevelShowsItsScoreAndTime() throws Exception {
        GameHost.newGame(0);
        // Score 136 and at least a second and a half of play; the result rows hold digits as '8'
        // plus the digit, so 136 reads '8'+1, '8'+3, '8'+6.
        GameHost.set("score", 136);
        Thread.sleep(1500);
        movePlayer(LevelTest.cell(13, 30));
        GameHost.waitFor(() -> GameHost.num("outcome") == 1);
        toResults();
        byte[][] rows = (byte[][]) GameHost.get("resultTexts");
        byte[] score = java.util.Arrays.copyOfRange(rows[7], 7, 10);
        assertArrayEquals(new byte[] { '8' + 1, '8' + 3, '8' + 6 }, score);
        // h:mm:ss of a few seconds of play
        assertEquals('8', rows[8][12]);
        assertEquals('8', rows[8][14]);
        assertTrue(rows[8][17] == '8' && rows[8][18] >= '8' + 1 && rows[8][18] <= '8' + 9);
    }

    @Test
    public void c_option0BriefsAndLoadsTheNextLevel() throws Exception {
        GameHost.key(FIRE);
        GameHost.playFromBriefing();
        assertEquals(1, GameHost.num("levelIndex"));
    }

    @Test
    public void d_aPauseLeavesTheLevelTimeUnchanged() throws Exception {
        Class<?>[] none = {};
        // Between pauseApp and showNotify on the gameScreen instance, unit 1 must not move for 2.5
        // s and elapsedSeconds must gain at most 1, so paused time is not counted.
        int before = (Integer) GameHost.call("elapsedSeconds", none);
        GameHost.midlet.getClass().getMethod("pauseApp").invoke(GameHost.midlet);
        short[] cells = (short[]) GameHost.get("unitCells");
        int guard = cells[1];
        Thread.sleep(2500);
        assertEquals(guard, cells[1]);
        GameHost.screen.getMethod("showNotify").invoke(GameHost.midlet.getClass().getField("gameScreen").get(null));
        assertTrue((Integer) GameHost.call("elapsedSeconds", none) - before <= 1);
        GameHost.waitFor(() -> cells[1] != guard);
    }

    @Test
    public void e_quitAndContinueRestoreThePlayerAGuardAndADoor() throws Exception {
        short[] cells = (short[]) GameHost.get("unitCells");
        GameHost.hold(UP, () -> cells[0] != LevelTest.cell(34, 50));
        int player = cells[0];
        ((byte[]) GameHost.get("entityHealth"))[1] = 33;
        ((byte[]) GameHost.get("doorStates"))[0] = 0;
        // A guard's health and a door's state are changed before quitting, so finding them
        // unchanged afterwards shows both are saved and reloaded.
        quitAndContinue();
        assertEquals(1, GameHost.num("levelIndex"));
        assertEquals(player, ((short[]) GameHost.get("unitCells"))[0]);
        assertEquals(33, ((byte[]) GameHost.get("entityHealth"))[1]);
        assertEquals(0, ((byte[]) GameHost.get("doorStates"))[0]);
    }

    @Test(timeout = 10000)
    public void f_deletingTheSavedGameEndsAlsoWhenNoneIsLeft() throws Exception {
        Class<?>[] none = {};
        // The timeout catches a hang: the store is deleted twice, the second time with none left,
        // and opening it with false reports false.
        GameHost.call("deleteRecordStore", none);
        assertEquals(false, GameHost.call("openRecordStore", new Class<?>[] { boolean.class }, false));
        GameHost.call("deleteRecordStore", none);
    }

    /** The left soft key back to the menu, then Continue and play. */
    static void quitAndContinue() throws Exception {
        GameHost.key(QUIT);
        GameHost.waitFor(() -> GameHost.num("nextState") == 1 && GameHost.num("slideFlags") == 0);
        GameHost.key(FIRE);
        // Continue is the first of the two entries offered now that a game is saved.
        GameHost.waitFor(() -> GameHost.num("nextState") == 49 && GameHost.num("slideFlags") == 0);
        assertEquals(0, GameHost.num("phase"));
        GameHost.key(FIRE);
        GameHost.playFromBriefing();
    }
}

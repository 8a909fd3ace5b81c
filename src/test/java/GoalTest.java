import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The six levels in a row, each ended by its own goal in checkLevelEvents on its own map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GoalTest {

    static final int UP = -1, LEFT = -3, FIRE = -5;

    @BeforeClass
    public static void start() throws Exception {
        GameHost.startToPlay(0);
    }

    /** Waits for the outcome, then takes option 0 into the next level (or the same after a loss). */
    static void endsAndGoesOn(int outcome, int nextLevel) throws Exception {
        GameHost.waitFor(() -> GameHost.num("outcome") == outcome);
        ResultTest.toResults();
        GameHost.key(FIRE);
        GameHost.playFromBriefing();
        assertEquals(nextLevel, GameHost.num("levelIndex"));
    }

    /**
     * By the arrow keys from the start: left over the pickups (the kit is taken below full
     * health) and through the first door, up, then left through the second door while the view
     * scrolls to the map's top edge. The guard is killed first, and the cheat's '#' undone.
     */
    @Test
    public void a_level0IsWonPastTheSecondDoor() throws Exception {
        GameHost.cheat('9', '3');
        GameHost.key('#');
        ((byte[]) GameHost.get("entityHealth"))[0] = 60;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            LevelTest.holdUntilStoppedOn(LEFT, LevelTest.cell(18, 42));
            GameHost.hold(UP, () -> LevelTest.player() == LevelTest.cell(18, 31));
            GameHost.hold(LEFT, () -> GameHost.num("outcome") != 0);
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("Exception"));
        endsAndGoesOn(1, 1);
    }

    @Test
    public void b_level1IsWonAfterTheSwitchLightsTheLamp() throws Exception {
        ResultTest.movePlayer(LevelTest.cell(28, 54));
        GameHost.waitFor(() -> GameHost.num("goalStage") == 0);
        // The lamp is lit when the view next collects its cells, which opens the doors.
        GameHost.hold(UP, () -> GameHost.num("goalStage") == 1);
        assertEquals(15, ((byte[]) GameHost.get("tileFrames"))[LevelTest.cell(22, 47)]);
        ResultTest.movePlayer(LevelTest.cell(19, 48));
        endsAndGoesOn(1, 2);
    }

    @Test
    public void c_level2IsWonPastTheExitOnceBothGuardsAreDead() throws Exception {
        GameHost.cheat('9', '3');
        GameHost.waitFor(() -> GameHost.num("goalStage") == 1);
        assertEquals(0, ((byte[]) GameHost.get("doorStates"))[1]);
        ResultTest.movePlayer(LevelTest.cell(48, 26));
        endsAndGoesOn(1, 3);
    }

    @Test
    public void d_level3IsLostByALoudWeaponThenWonUnseen() throws Exception {
        GameHost.cheat('9', '7');
        GameHost.hold(FIRE, () -> GameHost.num("goalStage") == 0);
        endsAndGoesOn(-1, 3);
        ResultTest.movePlayer(LevelTest.cell(44, 52));
        endsAndGoesOn(1, 4);
    }

    @Test
    public void e_level4IsWonInTheLastRoom() throws Exception {
        ResultTest.movePlayer(LevelTest.cell(14, 36));
        endsAndGoesOn(1, 5);
    }

    @Test
    public void f_level5WonCompletesTheGameAndFireReturnsToTheMenuWithLevel0() throws Exception {
        GameHost.cheat('9', '3');
        ResultTest.movePlayer(745);
        GameHost.waitFor(() -> GameHost.num("outcome") == 1);
        ResultTest.toResults();
        assertEquals(6, GameHost.num("levelIndex"));
        GameHost.key(FIRE);
        GameHost.waitFor(() -> GameHost.num("nextState") == 1 && GameHost.num("slideFlags") == 0);
        assertEquals(0, GameHost.num("levelIndex"));
    }
}

/*
 * Drives one level-4 game through tests that JUnit runs in name order, each starting from the
 * player, guards, weapon and doors the previous one left. Values are read and written by
 * reflection through GameHost, and each wait polls with waitFor until the game's own arrays show
 * the expected change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 4, where a guard walks up to the player at once: sight, alarm, attack, bodies, keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    /**
     * Negative values are the arrow, fire and right soft key codes the tests send; KEY_3, KEY_7
     * and HASH are the character codes of '3', '7' and '#'.
     */
    static final int LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, KEY_3 = 51, KEY_7 = 55, HASH = 35;

    @BeforeClass
    public static void start() throws Exception {
        GameHost.startToPlay(4);
    }

    static short[] modes() throws Exception {
        return (short[]) GameHost.get("unitModes");
    }

    @Test
    public void a_aGuardThatSeesThePlayerStrikesAndAlertsTheOther() throws Exception {
        byte[] health = (byte[]) GameHost.get("entityHealth");
        // Field.get hands back the game's own array, so this polls the player's health, entry 0,
        // until a blow takes it under 120.
        GameHost.waitFor(() -> health[0] < 120);
        // The guard behind the door was idle on its patrol and now walks towards the player.
        assertEquals(32, modes()[1]);
        assertEquals(2, ((byte[][]) GameHost.get("unitProps"))[9][1]);
    }

    @Test
    public void aa_outOfSightTheGuardWalksToWhereThePlayerWasThenBackToItsPatrol() throws Exception {
        byte[][] grid = (byte[][]) GameHost.get("unitProps");
        ResultTest.movePlayer(LevelTest.cell(20, 44));
        // Unit 2 must first take mode 32, then drop below 8 once unitProps row 9 clears for it;
        // the player is then put back so later tests start from one place.
        GameHost.waitFor(() -> modes()[2] == 32);
        GameHost.waitFor(() -> grid[9][2] == 0 && modes()[2] < 8);
        ResultTest.movePlayer(LevelTest.cell(38, 44));
    }

    @Test
    public void b_theWeaponCheatAndFireKillTheGuardAndScore() throws Exception {
        GameHost.cheat('9', '7');
        assertEquals(3, GameHost.num("playerWeapon"));
        int living = GameHost.num("enemiesLeft");
        // Fire is held only until unit 2's mode reaches 64, then the wait runs on to 128; the
        // score is checked as exactly 68, so it counts on no earlier scoring in this run.
        GameHost.hold(FIRE, () -> modes()[2] >= 64);
        GameHost.waitFor(() -> modes()[2] == 128);
        assertEquals(68, GameHost.num("score"));
        assertEquals(living - 1, GameHost.num("enemiesLeft"));
    }

    @Test
    public void c_key7PicksUpTheBodyAndDropsItOnThePlayersCell() throws Exception {
        short[] cells = (short[]) GameHost.get("unitCells");
        Class<?>[] none = {};
        // Left is held until findNearestTarget picks unit 2, the body; key 7 then lifts it (stance
        // 3), and one step right before dropping it puts it on the player's new cell.
        GameHost.hold(LEFT, () -> (Integer) GameHost.call("findNearestTarget", none) == 2);
        GameHost.key(KEY_7);
        GameHost.waitFor(() -> GameHost.num("playerStance") == 3);
        int from = GameHost.num("playerCell");
        GameHost.hold(RIGHT, () -> GameHost.num("playerCell") != from);
        GameHost.key(KEY_7);
        GameHost.waitFor(() -> GameHost.num("playerStance") == 0);
        assertEquals(GameHost.num("playerCell"), cells[2]);
    }

    @Test
    public void d_hashSwitchesStanceTheSoftKeyTheConesAnd3TheSound() throws Exception {
        GameHost.key(HASH);
        GameHost.waitFor(() -> GameHost.num("playerStance") == 1);
        GameHost.key(HASH);
        GameHost.waitFor(() -> GameHost.num("playerStance") == 0);
        boolean cones = GameHost.num("showHighlights") == 1;
        GameHost.key(SOFT_RIGHT);
        assertEquals(!cones, GameHost.num("showHighlights") == 1);
        boolean sound = GameHost.num("soundEnabled") == 1;
        GameHost.key(KEY_3);
        assertEquals(!sound, GameHost.num("soundEnabled") == 1);
    }

    @Test
    public void e_theDoorCheatLetsTheOtherGuardThroughAndHealthAtZeroLosesTheLevel() throws Exception {
        GameHost.cheat('9', '8');
        // Unlocked: idle or already opening for the guard, no longer in state 3.
        assertTrue((((byte[]) GameHost.get("doorStates"))[0] >> 3 & 3) < 3);
        ((byte[]) GameHost.get("entityHealth"))[0] = 1;
        // With health set to 1, the next blow ends the level as lost (-1), and the player's own
        // mode then reads 64 or more.
        GameHost.waitFor(() -> GameHost.num("outcome") == -1);
        assertTrue(modes()[0] >= 64);
    }
}

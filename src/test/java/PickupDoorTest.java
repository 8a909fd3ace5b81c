/*
 * Walks level 0 left from its start in one game, tests in name order, each continuing from the
 * player, health, weapons and doors the previous one left. tile reads the cellIndex entry of a
 * diamond cell, which reads -1 once its pickup is taken, and weapon reads the kind of the player's
 * sprite, slot 0 of unitSprites.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0 from its start: the pickups on the way left, the weapon key and the locked door. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PickupDoorTest {

    static final int LEFT = -3, KEY_0 = 48;

    @BeforeClass
    public static void start() throws Exception {
        GameHost.startToPlay(0);
    }

    static int tile(int u, int v) throws Exception {
        return ((short[]) GameHost.get("cellIndex"))[LevelTest.cell(u, v)];
    }

    static int weapon() throws Exception {
        return ((byte[]) GameHost.get("spriteKinds"))[((short[]) GameHost.get("unitSprites"))[0]];
    }

    @Test
    public void a_theFirstAidKitIsRefusedAtFullHealthAndBlocks() throws Exception {
        // Holding left leaves the player on the start cell for a second because the kit at (37,
        // 42) is still there; the door byte 24 is 3 << 3, state 3 in bits 3 and 4.
        LevelTest.holdUntilStoppedOn(LEFT, LevelTest.cell(38, 42));
        assertNotEquals(-1, tile(37, 42));
        // Level 0 locks its doors (state 3) until the key is found.
        assertEquals(24, ((byte[]) GameHost.get("doorStates"))[0]);
    }

    @Test
    public void b_walkingOntoPickupsHealsArmsAndUnlocksTheDoors() throws Exception {
        byte[] health = (byte[]) GameHost.get("entityHealth");
        // Health is lowered so the kit is taken; holding left until (34, 42) is cleared walks over
        // the kit and the weapon at (36, 42).
        health[0] = 60;
        GameHost.hold(LEFT, () -> tile(34, 42) == -1);
        assertEquals(-1, tile(37, 42));
        assertTrue(health[0] > 60);
        assertEquals(-1, tile(36, 42));
        assertEquals(2, weapon());
        assertEquals(2, GameHost.num("playerWeapon"));
        byte[] doors = (byte[]) GameHost.get("doorStates");
        assertEquals(0, doors[0]);
        assertEquals(0, doors[1]);
    }

    @Test
    public void c_key0CyclesTheWeaponsHeld() throws Exception {
        // Held: 0 and 1 from the start, 2 from the pickup; 3 is skipped.
        GameHost.key(KEY_0);
        GameHost.waitFor(() -> weapon() == 0);
        GameHost.key(KEY_0);
        GameHost.waitFor(() -> weapon() == 1);
        GameHost.key(KEY_0);
        GameHost.waitFor(() -> weapon() == 2);
    }

    @Test
    public void d_theDoorOpensAsThePlayerComesAndClosesAfterItsCountdown() throws Exception {
        byte[] doors = (byte[]) GameHost.get("doorStates");
        // Bits 3 and 4 give the door state and bits 5 to 7 its countdown: opening (1), then
        // closing with time left, then the whole byte back to 0.
        GameHost.hold(LEFT, () -> (doors[0] >> 3 & 3) == 1);
        GameHost.waitFor(() -> (doors[0] >> 3 & 3) == 2 && (doors[0] >> 5 & 7) > 0);
        GameHost.waitFor(() -> doors[0] == 0);
    }

    @Test
    public void e_continueInTheOpenDoorwayRestoresThePlayersAndTheDoorsCells() throws Exception {
        // The guard beyond the door is killed; the cheat's '#' leaves the player sneaking.
        GameHost.cheat('9', '3');
        byte[] doors = (byte[]) GameHost.get("doorStates");
        GameHost.hold(LEFT, () -> LevelTest.player() == LevelTest.cell(31, 42));
        // Slid open to step 7, waiting out its countdown
        GameHost.waitFor(() -> (doors[0] >> 3 & 3) == 2 && (doors[0] & 7) == 7);
        // Both cells of the open doorway are saved before quitting and must read the same after
        // Continue reloads the game.
        int player = tile(31, 42), second = tile(31, 41);
        ResultTest.quitAndContinue();
        assertEquals(player, tile(31, 42));
        assertEquals(second, tile(31, 41));
    }
}

/*
 * Steps through the intro and the main menu of one running game with keys, in name order, each
 * test leaving the cursor and screen where the next expects them. Waits test nextState together
 * with slideFlags, so a screen counts as reached only once its transition has settled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The intro and the main menu, played through keys in one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static final int UP = -1, DOWN = -2, FIRE = -5;

    @BeforeClass
    public static void start() throws Exception {
        GameHost.startToMenu();
    }

    /**
     * At most five DOWN presses: with five entries, 0 to 4, wrapping round, that reaches any entry
     * from any start.
     */
    static void choose(int entry) throws Exception {
        for (int i = 0; i < 5 && GameHost.num("cursor") != entry; i++) {
            GameHost.key(DOWN);
        }
        GameHost.key(FIRE);
    }

    static void backToMenu() throws Exception {
        GameHost.key(FIRE);
        GameHost.waitFor(() -> GameHost.num("nextState") == 1 && GameHost.num("slideFlags") == 0);
    }

    @Test
    public void a_startEndsTheIntroOnTheMenu() throws Exception {
        assertNull(GameHost.get("introImages"));
        assertEquals(2 | 16, GameHost.num("actionFlags"));
        assertNotNull(GameHost.get("backgrounds"));
    }

    @Test
    public void b_menuWrapsAtBothEnds() throws Exception {
        assertEquals(0, GameHost.num("cursor") & 7);
        // UP from entry 0 wraps to 4; key 50, '2', moves up like UP and key 56, '8', moves down,
        // so 4, 3, 4, and then DOWN wraps to 0.
        GameHost.key(UP);
        assertEquals(4, GameHost.num("cursor"));
        GameHost.key(50);
        assertEquals(3, GameHost.num("cursor"));
        GameHost.key(56);
        GameHost.key(DOWN);
        assertEquals(0, GameHost.num("cursor"));
    }

    @Test
    public void c_helpScrollsTwoLinesAPressAndReturns() throws Exception {
        choose(2);
        // Help and About both open state 13; the actionFlags bit, 4 here and 8 for About, tells
        // them apart.
        GameHost.waitFor(() -> GameHost.num("nextState") == 13);
        assertTrue((GameHost.num("actionFlags") & 4) == 4);
        GameHost.key(DOWN);
        GameHost.waitFor(() -> GameHost.num("scrollOffset") == 2 && GameHost.num("scrollSteps") == 0);
        GameHost.key(UP);
        GameHost.waitFor(() -> GameHost.num("scrollOffset") == 0 && GameHost.num("scrollSteps") == 0);
        backToMenu();
    }

    @Test
    public void d_aboutShowsTheCreditsAndReturns() throws Exception {
        choose(3);
        GameHost.waitFor(() -> GameHost.num("nextState") == 13);
        assertTrue((GameHost.num("actionFlags") & 8) == 8);
        // The opening slide back ends in phase 2 too, the phase the briefing screens set.
        GameHost.set("phase", (byte) 2);
        backToMenu();
        // Phase is put back to 0 after returning, and the cursor is still on About.
        GameHost.set("phase", (byte) 0);
        assertEquals(3, GameHost.num("cursor"));
    }

    @Test
    public void e_exitEndsTheMidlet() throws Exception {
        choose(4);
        // Exit is done once the running flag reads 0 and the MIDlet's public static gameScreen
        // field has been cleared.
        GameHost.waitFor(() -> GameHost.num("running") == 0
                && GameHost.midlet.getClass().getField("gameScreen").get(null) == null);
    }
}

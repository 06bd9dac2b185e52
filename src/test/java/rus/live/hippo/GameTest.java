/*
 * Checks the start, breeding, energy gifts inside the hive and scouting in single games, driven
 * through Game, which records every action. The beings, their tactics and the area map are read
 * through the manager.
 */
package rus.live.hippo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import universum.bi.EventKind;
import universum.bi.GameKind;

/** The start, the hive and the scouts, as the host plays them. */
public class GameTest {

    @Test
    public void firstBeingTakesRootOnItsStartSourceAndTheHiveBreeds() {
        Game game = new Game("start.map", GameKind.SINGLE, 100);
        IBeing first = Game.manager().creatures().get(0);
        assertTrue(first.getTactics() instanceof HiveTactics);
        game.play(10);
        List<IBeing> hive = game.hive(2, 1);
        assertTrue(hive.size() > 1);
        assertTrue(hive.contains(first));
        // List equality is order-sensitive, so every living being must be in the hive on (2, 1),
        // in the manager's order.
        assertEquals(Game.manager().creatures(), hive);
    }

    @Test
    public void hiveMembersPassEnergyToEachOtherAndChildrenJoinTheHive() {
        Game game = new Game("start.map", GameKind.SINGLE, 100);
        ITactics hive = Game.manager().creatures().get(0).getTactics();
        game.play(20);
        List<Game.Act> gifts = game.ours(EventKind.ACTION_GIVE);
        assertFalse(gifts.isEmpty());
        for (Game.Act gift : gifts) {
            IBeing receiver = Game.manager().getByID(gift.event().target());
            assertNotSame(gift.being(), receiver);
            assertTrue(hive.units().contains(receiver));
        }
        // A birth action is recorded even when it does nothing, so the living count must equal the
        // first being plus every recorded birth. That means each birth succeeded and no being died
        // within these 20 turns.
        assertEquals(1 + game.ours(EventKind.ACTION_BORN).size(), Game.manager().creatures().size());
        assertTrue(hive.units().containsAll(Game.manager().creatures()));
    }

    @Test
    public void scoutsExploreTheMapAndStartAHiveOnASecondSource() {
        Game game = new Game("scout.map", GameKind.SINGLE, 300);
        // The explored count is read before any turn, so the last assert requires new cells
        // explored during play.
        int explored = Game.manager().getAreaMap().getExploredCount();
        while (game.hive(8, 1).isEmpty() && game.getTurnsCount() < 60) game.turn();
        assertFalse(game.hive(8, 1).isEmpty());
        assertTrue(Game.manager().getAreaMap().getExploredCount() > explored);
    }
}

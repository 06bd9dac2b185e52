/*
 * Checks defence, conquest, scouting, the last effort and attack events in duel and single games
 * on small test maps. Game records every action taken and lets a test replace a being's next
 * action through its orders map. Each test reads the beings and their tactics from the manager,
 * turns the game until a condition holds or a turn cap is reached, and asserts on the recorded
 * acts, hive membership or the area map.
 */
package rus.live.hippo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import universum.RivalBeing;
import universum.bi.Being;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.GameKind;
import universum.bi.Location;

/** Defence, conquest, the last effort and the events, as the host plays them. */
public class FightTest {

    /**
     * Every attack one of our beings made in the first 10 turns must aim at an Integer id the host
     * owns as RivalBeing. Afterwards no id left on the first being's cell may belong to a rival.
     */
    @Test
    public void hiveMembersAttackRivalsOnTheHiveCellAndTakeTheirEnergy() {
        Game game = new Game("defence.map", GameKind.DUEL, 100);
        IBeing first = Game.manager().creatures().get(0);
        game.play(10);
        List<Game.Act> attacks = game.ours(EventKind.ACTION_ATTACK);
        assertFalse(attacks.isEmpty());
        for (Game.Act attack : attacks) assertTrue(attack.atRival());
        for (Integer id : game.getPointInfo(first).getEntities(first, null)) assertFalse(game.isRival(id));
    }

    @Test
    public void freshNewsOfARicherRivalHiveRecruitsHiveMembersToAHiveOnItsSource() {
        Game game = new Game("conquest.map", GameKind.DUEL, 200);
        ITactics home = Game.manager().creatures().get(0).getTactics();
        // only a conquest moves a being from one hive to another
        Set<IBeing> members = Set.of();
        // The snapshot of the home hive is taken before each turn. The loop ends once a being that
        // was a home member then shows up in the hive on (2, 1), or at turn 60.
        while (game.hive(2, 1).stream().noneMatch(members::contains) && game.getTurnsCount() < 60) {
            members = Set.copyOf(home.units());
            game.turn();
        }
        assertTrue(game.hive(2, 1).stream().anyMatch(members::contains));
    }

    @Test
    public void aConquestCountsABeingBesideTheRivalSourceOnceAndStillCallsTheHiveFromAfar() {
        Game game = new Game("distant.map", GameKind.DUEL, 200);
        ITactics home = Game.manager().creatures().get(0).getTactics();
        while (Game.manager().creatures().size() < 8) game.turn();
        // The being with the most energy becomes the walker, which gives it the most moves to
        // spend on the way.
        IBeing walker = Game.manager().creatures().stream().max(Comparator.comparing(game::getEnergy)).get();
        Location beside = new Location(35, 0);
        // the walker, kept a scout, goes beside the rival source and brings the news
        Set<IBeing> members = Set.of();
        while (game.hive(36, 0).stream().noneMatch(members::contains) && game.getTurnsCount() < 40) {
            // Scout tactics are set again before every turn, since the being's own logic may move
            // it to another tactic during a turn.
            walker.participate(Game.manager().getOvermind().createScoutTactics());
            members = Set.copyOf(home.units());
            // A new step toward (35, 0), one cell beside the rival source at (36, 0), is ordered
            // every turn, because Game.act removes each order once it is used.
            game.orders.put(walker, new Event(EventKind.ACTION_MOVE_TO, game.stepToward(walker, beside)));
            game.turn();
        }
        assertTrue(game.hive(36, 0).stream().anyMatch(members::contains));
    }

    @Test
    public void staleNewsOfARivalSourceSendsAScoutToLook() {
        Game game = new Game("stale.map", GameKind.DUEL, 300);
        Location source = new Location(8, 1);
        while (Game.manager().creatures().size() < 2) game.turn();
        IBeing walker = Game.manager().creatures().get(1);
        // Two ordered moves take the walker by way of (4, 1) to (7, 1), next to the source at (8,
        // 1).
        game.orders.put(walker, new Event(EventKind.ACTION_MOVE_TO, new Location(4, 1)));
        game.turn();
        game.orders.put(walker, new Event(EventKind.ACTION_MOVE_TO, new Location(7, 1)));
        game.turn();
        // the walker sees the rival source when the next turn starts, then goes home by itself
        game.turn();
        AreaMap.Cell cell = Game.manager().getAreaMap().get(source);
        assertTrue(cell.isEnemyCaptured());
        // and nobody looks at the rival source for 10 turns
        while (game.getTurnsCount() - cell.getLastUpdated() < 10) game.turn();
        // Scout tactics are given once, and no order follows, so from here the walker's own
        // choices decide where it goes.
        walker.participate(Game.manager().getOvermind().createScoutTactics());
        // it walks onto the rival source, where the rivals may kill it
        while (Game.manager().creatures().contains(walker) && game.getTurnsCount() < 40) game.turn();
        // The two ordered moves aimed at (4, 1) and (7, 1), so only a move the scout chose itself
        // can name the source. The walker dying on the source does not fail the test.
        assertTrue(game.acts(walker, EventKind.ACTION_MOVE_TO).stream().anyMatch(move -> source.equals(move.event().param())));
    }

    @Test
    public void aScoutIsSentToAStaleRivalSourceThatItsEnergyReachesAtItsSpeed() {
        Game game = new Game("stale.map", GameKind.DUEL, 300);
        while (Game.manager().creatures().size() < 2) game.turn();
        IBeing first = Game.manager().creatures().get(0);
        IBeing walker = Game.manager().creatures().get(1);
        // the walker gives away all but 7 moves of energy, and the first gives nothing back this turn;
        // the source is 7 cells off, 2 moves at speed 4
        game.orders.put(first, new Event(EventKind.ACTION_EAT, 0f));
        float kept = 0.15f * walker.getMass() + 8 * Commons.getMoveCost(walker.getSpeed(), walker.getMass());
        game.orders.put(walker, new Event(EventKind.ACTION_GIVE, first.getId(), game.getEnergy(walker) - kept));
        game.turn();
        // The scout tactic is made and joined only after the gift turn, so the walker's energy is
        // already lowered when the target is checked.
        ScoutTactics scouts = Game.manager().getOvermind().createScoutTactics();
        walker.participate(scouts);
        // queueTarget is called directly, with the game as its view of the world, and must accept
        // the stale source at (8, 1) on the energy the walker has left.
        assertTrue(scouts.queueTarget(new Location(8, 1), game));
    }

    @Test
    public void lastEffortTurnsUpToFourRichestHivesAggressive40TurnsBeforeTheEnd() {
        Game game = new Game("last.map", GameKind.SINGLE, 60);
        // After 19 of 60 turns, 41 remain, more than 40, so no hive may be aggressive yet. The
        // next 41 turns play the game to its last turn.
        game.play(19);
        assertTrue(aggressiveHives().isEmpty());
        game.play(41);
        Set<ITactics> hives = aggressiveHives();
        assertFalse(hives.isEmpty());
        assertTrue(hives.size() <= 4);
        for (ITactics hive : hives) assertTrue(((AggressiveHiveTactics) hive).getCell().isSource());
    }

    /**
     * The tactics are collected into a set, so a hive shared by many beings counts once toward the
     * limit of four.
     */
    private static Set<ITactics> aggressiveHives() {
        return Game.manager().creatures().stream().map(IBeing::getTactics)
                .filter(tactics -> tactics instanceof AggressiveHiveTactics).collect(Collectors.toSet());
    }

    @Test
    public void attackedBeingLearnsItsAttackerAndADeadOneLeavesTheManagerTheMapAndItsTactic() {
        Game game = new Game("events.map", GameKind.DUEL, 100);
        IBeing first = Game.manager().creatures().get(0);
        ITactics hive = first.getTactics();
        // One turn must be enough for a rival to attack the first being and for the manager to
        // keep that rival's id.
        game.turn();
        assertTrue(game.isRival(Game.manager().whoAttacked(first)));
        while (Game.manager().creatures().contains(first) && game.getTurnsCount() < 10) game.turn();
        assertFalse(Game.manager().creatures().contains(first));
        assertNull(Game.manager().getByID(first.getId()));
        assertFalse(hive.units().contains(first));
        // The first rival found in the recorded acts stands for its cell. The host's total mass
        // there must match, within 0.001, the biomass the area map holds for (1, 1), which takes
        // that rival to be on (1, 1).
        Being rival = game.acts.stream().map(Game.Act::being).filter(being -> being instanceof RivalBeing).findFirst().get();
        assertEquals(game.getPointInfo(rival).totalMass(rival), Game.manager().getAreaMap().get(new Location(1, 1)).getBiomass(), 0.001f);
    }
}

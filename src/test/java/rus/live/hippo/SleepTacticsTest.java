/*
 * Puts a being under sleep tactics and checks that it eats while hungry, keeps sleeping for a
 * time, then wakes. A second test checks that a sleeper strikes back at its attacker within the
 * turn of the attack, using recorded actions and an ordered move.
 */
package rus.live.hippo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.GameKind;
import universum.bi.Location;

/** Sleepers eat to live, strike back, sleep and wake up. */
public class SleepTacticsTest {

    @Test
    public void hungrySleeperOnFoodEatsAndAWellFedOneWakesAfterMoreThanTenTurns() {
        Game game = new Game("start.map", GameKind.SINGLE, 100);
        IBeing sleeper = Game.manager().creatures().get(0);
        SleepTactics sleep = Game.manager().getOvermind().createSleepTactics();
        sleeper.participate(sleep);
        game.turn();
        assertEquals(1, game.acts(sleeper, EventKind.ACTION_EAT).size());
        // The first turn plus these 10 make 11 turns under sleep, so the tactic must hold. The
        // 12th turn must end it and clear the wake-up turn.
        game.play(10);
        assertSame(sleep, sleeper.getTactics());
        game.turn();
        assertNotSame(sleep, sleeper.getTactics());
        assertNull(sleeper.getLastTurnWakeup());
    }

    @Test
    public void attackedSleeperStrikesBackInTheSameTurn() {
        Game game = new Game("sleep.map", GameKind.DUEL, 100);
        while (Game.manager().creatures().size() < 2) game.turn();
        // a child, born after the rival, walks onto the rival's empty cell and sleeps there
        IBeing sleeper = Game.manager().creatures().get(1);
        game.orders.put(sleeper, new Event(EventKind.ACTION_MOVE_TO, new Location(1, 0)));
        game.turn();
        sleeper.participate(Game.manager().getOvermind().createSleepTactics());
        // The act is recorded with the turn count as it stood during this turn, which the test
        // expects to be one less than the count after the turn. The strike therefore falls in the
        // very turn the attack was made.
        game.turn();
        Integer attacker = Game.manager().whoAttacked(sleeper);
        List<Game.Act> strikes = game.acts(sleeper, EventKind.ACTION_ATTACK);
        assertEquals(1, strikes.size());
        assertEquals(attacker, strikes.get(0).event().param());
        assertEquals(game.getTurnsCount() - 1, strikes.get(0).turn());
    }
}

/*
 * Keeps a being resting in place. It eats small amounts when energy falls below 65% of mass and
 * food is present, strikes back at the lab the manager reports attacked it, and otherwise does
 * nothing. The wakeup mark on the being records when sleep began. After more than 10 turns with
 * energy above the limit, the mark is cleared and the being moves to the tactics the overmind
 * chooses, eating a full meal first if food is here.
 */
package rus.live.hippo;

import universum.bi.BeingInterface;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.PointInfo;

/**
 * Case four: what we should do when we know almost all map.
 * Travel and eat.
 * 1. Move to closest eatable place.
 * 2. Eat until belly is full, then 3. Sleep
 * 4. Wake up and return to step 1
 */
public final class SleepTactics extends AbstractTactics {

    private final float overEatLimit = 0.65f;

    @Override
    public Command step(final BeingInterface bi, final BeingManager manager,
                        final IOvermind overmind, final IBeing being) {

        final Command command = new Command();

        final int currentTurn = bi.getTurnsCount();
        // Set only when empty, so it keeps the first sleeping turn; clearing it on wakeup restarts
        // the count for the next sleep.
        if (being.getLastTurnWakeup() == null) {
            being.setLastTurnWakeup(currentTurn);
        }

        final float mass = being.getMass();
        final PointInfo pointInfo = bi.getPointInfo(being);
        final float currentEnergy = bi.getEnergy(being);
        final float foodCount = pointInfo.getCount(being);
        final float alienMass = pointInfo.totalMass(being);

        final float liveCost = Commons.getLiveCost(mass);

        Commons.log(bi, being, currentEnergy, mass, foodCount, alienMass);

        if (currentEnergy < overEatLimit * mass && foodCount > 0) {
            Commons.log(bi, being, "\t->eat to live");
            // Eats just enough to live plus a little: for mass 20 that is liveCost + 0.6.
            command.setAction(new Event(EventKind.ACTION_EAT, liveCost + 0.03f * mass));
            return command;
        }

        final Integer labToKill = manager.whoAttacked(being);
        if (labToKill != null) {
            Commons.log(bi, being, "\t->fight for honor!");
            command.setAction(new Event(EventKind.ACTION_ATTACK, labToKill));
            return command;

        }

        // Example: asleep from turn 100, the being can wake at turn 111 at the earliest.
        if (currentEnergy > overEatLimit * mass && currentTurn - being.getLastTurnWakeup() > 10) {
            being.setLastTurnWakeup(null);
            final ITactics tactics = overmind.getAppropriateTactics(bi, being);
            if (foodCount > 0) {
//                    todo drop food if can't move
                Commons.log(bi, being, "\t->eat and say goodbye (become " + tactics + ")");
                command.setAction(new Event(EventKind.ACTION_EAT, mass));
                being.participate(tactics);
                return command;
            } else {
                Commons.log(bi, being, "\t->wake up and say goodbye (become " + tactics + ")");
                // No return here, so the sleep log below also runs and the same empty command is
                // returned.
                command.setAction(null);
                being.participate(tactics);
            }
        }
        Commons.log(bi, being, "\t->sleep (hr-r-r...)");
        command.setAction(null);
        return command;
    }

    @Override
    public String toString() {
        return "Sleep";
    }

}

package rus.live.hippo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import universum.bi.BeingInterface;

/**
 * У каждого существа (Being) должна быть тактика (tactics). Тактика определяет поведение существа: куда идти, что делать, когда
 * и куда размножаться и как противостоять членам других тактических групп/тактикам.
 */
public abstract class AbstractTactics implements ITactics {
    private int lastTurnProcessed = -1;
    private final Set<IBeing> units = new HashSet<IBeing>();
    /**
     * Read-only live view of units: callers see later joins and unjoins but cannot modify the set.
     */
    private final Set<IBeing> immutableUnits = Collections.unmodifiableSet(units);

    public int getLastTurnProcessed() {
        return lastTurnProcessed;
    }

    public Collection<IBeing> units() {
        return immutableUnits;
    }

    public synchronized void turnStarted(BeingInterface bi, BeingManager bm, IOvermind overmind) {
        // Each turn may be started only once; a second call with the same turn count throws.
        if (lastTurnProcessed == bi.getTurnsCount()) {
            throw new IllegalStateException("Synchroniation fault");
        }
        lastTurnProcessed = bi.getTurnsCount();
    }

    public synchronized void join(IBeing being) {
        // These asserts run only when assertions are enabled; without them a duplicate join is
        // silently ignored by the set.
        assert !units.contains(being) : "Already joined";
        units.add(being);
        assert being.getTactics() == this : "Tactics not set";
    }

    public synchronized void unjoin(IBeing being) {
        assert units.contains(being) : "Not joined yet";
        units.remove(being);
    }
}

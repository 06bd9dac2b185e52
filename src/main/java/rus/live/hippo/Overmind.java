/*
 * Coordinates all beings and keeps the tactics objects they follow: one shared scout, one shared
 * sleep, a hive per source cell, and aggressive hives made near the end of the game. advise is the
 * per-being entry point. The first call in a new turn runs the global step once, the being's
 * tactics then runs turnStarted once for that turn, and finally the tactics' step produces the
 * action. The global step may launch a conquest of an enemy source with scouts and recruits from
 * well-fed hives. Near the end it may instead regroup units into up to four aggressive hives on
 * the richest cells.
 */
package rus.live.hippo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Event;
import universum.bi.GameKind;
import universum.bi.Location;
import universum.util.Util;

public final class Overmind implements IOvermind {
    private final BeingManager manager;
    private final GlobalMetrics globalMetrics;

    /**
     * Turns-left threshold at which the end-of-game regrouping may fire.
     */
    private static final int NEAR_TO_END = 40;
    private static final float DEFAULT_MASS = 8f;
    private static final float DEFAULT_SPEED = 4f;

    /**
     * Ascending by cell growth rate, so after sorting the richest hives sit at the end of the
     * list.
     */
    private static final Comparator<HiveTactics> HIVES_COMPARATOR = new Comparator<HiveTactics>() {
        @Override
        public int compare(HiveTactics t1, HiveTactics t2) {
            return Float.compare(t1.getCell().getGrowthRate(), t2.getCell().getGrowthRate());
        }
    };

    private final BeingParams startupParams;
    private final SleepTactics sleepTactics = new SleepTactics();
    private final ScoutTactics scoutTactics = new ScoutTactics();
    private final Map<AreaMap.Cell, HiveTactics> cellToHives = new HashMap<AreaMap.Cell, HiveTactics>();
    private final Map<AreaMap.Cell, AggressiveHiveTactics> cellToAHives = new HashMap<AreaMap.Cell, AggressiveHiveTactics>();


    /**
     * -1 makes the first advised turn always count as new. lastEffortDone keeps the regrouping to
     * a single run.
     */
    private int lastTurn = -1;
    private boolean lastEffortDone = false;

    private static final int SUPER_HIVES_COUNT = 4;
    private static final int MAX_DISTANCE = 10;

    public Overmind(BeingManager manager) {
        this.manager = manager;
        // Single-player games start with mass 8, all others with mass 15. Both use speed 4 and
        // UnitData with no tactics and 0.4.
        if (manager.getGameInfo().kind == GameKind.SINGLE) {
            startupParams = new BeingParams(DEFAULT_MASS, DEFAULT_SPEED, new UnitData(null, 0.4f));
        } else {
            startupParams = new BeingParams(15f, DEFAULT_SPEED, new UnitData(null, 0.4f));
        }
        globalMetrics = new GlobalMetrics(this, manager);
    }

    public GlobalMetrics getGlobalMetrics() {
        return globalMetrics;
    }

    @Override
    public Event advise(BeingInterface bi, IBeing being) {
        // Locking on this means that when several beings are advised in the same new turn, only
        // the first runs the global step.
        synchronized (this) {
            if (bi.getTurnsCount() > lastTurn) {
                lastTurn = bi.getTurnsCount();
                step(bi, being);
            }
        }
        final ITactics tactics = being.getTactics();
        // Many beings share one tactics object, so the check and turnStarted sit under that
        // object's lock. The plans are built once per turn, and other members wait until they are
        // ready.
        synchronized (tactics) {
            if (tactics.getLastTurnProcessed() < lastTurn) {
                Statistics.start(tactics);
                tactics.turnStarted(bi, manager, this);
                Statistics.end(tactics);
            }
        }
        // step runs outside both locks and only reads the plans that turnStarted built.
        return tactics.step(bi, manager, this, being).getAction();
    }

    private void step(BeingInterface bi, IBeing being) {
        Commons.log("explore:" + globalMetrics.getExploreWeight() + ", grow:" + globalMetrics.getGrowthWeight(bi));

        maybeDoLastEffort(bi);
        if (manager.getGameInfo().kind != GameKind.SINGLE && Util.frnd(0.30f) > globalMetrics.getExploreWeight()) {
            for (AreaMap.Cell cell : manager.getAreaMap().getEnemySources()) {
                // Enemy sources are no longer examined once the advised being would be killed in
                // under 500 turns.
                if (bi.timeTillKilled(being) < 500) break;
                final float enemyBiomass = cell.getEnemyBiomass();
                float citizenBiomass = cell.getCitizenBiomass();

                final HiveTactics hiveTactics = getHive(cell);
                // When we hold a hive on that cell, its tracked total mass replaces the cell's
                // citizen biomass estimate.
                if (null != hiveTactics) citizenBiomass = hiveTactics.getTotalMass();

                final int lastUpdated = cell.getLastUpdated();
                if (enemyBiomass > 0 && citizenBiomass < enemyBiomass) {
                    // Enemy data under 10 turns old justifies a conquest attempt; older data first
                    // sends scouts to refresh it.
                    if (bi.getTurnsCount() - lastUpdated < 10) {
                        mayBeConquer(bi, cell);
                    } else {
                        scoutTactics.queueTarget(cell.getLocation(), bi);
                    }
                }
            }
        }
    }

    private void maybeDoLastEffort(BeingInterface bi) {
        if (globalMetrics.getTurnsLeft(bi) <= NEAR_TO_END &&
            globalMetrics.getExploreWeight() < globalMetrics.getGrowthWeight(bi) &&
            !lastEffortDone
                ) {
            cheating(bi);
            lastEffortDone = true;
        }
    }

    /**
     * Scratch sets reused by each conquest attempt and cleared at its start.
     */
    private final Set<IBeing> candidates = new HashSet<IBeing>(100);
    private final Set<IBeing> participants = new HashSet<IBeing>(100);

    private static final float CONQUER_MIN_POWER_PER_MASS = 0.250f;
    private static final int CONQUER_MAX_TIME = 10;

    /**
     * Gathers scouts plus recruits from hives at or past ASSIMILATED. It drops any candidate that
     * needs more than CONQUER_MAX_TIME turns to arrive or would keep under 0.25 energy per mass
     * after travel. The leftover energies are summed and compared against the enemy biomass times
     * a random factor between 0.2 and 0.8. On success the hive for the cell is fetched or created,
     * and candidates join in order of arrival time until their power reaches the target. Example:
     * enemy biomass 100 with factor 0.5 needs 50. Returns whether the attack was launched.
     */
    private boolean mayBeConquer(BeingInterface bi, AreaMap.Cell cell) {
        candidates.clear();
        participants.clear();

        candidates.addAll(scoutTactics.units());

        for (HiveTactics tactics : cellToHives.values()) {
            HiveStatus status = tactics.getStatus();
            if (HiveStatus.ASSIMILATED.compareTo(status) <= 0) {
                candidates.addAll(tactics.recruit(bi));
            }
        }
        float candidatesPower = 0f;

        for (Iterator<IBeing> iterator = candidates.iterator(); iterator.hasNext(); ) {
            IBeing being = iterator.next();
            final Location location = bi.getPointInfo(being).getLocation();
            float speed = being.getSpeed();
            float energy = bi.getEnergy(being);
            float mass = being.getMass();
            float moveCost = Commons.getMoveCost(speed, mass);
            float timeSpent = bi.distance(location, cell.getLocation()) / speed;
            final float curPower = energy - moveCost * timeSpent;
            if (timeSpent > CONQUER_MAX_TIME ||
                curPower / mass < CONQUER_MIN_POWER_PER_MASS) {
                iterator.remove();
                continue;
            }
            candidatesPower += curPower;
        }

        final float enemyPower = Util.frnd(0.200f, 0.800f) * cell.getEnemyBiomass();
        if (candidatesPower > enemyPower) {
            final HiveTactics hiveTactics = createHiveTactics(cell);
            // Units already in that hive are dropped so they are neither reassigned nor counted
            // toward the built-up power.
            candidates.removeAll(hiveTactics.units());
            float builtUp = 0f;
            for (int time = 1; time < CONQUER_MAX_TIME && builtUp < enemyPower; time++) {
                for (IBeing being : candidates) {
                    final Location location = bi.getPointInfo(being).getLocation();
                    float speed = being.getSpeed();
                    float energy = bi.getEnergy(being);
                    float mass = being.getMass();
                    float moveCost = Commons.getMoveCost(speed, mass);
                    float timeSpent = bi.distance(location, cell.getLocation()) / speed;
                    final float curPower = energy - moveCost * timeSpent;
                    // participants.add returning false stops a unit already admitted in an earlier
                    // time pass from being admitted and counted again.
                    if (timeSpent <= time && participants.add(being)) {
                        being.participate(hiveTactics);
                        builtUp += curPower;
                    }
                }
            }
            cellToHives.put(cell, hiveTactics);
            return true;
        }
        return false;
    }


    /**
     * Collects scouts and recruits from hives at or past ASSIMILATED, then turns the hives on the
     * up to four fastest-growing cells into aggressive hives, taking all their units and
     * unregistering them. Each collected unit joins the nearest aggressive hive with fewer than
     * 250 units, provided it can get there in under 16 turns. Example: distance 30 at speed 4 is
     * 7.5 turns, so it joins.
     */
    private void cheating(BeingInterface bi) {
        final Set<IBeing> collectedBeings = new HashSet<IBeing>(manager.creatures().size());
        collectedBeings.addAll(scoutTactics.units());
        List<HiveTactics> hives = new ArrayList<HiveTactics>(cellToHives.size());
        for (HiveTactics tactics : cellToHives.values()) {
            final HiveStatus status = tactics.getStatus();
            if (HiveStatus.ASSIMILATED.compareTo(status) <= 0) {
                collectedBeings.addAll(tactics.recruit(bi));
            }
            hives.add(tactics);
        }
        Collections.sort(hives, HIVES_COMPARATOR);
        int size = hives.size();

        // the richest hives, at most SUPER_HIVES_COUNT of them
        List<HiveTactics> hivesSub = hives.subList(size - Math.min(size, SUPER_HIVES_COUNT), size);
        List<AggressiveHiveTactics> aHives = new ArrayList<AggressiveHiveTactics>(SUPER_HIVES_COUNT);
        for (HiveTactics hiveTactics : hivesSub) {
            collectedBeings.addAll(hiveTactics.units());
            final AreaMap.Cell cell = hiveTactics.getCell();
            aHives.add(new AggressiveHiveTactics(cell));
            Commons.log(hiveTactics + " dismissed");
            cellToHives.remove(cell);
        }
        for (IBeing being : collectedBeings) {
            float minDist = Float.MAX_VALUE;
            AggressiveHiveTactics closestHive = null;
            final Location location = bi.getPointInfo(being).getLocation();
            for (AggressiveHiveTactics aHive : aHives) {
                float dist = bi.distance(location, aHive.getCell().getLocation());
                if (dist < minDist && aHive.units().size() < 250) {
                    minDist = dist;
                    closestHive = aHive;
                }
            }
            if (minDist / being.getSpeed() < 16f)
                being.participate(closestHive);
        }
        for (AggressiveHiveTactics aHive : aHives) {
            cellToAHives.put(aHive.getCell(), aHive);
        }
    }

    public BeingParams getStartupParams() {
        // A clone is returned so callers can change the parameters without altering the stored
        // defaults.
        return startupParams.clone();
    }

    public ScoutTactics createScoutTactics() {
        // The create methods for scout and sleep hand out one shared instance each, not a new
        // object.
        return scoutTactics;
    }

    public HiveTactics getHive(AreaMap.Cell key) {
        return cellToHives.get(key);
    }

    /**
     * Synchronized so that two beings starting on the same cell end up sharing a single hive. A
     * cell that is not a source makes the HiveTactics constructor throw.
     */
    public synchronized HiveTactics createHiveTactics(AreaMap.Cell cell) {
        if (cellToHives.containsKey(cell)) return cellToHives.get(cell);
        final HiveTactics hiveTactics = new HiveTactics(cell);
        cellToHives.put(cell, hiveTactics);
        return hiveTactics;
    }

    public SleepTactics createSleepTactics() {
        return sleepTactics;
    }

    public ITactics createStartupTactics(BeingInterface bi, IBeing being) {
        final Location location = bi.getPointInfo(being).getLocation();
        return createHiveTactics(manager.getAreaMap().get(location));
    }

    /**
     * Beings sleep when scouts already outnumber the unknown cells and growth outweighs
     * exploration; otherwise they scout.
     */
    public ITactics getAppropriateTactics(BeingInterface bi, IBeing being) {
        final AreaMap areaMap = manager.getAreaMap();
        if (scoutTactics.units().size() > areaMap.getUnknownCount() &&
            globalMetrics.getExploreWeight() < globalMetrics.getGrowthWeight(bi))
            return createSleepTactics();
        return createScoutTactics();
    }

    public boolean isMapNearToKnown() {
        final AreaMap areaMap = manager.getAreaMap();
        final int maxUnknownCount = areaMap.getMaxUnknownCount();
        // True once more than 15% of the maximum unknown count has become known. Example: maximum
        // 200 with 160 unknown gives 40/200 = 0.2 > 0.15.
        if ((maxUnknownCount - areaMap.getUnknownCount()) / (float) maxUnknownCount > 0.15f)
            return true;
        return false;
    }
}

/*
 * Plans and issues each turn's actions for the beings kept on one food-source cell. Once per turn,
 * turnStarted clears the previous plans and derives a HiveStatus from the cell's growth and stock
 * against the hive's biomass and upkeep. It then puts each unit into the set that fixes its
 * action: travelling to the cell, attacking, breeding, eating, or giving energy to another unit.
 * Some units may also be marked to leave for scout tactics. For each unit, step reads those sets
 * and turns them into one Command, so it must run after turnStarted in the same turn. join and
 * unjoin keep the mass and live-cost totals that the status calculation depends on.
 */
package rus.live.hippo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.bi.PointInfo;
import universum.util.Util;

public final class HiveTactics extends AbstractTactics {
    /**
     * A unit is sent away only if it can still make more than this many moves on its current
     * energy.
     */
    private static final int STEPS_FOR_DISMISS = 35;
    private static final float HUNGRY_LIMIT_MUTATIONS = 0.010f;

    private final AreaMap.Cell cell;

    private HiveStatus status = HiveStatus.EMPTY;

    /**
     * Running totals kept by join and unjoin; calculateStatus uses totalLiveCost, and Overmind
     * reads totalMass to compare against enemy biomass.
     */
    private transient float totalLiveCost = 0f;
    private transient float totalMass = 0f;

    private final Map<IBeing, Float> eating = new HashMap<IBeing, Float>();
    private final Map<IBeing, Event> giving = new HashMap<IBeing, Event>();
    private final Set<IBeing> makingChildren = new HashSet<IBeing>();
    private final Set<IBeing> onTheWay = new HashSet<IBeing>();
    private final Set<IBeing> toDismiss = new HashSet<IBeing>();
    /**
     * Scratch list, filled and emptied within turnStarted: units that have spare energy but need
     * none of the fixed actions, so they can be donors or recipients.
     */
    private final transient List<IBeing> unclassified = new LinkedList<IBeing>();

    private final Map<IBeing, Event> attacking = new HashMap<IBeing, Event>();
    /**
     * Attacker mass committed to each enemy id, 20% of each attacker's mass. Unlike the other plan
     * maps, it is kept across turns while an enemy is still spotted.
     */
    private final transient Map<Integer, Float> attackTargets = new HashMap<Integer, Float>();

    private static final int MAX_HIVE_UNITS = 1000;

    public HiveTactics(AreaMap.Cell cell) {
        this.cell = cell;
        // Only cells reported as sources may hold a hive; any other cell throws
        // IllegalArgumentException.
        if (!cell.isSource())
            throw new IllegalArgumentException("Hives should be created on sources");

    }

    @Override
    public synchronized void turnStarted(BeingInterface bi, BeingManager manager, IOvermind overmind) {
        super.turnStarted(bi, manager, overmind);
        unclassified.clear();
        eating.clear();
        giving.clear();
        attacking.clear();
        onTheWay.clear();

        // Attack tallies are dropped only once no enemy is spotted, so attackers assigned over
        // several turns share one total.
        if (!cell.isEnemySpotted())
            if (!attackTargets.isEmpty())
                attackTargets.clear();

        makingChildren.clear();
        toDismiss.clear();
        final float available = cell.getAvailable();
        final float growthRate = cell.getGrowthRate();

        final float biomass = cell.getBiomass();
        status = calculateStatus(biomass, totalLiveCost);
        // Units not standing on the hive cell are marked travelling; fight, feeding and breeding
        // all skip them.
        for (IBeing being : units()) {
            Location location = bi.getPointInfo(being).getLocation();
            if (!cell.getLocation().equals(location))
                onTheWay.add(being);
        }
        if (cell.isEnemySpotted()) {
            fight(bi, manager);
        } else {
            float exploreWeight = overmind.getGlobalMetrics().getExploreWeight();
            float growthWeight = overmind.getGlobalMetrics().getGrowthWeight(bi);
            // Units are sent away only when the status has reached NEAR_TO_DEPLETED and a random
            // draw scaled by explore weight beats one scaled by growth weight. The marked units
            // still get an action below.
            if (status.notLess(HiveStatus.NEAR_TO_DEPLETED) && (Util.frnd(exploreWeight) > Util.frnd(growthWeight))) {
                prepareDismiss(bi, biomass, HiveStatus.NEAR_TO_DEPLETED, toDismiss);
            }
        }

        float mustBeEaten = 0f;
        float needEnergy = 0f;
        float minNeedEnergy = Float.MAX_VALUE;
        for (IBeing being : units()) {
            final float mass = being.getMass();
            // Attackers and travellers already have their action for this turn.
            if (attacking.containsKey(being)) continue;
            if (onTheWay.contains(being)) continue;

            final float energy = bi.getEnergy(being);
            // minDelta is the energy floor before a unit counts as having spare energy; maxLimit
            // is the breeding level at 80% of mass; oneStepIn is one eating portion, 10% of mass.
            // Example for mass 10: maxLimit 8, oneStepIn 1.
            final float minDelta = 0.150f * mass + Commons.getLiveCost(mass);
            final float maxLimit = mass * 0.80f;
            final float oneStepIn = mass * 0.10f;

            if (energy >= maxLimit) {
                makingChildren.add(being);
            } else if (energy < minDelta || energy + oneStepIn > maxLimit) {
                eating.put(being, oneStepIn);
            } else {

                if (toDismiss.contains(being)) {
                    eating.put(being, oneStepIn);
                } else {
                    // The surplus above the floor is pooled, and each unit's gap to breeding after
                    // one portion is recorded. For mass 10 and energy 5 the gap is 8 - 5 - 1 = 2.
                    mustBeEaten += energy - minDelta;
                    final float needEnergyHere = maxLimit - energy - oneStepIn;
                    needEnergy += needEnergyHere;
                    minNeedEnergy = Math.min(minNeedEnergy, needEnergyHere);
                    unclassified.add(being);
                }
            }
        }

        if (HiveStatus.OVERPOPULATED == status)
            Commons.log(cell + " >>>>>> OverPopulated!!!");

        // Energy is shared only when the pooled surplus could close at least the smallest gap and
        // no enemy is present. Otherwise every unclassified unit simply eats.
        if (mustBeEaten > minNeedEnergy && !cell.isEnemySpotted()) {
            redistributeEnergy(bi, mustBeEaten);
        } else {
            for (IBeing being : unclassified) {
                float oneStepIn = being.getMass() * 0.10f;
                eating.put(being, oneStepIn);
            }
        }

        float givingNeed = 0f;
        for (Map.Entry<IBeing, Float> entry : eating.entrySet()) {
            givingNeed += entry.getKey().getMass() * 0.10f;
        }
        // When the portions requested together exceed stock plus growth, each portion is scaled by
        // available/givingNeed. Example: need 20 and available 10 (growth 5) give a ratio of 0.5,
        // so a mass-10 unit eats 0.5.
        if (givingNeed > available + growthRate && eating.size() > 0) {
            float ratio = available / givingNeed;
            for (Map.Entry<IBeing, Float> entry : eating.entrySet()) {
                float mass = entry.getKey().getMass();
                eating.put(entry.getKey(), mass * 0.10f * ratio);
            }
        }

        if (units().isEmpty())
            Commons.log(bi, this, "Hive is empty");

        if (units().size() == toDismiss.size())
            Commons.log(bi, this, "Hive will become empty");

        unclassified.clear();
    }

    /**
     * Walks the units in iteration order and adds to toDismiss those with more than
     * STEPS_FOR_DISMISS moves left and energy under 80% of mass. The status the remaining hive
     * would have, with the mass and live cost already chosen removed, must satisfy
     * thresholdStatus.notMore, and at least one unit must stay. The collection passed in receives
     * the result, so recruit can reuse this without touching the hive's own dismiss set.
     */
    private void prepareDismiss(BeingInterface bi, float biomass, HiveStatus thresholdStatus, Collection<IBeing> toDismiss) {
        int beingCount = units().size();
        float mass = 0f;
        float liveCost = 0f;
        for (IBeing being : units()) {
            final float energy = bi.getEnergy(being);
            final float curMass = being.getMass();
            final float speed = being.getSpeed();
            final float curLiveCost = Commons.getLiveCost(curMass);
            final int turnsCount = Commons.moveStepsLeft(energy, curMass, speed);

            final HiveStatus newStatus = calculateStatus(biomass - mass, totalLiveCost - liveCost);
            if (turnsCount > STEPS_FOR_DISMISS && energy < 0.80f * curMass && toDismiss.size() < beingCount - 1 && thresholdStatus.notMore(newStatus)) {
                toDismiss.add(being);
                mass += curMass;
                liveCost += curLiveCost;
            }
        }
    }

    /**
     * Takes recipients from the end of unclassified. A recipient's need is the energy that lifts
     * it to 80% of mass plus one live cost after eating a portion, with a 1.01 margin. When the
     * pool covers that need, the remaining unclassified units with energy above 15% of mass plus
     * two live costs each give min(need, spare). Each donor is removed so it acts once. Every
     * recipient, funded or not, eats one portion.
     */
    private void redistributeEnergy(BeingInterface bi, float mustBeEaten) {
        while (!unclassified.isEmpty()) {
            IBeing being = unclassified.remove(unclassified.size() - 1);
            final float energy = bi.getEnergy(being);
            final float mass = being.getMass();
            final float liveCost = Commons.getLiveCost(mass);
            final float oneStepIn = mass * 0.10f;

            // Example: mass 10, energy 5, live cost L gives (8 + L - 6) * 1.01 = (2 + L) * 1.01.
            float minDelta = (mass * 0.80f + liveCost - (energy + oneStepIn)) * 1.010f;
            if (minDelta < mustBeEaten) {
                mustBeEaten -= minDelta;

                for (Iterator<IBeing> iterator = unclassified.iterator(); iterator.hasNext(); ) {
                    final IBeing curBeing = iterator.next();
                    final float e = bi.getEnergy(curBeing);
                    final float m = curBeing.getMass();
                    final float aliveTo = e - (0.150f * m + Commons.getLiveCost(m) * 2);
                    if (aliveTo > 0f) {
                        float given = Math.min(minDelta, aliveTo);
                        giving.put(curBeing, new Event(EventKind.ACTION_GIVE, being.getId(), given));
                        // Removing the donor keeps it from also being popped as a recipient, since
                        // a donor's action is the give event alone.
                        iterator.remove();
                        minDelta -= given;
                        if (minDelta <= 0)
                            break;
                    }
                }
            }
            eating.put(being, oneStepIn);
        }
    }

    /**
     * Each unit on the cell with energy more than 0.1 above its floor (16% of mass plus live cost)
     * takes the first enemy it is willing to hit. The attack is skipped if that floor is at most
     * 5% of the enemy's mass plus 0.1. It is also skipped when more than about 95% of the enemy's
     * mass is already committed and a coin flip exceeds 0.5. An accepted attack adds 20% of the
     * attacker's mass to the tally, and the unit then stops scanning.
     */
    private void fight(BeingInterface bi, BeingManager manager) {
        final Collection<Integer> enemies = cell.getEnemies();
        for (IBeing being : units()) {
            if (onTheWay.contains(being)) continue;
            final float energy = bi.getEnergy(being);
            final float mass = being.getMass();
            final float minDelta = (0.15f + 0.01f) * mass + Commons.getLiveCost(mass);
            if (energy <= minDelta + 0.1f) continue;
            for (Integer enemyId : enemies) {
                float enemyMass = bi.getMass(being, enemyId);
                // A zero mass reported for a listed enemy is treated as inconsistent state and
                // aborts the turn.
                if (enemyMass == 0f) throw new IllegalStateException("Something wrong");
                if (!attackTargets.containsKey(enemyId))
                    attackTargets.put(enemyId, 0f);
                float under = attackTargets.get(enemyId);
                if (minDelta <= (enemyMass * 0.050f) + 0.100f || under > (enemyMass * 0.95000005f) && Util.frnd() > 0.5f) {
                    continue;
                }
                attackTargets.put(enemyId, under + mass * 0.200f);
                attacking.put(being, new Event(EventKind.ACTION_ATTACK, enemyId));
                break;
            }
        }
    }

    @Override
    public Command step(BeingInterface bi, BeingManager manager, IOvermind overmind, IBeing being) {
        final Command result = new Command();
        final float mass = being.getMass();
        final float speed = being.getSpeed();
        final PointInfo pi = bi.getPointInfo(being);
        float energy = bi.getEnergy(being);
        Commons.log(bi, being, energy, mass, pi.getCount(being), pi.totalMass(being));
        if (eating.containsKey(being)) {
            final float amount = eating.get(being);
            Commons.log(bi, being, "\t->eat to grow:" + amount);
            result.setAction(new Event(EventKind.ACTION_EAT, amount));
        } else if (makingChildren.contains(being)) {
            Commons.log(bi, being, "\t->have a sex");
            final BeingParams childParams = being.getParams().clone();
            final UnitData curUnitData = being.getUnitData();
            // The child inherits a mutated hungry limit, and its mass and speed are derived from
            // the parent's through Commons.mutate. Its UnitData is bound to this hive.
            final UnitData childUnitData = new UnitData(this, Commons.mutate(curUnitData.getHungryLimit(), HUNGRY_LIMIT_MUTATIONS, 0.30f, 0.50f));
            childParams.M = Commons.mutate(being.getMass() * 0.80f, being.getMass() * 1.20f, 0.10f, 1000f);
            childParams.S = Commons.mutate(being.getSpeed(), being.getSpeed(), 1f, 10f);
            childParams.parameter = childUnitData;

            result.setAction(new Event(EventKind.ACTION_BORN, childParams));
        } else if (giving.containsKey(being)) {
            Event event = giving.get(being);
            Commons.log(bi, being, "\t->giving dotation " + event.target() + " <- " + event.param());
            result.setAction(event);
        } else if (attacking.containsKey(being)) {
            Event event = attacking.get(being);
            Commons.log(bi, being, "\t->attacking " + event.param());
            result.setAction(event);
        } else if (onTheWay.contains(being)) {
            final Location target = cell.getLocation();
            Location callerLocation = pi.getLocation();
            AreaMap.Cell curCell = manager.getAreaMap().get(callerLocation);

            float dist = bi.distance(curCell.getLocation(), target);

            // While the hive is under attack, a travelling unit attacks an enemy on its current
            // cell if the cost to reach the hive still fits in its energy. That energy is
            // estimated after the strike as 1% of own mass plus 5% of the enemy's mass.
            if (cell.isEnemySpotted()) {
                for (Integer id : curCell.getEnemies()) {
                    float nextTurnEnergy = energy - .01f * mass - .05f * bi.getMass(being, id);
                    if (dist / speed * Commons.getMoveCost(speed, mass) < nextTurnEnergy) {
                        result.setAction(new Event(EventKind.ACTION_ATTACK, id));
                        return result;
                    }
                }
            }

            Location next = bi.stepToward(being, target);
            final Event event = new Event(EventKind.ACTION_MOVE_TO, next);
            Commons.log(bi, being, "\t->moving " + target);
            result.setAction(event);

        } else
            throw new IllegalStateException("Being is not processed!!!");

        // A unit marked to leave switches to scout tactics after its action for this turn has been
        // chosen, so it still eats, gives or moves this turn.
        if (toDismiss.contains(being)) {
            being.participate(overmind.createScoutTactics());
            Commons.log(bi, being, "\t->and leave hive");
            if (units().isEmpty())
                Commons.log(bi, being, "\t->pizdez");
        }
        return result;
    }

    /**
     * Accepts newcomers when growth outweighs exploration globally, or while this hive's status
     * satisfies notMore(GROWING).
     */
    public boolean mayJoin(BeingInterface bi, IOvermind overmind, IBeing being) {
        float exploreWeight = overmind.getGlobalMetrics().getExploreWeight();
        return overmind.getGlobalMetrics().getGrowthWeight(bi) > exploreWeight || status.notMore(HiveStatus.GROWING);
    }

    public HiveStatus getStatus() {
        return status;
    }

    /**
     * Returns no one while an enemy is spotted. Otherwise it picks units the same way as a
     * dismissal, but against the GROWING threshold, and leaves them in the hive for the caller to
     * reassign.
     */
    public Collection<IBeing> recruit(BeingInterface bi) {
        if (cell.isEnemySpotted())
            return Collections.emptyList();
        ArrayList<IBeing> result = new ArrayList<IBeing>(units().size() / 2);
        prepareDismiss(bi, cell.getBiomass(), HiveStatus.GROWING, result);
        return result;
    }

    public AreaMap.Cell getCell() {
        return cell;
    }


    /**
     * Upkeep per turn is 10% of biomass plus live cost, compared with the cell's growth rate g:
     * under 0.1g gives EMPTY, under 0.9g GROWING, under 2g ASSIMILATED. Above that,
     * NEAR_TO_DEPLETED is returned if the stock covers the deficit for fewer than two turns. For g
     * 10 and upkeep 25, a stock of 20 lasts 20/15 ≈ 1.3 turns. Otherwise the result is ASSIMILATED
     * if live cost alone is below g, else OVERPOPULATED.
     */
    private HiveStatus calculateStatus(float biomass, float liveCost) {
        // More than MAX_HIVE_UNITS units is OVERPOPULATED regardless of food.
        if (units().size() > MAX_HIVE_UNITS)
            return HiveStatus.OVERPOPULATED;
        final float needEnergy = biomass * 0.10f + liveCost;

        final float growthRate = cell.getGrowthRate();
        final float available = cell.getAvailable();
        if (needEnergy < growthRate * 0.10f) {
            return HiveStatus.EMPTY;
        }
        if (needEnergy < growthRate * 0.90f) {
            return HiveStatus.GROWING;
        }
        if (needEnergy < 2.00f * growthRate) {
            return HiveStatus.ASSIMILATED;
        }
        if (available / (needEnergy - growthRate) < 2.00f) {
            return HiveStatus.NEAR_TO_DEPLETED;
        }
        if (liveCost < growthRate) {
            return HiveStatus.ASSIMILATED;
        }
        return HiveStatus.OVERPOPULATED;
    }

    @Override
    public synchronized void join(IBeing being) {
        super.join(being);
        final float mass = being.getMass();
        totalMass += mass;
        // Totals use the mass at join time, and unjoin subtracts the mass at leave time.
        totalLiveCost += Commons.getLiveCost(mass);
    }

    public float getTotalMass() {
        return totalMass;
    }

    @Override
    public synchronized void unjoin(IBeing being) {
        super.unjoin(being);
        final float mass = being.getMass();
        totalMass -= mass;
        totalLiveCost -= Commons.getLiveCost(mass);
    }

    @Override
    public String toString() {
        return "Hive";
    }

}

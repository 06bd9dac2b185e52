/*
 * Picks one action per turn for a scouting being by walking a priority chain. The chain runs: a
 * move queued through queueTarget, taking root on a source it stands on, eating or food search
 * when few moves remain, eating ahead or joining a nearby source, attacking a spotted enemy, and
 * finally exploring. Exploration claims go into exploreTargets, which turnStarted clears, so
 * beings stepping in the same turn spread to different unexplored locations. The tasks map is
 * shared by queueTarget and step and guarded by locking on it. A being left without a move is
 * handed to whatever tactics the overmind picks.
 */
package rus.live.hippo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import universum.bi.BeingInterface;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.bi.PointInfo;
import universum.util.Util;

/**
 * Case four: what we should do when we know almost all map.
 * Travel and eat.
 * 1. Move to closest eatable place.
 * 2. Eat until belly is full, then 3. Sleep
 * 4. Wake up and return to step 1
 *
 * todo use surrounding mass when looking for enemies
 */
public final class ScoutTactics extends AbstractTactics {

    /**
     * Fewest affordable moves for step to treat the being as healthy; queueTarget also demands
     * this margin beyond the trip itself.
     */
    private final static int CRITICAL_STEPS = 3;
    /**
     * Eating ahead while healthy happens only when Util.frnd() draws below this value.
     */
    private final float selfSavingWeight = 0.8f;

    /**
     * Eating ahead stops once energy reaches this fraction of mass.
     */
    private final float overEatLimit = 0.79999995f;

    /**
     * Multiplied by the being's mass to give the threshold passed to findNearestFood in
     * searchForFood.
     */
    private final float righlyLevel = 0.55f;

    //    For exploring
    private final Map<Location, IBeing> exploreTargets = new HashMap<Location, IBeing>(25);

    /**
     * Target per being, filled by queueTarget; step moves the being toward it until it arrives,
     * then drops the entry.
     */
    private final Map<IBeing, Location> tasks = new HashMap<IBeing, Location>(10);

    @Override
    public synchronized void turnStarted(final BeingInterface bi, final BeingManager manager, final IOvermind overmind) {
        super.turnStarted(bi, manager, overmind);
        // Claims last only one turn, so a location claimed last turn can be claimed again now.
        exploreTargets.clear();
    }

    @Override
    public Command step(final BeingInterface bi, final BeingManager manager,
                        final IOvermind overmind, final IBeing being) {
        final Command command = new Command();

        final PointInfo pointInfo = bi.getPointInfo(being);
        final List<Location> reachableLocations = bi.getReachableLocations(being);
        final AreaMap areaMap = manager.getAreaMap();

        final AreaMap.Cell cell = areaMap.get(pointInfo.getLocation());
        final float currentEnergy = bi.getEnergy(being);
        final float mass = being.getMass();
        final float speed = being.getSpeed();
        // Food and foreign biomass come from the shared map cell, not from pointInfo.
        final float foodCount = cell.getAvailable();
        final float alienMass = cell.getBiomass();

        Commons.log(bi, being, currentEnergy, mass, foodCount, alienMass);

        final float liveCost = Commons.getLiveCost(mass);
        final int moveStepsLeft = Commons.moveStepsLeft(currentEnergy, mass, speed);
        final GlobalMetrics globalMetrics = overmind.getGlobalMetrics();
        final float exploreWeight = globalMetrics.getExploreWeight();
        final float growthWeight = globalMetrics.getGrowthWeight(bi);
        final int turnsLeft = globalMetrics.getTurnsLeft(bi);

//        if someone asked us to go somewhere, we do it first
        synchronized (tasks) {
            // A queued target overrides every other rule; on arrival the entry is removed and the
            // normal chain runs in that same turn.
            final Location target = tasks.get(being);
            if (target != null) {
                if (!cell.getLocation().equals(target)) {
                    final Location nextStep = bi.stepToward(being, target);
                    command.setAction(new Event(EventKind.ACTION_MOVE_TO, nextStep));
                    return command;
                } else {
                    tasks.remove(being);
                }
            }
        }

//        1a. If we found source and we have strenth - we become a node.
        if (cell.isSource()) {

//                how much game time takes to grow up
//                todo optimize somehow more
            final float growUpTime = cell.predictFoodCount(manager.getGameInfo().maxTurns, false)
                    / turnsLeft / 0.03f / 6f;

            // Example: predicted food 360 with 100 turns left gives 360/100/0.03/6 = 20, and the
            // draw Util.frnd(20) must then exceed exploreWeight.
            if (Util.frnd(growUpTime) > exploreWeight) {

                final HiveTactics hiveTactics = overmind.createHiveTactics(cell);
                // If the hive refuses the being, it falls through to the health checks below.
                if (hiveTactics.mayJoin(bi, overmind, being)) {
                    Commons.log(bi, being, "\t->take root (source [" + growUpTime + "] and eat -> become Hive)");
                    command.setAction(new Event(EventKind.ACTION_EAT, mass));
                    being.participate(hiveTactics);
                    return command;
                }
            }
        }

        // Example: with CRITICAL_STEPS 3, a being that can afford only 2 more moves takes the
        // survival branch.
        final boolean feelsGood = moveStepsLeft >= CRITICAL_STEPS;
        // Ten percent of foreign biomass is counted against the food here. Example: mass 10 and
        // alienMass 20 need foodCount of at least 2 + 0.5 = 2.5.
        final boolean enoughFoodHere = foodCount - alienMass * 0.1f >= 0.1f * mass / 2f;
        //        2. If few moves are left, eat here or move to closest food
        if (!feelsGood) {  // todo base if on "move to source"

            if (enoughFoodHere) {
                Commons.log(bi, being, "\t->eat for live");
                command.setAction(new Event(EventKind.ACTION_EAT, mass));
                return command;
            }

            // 2a find food
            final Location nextStep = searchForFood(bi, areaMap, being, cell, moveStepsLeft);
            // searchForFood returns null when the nearest suitable food cannot be reached within
            // moveStepsLeft.
            if (nextStep != null) {
                Commons.log(bi, being, "\t->move to nearest food");
                command.setAction(new Event(EventKind.ACTION_MOVE_TO, nextStep));
                return command;
            }

            // 2b go to sleep, if noone can hit u at night
            if ((currentEnergy - 0.15f * mass) / liveCost >= turnsLeft && Util.frnd() > exploreWeight) {
                Commons.log(bi, being, "\t->go to sleep");
                command.setAction(null);
                being.participate(overmind.createSleepTactics());
                return command;
            }
        } else {
            // eat in advance while there is food here
            if (enoughFoodHere && currentEnergy < overEatLimit * mass && Util.frnd() < selfSavingWeight) {
                Commons.log(bi, being, "\t->eat for future");
                command.setAction(new Event(EventKind.ACTION_EAT, mass));
                return command;
            }
//            2c. If we see accessable source we may join - move to it
//            todo we may accept a chance to take root, because aggression to non-root alives is greater
            for (Location sourceLocation : reachableLocations) {
                final AreaMap.Cell nearCell = areaMap.get(sourceLocation);
                if (nearCell != null) {
                    if (nearCell.isSource()) {
                        final HiveTactics hiveTactics = overmind.createHiveTactics(nearCell);
                        if (hiveTactics.mayJoin(bi, overmind, being)) {
                            if (Util.frnd(exploreWeight) < Util.frnd(growthWeight) || hiveTactics.units().isEmpty()) {
                                Commons.log(bi, being, "\t->move to source " + sourceLocation + " (source found -> become Hive)");
                                command.setAction(new Event(EventKind.ACTION_MOVE_TO, sourceLocation));
                                being.participate(hiveTactics);
                                return command;
                            }
                        }
                    }
                }
            }
        }

//        3a. Seek and destroy. if we have strenth for attack and we know that enemy is nearby and we are alive on next step then attack on it
//        todo if we have many units of same mass on one place - attack one lab better when many alive
        final float delta = mass * (0.15f + 0.01f);
        if (cell.isEnemySpotted() && currentEnergy > delta + liveCost + 0.1 && Util.frnd() < exploreWeight) {
            final float maxMassForAttack = currentEnergy - delta - liveCost;
            for (final Integer enemy : cell.getEnemies()) {
                float enemyMass = bi.getMass(being, enemy);
                // The first enemy passing both checks is attacked. Example: energy 20, liveCost 1,
                // mass 50 allow up to 11, so an enemy of mass 100 passes the first check (11 > 5)
                // and then needs energy of at least Util.frnd(15, 100).
                if (maxMassForAttack > enemyMass * 0.05f
                        && currentEnergy >= Util.frnd(enemyMass * 0.15f, enemyMass)) {
                    command.setAction(new Event(EventKind.ACTION_ATTACK, enemy));
                    return command;
                }
            }
        }

//        3. have energy with large part will be wasted? Move to some random unexplored place
        Location nextStep = null;
        // The map is locked only while unexplored reachable cells are listed and claimed.
        synchronized (areaMap) {
//                        if we discoveried some more unexplored places, lest explore them
            final List<Location> unknownCells = findUnknown(areaMap, reachableLocations);
            if (!unknownCells.isEmpty()) {
                // Returns null when every unknown reachable cell is already claimed this turn,
                // which leads to the wider search below.
                nextStep = captureScoutTarget(bi, being, unknownCells);
                if (nextStep != null) {
                    Commons.log(bi, being, "\t->move to terra incognita (explore map) => " + nextStep);
                }
            }

        }
        if (nextStep == null) {
//                            we know all reachable locations!!!
            final AreaMap.Cell nearestUnexplored = areaMap.findNearestUnexplored(bi, cell.getLocation());

            if (nearestUnexplored != null) {
                nextStep = bi.stepToward(being, nearestUnexplored.getLocation());
                Commons.log(bi, being, "\t->move to nearest unknown => " + nextStep);
            } else {
                nextStep = searchForFood(bi, areaMap, being, cell, moveStepsLeft);
                if (nextStep != null) {
                    Commons.log(bi, being, "\t->travel for food => " + nextStep + " (ALL MAP KNOWN!!!)");
                } else {
                    // Last resort once the map is fully known and no food qualifies: a random
                    // reachable location.
                    int index = Util.rnd(reachableLocations.size());
                    nextStep = reachableLocations.get(index);
                    Commons.log(bi, being, "\t->move to random place => " + nextStep + " (ALL MAP KNOWN!!!)");
                }
            }
        }

        if (nextStep != null) {
            command.setAction(new Event(EventKind.ACTION_MOVE_TO, nextStep));
        } else {
            command.setAction(null);
            // With no step chosen, no action is taken this turn and the overmind picks the next
            // tactics.
            being.participate(overmind.getAppropriateTactics(bi, being));
        }
        return command;
    }

    /**
     * Looks for the nearest known food holding at least righlyLevel times mass and returns the
     * first step toward it, but only if the estimated trip is shorter than maxSteps. Example:
     * distance 7 at speed 2 rounds to (int)(3.5 + 0.5) = 4 steps, so maxSteps must be 5 or more.
     */
    private Location searchForFood(final BeingInterface bi, final AreaMap areaMap,
                                   final IBeing being, final AreaMap.Cell cell, final int maxSteps) {
        final AreaMap.Cell nextCell = areaMap.findNearestFood(bi,
                cell.getLocation(), righlyLevel * being.getMass());
        final float speed = being.getSpeed();

        if (nextCell != null) {
            final Location nextLocation = nextCell.getLocation();
            if ((int) (bi.distance(nextLocation, cell.getLocation()) / speed + .5f) < maxSteps) {
                Location nextStep = bi.stepToward(being, nextLocation);
                if (!nextCell.isSource()) {
                    Commons.log(bi, being, "found one-time food");
                }
                return nextStep;
            }
        }
        return null;
    }

    /**
     * Scratch collections reused by captureScoutTarget and cleared at each call; because they
     * belong to the instance, that method is synchronized.
     */
    private transient final Set<Location> unoccuped = new HashSet<Location>();
    private transient final List<Location> bestMatch = new ArrayList<Location>();

    /**
     * Keeps the reachable locations not yet marked explored, in their original order.
     */
    private List<Location> findUnknown(final AreaMap areaMap, final List<Location> reachableLocations) {
        final List<Location> res = new ArrayList<Location>(reachableLocations.size());
        for (final Location location : reachableLocations) {
            final boolean explored = areaMap.isExplored(location);
            if (!explored) {
                res.add(location);
            }
        }
        return res;
    }

    /**
     * Claims for the being an unclaimed unknown cell as far from existing claims as possible.
     * Candidates are tested against distances from the being's speed down in steps of 1 while
     * above zero, for example 3, 2, 1 at speed 3. The first pass that gives any match picks one at
     * random and records it in exploreTargets. With no claims yet, every candidate matches on the
     * first pass.
     */
    private synchronized Location captureScoutTarget(final BeingInterface bi, final IBeing being,
                                                     final Collection<Location> unknownCells) {
        unoccuped.clear();
        bestMatch.clear();

        unoccuped.addAll(unknownCells);
        // A live key view of exploreTargets, so the put below updates it too.
        final Set<Location> occupado = exploreTargets.keySet();
        unoccuped.removeAll(occupado);

        if (!unoccuped.isEmpty()) {
            for (float globalDistance = being.getSpeed(); globalDistance > 0f; globalDistance--) {
                for (Location location : unoccuped) {
                    boolean filling = true;
                    for (Location leftover : occupado) {
                        filling &= bi.distance(location, leftover) >= globalDistance;
                    }
                    if (filling) {
                        bestMatch.add(location);
                    }
                }
                if (!bestMatch.isEmpty()) {
                    final Location target = bestMatch.get(Util.rnd(bestMatch.size()));
                    if (occupado.contains(target)) {
                        throw new AssertionError("Code bug");
                    }
                    exploreTargets.put(target, being);
                    return target;
                }
            }
        }
        if (!unoccuped.isEmpty()) {
            // The code treats unclaimed candidates with no match at any distance as impossible and
            // throws.
            throw new AssertionError("Code bug");
        }
        return null;
    }

    /**
     * Assigns a location to the nearest unit that can reach it and still keep CRITICAL_STEPS moves
     * in reserve. It returns true if the location is already queued. Example: 10 moves left,
     * distance 9, speed 3 gives 3 + 3 = 6 < 10, so the unit qualifies. It returns false when no
     * unit qualifies. A chosen unit's earlier target is replaced.
     */
    public boolean queueTarget(Location location, BeingInterface bi) {
        synchronized (tasks) {
            if (tasks.containsValue(location)) {
                return true;
            }

            float curDist = Float.MAX_VALUE;
            IBeing scout = null;

            for (IBeing unit : units()) {
                final float mass = unit.getMass();
                final float speed = unit.getSpeed();
                final float currentEnergy = bi.getEnergy(unit);
                final PointInfo pointInfo = bi.getPointInfo(unit);
                final float delta = bi.distance(location, pointInfo.getLocation());
                if (Commons.moveStepsLeft(currentEnergy, mass, speed) > (int) (delta / speed + 0.5f) + CRITICAL_STEPS) {
                    if (delta < curDist) {
                        curDist = delta;
                        scout = unit;
                    }
                }
            }
            if (scout != null) {
                tasks.put(scout, location);
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // This label appears in log lines and in the statistics printout.
        return "Scout";
    }

}

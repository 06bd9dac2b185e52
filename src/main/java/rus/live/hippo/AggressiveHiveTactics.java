package rus.live.hippo;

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

/**
 * Тактика агрессивного улья: существа держатся на источнике, едят, делятся энергией, размножаются и атакуют врагов,
 * замеченных на клетке.
 */
public final class AggressiveHiveTactics extends AbstractTactics {
    private static final int MAX_HIVE_UNITS = 1000;
    // Source cell
    private final AreaMap.Cell cell;
    /**
     * Recomputed at the start of every turn from cell biomass and totalLiveCost.
     */
    private HiveStatus status = HiveStatus.EMPTY;
    /**
     * Kept by join and unjoin, each adding or subtracting the live cost of the unit's mass at that
     * moment.
     */
    private transient float totalLiveCost = 0;
    // existing statuses, to ensure each unit will do everything
    private final Map<IBeing, Float> eating = new HashMap<IBeing, Float>();
    private final Map<IBeing, Event> giving = new HashMap<IBeing, Event>();
    private final Set<IBeing> makingChildren = new HashSet<IBeing>();
    private final transient List<IBeing> unclassified = new LinkedList<IBeing>();
    private final Map<IBeing, Event> attacking = new HashMap<IBeing, Event>();
    private final transient Map<Integer, Float> attackTargets = new HashMap<Integer, Float>();
    private final Set<IBeing> onTheWay = new HashSet<IBeing>(35);

    public AggressiveHiveTactics(AreaMap.Cell cell) {
        this.cell = cell;
        if (!cell.isSource()) {
            throw new IllegalArgumentException("AggressiveHives should be created on sources");
        }
    }

    @Override
    public synchronized void turnStarted(BeingInterface bi, BeingManager bm, IOvermind overmind) {
        super.turnStarted(bi, bm, overmind);
        // Per-turn task groups are rebuilt from scratch, so step only sees this turn's decisions.
        unclassified.clear();
        eating.clear();
        giving.clear();
        makingChildren.clear();
        onTheWay.clear();
        attacking.clear();
        // check if we left enemies after attack
        if (!cell.isEnemySpotted() && !attackTargets.isEmpty()) {
            attackTargets.clear();
        }

        float available = cell.getAvailable();
        float growthRate = cell.getGrowthRate();
        float biomass = cell.getBiomass();
        int turnsLeft = overmind.getGlobalMetrics().getTurnsLeft(bi);
        status = calculateStatus(biomass, totalLiveCost);
        // first pass: mark units that are not at the hive cell yet
        for (IBeing being : units()) {
            Location location = bi.getPointInfo(being).getLocation();
            if (!cell.getLocation().equals(location)) {
                onTheWay.add(being); // не учиствуют в равновесии еды 
            }
        }
        // first fight
        if (cell.isEnemySpotted()) {
            // Fighting runs before classification so that attackers are skipped in the second
            // pass.
            fight(bi);
        }
        // second pass: classifying, calculating
        float leftover = 0;
        float minDeficit = Float.MAX_VALUE; // check if we have enought energy to distribute
        for (IBeing being : units()) {
            float mass = being.getMass();
            if (attacking.containsKey(being) || onTheWay.contains(being)) {
                continue; // already set task in 'fight' or moving
            }
            float energy = bi.getEnergy(being);
            // here we starts calculations 
            float liveNeed = mass * 0.15f + Commons.getLiveCost(mass) * (turnsLeft + 1);
            float fullEnergy = mass * 0.8f;
            float minEating = mass * 0.1f;
            // classify state
            if (energy >= fullEnergy) {
                // it is ready for reproduction (growth is inside)
                makingChildren.add(being);
            } else if (energy < liveNeed) {
                // Too little energy to live out the remaining turns: eat at least a tenth of the
                // mass.
                eating.put(being, minEating);
            } else {
                // Spare energy above liveNeed is pooled as possible donations; minDeficit tracks
                // the smallest gap to full energy after one minimal meal.
                leftover += energy - liveNeed;
                minDeficit = Math.min(fullEnergy - energy - minEating, minDeficit);
                unclassified.add(being); // to decide what to do with this guys
            }
        }
        Commons.log(bi, this, "total:" + units().size() + ", unclassified:" + unclassified.size() + "(" + leftover + "), children:" + makingChildren.size());
        Commons.log(cell.getLocation() + ": left:" + leftover);
        // With no unclassified units minDeficit stays Float.MAX_VALUE, so redistribution never
        // runs.
        if (leftover > minDeficit) {
            redistributeEnergy(bi, turnsLeft);
        } else {
            for (IBeing being : unclassified) {
                float eatAmount = being.getMass() * 0.1f;
                eating.put(being, eatAmount);
            }
        }
        // checking if we can feed all (especially after distribution)
        float totalEating = 0;
        // Demand is recounted as a tenth of each eater's mass, not from the amounts stored in the
        // map.
        for (Map.Entry<IBeing, Float> entry : eating.entrySet()) {
            float mass = entry.getKey().getMass();
            totalEating += mass * 0.1f;
        }
        // needDistribution for eating
        if (totalEating > (available + growthRate) && eating.size() > 0) {
            // decrease for correct demands in proportion
            float proportion = available / totalEating;
            // Example: available 5 and totalEating 10 give proportion 0.5, so every eater asks for
            // half its usual tenth of mass.
            for (Map.Entry<IBeing, Float> entry : eating.entrySet()) {
                float mass = entry.getKey().getMass();
                eating.put(entry.getKey(), mass * 0.1f * proportion);
            }
        }
        if (units().isEmpty()) {
            Commons.log(bi, this, "AggressiveHive is empty");
        }
        // Every unit must end up in exactly one task group; otherwise step would later throw for
        // it.
        if (units().size() != onTheWay.size() + eating.size() + giving.size() + makingChildren.size() + attacking.size()) {
            throw new IllegalStateException("Inconsistency");
        }
        unclassified.clear();
    }

    private void redistributeEnergy(BeingInterface bi, int turnsLeft) {
        // redistribute spare energy from the others to the last unit in the list
        while (!unclassified.isEmpty()) {
            // The last unit is the receiver; earlier units in the list may give to it. Each giver
            // gives once per turn and leaves the list, and the receiver eats whether or not it was
            // fully topped up.
            IBeing being = unclassified.remove(unclassified.size() - 1); // this one receives energy and eats
            // calculate how much it still needs
            float energy = bi.getEnergy(being);
            float mass = being.getMass();
            float liveCost = Commons.getLiveCost(mass);
            float eatAmount = mass * 0.1f; //  minimum to eat on this turn
            // Example: mass 10, live cost 0.5, energy 5 gives (8 + 0.5 - 5) * 1.01 = 3.535.
            float needed = (mass * 0.8f + liveCost - energy) * 1.01f; // plus 1% a bit more to ALL
            for (Iterator<IBeing> it = unclassified.iterator(); it.hasNext();) {
                IBeing giver = it.next();
                float giverEnergy = bi.getEnergy(giver);
                float giverMass = giver.getMass();
                // Same reserve as liveNeed in turnStarted; only energy above it may be given.
                float giverRemain = giverEnergy -
                        (giverMass * 0.15f + Commons.getLiveCost(giverMass) * (turnsLeft + 1));
                if (giverRemain > 0) {
                    float spread = Math.min(needed, giverRemain);
                    giving.put(giver, new Event(EventKind.ACTION_GIVE, being.getId(), spread));
                    it.remove(); // this one is busy giving
                    needed -= spread;
                    if (needed <= 0) {
                        break;  // enough - move to next
                    }
                }
            }
            // давать некому либо остатка хватит ток минимум съесть
            eating.put(being, eatAmount);
        }
    }

    private void fight(BeingInterface bi) {
        for (IBeing being : units()) {
            if (onTheWay.contains(being)) {
                continue;
            }
            float energy = bi.getEnergy(being);
            float mass = being.getMass();
            // Example for mass 10: margin is 1.6 plus live cost. A unit needs more than margin +
            // 0.1 energy to attack.
            float attentionMargin = mass * (0.15f + 0.01f) + Commons.getLiveCost(mass);
            if (energy <= attentionMargin + .1f) {
                continue;
            }
            // Each unit attacks at most one enemy, the first that passes the checks below.
            for (Integer enemy : cell.getEnemies()) {
                float enemyMass = bi.getMass(being, enemy);
                if (!attackTargets.containsKey(enemy)) {
                    attackTargets.put(enemy, 0.0f);
                }
                // Skip an enemy whose mass makes margin <= 5% of it + 0.1, or, with even odds, one
                // already covered by more than 85% of its mass.
                float currentAttackMass = attackTargets.get(enemy);
                // проверяем что это существо может атаковать
                if (attentionMargin <= enemyMass * 0.05f + .1f || // слишком мало для атаки
                        currentAttackMass > enemyMass * 0.85f && Util.frnd() > 0.5f) // много войск отправили на врага - пропускаем эту атаку
                {
                    continue; // следующий враг
                }
                // всё выглядит нормально 
                attackTargets.put(enemy, currentAttackMass + mass * 0.2f);
                // Each attacker adds a fifth of its mass to the mass committed against that enemy.
                Event action = new Event(EventKind.ACTION_ATTACK, enemy);
                attacking.put(being, action);
                break; // ход сделан, переходим к следующему
            }
        }
    }

    /**
     * Checks run in this order, so a unit found in several groups takes the first matching task. A
     * unit that joined after turnStarted is in no group and makes this throw.
     */
    public Command step(BeingInterface bi, BeingManager bm, IOvermind overmind, IBeing being) {
        Command result = new Command();
        float mass = being.getMass();
        PointInfo pointStat = bi.getPointInfo(being);
        Commons.log(bi, being, bi.getEnergy(being), mass, pointStat.getCount(being), pointStat.totalMass(being));
        if (eating.containsKey(being)) {
            float amount = eating.get(being);
            Commons.log(bi, being, "\t->eat to grow:" + amount);
            // eat
            result.setAction(new Event(EventKind.ACTION_EAT, amount));
        } else if (makingChildren.contains(being)) {
            // reproduce
            Commons.log(bi, being, "\t->have a sex");
            // Child params are cloned from the parent, then mass and speed are taken from the
            // parent's current values.
            BeingParams params = being.getParams().clone();
            UnitData parentData = being.getUnitData();
            // The child joins this tactics and keeps the parent's hungry limit.
            UnitData unitData = new UnitData(this, parentData.getHungryLimit()); // new unit inherit the same viewpoint as parent
            params.M = being.getMass();
            params.S = being.getSpeed();

            params.parameter = unitData;
            result.setAction(new Event(EventKind.ACTION_BORN, params));

        } else if (giving.containsKey(being)) {
            Event event = giving.get(being);
            Commons.log(bi, being, "\t->giving dotation " + event.target() + " <- " + event.param());
            result.setAction(event);
        } else if (attacking.containsKey(being)) {
            Event action = attacking.get(being);
            Commons.log(bi, being, "\t->attacking " + action.param());
            result.setAction(action);
        } else if (onTheWay.contains(being)) {
            // move toward the hive cell
            Location nextStep = bi.stepToward(being, cell.getLocation());
            Event action = new Event(EventKind.ACTION_MOVE_TO, nextStep);
            Commons.log(bi, being, "\t->moving " + nextStep);
            result.setAction(action);
        } else {
            throw new IllegalStateException("Being is not processed!!!");
        }
        return result;
    }

    public boolean mayJoin(BeingInterface bi, IOvermind overmind, IBeing being) {
        float exploreWeight = overmind.getGlobalMetrics().getExploreWeight();
        // Joining is allowed if growth outweighs exploring, or if the status is declared at or
        // before GROWING in HiveStatus.
        return overmind.getGlobalMetrics().getGrowthWeight(bi) > exploreWeight || HiveStatus.GROWING.compareTo(status) >= 0;
    }

    public AreaMap.Cell getCell() {
        return cell;
    }


    /**
     * Оценивает состояние улья по биомассе на клетке и затратам на жизнь его членов.
     * @param biomass biomass on the hive cell
     * @param liveCost total live cost of the hive units
     * @return status of hive
     */
    private HiveStatus calculateStatus(float biomass, float liveCost) {
        // Beyond MAX_HIVE_UNITS the hive is overpopulated whatever the food.
        if (units().size() > MAX_HIVE_UNITS) {
            return HiveStatus.OVERPOPULATED; // использование напрямую units()
        }
        // Example with growthRate 10: below 1 is EMPTY, below 9 GROWING, below 20 ASSIMILATED.
        float requiredGreenFood = biomass * 0.1f + liveCost;
        float growthRate = cell.getGrowthRate();
        float available = cell.getAvailable();
        // ожидаем енергию для размножения, считаем что растение восстанавливает
        if (requiredGreenFood < growthRate * 0.1f) {
            return HiveStatus.EMPTY;
        }
        if (requiredGreenFood < growthRate * 0.9f) {
            return HiveStatus.GROWING;
        }
        if (requiredGreenFood < growthRate * 2.0f) {
            return HiveStatus.ASSIMILATED;
        }
        // Example: available 15, required 20, growth 10 gives 15 / 10 = 1.5 turns, so
        // NEAR_TO_DEPLETED.
        if (available / (requiredGreenFood - growthRate) < 2f) {
            // the stock will be eaten up in less than two turns
            return HiveStatus.NEAR_TO_DEPLETED;
        }
        if (liveCost < growthRate) {
            return HiveStatus.ASSIMILATED;
        }
        return HiveStatus.OVERPOPULATED; // вырожоный статус, дальнейшее развитие невозможно
    }

    @Override
    public synchronized void join(IBeing being) {
        super.join(being);
        totalLiveCost += Commons.getLiveCost(being.getMass());
    }

    @Override
    public synchronized void unjoin(IBeing being) {
        super.unjoin(being);
        totalLiveCost -= Commons.getLiveCost(being.getMass());
    }

    @Override
    public String toString() {
        return "AggressiveHive";
    }
}

/*
 * Records what beings observe about map cells, keyed by Location, and keeps running totals for
 * sources, food cells and enemy-held growth. explored() reads a being's own PointInfo, its
 * neighbours' PointInfo and its reachable locations from BeingInterface, and update() refreshes
 * each cell at most once per turn unless forced. Each refresh rebuilds the cell's citizen and
 * enemy lists and moves a newly seen cell from the unknown count to the explored count. Cells are
 * created only through get(pos, true), so every Cell in locations is counted as either unknown or
 * explored. The search methods then pick the nearest matching cell by BeingInterface.distance.
 */
package rus.live.hippo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import universum.bi.BeingInterface;
import universum.bi.Location;
import universum.bi.PointInfo;

/** 
 * Хранит сведения об исследованной карте. Информация об участках, полученная
 * через BeingInterface, сохраняется по клеткам.
 */
public class AreaMap {
    private final BeingManager manager;
    /**
     * Sum of the growth rates of sources, each added once when the source is first explored;
     * nothing here ever subtracts from it.
     */
    private float observedGrowthRate = 0.0f;
    /**
     * Growth of sources currently held by enemies. update() subtracts a cell's rate before
     * rebuilding its dwellers and adds it back afterwards if the cell is still enemy-held, so the
     * sum follows captures and releases.
     */
    private float enemiesGrowthRate = 0.0f;
    /**
     * Synchronized because getSources() hands this set out directly.
     */
    private final Set<Cell> sources = Collections.synchronizedSet(new HashSet<Cell>(260));
    private final Set<Cell> food = Collections.synchronizedSet(new HashSet<Cell>(100));
    /**
     * cells() returns the live values view of this map, not a copy.
     */
    private final Map<Location, Cell> locations = new HashMap<Location, Cell>(200);
    /**
     * exploredCount plus unknownCount always equals locations.size(), which the assertion in
     * explored() checks on each call.
     */
    private int exploredCount;
    private int unknownCount;
    /**
     * Highest value unknownCount has ever reached.
     */
    private int maxUnknownCount;

    public AreaMap(BeingManager mng) {
        this.manager = mng;
    }

    public Collection<Cell> cells() {
        return locations.values();
    }

    public int getExploredCount() {
        return exploredCount;
    }

    public int getUnknownCount() {
        return unknownCount;
    }

    public int getMaxUnknownCount() {
        return maxUnknownCount;
    }

    public synchronized boolean isExplored(Location pos) {
        Cell cell = locations.get(pos);
        if (cell == null) {
            return false;
        } else {
            return cell.isExplored();
        }
    }

    public synchronized void explored(BeingInterface bi, Collection<IBeing> beings) {
        for (IBeing being : beings) {
            explored(bi, being);
        }
    }

    public synchronized void explored(BeingInterface bi, IBeing being) {
        explored(bi, being, false);
    }

    /**
     * positionAlreadyKnown forces the refresh of the being's own cell even if that cell was
     * already updated this turn. It also adds the being's energy to available and subtracts its
     * mass from biomass.
     */
    public synchronized void explored(BeingInterface bi, IBeing being, boolean positionAlreadyKnown) {
        assert unknownCount + exploredCount == locations.size() : "Unconsistency";
        PointInfo stat0 = bi.getPointInfo(being);
        update(bi, being, stat0, positionAlreadyKnown, true /* being's own position */);
        // Raw casts, because BeingInterface returns untyped lists.
        for (PointInfo stat : (List<PointInfo>) (List) bi.getNeighbourInfo(being)) {
            update(bi, being, stat, false, false);
        }
        // Reachable locations are only registered as unknown cells. They are the only source of
        // unexplored cells, since update() marks every cell it touches as explored.
        for (Location loc : (List<Location>) (List) bi.getReachableLocations(being)) {
            get(loc, true);
        }
    }

    public synchronized Cell get(Location pos) {
        return get(pos, false);
    }

    /**
     * With createMissed false, a location never seen gives null.
     */
    private synchronized Cell get(Location pos, boolean createMissed) {
        Cell cell = locations.get(pos);
        if (cell == null && createMissed) {
            cell = new Cell(pos);
            locations.put(pos, cell);
            unknownCount++;
            maxUnknownCount = Math.max(unknownCount, maxUnknownCount);
        }
        return cell;
    }
    /**
     * Buffer passed to PointInfo.getEntities and replaced by what it returns. It is shared between
     * update calls, and exploreCitizens nulls each slot it consumes.
     */
    private Integer[] others = null;

    private void update(BeingInterface bi, IBeing being, PointInfo stat, boolean positionAlreadyKnown, boolean theFirstPositionIsBeingPosition) {
        Location pos = stat.getLocation();
        float maxGreen = stat.getMaxCount(being);
        float growthRate = stat.getGrowthRate(being);
        float available = stat.getCount(being);
        float biomass = stat.totalMass(being);
        int turn = bi.getTurnsCount();
        Cell cell = get(pos, true);
        // A cell is refreshed when it is first seen, when its data comes from an earlier turn, or
        // when forced. A second being seeing the same cell in the same turn is skipped.
        if (!cell.isExplored() || cell.getLastUpdated() < turn || positionAlreadyKnown) {
            // When forced, the observer's energy is added to the count. For example, a count of 5
            // and energy of 2 give an available value of 7.
            cell.setAvailable(available + (positionAlreadyKnown ? bi.getEnergy(being) : 0f));
            cell.setMax(maxGreen);
            cell.setGrowthRate(growthRate);
            cell.setBiomass(biomass - (positionAlreadyKnown ? being.getMass() : 0f));
            cell.setLastUpdated(turn);
            // food holds only non-source cells with positive available food; sources are tracked
            // in sources instead.
            if (!cell.isSource()) {
                if (cell.getAvailable() > 0) {
                    food.add(cell);
                } else {
                    food.remove(cell);
                }
            }
            // growth of an enemy-held source is recounted after the dwellers are refreshed
            if (cell.isSource() && cell.isEnemyCaptured()) {
                enemiesGrowthRate -= cell.getGrowthRate();
            }
            cell.clearDwellers();

            Object beingOwner = bi.getOwner(being, being.getId());
            others = stat.getEntities(being, others);
            // For a neighbour cell, ownership and energy are read through a pack member found
            // standing there, if there is one; otherwise they are read through the observer.
            if (!theFirstPositionIsBeingPosition) {
                IBeing friend = findFriend(being, others);
                if (friend != null) {
                    // исследуем клетку с позиции друга
                    exploreCitizens(bi, friend, beingOwner, cell, others);
                } else {
                    exploreCitizens(bi, being, beingOwner, cell, others);
                }
            } else {
                // being's own position
                exploreCitizens(bi, being, beingOwner, cell, others);
            }
            // после обновления клетка может оказаться захваченной противником
            if (cell.isSource() && cell.isEnemyCaptured()) {
                enemiesGrowthRate += cell.getGrowthRate();
            }
            // On first exploration the counters shift by one. A source enters sources exactly
            // once, and finding it already there throws.
            if (!cell.isExplored()) {
                cell.setExplored(true);
                exploredCount++;
                unknownCount--;
                if (cell.isSource()) {
                    if (sources.contains(cell)) {
                        throw new IllegalStateException("Code bug");
                    }
                    sources.add(cell);
                    observedGrowthRate += cell.getGrowthRate();
                }
            }
        }
    }

    /**
     * Находит члена стаи из наблюдаемых.
     * @param here the observing being
     * @param citizens ids of the beings in the cell
     * @return a known member or <b>null</b>
     */
    private IBeing findFriend(IBeing here, Integer[] citizens) {
        // Returns the first entity the manager knows, else the observer itself if its id appears
        // in the list, else null.
        for (Integer entity : citizens) {
            IBeing member = manager.getByID(entity);
            if (member != null) {
                return member;
            }
            if (entity == here.getId()) {
                return here;
            }
        }
        return null; // никого знакомого не нашли
    }

    /**
     * An entity is an enemy when its owner differs by reference from the observer's owner. An own
     * entity is added as a citizen only if the manager knows it or it is the creator itself;
     * unknown own entities are dropped.
     */
    private void exploreCitizens(BeingInterface bi, IBeing creator, Object beingOwner, Cell cell, Integer[] citizens) {
        for (int i = 0; i < citizens.length; i++) {
            Integer entity = citizens[i];
            if (entity != null) {
                if (bi.getOwner(creator, entity) != beingOwner) {
                    cell.addEnemy(entity, bi.getMass(creator, entity));
                } else {
                    IBeing member = manager.getByID(entity);
                    if (member != null) {
                        cell.addCitizen(member, bi.getEnergy(member));
                    } else if (entity == creator.getId()) {
                        cell.addCitizen(creator, bi.getEnergy(creator));
                    }
                }
                // Consumed slots are nulled, and the null check above then skips them.
                citizens[i] = null; // not use me later 
            }
        }
    }

    public float getObservedGrowthRate() {
        return observedGrowthRate;
    }

    public float getEnemiesGrowthRate() {
        return enemiesGrowthRate;
    }

    /**
     * Non-static inner class, because the constructor consults the enclosing map's locations.
     */
    public class Cell {
        private boolean explored = false;
        private List<IBeing> citizen = null;
        private List<Integer> enemies = null;
        private final Location point;
        private float growthRate;
        private float max;
        private float available;
        private float biomass;
        private int lastUpdated;
        private boolean visited = false;
        private float citizenBiomass;
        private float citizenEnergy;
        private float enemyBiomass;

        /**
         * Rejects a null point and a location that is already mapped, so there is at most one Cell
         * per Location.
         */
        private Cell(Location point) {
            if (point == null) {
                throw new NullPointerException("Point can't be null");
            }
            if (locations.containsKey(point)) {
                throw new IllegalStateException("Code bug");
            }
            this.point = point;
        }

        public Location getLocation() {
            return point;
        }

        public float getGrowthRate() {
            return growthRate;
        }

        private synchronized void setGrowthRate(float growthRate) {
            this.growthRate = growthRate;
        }

        public float getMax() {
            return max;
        }

        private synchronized void setMax(float max) {
            this.max = max;
        }

        public float getAvailable() {
            return available;
        }

        private synchronized void setAvailable(float available) {
            this.available = available;
        }

        public float getBiomass() {
            return biomass;
        }

        private synchronized void setBiomass(float biomass) {
            this.biomass = biomass;
        }

        /**
         * Extrapolates linearly from the last refresh. For example, available 3 with growth 0.5
         * and 4 turns since the update gives 5; toMax caps the result at max.
         */
        public synchronized float predictFoodCount(int turn, boolean toMax) {
            assert isExplored() : "Can't predict on unknown cell";
            int turnsFromUpdate = turn - lastUpdated;
            float restored = growthRate * turnsFromUpdate + available;
            if (toMax) {
                return Math.min(restored, max);
            } else {
                return restored;
            }
        }

        public int getLastUpdated() {
            return lastUpdated;
        }

        private synchronized void setLastUpdated(int lastUpdated) {
            this.lastUpdated = lastUpdated;
        }

        /**
         * An empty list is returned until the first citizen is added.
         */
        public Collection<IBeing> getCitizen() {
            if (citizen == null) {
                return Collections.EMPTY_LIST;
            } else {
                return citizen;
            }
        }

        public Collection<Integer> getEnemies() {
            if (enemies == null) {
                return Collections.EMPTY_LIST;
            } else {
                return enemies;
            }
        }

        /**
         * Keeps the list objects and only empties them, resetting the sums to zero.
         */
        private synchronized void clearDwellers() {
            if (citizen != null) {
                citizen.clear();
            }
            if (enemies != null) {
                enemies.clear();
            }
            citizenBiomass = 0;
            citizenEnergy = 0;
            enemyBiomass = 0;
        }

        private synchronized void addCitizen(IBeing being, float energy) {
            if (citizen == null) {
                citizen = new ArrayList<IBeing>(5);
            }
            citizen.add(being);
            citizenBiomass += being.getMass();
            citizenEnergy += energy;
        }

        private synchronized void addEnemy(Integer entity, float mass) {
            if (enemies == null) {
                enemies = new ArrayList<Integer>(5);
            }
            enemies.add(entity);
            enemyBiomass += mass;
        }

        /**
         * A cell counts as a source whenever its last recorded growth rate is positive.
         */
        public boolean isSource() {
            return growthRate > 0.0f;
        }

        public float getCitizenBiomass() {
            return citizenBiomass;
        }

        public float getEnemyBiomass() {
            return enemyBiomass;
        }

        public boolean isExplored() {
            return explored;
        }

        private void setExplored(boolean explored) {
            assert !this.explored : "Can't change status of already explored cell (" + this.explored + ") to " + explored;
            this.explored = explored;
        }

        public boolean isEnemySpotted() {
            return enemies != null && !enemies.isEmpty();
        }

        /**
         * A cell is enemy-held when enemies were seen there and no citizen was recorded.
         */
        public boolean isEnemyCaptured() {
            return isEnemySpotted() && getCitizen().isEmpty();
        }

        /**
         * Current food plus growth over the timeout. For example, 2 + 0.5 × 4 = 4.
         */
        public float getWeight(int timeout) {
            return available + growthRate * timeout;
        }

        public boolean equals(Cell other) {
            return point.equals(other.point); // location check is enough 
        }

        @Override
        public int hashCode() {
            return point.hashCode();
        }

        @Override
        public String toString() {
            StringBuffer result = new StringBuffer(40);
            result.append(point);
            result.append("(");
            if (isExplored()) {
                result.append("known, ");
                if (available > 0) {
                    result.append(available);
                }
                if (isSource()) {
                    result.append(" +").append(growthRate);
                }
                if (isEnemyCaptured()) {
                    result.append(" enemy captured");
                } else if (isEnemySpotted()) {
                    result.append(" enemy spotted");
                } else if (!getCitizen().isEmpty()) {
                    result.append(" captured");
                }
            } else {
                result.append("..?");
            }
            result.append(")");
            return result.toString();
        }
    }

    /**
     * Возвращает ближайшую клетку с едой или источник, где к текущему ходу
     * ожидается больше пищи, чем нужно.
     * @param here
     * @return cell or <b>null</b> if food not founded
     */
    public synchronized Cell findNearestFood(BeingInterface bi, Location here, float needed) {
        // Food cells are scanned first, then sources. Because the comparison is strict, a source
        // replaces a food cell only if it is strictly closer. Predictions are not capped at max
        // here.
        int turn = bi.getTurnsCount();
        float minDist = Float.MAX_VALUE;
        Cell result = null;
        for (Cell cell : food) {
            // Only cells predicted to hold more than needed qualify, and null is returned if none
            // do.
            if (cell.predictFoodCount(turn, false) > needed) {
                float distance = bi.distance(cell.getLocation(), here);
                if (distance < minDist) {
                    minDist = distance;
                    result = cell;
                }
            }
        }
        for (Cell cell : sources) {
            if (cell.predictFoodCount(turn, false) > needed) {
                float distance = bi.distance(cell.getLocation(), here);
                if (distance < minDist) {
                    minDist = distance;
                    result = cell;
                }
            }
        }
        return result;
    }

    /**
     * Nearest cell that is still unexplored, or null once every mapped cell has been explored.
     */
    public synchronized Cell findNearestUnexplored(BeingInterface bi, Location here) {
        Cell result = null;
        float minDist = Float.MAX_VALUE;
        for (Cell cell : locations.values()) {
            if (!cell.isExplored()) {
                float distance = bi.distance(cell.getLocation(), here);
                if (distance < minDist) {
                    minDist = distance;
                    result = cell;
                }
            }
        }
        return result;
    }

    public Collection<Cell> getSources() {
        return sources;
    }

    /**
     * Builds a new set on each call from the sources where enemies are currently spotted.
     */
    public Collection<Cell> getEnemySources() {
        Set<Cell> result = new HashSet<Cell>();
        for (Cell cell : sources) {
            if (cell.isEnemySpotted() && cell.isSource()) {
                result.add(cell);
            }
        }
        return result;
    }
}

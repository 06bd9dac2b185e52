/*
 * Stateless helpers shared by unit logic: random mutation clamped to a range, queries about which
 * beings at a unit's cell belong to this player (an entity counts as friendly when the
 * BeingManager knows its id), selection and ordering of unexplored neighbour cells, debug logging,
 * and energy-cost formulas for living and moving.
 */
package rus.live.hippo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import universum.bi.Being;
import universum.bi.BeingInterface;
import universum.bi.Constants;
import universum.bi.Location;
import universum.bi.PointInfo;
import universum.util.Util;

/**
 * Holds commonly used operations and methods regardless of type of processed being themself.
 */
public class Commons {
	private Commons() {}

	/**
	 * Randomises value by up to the given percent through the game's utility, then clamps the
	 * result into [min, max].
	 */
	public static float mutate(float value, float percents, float min, float max) {
		return Math.max(min, Math.min(max, Util.frnd(value, percents)));
	}

	public static int mutate(int value, int percents, int min, int max) {
		return Math.max(min, Math.min(max, Util.rnd(value, percents)));
	}

	/**
	 * Lists the beings at the unit's cell that the manager has registered and drops the rest; a
	 * cell with no entities yields the shared immutable empty list.
	 */
	public static List<IBeing> friendlyDwellers(BeingInterface bi, BeingManager manager, Being unit) {
		Integer[] entities = bi.getPointInfo(unit).getEntities(unit, null);
		if (entities.length > 0) {
			List<IBeing> creatures = new ArrayList<IBeing>(entities.length);
			for (Integer entityId : entities) {
				final IBeing gameCreature = manager.getByID(entityId);
				if (gameCreature != null) creatures.add(gameCreature);
			}
			return creatures;
		} else return Collections.emptyList();
	}

	/**
	 * Sums a tenth of the mass of each registered being at the cell; masses 20 and 30 give 2 + 3 =
	 * 5.
	 */
	public static float totalConsumption(BeingInterface bi, BeingManager manager, Being unit) {
		Integer[] entities = bi.getPointInfo(unit).getEntities(unit, null);
		if (entities.length > 0) {
			float mass = 0;
			for (Integer entityId : entities) {
				final IBeing gameCreature = manager.getByID(entityId);
				if (gameCreature != null) mass += gameCreature.getMass() * 0.1f;
			}
			return mass;
		} else return 0.0f;
	}

	/**
	 * Counts every entity at the cell, foreign ones included.
	 */
	public static int totalDwellersCount(BeingInterface bi, BeingManager manager, Being unit) {
		return bi.getPointInfo(unit).getEntities(unit, null).length;
	}

	private static int friendlyDwellersCount(BeingManager manager, Being unit, PointInfo pointInfo) {
		Integer[] entities = pointInfo.getEntities(unit, null);
		if (entities.length > 0) {
			int count = 0;
			for (Integer entityId : entities) {
				final IBeing gameCreature = manager.getByID(entityId);
				if (gameCreature != null) ++count;
			}
			return count;
		} else return 0;
	}

	/**
	 * Scans every registered unit and compares its location with the cell, so the cost grows with
	 * the number of units.
	 */
	public static int friendlyDwellersCount(BeingInterface bi, BeingManager manager, Location cellLocation) {
		int count = 0;
		for (IBeing gameCreature : manager.creatures()) {
			if (cellLocation.equals(bi.getLocation(gameCreature))) ++count;
		}
		return count;
	}

	/**
	 * Keeps unexplored neighbours strictly farther than radius from the hive, in input order.
	 */
	public static List<Location> findFarUnknown(BeingInterface bi, AreaMap areaMap, List<Location> neighbours, Location hive, float radius) {
		List<Location> unknown = new ArrayList<Location>(neighbours.size());
		for (Location cell : neighbours) {
			if (!areaMap.isExplored(cell) && bi.distance(cell, hive) > radius) unknown.add(cell);
		}
		return unknown;
	}

	/**
	 * Keeps only unexplored neighbours, sorted nearest first by distance from fromLocation.
	 */
	public static List<Location> sortUnknown(final BeingInterface bi, AreaMap areaMap, List<Location> neighbours, final Location fromLocation) {
		List<Location> unknown = new ArrayList<Location>(neighbours.size());
		for (Location cell : neighbours) {
			if (!areaMap.isExplored(cell)) unknown.add(cell);
		}
		Collections.sort(unknown, new Comparator<Location>() {
			@Override public int compare(Location o1, Location o2) {
				return Float.compare(bi.distance(o1, fromLocation), bi.distance(o2, fromLocation));
			}
		});
		return unknown;
	}

	/**
	 * Placeholders are turn, tactics, unit id, then the first three percentages handed to the
	 * matching log method.
	 */
	public static final MessageFormat mainMsg = new MessageFormat("({0,number,0000}) {1}[{2,number,0}]: e={3,number,##0.00}%, avail={4,number,##0}%, total={5,number,##0}");

	public static void log(BeingInterface bi, IBeing creature, float energyPercents, float availablePercents, float freeCapacityPercents, float speedPercents) {
		// Formatting is done only in debug mode, so its cost is skipped otherwise.
		if (Constants.getDebug()) {
			log(mainMsg.format(new Object[]{bi.getTurnsCount(), creature.getTactics(), creature.getId(), energyPercents, availablePercents, freeCapacityPercents, speedPercents}));
		}
	}

	public static final MessageFormat logMsg = new MessageFormat("({0,number,0000}) {1}[{2,number,0}]: {3}");

	public static void log(BeingInterface bi, IBeing creature, String str) {
		if (Constants.getDebug()) {
			log(logMsg.format(new Object[]{bi.getTurnsCount(), creature.getTactics(), creature.getId(), str}));
		}
	}

	/**
	 * The identity hash tells apart tactics instances whose toString output is equal.
	 */
	public static final MessageFormat tacticsLogMsg = new MessageFormat("({0,number,0000}) {1}@{2, number, 0000000}: {3}");

	public static void log(BeingInterface bi, ITactics tactics, String str) {
		if (Constants.getDebug()) {
			log(tacticsLogMsg.format(new Object[]{bi.getTurnsCount(), tactics, System.identityHashCode(tactics), str}));
		}
	}

	public static void log(String str) {
		System.out.println(str);
	}

	public static void printCollection(Collection c) {
		for (Object o : c) {
			System.out.print("" + o + ", ");
		}
		System.out.println();
	}

	/**
	 * Grows with the square root of mass; mass 100 costs 10 * 0.001 = 0.01 per turn.
	 */
	public static float getLiveCost(float mass) {
		return (float) Math.sqrt(mass) * 0.001f;
	}

	/**
	 * Subtracts a reserve of 15% of mass from energy and divides by the per-step cost, truncating;
	 * energy 50, mass 100, speed 2 gives cost 0.02 + 0.01 = 0.03 and (50 - 15) / 0.03 = 1166. The
	 * result goes negative when the reserve exceeds the energy.
	 */
	public static int moveStepsLeft(float energyPercents, float mass, float speed) {
		return (int) ((energyPercents - mass*0.15f) / getMoveCost(speed, mass));
	}

	public static float getMoveCost(float speed, float mass) {
		return speed * 0.01f + getLiveCost(mass);
	}
}

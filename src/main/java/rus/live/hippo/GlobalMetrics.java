/*
 * Turns area-map counts and game settings into weights that rank growing, capturing and exploring.
 * A reference total growth rate is fixed at construction from the game kind and can only rise,
 * when getExploreWeight sees more growth than expected; that rise also lowers later captureWeight
 * results.
 */
package rus.live.hippo;

import universum.bi.BeingInterface;
import universum.bi.GameKind;
import universum.bi.UserGameInfo;

/**
 * General strategy logics for existing units at different period of time: exploring/capturing.
 */
public class GlobalMetrics {

	private final Overmind overmind;
	private final BeingManager manager;
	private float totalGrowthRate;

	public GlobalMetrics(Overmind overmind, BeingManager manager) {
		this.overmind = overmind;
		this.manager = manager;

		GameKind gameKind = manager.getGameInfo().kind;
		float addFogRate = 1.0f;
		if (gameKind == GameKind.DUEL) addFogRate = 2.0f;
		else if (gameKind == GameKind.JUNGLE) addFogRate= 8.0f;
		// Gives 8.5 by default, 9.5 for duel and 15.5 for jungle games.
		totalGrowthRate = 7.5f + addFogRate;
	}

	public int getTurnsLeft(BeingInterface bi) {
		return manager.getGameInfo().maxTurns - bi.getTurnsCount();
	}

	/**
	 * Weight of growth strategy, decreasing as the game advances (constant in single games).
	 * @param bi interface to running game
	 * @return growth weight for the current turn
	 */
	public float getGrowthWeight(BeingInterface bi) {
		final UserGameInfo gameInfo = manager.getGameInfo();
		if (gameInfo.kind == GameKind.SINGLE) return 0.03f;
		else {
			// Falls linearly to zero at maxTurns; with 1000 max turns, turn 250 gives 0.04 * 0.75
			// = 0.03.
			float exploreFactor = 1.0f - (float)bi.getTurnsCount() / gameInfo.maxTurns;
			return 0.04f * exploreFactor;
		}
	}

	public float captureWeight() {
		AreaMap areaMap = manager.getAreaMap();
		float ourGrowthRate = 0.0f;
		// Only sources whose hive still has units count toward our growth.
		for(AreaMap.Cell cell: areaMap.getSources()) {
			HiveTactics hive = overmind.getHive(cell);
			if (hive != null && !hive.units().isEmpty()) ourGrowthRate += cell.getGrowthRate();
		}
		ourGrowthRate = Math.min(ourGrowthRate / totalGrowthRate, 1.0f);

		float unexplored = areaMap.getUnknownCount();
		float explored = areaMap.getExploredCount();

		// Owned growth share weighs 75% and explored share 25%; owned 0.5 with 30 of 100 cells
		// explored gives 1 - 0.375 - 0.075 = 0.55. With no cells known, the float division yields
		// NaN.
		float weight = 1.0f - ourGrowthRate*0.75f - explored / (explored+unexplored) * 0.25f;
		if (weight < 0) System.err.println("captureWeight:" + weight);
		return weight;
	}

	/**
	 * How important exploring strategy is.
	 * @return explore weight
	 */
	public float getExploreWeight() {
		AreaMap areaMap = manager.getAreaMap();
		float enemiesGrowth = areaMap.getEnemiesGrowthRate();
		float totalGrowth = areaMap.getObservedGrowthRate();
		if (totalGrowth > totalGrowthRate) totalGrowthRate = totalGrowth;
		// Growth not held by enemies, against a reference that was just raised if needed, so this
		// share stays at or below the observed total over that reference.
		float growth = (totalGrowth - enemiesGrowth) / totalGrowthRate;
		float unexplored = areaMap.getUnknownCount();
		float explored = areaMap.getExploredCount();

		float weight = 1.0f - growth*0.75f - explored / (explored+unexplored) * 0.25f;
		if (weight < 0) System.err.println("getExploreWeight:" + weight);
		return weight;
	}
}

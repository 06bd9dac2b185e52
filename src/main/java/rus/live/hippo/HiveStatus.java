package rus.live.hippo;

/**
 * Calculated summary state of the hive cell.
 * enum values are used in comparison thus traits order should be preserved.
 */
public enum HiveStatus {

	EMPTY,
	GROWING,
	ASSIMILATED,
	NEAR_TO_DEPLETED,
	OVERPOPULATED;

	/**
	 * Comparisons follow declaration order, so GROWING.less(ASSIMILATED) is true. Reordering
	 * constants changes every comparison.
	 */
	public boolean more(HiveStatus p) { return compareTo(p) > 0; }
	public boolean notMore(HiveStatus p) { return compareTo(p) <= 0; }
	public boolean notLess(HiveStatus p) { return compareTo(p) >= 0; }
	public boolean less(HiveStatus p) { return compareTo(p) < 0; }

}

/* Stand-in for the Universum engine's API: what a being sees of one cell. */
package universum.bi;

public interface PointInfo {
    Location getLocation();

    float getCount(Being asker);

    float getMaxCount(Being asker);

    float getGrowthRate(Being asker);

    float totalMass(Being asker);

    /** @return ids of the beings there, in {@code reuse} when it is long enough (the rest nulled) */
    Integer[] getEntities(Being asker, Integer[] reuse);
}

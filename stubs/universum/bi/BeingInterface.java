/* Stand-in for the Universum engine's API: what a being may ask the world. */
package universum.bi;

import java.util.List;

public interface BeingInterface {
    Integer getId(Being being);

    Object getOwner(Being asker, Integer id);

    int getTurnsCount();

    PointInfo getPointInfo(Being being);

    List<PointInfo> getNeighbourInfo(Being being);

    List<Location> getReachableLocations(Being being);

    float distance(Location a, Location b);

    Location getLocation(Being being);

    float getEnergy(Being being);

    float getMass(Being asker, Integer id);

    Location stepToward(Being being, Location target);

    /** @return milliseconds left of the being's time for this turn */
    long timeTillKilled(Being being);
}

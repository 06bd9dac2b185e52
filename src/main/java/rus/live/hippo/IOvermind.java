/*
 * Central coordinator's contract: advise yields a being's action for the turn, and the rest supply
 * tactics objects, startup parameters, global metrics and the hive for a cell.
 */
package rus.live.hippo;

import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Event;

public interface IOvermind {
    Event advise(BeingInterface bi, IBeing being);

    BeingParams getStartupParams();

    ScoutTactics createScoutTactics();

    HiveTactics createHiveTactics(AreaMap.Cell curCell);

    SleepTactics createSleepTactics();

    ITactics createStartupTactics(BeingInterface bi, IBeing being);

    boolean isMapNearToKnown();

    ITactics getAppropriateTactics(BeingInterface bi, IBeing being);

    GlobalMetrics getGlobalMetrics();

    HiveTactics getHive(AreaMap.Cell key);
}

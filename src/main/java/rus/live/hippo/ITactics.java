/*
 * Group behaviour shared by many beings: membership through join/unjoin, turnStarted once per
 * turn, then step per member to build its command.
 */
package rus.live.hippo;

import java.util.Collection;

import universum.bi.BeingInterface;

public interface ITactics {

    Collection<IBeing> units();

    void join(IBeing being);

    void unjoin(IBeing being);

    int getLastTurnProcessed();

    void turnStarted(BeingInterface bi, BeingManager manager, IOvermind overmind);

    Command step(BeingInterface bi, BeingManager manager, IOvermind overmind, IBeing being);
}

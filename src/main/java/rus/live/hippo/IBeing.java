/*
 * Game being extended with the bot's own view of it: id, mass, speed, current tactics, unit data,
 * a wake-up turn, and a way to move it into other tactics.
 */
package rus.live.hippo;

import universum.bi.Being;

public interface IBeing extends Being {
    Integer getId();

    float getMass();

    float getSpeed();

    ITactics getTactics();

    UnitData getUnitData();

    Integer getLastTurnWakeup();

    void setLastTurnWakeup(Integer lastTurnWakeup);

    void participate(ITactics tactics);
}

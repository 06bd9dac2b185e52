/*
 * Holds a unit's tactics, which can be replaced, and a fixed hunger limit that defaults to 0.4
 * with the one-argument constructor.
 */
package rus.live.hippo;

public class UnitData {
    private ITactics tactics;
    private final float hungryLevel;

    public UnitData(final ITactics tactics, final float hungryLevel) {
        this.tactics = tactics;
        this.hungryLevel = hungryLevel;
    }

    public UnitData(final ITactics tactics) {
        this(tactics, 0.4f);
    }

    public ITactics getTactics() {
        return tactics;
    }

    public float getHungryLimit() {
        return hungryLevel;
    }

    public void setTactics(ITactics tactics) {
        this.tactics = tactics;
    }
}

/*
 * Stand-in for a rival player of the Universum engine: attacks a being of another player on its cell when its
 * energy is above a fifth of its mass, else eats where it stands and breeds when full.
 */
package universum;

import universum.bi.Being;
import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Event;
import universum.bi.EventKind;

public final class RivalBeing implements Being {
    private BeingParams params = new BeingParams(10f, 2f, null);

    public String getName() { return "Rival"; }

    public String getOwnerName() { return "Rival"; }

    public BeingParams getParams() { return params.clone(); }

    public Event makeTurn(BeingInterface bi) {
        if (bi.getEnergy(this) > 0.2f * params.M) {
            Object owner = bi.getOwner(this, bi.getId(this));
            for (Integer id : bi.getPointInfo(this).getEntities(this, null)) {
                if (bi.getOwner(this, id) != owner) return new Event(EventKind.ACTION_ATTACK, id);
            }
        }
        if (bi.getEnergy(this) >= 0.8f * params.M) return new Event(EventKind.ACTION_BORN, getParams());
        return new Event(EventKind.ACTION_EAT, params.M);
    }

    public void processEvent(BeingInterface bi, Event event) {
        if (event.kind() == EventKind.BEING_BORN) params = (BeingParams) event.param();
    }
}

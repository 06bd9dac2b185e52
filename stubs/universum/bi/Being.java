/* Stand-in for the Universum engine's API: a being, one instance per creature in the world. */
package universum.bi;

public interface Being {
    String getName();

    String getOwnerName();

    BeingParams getParams();

    /** @return the action for this turn, or null to do nothing */
    Event makeTurn(BeingInterface bi);

    void processEvent(BeingInterface bi, Event event);
}

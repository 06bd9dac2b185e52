/* Stand-in for the Universum engine's API: an action of a being, or an event sent to it. */
package universum.bi;

public final class Event {
    private final EventKind kind;
    private final Integer sender;
    private final Integer target;
    private final Object param;

    public Event(EventKind kind, Object param) {
        this(kind, null, null, param);
    }

    public Event(EventKind kind, Integer target, Object param) {
        this(kind, null, target, param);
    }

    public Event(EventKind kind, Integer sender, Integer target, Object param) {
        this.kind = kind;
        this.sender = sender;
        this.target = target;
        this.param = param;
    }

    public EventKind kind() { return kind; }
    public Object param() { return param; }
    public Integer target() { return target; }
    public Integer sender() { return sender; }
}

package rus.live.hippo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import universum.Host;
import universum.RivalBeing;
import universum.bi.Being;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.GameKind;
import universum.bi.Location;

/** The stand-in host playing a test map; it keeps the actions taken, and a test may order a being's next action. */
class Game extends Host {
    /** an action taken, and whether it was aimed at a rival */
    record Act(int turn, Being being, Event event, boolean atRival) {}

    /**
     * Every call is recorded, including turns where the being returned no action (null event).
     */
    final List<Act> acts = new ArrayList<Act>();
    /**
     * Beings are keyed by identity, so an order reaches exactly the object it was put for.
     */
    final Map<Being, Event> orders = new IdentityHashMap<Being, Event>();

    Game(String map, GameKind kind, int turns) {
        this(map, kind, turns, false);
    }

    Game(String map, GameKind kind, int turns, boolean debug) {
        // The fixed seed of 1 makes every run of a map play the same way.
        super(read(map), kind, turns, 1L, debug);
    }

    /**
     * Maps are read from /maps/ on the test classpath; a missing map gives a null stream, and the
     * reader throws NullPointerException.
     */
    static List<String> read(String map) {
        return new BufferedReader(new InputStreamReader(Game.class.getResourceAsStream("/maps/" + map), StandardCharsets.UTF_8))
                .lines().collect(Collectors.toList());
    }

    static BeingManager manager() {
        return BeingManager.getInstance(null);
    }

    @Override
    protected void act(Being being, Event action) {
        // An order is used once and removed, so from the next turn the being decides for itself
        // again.
        if (orders.containsKey(being)) action = orders.remove(being);
        // An attack names its victim in param(); any other action is judged by target(). An aim
        // that is not an Integer never counts as a rival.
        Object aim = action == null ? null : action.kind() == EventKind.ACTION_ATTACK ? action.param() : action.target();
        // The turn is recorded before the host applies the action, and the host only advances its
        // counter at the end of turn().
        acts.add(new Act(getTurnsCount(), being, action, aim instanceof Integer && isRival((Integer) aim)));
        super.act(being, action);
    }

    void play(int turns) {
        for (int i = 0; i < turns; i++) turn();
    }

    /** @return the being's actions of that kind */
    List<Act> acts(Being being, EventKind kind) {
        return acts(actor -> actor == being, kind);
    }

    /** @return our beings' actions of that kind */
    List<Act> ours(EventKind kind) {
        return acts(actor -> actor instanceof IBeing, kind);
    }

    private List<Act> acts(Predicate<Being> actors, EventKind kind) {
        return acts.stream().filter(a -> actors.test(a.being()) && a.event() != null && a.event().kind() == kind)
                .collect(Collectors.toList());
    }

    /** @return what the run printed to standard output and to standard error */
    static String[] printed(Runnable run) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream warned = new ByteArrayOutputStream();
        try {
            // Autoflush is on, so nothing is still buffered when the streams are read.
            System.setOut(new PrintStream(printed, true));
            System.setErr(new PrintStream(warned, true));
            run.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {printed.toString(), warned.toString()};
    }

    boolean isRival(Integer id) {
        // An unknown id gives a null owner, so it counts as not a rival.
        return getOwner(null, id) == RivalBeing.class;
    }

    /** @return our beings in a hive on that location */
    List<IBeing> hive(int x, int y) {
        return manager().creatures().stream().filter(b -> b.getTactics() instanceof HiveTactics
                && ((HiveTactics) b.getTactics()).getCell().getLocation().equals(new Location(x, y)))
                .collect(Collectors.toList());
    }
}

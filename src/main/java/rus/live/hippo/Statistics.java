/*
 * Keeps game-wide static counters: births, deaths grouped by the tactics held at death, per-being
 * turn durations, and the longest span seen for any key between start and end. print writes these
 * to standard output, together with a census of living beings by tactics, total mass and how much
 * of the map is explored. init resets everything and stores the manager that print reads from.
 * print runs when the game finishes and also from a shutdown hook, so the output can appear twice.
 */
package rus.live.hippo;

import java.util.HashMap;
import java.util.Map;

import universum.ui.GameResult;
import universum.ui.debug.IDebugListener;

/**
 * todo statistics is both debug listener and service tool, so we need to separate them
 */
public class Statistics implements IDebugListener {
    /**
     * Set by init; print reads creatures, the map and the overmind through it, so init must run
     * first.
     */
    private static BeingManager manager;
    private static int total = 0;
    private static int totalDied = 0;
    private static int scoutsDeaths = 0;
    private static int hiveDeaths = 0;
    private static int ahiveDeaths = 0;
    private static int sleepDeaths = 0;
    private static long maxTime = 0;
    private static long minTime = Long.MAX_VALUE;
    private static Object longestTactics = null;
    private static final Map<IBeing, Long> turnStarts = new HashMap<IBeing, Long>(2000);
    private static final Map<Object, Long> starts = new HashMap<Object, Long>(150);
    private static final Map<Object, Long> maxDurations = new HashMap<Object, Long>(150);

    static {
        // The shutdown hook is registered only when no security manager is installed.
        if (System.getSecurityManager() == null) {
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    print();
                }
            });
        }
    }

    public static void init(final BeingManager aManager) {
        manager = aManager;

        turnStarts.clear();

        total = 0;
        totalDied = 0;
        scoutsDeaths = 0;
        sleepDeaths = 0;
        hiveDeaths = 0;
        ahiveDeaths = 0;

        maxTime = 0;
        minTime = Long.MAX_VALUE;

        longestTactics = null;

        starts.clear();
        maxDurations.clear();
    }

    public static void wasBorn(IBeing being) {
        total++;
    }

    public static void wasDied(IBeing being) {
        // Deaths under any other tactics count only toward totalDied.
        final ITactics tactics = being.getTactics();
        if (tactics instanceof ScoutTactics) {
            scoutsDeaths++;
        } else if (tactics instanceof HiveTactics) {
            hiveDeaths++;
        } else if (tactics instanceof AggressiveHiveTactics) {
            ahiveDeaths++;
        } else if (tactics instanceof SleepTactics) {
            sleepDeaths++;
        }
        totalDied++;
    }

    public static void startTurn(IBeing being) {
        turnStarts.put(being, System.currentTimeMillis());
    }

    public static void endTurn(IBeing being) {
        // Needs an earlier startTurn for the same being; if the map has no entry, unboxing the
        // null throws NullPointerException.
        long delta = System.currentTimeMillis() - turnStarts.get(being);
        minTime = Math.min(minTime, delta);
        // Strictly greater, so on a tie the tactics recorded first is kept.
        if (delta > maxTime) {
            longestTactics = being.getTactics();
            maxTime = delta;
        }
    }

    public static void start(Object key) {
        starts.put(key, System.currentTimeMillis());
        // Seeds zero so that end can compare without a missing entry; a repeated start only resets
        // the start time.
        if (!maxDurations.containsKey(key)) {
            maxDurations.put(key, 0l);
        }
    }

    public static void end(Object key) {
        // Needs an earlier start for the same key.
        long delta = System.currentTimeMillis() - starts.get(key);
        if (delta > maxDurations.get(key)) {
            maxDurations.put(key, delta);
        }
    }

    @Override
    public void turnEnded() {

    }

    @Override
    public void gameFinished(GameResult result) {
        print();
    }

    public static void print() {
        int scoutsLeft = 0;
        int hivesLeft = 0;
        int sleepsLeft = 0;
        float massCount = 0;
        for (final IBeing being : manager.creatures()) {
            if (being.getTactics() instanceof HiveTactics) {
                hivesLeft++;
            } else if (being.getTactics() instanceof AggressiveHiveTactics) {
                hivesLeft++;
            } else if (being.getTactics() instanceof ScoutTactics) {
                scoutsLeft++;
            } else if (being.getTactics() instanceof SleepTactics) {
                sleepsLeft++;
            }
            massCount += being.getMass();
        }
        System.out.printf("born:%1$d; left:%2$d -- hives:%3$d, scouts:%4$d, sleeps:%5$d \n",
                total, manager.creatures().size(), hivesLeft, scoutsLeft, sleepsLeft);
        System.out.printf("died:%1$d; hives:%2$d, ahives:%3$d, scouts:%4$d, sleeps:%5$d \n",
                totalDied, hiveDeaths, ahiveDeaths, scoutsDeaths, sleepDeaths);
        // Living plus dead should equal born. Example: 50 alive and 30 dead against 85 born prints
        // -5.
        if (manager.creatures().size() + totalDied != total) {
            System.err.println("WARNING! units lost: " + (manager.creatures().size() + totalDied - total));
        }

        int known = 0;
        int unknown = 0;
        float foodLeft = 0;
        for (AreaMap.Cell cell : manager.getAreaMap().cells()) {
            if (cell.isExplored()) {
                known++;
                // Food is summed as predicted at maxTurns, and only for explored cells.
                foodLeft += cell.predictFoodCount(manager.getGameInfo().maxTurns, false);
            } else {
                unknown++;
            }
        }
        System.out.printf("mass:%1$f \n", massCount);
        System.out.printf("known:%1$d, unknown:%2$d, food left:%3$f, getExploreWeight:%4$f \n",
                known, unknown, foodLeft, manager.getOvermind().getGlobalMetrics().getExploreWeight());
        System.out.printf("maxTurnDuration:%1$d (%2$s), minTurnDuration:%3$d \n",
                maxTime, longestTactics, minTime);

        for (Map.Entry<Object, Long> entry : maxDurations.entrySet()) {
            System.out.printf("key:(%1$s), maxDuration=%2$d \n", entry.getKey(), entry.getValue());
        }
    }
}

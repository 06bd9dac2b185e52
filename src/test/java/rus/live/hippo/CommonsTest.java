/*
 * Plays the same 60-turn single game on last.map twice, once with the debug flag and once without,
 * capturing standard output each time. The state, decision and tactics trace lines must all appear
 * in the first output and none of them in the second.
 */
package rus.live.hippo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import universum.bi.GameKind;

/** The debug trace of each being's state and decision, and of the tactics. */
public class CommonsTest {
    private static final Pattern STATE = Pattern.compile("(?m)^\\(\\d{4}\\) Hive\\[1\\]: e=[\\d.]+%, avail=\\d+%, total=\\d+$");
    private static final Pattern DECISION = Pattern.compile("(?m)^\\(\\d{4}\\) Hive\\[1\\]: \t->eat to grow:");
    /**
     * The tactics line shows a class name, an at sign, an optional blank and at least seven
     * digits, so any number that long passes.
     */
    private static final Pattern TACTICS = Pattern.compile("(?m)^\\(\\d{4}\\) AggressiveHive@ ?\\d{7,}: total:");

    @Test
    public void debugFlagTracesEachBeingAndTacticsAndNothingWithoutIt() {
        String on = play(true);
        assertTrue(on, STATE.matcher(on).find());
        assertTrue(on, DECISION.matcher(on).find());
        assertTrue(on, TACTICS.matcher(on).find());
        String off = play(false);
        for (Pattern format : new Pattern[] {STATE, DECISION, TACTICS}) assertEquals(off, false, format.matcher(off).find());
    }

    private static String play(boolean debug) {
        return Game.printed(new Game("last.map", GameKind.SINGLE, 60, debug)::play)[0];
    }
}

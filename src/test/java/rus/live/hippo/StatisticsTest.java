/*
 * Plays a 50-turn duel with Statistics as a listener, captures standard output and error, and
 * checks that the final summary adds up.
 */
package rus.live.hippo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import universum.bi.GameKind;

/** The summary that Statistics prints when the game finishes. */
public class StatisticsTest {

    @Test
    public void summaryCountsBornAsLeftPlusDiedByTactic() {
        Game game = new Game("conquest.map", GameKind.DUEL, 50);
        game.listeners.add(new Statistics());
        String[] printed = Game.printed(game::play);
        String summary = printed[0];
        // Born must equal left plus died, so a summary of born:12 with left:9 needs died:3. Left
        // must also split into hives, scouts and sleeps, and died into hives, ahives, scouts and
        // sleeps.
        int[] left = numbers(summary, "born:(\\d+); left:(\\d+) -- hives:(\\d+), scouts:(\\d+), sleeps:(\\d+)");
        int[] died = numbers(summary, "died:(\\d+); hives:(\\d+), ahives:(\\d+), scouts:(\\d+), sleeps:(\\d+)");
        assertTrue(died[0] > 0);
        assertEquals(left[0], left[1] + died[0]);
        assertEquals(left[1], left[2] + left[3] + left[4]);
        assertEquals(died[0], died[1] + died[2] + died[3] + died[4]);
        assertFalse(summary, summary.contains("minTurnDuration:" + Long.MAX_VALUE));
        assertTrue(summary, summary.contains("key:(Hive), maxDuration="));
        assertFalse(printed[1], printed[1].contains("units lost"));
    }

    private static int[] numbers(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(text, matcher.find());
        // groupCount gives one slot per capturing group, so each pattern yields five numbers in
        // the order they are written.
        int[] numbers = new int[matcher.groupCount()];
        for (int i = 0; i < numbers.length; i++) numbers[i] = Integer.parseInt(matcher.group(i + 1));
        return numbers;
    }
}

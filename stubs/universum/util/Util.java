/* Stand-in for the Universum engine's API: uniform random numbers from one generator that the host seeds. */
package universum.util;

import java.util.Random;

public final class Util {
    private static Random random = new Random();

    private Util() {}

    public static void seed(long seed) { random = new Random(seed); }

    public static float frnd() { return random.nextFloat(); }

    public static float frnd(float x) { return random.nextFloat() * x; }

    /** @return a number between a and b */
    public static float frnd(float a, float b) { return a + random.nextFloat() * (b - a); }

    public static int rnd(int n) { return random.nextInt(n); }

    /** @return a whole number from a to b */
    public static int rnd(int a, int b) { return a + random.nextInt(b - a + 1); }
}

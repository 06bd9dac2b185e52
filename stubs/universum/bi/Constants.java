/* Stand-in for the Universum engine's API: the host's debug flag. */
package universum.bi;

public final class Constants {
    private static boolean debug;

    private Constants() {}

    public static boolean getDebug() { return debug; }

    public static void setDebug(boolean on) { debug = on; }
}

/* Stand-in for the Universum engine's API: kinds of game. */
package universum.bi;

public enum GameKind {
    SINGLE, DUEL, JUNGLE
}

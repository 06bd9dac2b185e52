/* Stand-in for the Universum engine's API: what a player is told of the game. */
package universum.bi;

public class UserGameInfo {
    public final GameKind kind;
    public final int maxTurns;

    public UserGameInfo(GameKind kind, int maxTurns) {
        this.kind = kind;
        this.maxTurns = maxTurns;
    }
}

/* Stand-in for the Universum engine's API: the outcome of a game, as the host tells it. */
package universum.ui;

public final class GameResult {
    private final String summary;

    public GameResult(String summary) {
        this.summary = summary;
    }

    @Override
    public String toString() {
        return summary;
    }
}

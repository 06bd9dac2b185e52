/* Stand-in for the Universum engine's API: a listener the host calls after each turn and at the end. */
package universum.ui.debug;

import universum.ui.GameResult;

public interface IDebugListener {
    void turnEnded();

    void gameFinished(GameResult result);
}

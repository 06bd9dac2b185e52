/* Stand-in for the Universum engine's API: kinds of actions and events. */
package universum.bi;

public enum EventKind {
    ACTION_EAT, ACTION_MOVE_TO, ACTION_ATTACK, ACTION_BORN, ACTION_GIVE, BEING_BORN, BEING_DEAD, BEING_ATTACKED
}

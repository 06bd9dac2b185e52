package rus.live.hippo;

import universum.bi.Event;

/**
 * Represents atomic command to execute as part of currently held tactic.
 * Usually contains next command to execute and may contain new tactic to apply instead of current.
 */
public class Command {
	/**
	 * The event to return as this turn's move.
	 */
	private Event action;
	/**
	 * Set only through the two-argument constructor.
	 */
	private ITactics suggestedTactics;

	public Command() {
	}

	public Command(Event event, ITactics suggestedTactics) {
		action = event;
		this.suggestedTactics = suggestedTactics;
	}

	public Event getAction() {
		return action;
	}

	public void setAction(Event action) {
		this.action = action;
	}
}

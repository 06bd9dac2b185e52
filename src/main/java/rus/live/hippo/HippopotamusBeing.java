/*
 * The game-facing unit: each instance forwards its turn and lifecycle events to the one
 * BeingManager kept in a static field, which reinit fetches and resets. On birth it copies id,
 * mass, speed and UnitData from the birth params, registers with the manager, then joins the
 * tactics held in that UnitData. Each turn it asks the overmind for the action to return.
 */
package rus.live.hippo;

import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Event;
import universum.bi.UserGameInfo;

/**
 * Hippopotamus
 */
public final class HippopotamusBeing implements IBeing {

	private static BeingManager manager;

	@SuppressWarnings({"UnusedDeclaration"})
	public void reinit(UserGameInfo userGameInfo) {
		num = 1;
		manager = BeingManager.getInstance(userGameInfo);
		manager.reinit(userGameInfo);
	}

	private static int num = 1;
	private Integer id;
	/**
	 * Assigned at construction from a static counter that reinit sets back to 1.
	 */
	private final String name = "Hippo" + num++;
	private float mass;
	private float speed;
	private UnitData unitData;
	private ITactics tactics;

	public String getName() { return name; }
	public Integer getId() { return id; }
	public float getMass() { return mass; }
	public float getSpeed() { return speed; }
	public ITactics getTactics() { return tactics; }
	private final Object tacticLock = new Object();
	/**
	 * Leaves the old tactics and joins the new one under a lock, checking membership first so
	 * neither join nor unjoin is repeated; passing null only leaves.
	 */
	public void participate(ITactics tactics) {
		synchronized (tacticLock) {
			ITactics oldTactics = this.tactics;
			if (oldTactics != null && oldTactics != tactics && oldTactics.units().contains(this)) oldTactics.unjoin(this);
			this.tactics = tactics;
			if (tactics != null && !tactics.units().contains(this)) tactics.join(this);
		}
	}
	public UnitData getUnitData() { return unitData; }

	private Integer lastTurnWakeup;

	public Integer getLastTurnWakeup() { return lastTurnWakeup; }
	public void setLastTurnWakeup(Integer turnNum) { lastTurnWakeup = turnNum; }

	public HippopotamusBeing() {
	}

	@Override
	public String getOwnerName() {
		return manager.getOwnerName();
	}

	@Override
	public BeingParams getParams() {
		return manager.getStartupParams();
	}

	@Override
	public synchronized Event makeTurn(BeingInterface bi) {
		// Runs before advice so attacks recorded in earlier turns are dropped and exploration is
		// refreshed.
		manager.startTurn(bi);
		Statistics.startTurn(this);
		final Event action = manager.getOvermind().advise(bi, this);
		Statistics.endTurn(this);
		return action;
	}

	@Override
	public synchronized void processEvent(BeingInterface bi, Event event) {
		switch (event.kind()) {
			// Other event kinds are ignored.
			case BEING_BORN: wasBorn(bi, (BeingParams)event.param()); break;
			case BEING_DEAD: wasDied(bi); break;
			case BEING_ATTACKED: manager.wasAttacked(this, event.sender()); break;
		}
	}

	private void wasDied(BeingInterface bi) {
		manager.wasDied(bi, this);
		participate(null);
	}

	private void wasBorn(BeingInterface bi, BeingParams params) {
		id = bi.getId(this);
		mass = params.M;
		speed = params.S;
		unitData = (UnitData) params.parameter;
		// Registration comes before participate because the manager gives startup tactics to
		// UnitData that has none, and participate reads them next.
		manager.wasBorn(bi, this);
		participate(unitData.getTactics());
	}

	@Override
	public String toString() {
		if (unitData != null) return "" + getTactics() + "(" + id + ")";
		else return "Unknown(" + id + ")";
	}
}

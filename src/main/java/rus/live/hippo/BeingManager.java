/*
 * Keeps the registry of this player's living units and the per-turn bookkeeping around them, as
 * one shared instance returned by getInstance. Units report birth and death through wasBorn and
 * wasDied, which keep the ordered list and the id lookup map in step. Attacks are recorded per
 * unit and cleared by the first startTurn of each new turn. reinit must run before a game starts,
 * since it builds the overmind and area map that the other methods use.
 */
package rus.live.hippo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.UserGameInfo;

/**
 * Controls and manages beings and its processing and state.
 */
public class BeingManager {

	/**
	 * Static, so the numbering is shared by every caller; reinit sets it back to 1.
	 */
	private static volatile int nextCreatureNum = 1;

	public synchronized String nextName() { return "Ant" + nextCreatureNum++; }

	private final String ownerName = "Hippopotamus";
	private Object ownerID = null;
	private IOvermind overmind;
	private AreaMap areaMap;

	private UserGameInfo gameInfo;

	private final List<IBeing> creatures = new ArrayList<IBeing>(200);
	/**
	 * Holds the same units as creatures, keyed by game id; getByID returning null is how other
	 * code tells which beings are not ours.
	 */
	private final Map<Integer, IBeing> idToBeing = new HashMap<Integer, IBeing>(200);

	/**
	 * Maps an attacked unit to the sender id of its latest attack this turn; a later attack in the
	 * same turn overwrites the earlier one.
	 */
	private final Map<IBeing, Integer> attacked = new HashMap<IBeing, Integer>(25);
	private int lastTurn = -1;

	/**
	 * The owner id is taken from the first unit born after reinit. A unit arriving without tactics
	 * gets its surroundings marked explored and startup tactics from the overmind before it is
	 * registered. Returns the unit count including it.
	 */
	public synchronized int wasBorn(BeingInterface bi, IBeing creature) {
		UnitData unitData = creature.getUnitData();
		if (ownerID == null) setOwner(bi.getOwner(creature, creature.getId()));

		if (unitData.getTactics() == null) {
			areaMap.explored(bi, creature);
			unitData.setTactics(getOvermind().createStartupTactics(bi, creature));
		}
		creatures.add(creature);
		idToBeing.put(creature.getId(), creature);
		Statistics.wasBorn(creature);
		return creatures.size();
	}

	public synchronized int wasDied(BeingInterface bi, IBeing creature) {
		areaMap.explored(bi, creature, true);
		Statistics.wasDied(creature);
		creatures.remove(creature);
		idToBeing.remove(creature.getId());
		return creatures.size();
	}

	public synchronized void wasAttacked(IBeing creature, Integer senderId) {
		attacked.put(creature, senderId);
	}

	public synchronized Integer whoAttacked(IBeing unit) {
		return attacked.get(unit);
	}

	public synchronized void startTurn(BeingInterface bi) {
		final int curTurnCount = bi.getTurnsCount();
		// Only the first call with a higher turn count does work, so many units calling in one
		// turn clear attacks and update exploration once; after reinit lastTurn is -1, so turn 0
		// passes and later turn-0 calls skip.
		if (lastTurn < curTurnCount) {
			attacked.clear();
			lastTurn = curTurnCount;
			areaMap.explored(bi, creatures);
		}
	}

	public synchronized IBeing getByID(Integer id) {
		return idToBeing.get(id);
	}

	/**
	 * Returns the live list itself, so callers see births and deaths as they happen.
	 */
	public List<IBeing> creatures() {
		return creatures;
	}

	public UserGameInfo getGameInfo() {
		return gameInfo;
	}

	private void setOwner(Object newOwner) {
		ownerID = newOwner;
	}

	public Object getOwner() {
		return ownerID;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public IOvermind getOvermind() {
		return overmind;
	}

	public AreaMap getAreaMap() {
		return areaMap;
	}

	public BeingParams getStartupParams() {
		return overmind.getStartupParams();
	}


	/**
	 * Must run before units are born, because wasBorn and startTurn use the overmind and area map
	 * created here.
	 */
	public void reinit(UserGameInfo userGameInfo) {
		nextCreatureNum = 1;
		lastTurn = -1;
		creatures.clear();
		idToBeing.clear();
		attacked.clear();
		ownerID = null;
		gameInfo = userGameInfo;
		overmind = new Overmind(this);
		areaMap  = new AreaMap(this);
		Statistics.init(this);
	}

	private static final BeingManager instance = new BeingManager();

	public static BeingManager getInstance(UserGameInfo userGameInfo) {
		return instance;
	}
}

/*
 * Stand-in for the Universum engine: a short host that plays one game with rus.live.hippo.HippopotamusBeing
 * on a map file. Its rules: a turn of life costs sqrt(M) * 0.001, a move within reach S * 0.01 more; energy is
 * held up to M; eating takes at most 0.1 M a turn of the cell's food; birth needs 0.8 M and gives the child half
 * of the parent's energy; an attack on a being of the same cell costs 0.01 M + 0.05 of the victim's M and takes
 * 0.2 M of the victim's energy; a gift passes energy to a being of the same cell; sources regrow up to their cap.
 * Usage: universum.Host MAP SINGLE|DUEL|JUNGLE TURNS SEED DEBUG [LISTENER_CLASS...]
 * The map is a grid of cells split by blanks: "." empty, "f" one-time food, a number a source with that growth
 * rate, "@" before a source the start source, each "r" after a cell a rival being there (DUEL and JUNGLE only).
 */
package universum;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import universum.bi.Being;
import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Constants;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.GameKind;
import universum.bi.Location;
import universum.bi.PointInfo;
import universum.bi.UserGameInfo;
import universum.ui.GameResult;
import universum.ui.debug.IDebugListener;
import universum.util.Util;

public class Host implements BeingInterface {
    public static final String BEING_CLASS = "rus.live.hippo.HippopotamusBeing";
    private static final long TURN_TIME = 1000;
    private static final float FOOD = 10f;
    private static final float SOURCE_TURNS = 20f;

    private final class Body {
        final Being being;
        final Integer id = ++lastId;
        final float mass;
        final float speed;
        float energy;
        Place place;

        Body(Being being, BeingParams params, Place place, float energy) {
            this.being = being;
            this.mass = params.M;
            this.speed = params.S;
            this.place = place;
            this.energy = energy;
        }
    }

    private static final class Place implements PointInfo {
        final Location location;
        float count;
        float max;
        float rate;
        final List<Body> bodies = new ArrayList<Body>();

        Place(Location location) { this.location = location; }

        public Location getLocation() { return location; }
        public float getCount(Being asker) { return count; }
        public float getMaxCount(Being asker) { return max; }
        public float getGrowthRate(Being asker) { return rate; }

        public float totalMass(Being asker) {
            float mass = 0f;
            for (Body body : bodies) mass += body.mass;
            return mass;
        }

        public Integer[] getEntities(Being asker, Integer[] reuse) {
            Integer[] ids = reuse != null && reuse.length >= bodies.size() ? reuse : new Integer[bodies.size()];
            Arrays.fill(ids, null);
            for (int i = 0; i < bodies.size(); i++) ids[i] = bodies.get(i).id;
            return ids;
        }
    }

    public final List<IDebugListener> listeners = new ArrayList<IDebugListener>();
    private final UserGameInfo info;
    private final Place[][] places;
    private final List<Body> bodies = new ArrayList<Body>();
    private final Map<Being, Body> byBeing = new IdentityHashMap<Being, Body>();
    private final Map<Integer, Body> byId = new HashMap<Integer, Body>();
    private int lastId;
    private int turn;
    private long turnStart;

    public Host(List<String> map, GameKind kind, int maxTurns, long seed, boolean debug) {
        Util.seed(seed);
        Constants.setDebug(debug);
        info = new UserGameInfo(kind, maxTurns);
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : map) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.trim().split("\\s+"));
        }
        places = new Place[rows.size()][];
        Place start = null;
        List<Place> rivals = new ArrayList<Place>();
        for (int y = 0; y < places.length; y++) {
            places[y] = new Place[rows.get(y).length];
            for (int x = 0; x < places[y].length; x++) {
                Place place = places[y][x] = new Place(new Location(x, y));
                String token = rows.get(y)[x];
                for (; token.endsWith("r"); token = token.substring(0, token.length() - 1)) rivals.add(place);
                if (token.startsWith("@")) {
                    start = place;
                    token = token.substring(1);
                }
                if (token.equals("f")) place.count = place.max = FOOD;
                else if (!token.equals(".")) place.count = place.max = (place.rate = Float.parseFloat(token)) * SOURCE_TURNS;
            }
        }
        if (start == null) throw new IllegalArgumentException("The map has no start source (@)");
        Being first = create(BEING_CLASS);
        try {
            first.getClass().getMethod("reinit", UserGameInfo.class).invoke(first, info);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BeingParams params = first.getParams();
        born(first, params, start, params.M / 2);
        if (kind != GameKind.SINGLE) {
            for (Place place : rivals) {
                Being rival = new RivalBeing();
                born(rival, rival.getParams(), place, rival.getParams().M / 2);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void born(Being being, BeingParams params, Place place, float energy) {
        Body body = new Body(being, params, place, energy);
        place.bodies.add(body);
        bodies.add(body);
        byBeing.put(being, body);
        byId.put(body.id, body);
        send(being, new Event(EventKind.BEING_BORN, params));
    }

    protected void send(Being being, Event event) {
        being.processEvent(this, event);
    }

    /** Plays one turn: every live being acts once, in order of birth; children act from the next turn. */
    public void turn() {
        for (Body body : new ArrayList<Body>(bodies)) {
            if (body.energy <= 0f) continue;
            turnStart = System.currentTimeMillis();
            act(body.being, body.being.makeTurn(this));
            body.energy -= live(body.mass);
        }
        for (Body body : new ArrayList<Body>(bodies)) {
            if (body.energy > 0f) continue;
            send(body.being, new Event(EventKind.BEING_DEAD, null));
            body.place.bodies.remove(body);
            bodies.remove(body);
            byBeing.remove(body.being);
            byId.remove(body.id);
        }
        for (Place[] row : places) {
            for (Place place : row) place.count = Math.min(place.max, place.count + place.rate);
        }
        turn++;
        for (IDebugListener listener : listeners) listener.turnEnded();
    }

    public GameResult play() {
        while (turn < info.maxTurns) {
            turn();
            if (turn % 25 == 0 && turn < info.maxTurns) System.out.println(this);
        }
        GameResult result = new GameResult("result: " + this);
        for (IDebugListener listener : listeners) listener.gameFinished(result);
        return result;
    }

    /** Applies a being's action by the rules; one it may not take, or none, does nothing. */
    protected void act(Being being, Event action) {
        if (action == null) return;
        Body body = byBeing.get(being);
        Place place = body.place;
        switch (action.kind()) {
            case ACTION_EAT:
                float eaten = Math.min(Math.min(amount(action), 0.1f * body.mass), Math.min(place.count, body.mass - body.energy));
                if (eaten > 0f) {
                    place.count -= eaten;
                    body.energy += eaten;
                }
                break;
            case ACTION_MOVE_TO:
                Location to = (Location) action.param();
                if (distance(place.location, to) > body.speed) break;
                place.bodies.remove(body);
                body.place = places[to.y][to.x];
                body.place.bodies.add(body);
                body.energy -= 0.01f * body.speed;
                break;
            case ACTION_ATTACK:
                Body victim = byId.get((Integer) action.param());
                if (victim == null || victim == body || victim.place != place) break;
                float taken = Math.max(0f, Math.min(victim.energy, 0.2f * body.mass));
                body.energy = Math.min(body.mass, body.energy - 0.01f * body.mass - 0.05f * victim.mass + taken);
                victim.energy -= taken;
                send(victim.being, new Event(EventKind.BEING_ATTACKED, body.id, victim.id, null));
                break;
            case ACTION_BORN:
                if (body.energy < 0.8f * body.mass) break;
                BeingParams params = (BeingParams) action.param();
                body.energy /= 2;
                born(create(being.getClass().getName()), params, place, Math.min(params.M, body.energy));
                break;
            case ACTION_GIVE:
                Body receiver = byId.get(action.target());
                if (receiver == null || receiver.place != place) break;
                float given = Math.min(amount(action), body.energy);
                body.energy -= given;
                receiver.energy = Math.min(receiver.mass, receiver.energy + given);
                break;
            default:
                break;
        }
    }

    private static float amount(Event action) {
        return ((Number) action.param()).floatValue();
    }

    private static float live(float mass) {
        return (float) Math.sqrt(mass) * 0.001f;
    }

    /** @return the places within the radius, the centre left out */
    private List<Place> around(Place centre, float radius) {
        List<Place> result = new ArrayList<Place>();
        int r = (int) radius;
        for (int y = Math.max(0, centre.location.y - r); y <= centre.location.y + r && y < places.length; y++) {
            for (int x = Math.max(0, centre.location.x - r); x <= centre.location.x + r && x < places[y].length; x++) {
                if (places[y][x] != centre && distance(centre.location, places[y][x].location) <= radius) result.add(places[y][x]);
            }
        }
        return result;
    }

    public Integer getId(Being being) { return byBeing.get(being).id; }

    public Object getOwner(Being asker, Integer id) {
        Body body = byId.get(id);
        return body == null ? null : body.being.getClass();
    }

    public int getTurnsCount() { return turn; }

    public PointInfo getPointInfo(Being being) { return byBeing.get(being).place; }

    public List<PointInfo> getNeighbourInfo(Being being) {
        return new ArrayList<PointInfo>(around(byBeing.get(being).place, 1.5f));
    }

    public List<Location> getReachableLocations(Being being) {
        Body body = byBeing.get(being);
        List<Location> result = new ArrayList<Location>();
        for (Place place : around(body.place, body.speed)) result.add(place.location);
        return result;
    }

    public float distance(Location a, Location b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    public Location getLocation(Being being) { return byBeing.get(being).place.location; }

    public float getEnergy(Being being) { return byBeing.get(being).energy; }

    public float getMass(Being asker, Integer id) {
        Body body = byId.get(id);
        return body == null ? 0f : body.mass;
    }

    public Location stepToward(Being being, Location target) {
        Body body = byBeing.get(being);
        Location best = body.place.location;
        for (Place place : around(body.place, body.speed)) {
            if (distance(place.location, target) < distance(best, target)) best = place.location;
        }
        return best;
    }

    public long timeTillKilled(Being being) {
        return TURN_TIME - (System.currentTimeMillis() - turnStart);
    }

    /** @return the turn, and for each player its beings and their mass */
    @Override
    public String toString() {
        Map<String, float[]> players = new LinkedHashMap<String, float[]>();
        for (Body body : bodies) {
            float[] player = players.computeIfAbsent(body.being.getOwnerName(), name -> new float[2]);
            player[0]++;
            player[1] += body.mass;
        }
        StringBuilder line = new StringBuilder("turn " + turn + ":");
        for (Map.Entry<String, float[]> player : players.entrySet()) {
            line.append(String.format(" %s %d beings, mass %.1f;", player.getKey(), (int) player.getValue()[0], player.getValue()[1]));
        }
        return line.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: universum.Host MAP SINGLE|DUEL|JUNGLE TURNS SEED DEBUG [LISTENER_CLASS...]");
            System.exit(2);
        }
        Host host = new Host(Files.readAllLines(Paths.get(args[0])), GameKind.valueOf(args[1]),
                Integer.parseInt(args[2]), Long.parseLong(args[3]), Boolean.parseBoolean(args[4]));
        for (int i = 5; i < args.length; i++) host.listeners.add(Host.<IDebugListener>create(args[i]));
        System.out.println(host.play());
    }
}

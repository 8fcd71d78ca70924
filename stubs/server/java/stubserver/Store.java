// Part of the stand-in backend (see StubServer): in-memory tables of JSON rows with auto ids, loaded from
// the seed files. Callers hold the store's lock (StubServer runs every handler under it).
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    /** Plain data of the seed file (config, games, documents, ...), besides its "tables". */
    public final JSONObject seed;
    /** The server's own address, for the absolute URLs it hands out. */
    public final String base;
    public final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, Integer> lastId = new HashMap<>();

    /** Loads every *.json file of the seed folder: their "tables" rows go into the tables, the rest into seed. */
    Store(String seedDir, String base) throws IOException {
        this.base = base;
        seed = new JSONObject();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(Paths.get(seedDir))) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.sorted()::iterator) {
                if (!f.toString().endsWith(".json")) continue;
                JSONObject part = new JSONObject(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                for (Iterator<String> it = part.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!key.equals("tables")) {
                        seed.put(key, part.get(key));
                        continue;
                    }
                    JSONObject t = part.getJSONObject(key);
                    for (Iterator<String> names = t.keys(); names.hasNext(); ) {
                        String name = names.next();
                        JSONArray rows = t.getJSONArray(name);
                        for (int i = 0; i < rows.length(); i++) insert(name, rows.getJSONObject(i));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad seed in " + seedDir, e);
        }
    }

    public List<JSONObject> table(String name) {
        List<JSONObject> t = tables.get(name);
        if (t == null) tables.put(name, t = new ArrayList<>());
        return t;
    }

    /** Adds a row; a row without "id" gets the next id of its table. */
    public JSONObject insert(String name, JSONObject row) {
        try {
            int last = lastId.containsKey(name) ? lastId.get(name) : 0;
            int id = row.has("id") ? row.getInt("id") : last + 1;
            row.put("id", id);
            lastId.put(name, Math.max(last, id));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        table(name).add(row);
        return row;
    }

    public JSONObject get(String name, int id) {
        for (JSONObject r : table(name)) if (r.optInt("id") == id) return r;
        return null;
    }

    public List<JSONObject> where(String name, String key, Object value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : table(name)) if (String.valueOf(value).equals(r.optString(key, null))) out.add(r);
        return out;
    }

    public JSONObject first(String name, String key, Object value) {
        List<JSONObject> l = where(name, key, value);
        return l.isEmpty() ? null : l.get(0);
    }

    public JSONObject user(int uid) {
        return get("users", uid);
    }

    /** Moves money on a user's balance ("money") and writes the ledger row (table "txns"). */
    public JSONObject ledger(int uid, double delta, String type, String title) {
        JSONObject u = user(uid);
        try {
            if (u != null) u.put("money", Math.round((u.optDouble("money", 0) + delta) * 100) / 100.0);
            return insert("txns", new JSONObject().put("uid", uid).put("amount", delta).put("type", type)
                    .put("title", title).put("time", System.currentTimeMillis()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Stores uploaded bytes and returns their absolute URL. */
    public String putMedia(byte[] bytes, String ext) {
        String name = (media.size() + 1) + "-" + Integer.toHexString(java.util.Arrays.hashCode(bytes)) + "." + ext;
        media.put(name, bytes);
        return base + "/media/" + name;
    }
}

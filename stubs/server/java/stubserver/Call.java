// Part of the stand-in backend (see StubServer): one API call's arguments and outcome.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Call {
    public final Store store;
    private final JSONArray args;
    public boolean ok = true;
    public String msg = "";

    Call(Store store, JSONArray args) {
        this.store = store;
        this.args = args == null ? new JSONArray() : args;
    }

    public int len() {
        return args.length();
    }

    public String str(int i) {
        return args.isNull(i) ? "" : args.optString(i, "");
    }

    public int integer(int i) {
        return args.optInt(i, 0);
    }

    public double num(int i) {
        return args.optDouble(i, 0);
    }

    /** Marks the call failed; the returned object reads as failure for every HttpApi return type. */
    public JSONObject fail(String message) {
        ok = false;
        msg = message;
        try {
            return new JSONObject().put("ok", false).put("msg", message);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}

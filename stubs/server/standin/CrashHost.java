/*
 * The stand-in server's answers for crash.app.example, the crash reporter's server: it takes the
 * crash (/crash, a "msg=" form with the JSON between XCRASH_BEGIN/END markers), ANR (/anr), block
 * (/block), block-rate (/blockrate) and startup (/startup) posts (gzipped JSON), answers 200 to a
 * report whose JSON reads, 400 to one that does not. json(hit) gives a recorded post's JSON.
 */
package standin;

import org.json.JSONObject;

public final class CrashHost {

    public static final String HOST = "crash.app.example";

    private static final String BEGIN = "----------XCRASH_BEGIN----------";
    private static final String END = "----------XCRASH_END----------";

    static void register() {
        StandInServer.register(HOST, hit -> {
            if (!"POST".equals(hit.method)) return null;
            try {
                new JSONObject(json(hit));
            } catch (Exception e) {
                return StandInServer.Answer.json(400, "{\"code\":\"bad report\"}");
            }
            return StandInServer.Answer.json("{\"code\":\"A00000\"}");
        });
    }

    /** The report's JSON: the msg= field without its markers, else the (un-gzipped) body. */
    public static String json(StandInServer.Hit hit) {
        String msg = hit.field("msg");
        if (msg == null) return hit.body();
        if (msg.startsWith(BEGIN)) msg = msg.substring(BEGIN.length());
        if (msg.endsWith(END)) msg = msg.substring(0, msg.length() - END.length());
        return msg;
    }

    private CrashHost() {
    }
}

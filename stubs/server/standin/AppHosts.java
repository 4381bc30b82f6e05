/*
 * The stand-in server's answers for AppHosts (see StandInServer):
 * tools.app.example - POST /api/v2/monitor and /api/v2/pass_back (device activation), JSON bodies:
 * answers {"code":0,"msg":"ok","data":the fields each always carries (a report's id and time, an
 * activation's guid, password and action_type)}; a body that does not parse or lacks one answers 400;
 * social.app.example - the app's net API: POST /<function> with JSON or a form answers
 * {"code":0,"msg":function,"data":what was posted}; a bad JSON body answers 400 with code 400;
 * GET /<path>?query answers {"code":0,"msg":path,"data":the query's fields}; POST /op_upload_file
 * (multipart) answers the uploaded file's name and size.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

final class AppHosts {
    static void register() {
        StandInServer.register("tools.app.example", hit -> {
            if (!hit.method.equals("POST")) return null;
            if (!hit.path.equals("/api/v2/monitor") && !hit.path.equals("/api/v2/pass_back")) return null;
            String[] carried = hit.path.endsWith("monitor") ? new String[]{"id", "time"}
                    : new String[]{"guid", "password", "action_type"};
            JsonObject body;
            try {
                body = JsonParser.parseString(hit.body()).getAsJsonObject();
            } catch (RuntimeException e) {
                return error(400, "bad json");
            }
            JsonObject data = new JsonObject();
            for (String name : carried) {
                if (!body.has(name)) return error(400, "no " + name);
                data.add(name, body.get(name));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("code", 0);
            answer.addProperty("msg", "ok");
            answer.add("data", data);
            return StandInServer.Answer.json(answer.toString());
        });
        StandInServer.register("social.app.example", AppHosts::social);
    }

    private static StandInServer.Answer social(StandInServer.Hit hit) {
        String function = hit.path.substring(1);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.addProperty("msg", function);
        if (hit.method.equals("POST") && function.equals("op_upload_file")) {
            String[] file = hit.files.get("file");
            if (file == null) return error(400, "no file");
            JsonObject data = new JsonObject();
            data.addProperty("name", file[0]);
            data.addProperty("size", Long.parseLong(file[1]));
            answer.add("data", data);
        } else if (hit.method.equals("POST") && hit.contentType != null && hit.contentType.startsWith("application/json")) {
            try {
                answer.add("data", JsonParser.parseString(hit.body()).getAsJsonObject());
            } catch (RuntimeException e) {
                return error(400, "bad json");
            }
        } else if (hit.method.equals("POST") || hit.method.equals("GET")) {
            answer.add("data", fields(hit.fields));
        } else {
            return null;
        }
        return StandInServer.Answer.json(answer.toString());
    }

    private static JsonObject fields(Map<String, String> fields) {
        JsonObject data = new JsonObject();
        for (Map.Entry<String, String> e : fields.entrySet()) data.addProperty(e.getKey(), e.getValue());
        return data;
    }

    private static StandInServer.Answer error(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return StandInServer.Answer.json(code, answer.toString());
    }

    private AppHosts() {
    }
}

/*
 * The stand-in server's answers for the login/pay SDK's hosts (see StandInServer).
 *
 * game.example/user/user/onlinereportapi - the rule for data.verify (a uid's state, kept per JVM):
 *   no uid in the query                  -> code 0 "未登录" (the SDK ignores it)
 *   the uid passed idauthapi             -> verify 0 (verified: play on)
 *   otherwise the uid's online minutes are summed over its reports (form field "minute", the SDK
 *   sends 10), this report included, and
 *     total <= 10                        -> verify 2 (first report: ask for ID, may be skipped)
 *     10 < total <= 60                   -> verify 1 (ask for ID, may not be skipped)
 *     total > 60                         -> verify 3 (unverified play time used up: game exits)
 *
 * game.example/user/user/idauthapi: code 1 when extend[name] is non-empty and extend[id] has 18
 * characters (the query's uid, if any, is then verified), else code 0; both with a msg.
 *
 * game.sdk.example/user/pub/thirdLogin: the login data is RSA-encrypted for the real server, so
 * this one cannot read it; it checks only its shape: envkeydata must be base64 of 1 to 16 whole
 * 128-byte RSA blocks (else code 0 "参数错误"). All logins come from this one device and account:
 * the first since the server started is "reg", later ones "login"; each gets a fresh token.
 *
 * api.sdkhost.example/report (ad reports): the form field "data" is JSON carrying gid, stype and
 * ltype; answered with code 1 and those three, else 400 with code 0 "参数错误".
 *
 * game.sdk.example/app/repact: a bare query name that is no known device field is the channel;
 * each channel gets its own chid (numbered in order of first activation), no channel -> "".
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class SdkHosts {
    private static final List<String> DEVICE_FIELDS = Arrays.asList("inm", "gameid", "exmodel", "androidid",
            "pkg", "version", "sdkver", "cid", "rfapp", "chid", "imei", "lang", "oaid", "uutoken");
    private static final Map<String, String> chids = new ConcurrentHashMap<>();
    private static final Map<String, Integer> minutes = new ConcurrentHashMap<>();
    private static final Set<String> verified = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger logins = new AtomicInteger();
    private static final long firstLogin = System.currentTimeMillis() / 1000;

    static void register() {
        StandInServer.register("game.sdk.example", SdkHosts::gameSdk);
        StandInServer.register("game.example", SdkHosts::game);
        StandInServer.register("api.sdkhost.example", hit -> hit.path.equals("/report") ? adReport(hit) : null);
    }

    private static StandInServer.Answer adReport(StandInServer.Hit hit) {
        try {
            JSONObject report = new JSONObject(hit.field("data"));
            return json(new JSONObject().put("code", 1).put("data", new JSONObject().put("gid", report.get("gid"))
                    .put("stype", report.get("stype")).put("ltype", report.get("ltype"))));
        } catch (Exception e) {
            return StandInServer.Answer.json(400, "{\"code\":0,\"msg\":\"参数错误\"}");
        }
    }

    private static StandInServer.Answer gameSdk(StandInServer.Hit hit) throws Exception {
        switch (hit.path) {
            case "/app/repact":
                String channel = "";
                for (Map.Entry<String, String> field : hit.fields.entrySet()) {
                    if (field.getValue().isEmpty() && !DEVICE_FIELDS.contains(field.getKey())) {
                        channel = field.getKey();
                    }
                }
                String chid = channel.isEmpty() ? ""
                        : chids.computeIfAbsent(channel, c -> String.valueOf(chids.size() + 1));
                return json(new JSONObject().put("chid", chid));
            case "/user/pub/thirdLogin":
                if (!rsaBlocks(hit.field("envkeydata"))) {
                    return json(new JSONObject().put("code", 0).put("msg", "参数错误"));
                }
                JSONObject data = new JSONObject()
                        .put("id", "10001")
                        .put("token", UUID.randomUUID().toString().replace("-", ""))
                        .put("uutoken", UUID.randomUUID().toString().replace("-", ""))
                        .put("instime", String.valueOf(firstLogin))
                        .put("rrltype", logins.getAndIncrement() == 0 ? "reg" : "login");
                return json(new JSONObject().put("code", 1).put("data", data));
            case "/report":
                JSONObject share = new JSONObject(hit.fields.getOrDefault("data", "{}"));
                return share.optString("uid").isEmpty()
                        ? json(new JSONObject().put("code", 0).put("msg", "未登录"))
                        : json(new JSONObject().put("code", 1).put("msg", "ok"));
            case "/pay":
                return StandInServer.Answer.text(200, "<html><body><p>商品：" + escape(hit.field("goods"))
                        + "　金额：" + escape(hit.field("fee")) + "</p><p>测试环境，不收款</p>"
                        + "<button onclick=\"PayBridge.closePayPage()\">关闭</button></body></html>");
            default:
                return null;
        }
    }

    private static StandInServer.Answer game(StandInServer.Hit hit) throws Exception {
        String uid = hit.field("uid");
        switch (hit.path) {
            case "/user/user/idauthapi":
                String name = hit.fields.getOrDefault("extend[name]", "");
                String id = hit.fields.getOrDefault("extend[id]", "");
                if (name.isEmpty() || id.length() != 18) {
                    return json(new JSONObject().put("code", 0).put("msg", "身份信息有误"));
                }
                if (uid != null && !uid.isEmpty()) {
                    verified.add(uid);
                }
                return json(new JSONObject().put("code", 1).put("msg", "认证成功"));
            case "/user/user/onlinereportapi":
                if (uid == null || uid.isEmpty()) {
                    return json(new JSONObject().put("code", 0).put("msg", "未登录"));
                }
                int verify;
                if (verified.contains(uid)) {
                    verify = 0;
                } else {
                    int total = minutes.merge(uid, parseInt(hit.field("minute")), Integer::sum);
                    verify = total <= 10 ? 2 : total <= 60 ? 1 : 3;
                }
                return json(new JSONObject().put("code", 1).put("data", new JSONObject().put("verify", verify)));
            default:
                return null;
        }
    }

    private static boolean rsaBlocks(String base64) {
        if (base64 == null) {
            return false;
        }
        try {
            int length = Base64.getMimeDecoder().decode(base64.getBytes(StandardCharsets.US_ASCII)).length;
            return length > 0 && length % 128 == 0 && length / 128 <= 16;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static StandInServer.Answer json(JSONObject json) {
        return StandInServer.Answer.json(json.toString());
    }

    private SdkHosts() {
    }
}

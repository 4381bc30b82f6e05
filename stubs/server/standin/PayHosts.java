/*
 * The stand-in server's answers for the upload host and WeChat's sign-in API (see StandInServer).
 * upload.app.example: a multipart POST answers 200 with the file part's name and size and the
 * other parts' names; a token starting with "bad" is refused with 401.
 * api.weixin.qq.com: a code of 16 to 64 letters or digits gives an access token and openid computed
 * from it, anything else a WeChat-style errcode; the user info is computed from the openid.
 */
package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

final class PayHosts {
    static void register() {
        StandInServer.register("upload.app.example", hit -> {
            if (!"POST".equals(hit.method) || hit.contentType == null || !hit.contentType.startsWith("multipart/")) {
                return StandInServer.Answer.json(400, "{\"error\":\"multipart POST expected\"}");
            }
            String token = hit.field("token");
            if (token != null && token.startsWith("bad")) {
                return StandInServer.Answer.json(401, "{\"error\":\"token refused\",\"token\":\"" + token + "\"}");
            }
            String[] file = hit.files.get("file");
            if (file == null) {
                return StandInServer.Answer.json(400, "{\"error\":\"no file part\"}");
            }
            List<String> parts = new ArrayList<>();
            for (String name : hit.fields.keySet()) {
                if (!name.equals("token")) parts.add("\"" + name + "\"");
            }
            for (String name : hit.files.keySet()) {
                if (!name.equals("file")) parts.add("\"" + name + "\"");
            }
            return StandInServer.Answer.json("{\"name\":\"" + file[0] + "\",\"size\":" + file[1]
                    + ",\"parts\":[" + String.join(",", parts) + "]}");
        });
        StandInServer.register("api.weixin.qq.com", hit -> {
            if (hit.path.equals("/sns/oauth2/access_token")) {
                String code = hit.field("code");
                // Only the code's shape is checked, and appid, secret and grant_type are ignored.
                // The same code also gives the same token on every exchange. WeChat checks the
                // app's credentials and takes each code only once.
                if (code == null || !code.matches("[0-9A-Za-z]{16,64}")) {
                    return StandInServer.Answer.json("{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
                }
                String openid = "o" + hash("openid:" + code).substring(0, 27);
                return StandInServer.Answer.json("{\"access_token\":\"" + accessToken(openid)
                        + "\",\"expires_in\":7200,\"openid\":\"" + openid + "\",\"scope\":\"snsapi_userinfo\"}");
            }
            if (hit.path.equals("/sns/userinfo")) {
                String openid = hit.field("openid");
                // The token is recomputed from the openid, so here it never lapses despite
                // expires_in. WeChat's access tokens stop working after that time.
                if (openid == null || !accessToken(openid).equals(hit.field("access_token"))) {
                    return StandInServer.Answer.json("{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
                }
                String h = hash("user:" + openid);
                int n = Integer.parseInt(h.substring(0, 4), 16);
                String[][] places = {{"广东", "深圳"}, {"浙江", "杭州"}, {"四川", "成都"}, {"北京", "北京"}};
                String[] place = places[n % places.length];
                return StandInServer.Answer.json("{\"openid\":\"" + openid + "\",\"nickname\":\"微信用户" + h.substring(0, 4)
                        + "\",\"sex\":" + (n % 3) + ",\"province\":\"" + place[0] + "\",\"city\":\"" + place[1]
                        + "\",\"country\":\"中国\",\"headimgurl\":\"https://api.weixin.qq.com/head/" + openid
                        + ".png\",\"unionid\":\"u" + h.substring(4, 31) + "\"}");
            }
            return null;
        });
    }

    static String accessToken(String openid) {
        return hash("access:" + openid);
    }

    private static String hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private PayHosts() {
    }
}

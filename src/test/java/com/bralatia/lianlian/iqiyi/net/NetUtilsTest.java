/*
 * Checks the NetUtils request helpers against StandInServer. The helpers are post, postSync,
 * getCmsWithParams, postFile and postWithDialog. The asynchronous helpers report through the
 * shared NetCallback, which stores the body or the error in fields. The tests poll those fields
 * with until because the answer arrives off the test thread. Putting a host in StandInServer.down
 * makes its requests fail, which drives the null and error paths.
 */
package com.bralatia.lianlian.iqiyi.net;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    /**
     * Set only by the callback. JUnit makes a new test instance per method, so both start null in
     * every test.
     */
    private String body, error;
    private final NetCallback callback = new NetCallback() {
        @Override
        public void onSuccess(String b) {
            body = b;
        }

        @Override
        public void onFail(String e) {
            error = e;
        }
    };

    @Before
    public void setUp() {
        StandInServer.start();
    }

    @Test
    public void postSendsTheJsonAndHandsBackTheBody() throws Exception {
        HashMap<String, Object> attr = new HashMap<>();
        attr.put("uid", "u1");
        attr.put("level", 3);
        // The function name becomes the path on the social host.
        NetUtils.post("op_get_circle", attr, callback);

        StandInServer.Hit hit = StandInServer.await("social.app.example", "/op_get_circle");
        assertEquals("POST", hit.method);
        // The level stays numeric in the posted JSON.
        assertEquals(3, new JSONObject(hit.body()).getInt("level"));
        assertTrue(StandInServer.until(() -> body != null));
        // The answer echoes the posted fields under data.
        assertEquals("u1", new JSONObject(body).getJSONObject("data").getString("uid"));
        // post records the function name on the callback it was given.
        assertEquals("op_get_circle", callback.functionName);
    }

    @Test
    public void postSyncParsesTheAnswer() {
        HashMap<String, Object> attr = new HashMap<>();
        attr.put("uid", "u2");
        ResponseBase answer = NetUtils.postSync("op_check", attr, ResponseBase.class);
        // postSync parses the answer into the given class: code 0 and msg set to the function
        // name.
        assertEquals(0, answer.code);
        assertEquals("op_check", answer.msg);

        StandInServer.down.add("social.app.example");
        // With the host down, postSync returns null rather than throwing.
        assertNull(NetUtils.postSync("op_check", attr, ResponseBase.class));
    }

    @Test
    public void getCmsWithParamsBuildsTheQuery() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // A space and non-ASCII characters check that the query is encoded and decoded back
        // intact.
        params.put("name", "连连 看");
        NetUtils.getCmsWithParams("https://social.app.example/cms/list", params, callback);

        StandInServer.Hit hit = StandInServer.await("social.app.example", "/cms/list");
        assertEquals("GET", hit.method);
        assertEquals("连连 看", hit.field("name"));
        // A plain CMS GET leaves the callback's isMtp flag false.
        assertFalse(callback.isMtp);
        assertTrue(StandInServer.until(() -> body != null));
        assertEquals("连连 看", new JSONObject(body).getJSONObject("data").getString("name"));
    }

    @Test
    public void postFileUploadsTheFile() throws Exception {
        File file = File.createTempFile("shot", ".png");
        Files.write(file.toPath(), new byte[1234]);
        NetUtils.postFile(file, callback);

        StandInServer.Hit hit = StandInServer.await("social.app.example", "/op_upload_file");
        // files maps the part name to {file name, size}. The answer echoes the 1234-byte size
        // under data.size.
        assertEquals(file.getName(), hit.files.get("file")[0]);
        assertTrue(hit.contentType.startsWith("multipart/form-data"));
        assertTrue(StandInServer.until(() -> body != null));
        assertEquals(1234, new JSONObject(body).getJSONObject("data").getInt("size"));
    }

    @Test
    public void failureReachesTheCallbackAndClosesTheDialog() {
        // A real activity is needed because postWithDialog shows a loading dialog on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInServer.down.add("social.app.example");
        NetUtils.postWithDialog(activity, "加载中", "op_get_circle", null, callback);
        // The dialog is attached to the callback and shown before the request completes.
        assertNotNull(callback.loadingDialog);
        assertTrue(callback.loadingDialog.isShowing());

        assertTrue(StandInServer.until(() -> error != null));
        // The failure text carries the 503 status, and no body is delivered.
        assertTrue(error.contains("503"));
        assertNull(body);
        // The dialog is dismissed once the failure arrives.
        assertFalse(callback.loadingDialog.isShowing());
    }
}

/*
 * Drives the game's upload calls through the launcher and reads the results back from
 * launcher.received. The calls are uploadRes, setVideoThumb, cancelUpload, cancelVideoUpload and
 * compressVideo. Each test also checks what the upload host actually received. Images over some
 * size are resized into a copy that is deleted after sending, while smaller ones go as they are.
 * Videos go with their registered thumbnail and the duration from the media info. compressVideo
 * feeds its output into the same upload path, reusing the thumbnail registered for the input.
 */
package com.bralatia.lianlian.iqiyi.uploadUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bralatia.lianlian.iqiyi.MainActivity;
import com.bralatia.lianlian.iqiyi.GameScreen;

import org.egret.launcher.egret_android_launcher.NativeLauncher;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadUtilTest {
    private static final String URL = "https://upload.app.example/upload";
    private MainActivity game;
    private NativeLauncher launcher;

    @Before
    public void open() throws Exception {
        game = GameScreen.open().get();
        launcher = GameScreen.launcher(game);
    }

    /**
     * The image is a single-colour ARGB bitmap saved as PNG, so it decodes to exactly w×h.
     */
    private File image(String name, int w, int h) throws Exception {
        File file = new File(game.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A video the media player knows (3 s) with a thumbnail registered by the game. */
    private File video() throws Exception {
        File video = new File(game.getCacheDir(), "clip.mp4");
        // Zero bytes are enough because only the size (5000) is checked. The 3000 ms duration
        // comes from the media info below.
        Files.write(video.toPath(), new byte[5000]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Registers the thumbnail for this path, to be sent later as the "thumb" part.
        launcher.callNative("setVideoThumb", new JSONObject().put("path", video.getPath())
                .put("thumb", image("thumb.png", 32, 32).getPath()).toString());
        return video;
    }

    private void upload(File file, String token) throws Exception {
        launcher.callNative("uploadRes", new JSONObject().put("path", file.getPath()).put("url", URL).put("token", token).toString());
    }

    /** The uploadResFinish answer for that path: {result, body}. */
    private String[] finish(File file) {
        // Messages are matched on the quoted path, so one for another file is never taken.
        String path = "\"path\":\"" + file.getPath() + "\"";
        // The first pass checks what has already arrived. If nothing is found, it waits with until
        // and then scans once more before failing.
        for (int i = 0; i < 2; i++) {
            for (String[] m : launcher.received) {
                if (m[0].equals("uploadResFinish") && m[1].contains(path)) {
                    // An answer is "resultJson;&;body". A limit of 2 keeps any separator inside
                    // the body.
                    String[] parts = m[1].split(";&;", 2);
                    // The result becomes "true" or "false" by looking for "result":"true" in the
                    // first part.
                    return new String[]{parts[0].contains("\"result\":\"true\"") + "", parts[1]};
                }
            }
            StandInServer.until(() -> launcher.received.stream().anyMatch(m -> m[1].contains(path)
                    && m[0].equals("uploadResFinish")));
        }
        throw new AssertionError("no uploadResFinish for " + file);
    }

    @Test
    public void aLargeImageIsResizedUploadedAndItsCopyDeleted() throws Exception {
        File original = image("big.png", 2048, 1536);
        upload(original, "tok1");
        // 2048×1536 is above the size limit, so it is resized before sending.
        assertEquals("true", finish(original)[0]);
        StandInServer.Hit hit = StandInServer.await("upload.app.example", "/upload");
        assertEquals("tok1", hit.field("token"));
        String[] part = hit.files.get("file");
        JSONObject body = new JSONObject(finish(original)[1]);
        assertEquals(part[0], body.getString("name"));
        // The sent name differs from big.png but still ends in .png, which shows a resized copy
        // was sent.
        assertTrue(!part[0].equals("big.png") && part[0].endsWith(".png"));
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets into
        // hit.raw.
        String raw = new String(hit.raw, StandardCharsets.ISO_8859_1);
        // Skips the file part's headers: the blank line after name="file" plus its 4 bytes of
        // CRLFCRLF.
        int at = raw.indexOf("\r\n\r\n", raw.indexOf("name=\"file\"")) + 4;
        Bitmap sent = BitmapFactory.decodeByteArray(hit.raw, at, Integer.parseInt(part[1]));
        assertEquals(1024, sent.getWidth());
        // Both sides are halved, from 2048×1536 to 1024×768, which keeps the 4:3 ratio.
        assertEquals(768, sent.getHeight());
        JSONObject progress = new JSONObject(launcher.lastReceived("uploadResProgress"));
        assertEquals(original.getPath(), progress.getString("path"));
        // The last progress report has current and total both equal to the bytes actually sent.
        assertEquals(Long.parseLong(part[1]), progress.getLong("currentBytes"));
        assertEquals(Long.parseLong(part[1]), progress.getLong("totalBytes"));
        assertTrue(original.exists());
        File copies = game.getExternalFilesDir("Img");
        // The resized copy in the external "Img" directory is removed asynchronously, so the empty
        // directory is polled for.
        assertTrue(StandInServer.until(() -> copies.list().length == 0));
    }

    @Test
    public void aSmallImageGoesAsItIsAndARefusedTokenFails() throws Exception {
        File small = image("small.png", 300, 200);
        upload(small, "bad-token");
        String[] result = finish(small);
        assertEquals("false", result[0]);
        // The refusal text is passed as the message, so a mismatch shows the whole body.
        assertTrue(result[1], result[1].contains("token refused"));
        StandInServer.Hit hit = StandInServer.await("upload.app.example", "/upload");
        // A 300×200 image goes unchanged: same name and same byte length as on disk.
        assertArrayEquals(new String[]{"small.png", String.valueOf(small.length())}, hit.files.get("file"));
        assertTrue(small.exists());
    }

    @Test
    public void aFileThatIsNoImageFailsUnsent() throws Exception {
        // As on a device, bytes that are no image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(game.getCacheDir(), "note.png");
        Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        upload(text, "");
        // The compression step fails and its message is returned, and the upload host never sees a
        // request.
        assertEquals("图片压缩失败", finish(text)[1]);
        assertTrue(StandInServer.hits("upload.app.example", "/upload").isEmpty());
    }

    @Test
    public void aVideoGoesWithItsThumbAndDuration() throws Exception {
        File video = video();
        upload(video, "");
        String[] result = finish(video);
        assertEquals("true", result[0]);
        StandInServer.Hit hit = StandInServer.await("upload.app.example", "/upload");
        // The 3000 ms from the registered media info is sent as the "duration" field.
        assertEquals("3000", hit.field("duration"));
        assertEquals("thumb.png", hit.files.get("thumb")[0]);
        assertArrayEquals(new String[]{"clip.mp4", "5000"}, hit.files.get("file"));
        assertEquals(Arrays.asList("duration", "thumb").toString(),
                new JSONObject(result[1]).getJSONArray("parts").toString().replace("\"", "").replace(",", ", "));
        // The thumbnail file is deleted after the upload.
        assertTrue(!new File(game.getCacheDir(), "thumb.png").exists());
    }

    @Test
    public void cancelStopsImageAndVideoUploads() throws Exception {
        File small = image("small.png", 300, 200);
        File video = video();
        upload(small, "");
        upload(video, "");
        launcher.callNative("cancelUpload", "");
        launcher.callNative("cancelVideoUpload", "");
        // Each cancel call answers on its own channel with its own fixed text.
        assertEquals("取消", launcher.lastReceived("cancelResult"));
        assertEquals("取消视频上传成功", launcher.lastReceived("cancelVideoResult"));
        assertEquals("false", finish(small)[0]);
        // Both pending uploads then finish with result false.
        assertEquals("false", finish(video)[0]);
    }

    private File compress(File video) throws Exception {
        File out = new File(game.getCacheDir(), "out.mp4");
        // The output is registered with 2000 ms, so the uploaded duration must come from the
        // output, not from the 3000 ms input.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(out.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        launcher.callNative("compressVideo", new JSONObject().put("path", video.getPath())
                .put("outPath", out.getPath()).put("url", URL).put("token", "").toString());
        return out;
    }

    @Test
    public void aCompressedVideoIsUploadedWithTheThumbOfItsInput() throws Exception {
        File out = compress(video());
        assertEquals("true", finish(out)[0]);
        StandInServer.Hit hit = StandInServer.await("upload.app.example", "/upload");
        // Compressing leads to exactly one upload, of the output file.
        assertEquals(1, StandInServer.hits("upload.app.example", "/upload").size());
        assertEquals("2000", hit.field("duration"));
        assertEquals("thumb.png", hit.files.get("thumb")[0]);
        // The output keeps the input's 5000 bytes and is named out.mp4.
        assertArrayEquals(new String[]{"out.mp4", "5000"}, hit.files.get("file"));
        assertEquals(out.getPath(), new JSONObject(launcher.lastReceived("uploadResProgress")).getString("path"));
    }

    @Test
    public void compressingAMissingVideoFails() throws Exception {
        File missing = new File(game.getCacheDir(), "missing.mp4");
        compress(missing);
        // A missing input ends with the compression failure message under the input's path.
        assertEquals("压缩视频失败", finish(missing)[1]);
    }
}

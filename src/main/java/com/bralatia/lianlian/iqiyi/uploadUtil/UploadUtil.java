/*
 * Uploads image and video files as multipart POSTs with OkHttp and reports progress, results and
 * cancellations to the MainActivity through ExtenrnalCall. Result messages are a JSON object with
 * result and path, then the separator ";&;", then a detail such as the server body or an error
 * text. imageUpLoad hands video MIME types to videoUpLoad and otherwise shrinks images whose
 * longer side exceeds 1024 pixels before sending. Video requests carry a "thumb" part and a
 * "duration" part; the thumb comes from videoMap (filled by putVideoMap, remapped by
 * videoCompress) or from a frame of the video. Image calls are kept in uploadTasks and the latest
 * video call in videoTask, so cancelUpload and cancelVideoUpload can cancel them, and the
 * callbacks remove them again.
 */
package com.bralatia.lianlian.iqiyi.uploadUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;

import com.bralatia.lianlian.iqiyi.MainActivity;
import com.bralatia.lianlian.iqiyi.Util;
import com.google.gson.JsonObject;
import com.iceteck.silicompressorr.VideoCompress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadUtil {

    /**
     * One client is shared by every upload this object starts, so all calls go through the same
     * OkHttp dispatcher and connection pool.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Image upload calls still in flight; every access is synchronized on the list itself, because
     * the callbacks that remove entries run on OkHttp's threads while cancelUpload iterates it.
     */
    private LinkedList<Call> uploadTasks;
    /**
     * Receiver of every progress, result and cancel message, and the source of the external files
     * directories used for resized images.
     */
    private MainActivity context;
    /**
     * Maps a video path to the path of its thumbnail image; the entry is read by the upload
     * methods and, after a successful upload, removed along with the thumbnail file.
     */
    private Map<String, String> videoMap;
    /**
     * Holds only the most recently started video call; starting another video upload replaces it,
     * so cancelVideoUpload reaches just that one.
     */
    private Call videoTask;

    public UploadUtil(MainActivity context) {
        this.context = context;
        uploadTasks = new LinkedList<>();
        // Written by the game's calls and read and cleared by the upload callbacks on OkHttp's threads.
        videoMap = Collections.synchronizedMap(new HashMap<String, String>());
    }

    /**
     * Uploads the file at img to url, reporting progress and the outcome under the original path
     * img even when a resized copy is what gets sent.
     */
    public void imageUpLoad(final String img, String url, String token) {
        File imgFile = new File(img);
        MediaType MEDIA_TYPE_PNG = MediaType.parse(Util.getMimeType(imgFile)); // 图片
        // The decision rests on the MIME string returned by Util.getMimeType; any type containing
        // "video" goes to videoUpLoad, and nothing in the else branch runs for it.
        boolean isVideo = Util.getMimeType(imgFile).contains("video");
        if (isVideo) {

            File userDir = new File(context.getApplicationContext().getExternalFilesDir("video").getAbsolutePath(), "lianlian");
            if (!userDir.exists()) {
                userDir.mkdir();
            }

            String videoName = imgFile.getName();
            File dest = new File(userDir, videoName);

            // The video is sent from its original path with the same url and token; its progress
            // and results are reported by videoUpLoad.
            videoUpLoad(img, url, token);
        } else {
            // Progress is reported under the original path, so the receiver can match updates to
            // the request it made even when the upload is a resized copy.
            ProgressListener progressListener = new ProgressListener() {
                @Override
                public void onProgress(long currentBytes, long totalBytes) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("path", img);
                    jsonObject.addProperty("currentBytes", currentBytes);
                    jsonObject.addProperty("totalBytes", totalBytes);
                    context.ExtenrnalCall("uploadResProgress", jsonObject.toString());
                }
            };

            // Resized copies go to the "Img" external files directory; the response callbacks
            // delete the sent file only when its path lies under this directory.
            File userDir = new File(context.getApplicationContext().getExternalFilesDir("Img").getAbsolutePath());
            if (!userDir.exists()) {
                userDir.mkdir();
            }
            // Named by the current time in milliseconds with a ".png" suffix, matching the PNG
            // format that saveBitmapToFile writes.
            File destFile = new File(userDir, System.currentTimeMillis() + ".png");

            InputStream inputStream = null;
            try {
                // The image is decoded to read its size; one within 1024x1024, such as 1024x800,
                // is sent from the original file unchanged.
                inputStream = new FileInputStream(imgFile);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap == null) {
                    // Not an image that can be decoded: reported like a failed resize.
                    throw new IOException("cannot decode " + img);
                }
                if (bitmap.getWidth() > 1024 || bitmap.getHeight() > 1024) {
                    int width;//照片比例不变的情况下进行缩放
                    int height;

                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        width = 1024;
                        height = (int) (bitmap.getHeight() * (1024.0F / bitmap.getWidth()));//通过原图宽高比计算
                    } else {
                        height = 1024;
                        width = (int) (bitmap.getWidth() * (1024.0F / bitmap.getHeight()));//通过原图宽高比计算
                    }
                    // The longer side ends at 1024. For example, 2048x1536 gives width = 1024 and
                    // height = 1536 * 0.5 = 768, producing a 1024 wide by 768 tall bitmap. A
                    // portrait 1536x2048 gives 768 wide by 1024 tall.
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);//利用map自带的createScaledBitmap函数进行缩放。
                    // On a save failure, saveBitmapToFile has already sent the failed
                    // uploadResFinish, so returning here avoids a second report and no request is
                    // made.
                    if (!saveBitmapToFile(destFile, newBitmap, img)) {
                        return;
                    }

                    // From here on the resized copy is the file that gets uploaded, and lastFile
                    // below captures it for deletion once the response arrives.
                    imgFile = destFile;
                }
            } catch (IOException e) {
                // Covers decode failures and read errors: a failed result with the image path is
                // reported and no request is sent.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("result", "false");
                jsonObject.addProperty("path", img);
                context.ExtenrnalCall("uploadResFinish", jsonObject.toString() + ";&;" + "图片压缩失败");
                return;
            } finally {
                // Runs after the resize and after both early returns; any exception from close is
                // only printed, so it never replaces the report already sent.
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The file goes in the "file" form part, wrapped in ExRequestBody together with the
            // listener, so upload progress can be reported.
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            RequestBody fileBody = new ExRequestBody(RequestBody.create(MEDIA_TYPE_PNG, imgFile), progressListener);
            multipartBuilder.addFormDataPart("file", imgFile.getName(), fileBody);
            if (isVideo && videoMap.get(img) != null) {
                File thumb = new File(videoMap.get(img));
                RequestBody thumbFileBody = RequestBody.create(MediaType.parse(Util.getMimeType(thumb)), thumb);
                try {
                    MediaPlayer mp = new MediaPlayer();
                    mp.setDataSource(img);
                    mp.prepare();
                    multipartBuilder.addFormDataPart("duration", String.valueOf(mp.getDuration()));
                } catch (IOException e) {
                    multipartBuilder.addFormDataPart("duration", "0");
                }
                multipartBuilder.addFormDataPart("thumb", thumb.getName(), thumbFileBody);
            }
            RequestBody requestBody = multipartBuilder.build();
            Request request;
            // An empty token posts to url as given; otherwise "/?token=" and the token are
            // appended and a JSON accept header is added, so a url ending in /upload with token
            // abc becomes .../upload/?token=abc.
            if (token.equals("")) {
                request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();
            } else {
                request = new Request.Builder()
                        .url(url + "/?token=" + token)
                        .post(requestBody)
                        .addHeader("accept", "application/json, text/plain, */*")
                        .build();
            }

            Call uploadTask = client.newCall(request);

            if (isVideo) {
                videoTask = uploadTask;
            } else {
                // The call is added under the list's lock before enqueue, so its callback cannot
                // try to remove it before it is there, and cancelUpload can reach it at once.
                synchronized (uploadTasks) {
                    uploadTasks.add(uploadTask);
                }
            }
            File lastFile = imgFile;
            // Every outcome reports uploadResFinish with the original path and removes the call
            // from tracking; a cancellation through cancelUpload arrives in onFailure, as OkHttp
            // reports cancelled calls there.
            uploadTask.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("result", "false");
                    jsonObject.addProperty("path", img);
                    context.ExtenrnalCall("uploadResFinish", jsonObject.toString() + ";&;" + e.getLocalizedMessage());
                    if (isVideo) {
                        videoTask = null;
                    } else {
                        synchronized (uploadTasks) {
                            uploadTasks.remove(uploadTask);
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        int statusCode = response.code();
                        String body = response.body().string();
                        // Only 200 and 201 count as success; any other status is reported as
                        // failed, with the server body as the detail.
                        if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("result", "true");
                            jsonObject.addProperty("path", img);
                            context.ExtenrnalCall("uploadResFinish", jsonObject.toString() + ";&;" + body);
                            // Releases a thumbnail registered for this path through putVideoMap,
                            // deleting both its file and its map entry.
                            if (videoMap.get(img) != null) {
                                File thumb = new File(videoMap.get(img));
                                thumb.delete();
                                videoMap.remove(img);
                            }
                            if (isVideo) {
                                videoTask = null;
                            } else {
                                synchronized (uploadTasks) {
                                    uploadTasks.remove(uploadTask);
                                }
                            }
                            // lastFile lies under the Img directory when it is a resized copy, so
                            // the temporary copy is removed while an original picture stored
                            // elsewhere is kept.
                            if (lastFile.getAbsolutePath().contains(context.getApplicationContext().getExternalFilesDir("Img").getAbsolutePath())) {
                                lastFile.delete();
                            }
                        } else {
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("result", "false");
                            jsonObject.addProperty("path", img);
                            context.ExtenrnalCall("uploadResFinish", jsonObject.toString() + ";&;" + body);
                            if (isVideo) {
                                videoTask = null;
                            } else {
                                synchronized (uploadTasks) {
                                    uploadTasks.remove(uploadTask);
                                }
                            }
                            if (lastFile.getAbsolutePath().contains(context.getApplicationContext().getExternalFilesDir("Img").getAbsolutePath())) {
                                lastFile.delete();
                            }
                        }
                    } catch (IOException e) {
                        // Reading the body failed; the report ends with an empty detail after the
                        // separator, and the same cleanup as on success follows.
                        e.printStackTrace();

                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("result", "false");
                        jsonObject.addProperty("path", img);
                        context.ExtenrnalCall("uploadResFinish", jsonObject.toString() + ";&;");
                        if (videoMap.get(img) != null) {
                            File thumb = new File(videoMap.get(img));
                            thumb.delete();
                            videoMap.remove(img);
                        }
                        if (isVideo) {
                            videoTask = null;
                        } else {
                            synchronized (uploadTasks) {
                                uploadTasks.remove(uploadTask);
                            }
                        }
                        if (lastFile.getAbsolutePath().contains(context.getApplicationContext().getExternalFilesDir("Img").getAbsolutePath())) {
                            lastFile.delete();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the video as the "file" part with a "duration" part and a "thumb" image part, then
     * reports the outcome under the given path.
     */
    public void videoUpLoad(final String video, String url, String token) {
        final File videoFile = new File(video);
        // The file part's media type comes from the video's own MIME string, so different
        // containers keep their own type.
        MediaType MEDIA_TYPE_MP4 = MediaType.parse(Util.getMimeType(videoFile)); // 视频

        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(long currentBytes, long totalBytes) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("path", video);
                jsonObject.addProperty("currentBytes", currentBytes);
                jsonObject.addProperty("totalBytes", totalBytes);
                context.ExtenrnalCall("uploadResProgress", jsonObject.toString());
            }
        };

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        RequestBody fileBody = new ExRequestBody(RequestBody.create(MEDIA_TYPE_MP4, videoFile), progressListener);
        multipartBuilder.addFormDataPart("file", videoFile.getName(), fileBody);
        File fileUpload;
        // A thumbnail registered through putVideoMap, or moved there by videoCompress, is used as
        // it is; otherwise one is made from the video itself.
        if (videoMap.get(video) != null) {
            fileUpload = new File(videoMap.get(video));
            RequestBody thumb = RequestBody.create(MediaType.parse(Util.getMimeType(fileUpload)), fileUpload);
            // Duration is the player's length in milliseconds; if the file cannot be set or
            // prepared, "0" is sent instead, so the form always has a duration part.
            try {
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(video);
                mp.prepare();
                multipartBuilder.addFormDataPart("duration", String.valueOf(mp.getDuration()));
                mp.release();
            } catch (IOException e) {
                multipartBuilder.addFormDataPart("duration", "0");
            }
            multipartBuilder.addFormDataPart("thumb", fileUpload.getName(), thumb);
        } else {
            // getFrameAtTime with no argument lets the retriever pick a representative frame;
            // Util.save2Album stores it and the returned path becomes the thumbnail file.
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(video);
            Bitmap bitmap = media.getFrameAtTime();
            try {
                media.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String path = Util.save2Album(context, bitmap);
            fileUpload = new File(path);
            RequestBody thumb = RequestBody.create(MediaType.parse(Util.getMimeType(fileUpload)), fileUpload);
            try {
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(video);
                mp.prepare();
                multipartBuilder.addFormDataPart("duration", String.valueOf(mp.getDuration()));
                mp.release();
            } catch (IOException e) {
                multipartBuilder.addFormDataPart("duration", "0");
            }
            multipartBuilder.addFormDataPart("thumb", fileUpload.getName(), thumb);
        }
        RequestBody requestBody = multipartBuilder.build();

        Request request;
        if (token.equals("")) {
            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url + "/?token=" + token)
                    .post(requestBody)
                    .addHeader("accept", "application/json, text/plain, */*")
                    .build();
        }

        // Overwrites any earlier video call reference; the earlier call keeps running but can no
        // longer be cancelled through cancelVideoUpload.
        videoTask = client.newCall(request);

        File finalFileUpload = fileUpload;
        // Each callback clears videoTask only if it still holds this call; when upload A is
        // followed by upload B, A finishing finds videoTask == B and leaves it.
        videoTask.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("result", "false");
                jsonObject.addProperty("path", video);
                context.ExtenrnalCall("uploadResFinish", jsonObject.toString() + ";&;" + e.getLocalizedMessage());

                if (videoTask == call) videoTask = null;
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    int statusCode = response.code();
                    String body = response.body().string();
                    Log.d("上传", statusCode + body);
                    if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                        System.out.println("上传成功" + body);
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("result", "true");
                        jsonObject.addProperty("path", video);
                        context.ExtenrnalCall("uploadResFinish", jsonObject.toString() + ";&;" + body);
                        // After success the thumbnail is deleted either way: the registered file
                        // and its map entry, or the frame image saved for this request.
                        if (videoMap.get(video) != null) {
                            File thumb = new File(videoMap.get(video));
                            thumb.delete();
                            videoMap.remove(video);
                        } else {
                            finalFileUpload.delete();
                        }
                        if (videoTask == call) videoTask = null;
                    } else {
                        // A non-success status deletes no thumbnail and leaves videoMap unchanged;
                        // only the reference to this call is cleared.
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("result", "false");
                        jsonObject.addProperty("path", video);
                        context.ExtenrnalCall("uploadResFinish", jsonObject.toString() + ";&;" + body);
                        if (videoTask == call) videoTask = null;
                    }
                } catch (IOException e) {
                    // A failed body read is reported with the detail "视频文件缺失", and the thumbnail
                    // is cleaned up the same way as on success.
                    e.printStackTrace();
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("result", "false");
                    jsonObject.addProperty("path", video);
                    context.ExtenrnalCall("uploadResFinish", jsonObject.toString() + ";&;" + "视频文件缺失");
                    if (videoMap.get(video) != null) {
                        File thumb = new File(videoMap.get(video));
                        thumb.delete();
                        videoMap.remove(video);
                    } else {
                        finalFileUpload.delete();
                    }
                    if (videoTask == call) videoTask = null;
                }
            }
        });
    }

    /**
     * Compresses at medium quality into outPath, then uploads outPath as a video with the thumbnail
     * registered for the input path. On failure, the thumbnail mapping for the input path is
     * dropped and a failed uploadResFinish is sent.
     */
    public void videoCompress(String inputPath, String outPath, String url, String token) {
        VideoCompress.compressVideoMedium(inputPath, outPath, new VideoCompress.CompressListener() {
            @Override
            public void onStart() {
                Log.d("compressVideo", "Start");
            }

            @Override
            public void onSuccess() {
                Log.d("compressVideo", "success");
                // The mapping moves to outPath because videoUpLoad looks thumbnails up by the path
                // it sends; putVideoMap("/a.mp4", "/t.jpg") followed by compressing to "/b.mp4"
                // leaves only "/b.mp4" -> "/t.jpg".
                String thumb = videoMap.remove(inputPath);
                if (thumb != null) {
                    videoMap.put(outPath, thumb);
                }
                videoUpLoad(outPath, url, token);
            }

            @Override
            public void onFail() {
                Log.d("compressVideo", "fail");
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("result", "false");
                jsonObject.addProperty("path", inputPath);
                // Only the map entry is removed here; the thumbnail file it named stays on disk.
                videoMap.remove(inputPath);
                context.ExtenrnalCall("uploadResFinish", jsonObject.toString() + ";&;" + "压缩视频失败");
            }

            @Override
            public void onProgress(float percent) {
            }
        });
    }

    /**
     * Writes the bitmap as PNG to the given file. If the file cannot be opened or written, a
     * failed uploadResFinish is sent for the original image path and false is returned.
     */
    private boolean saveBitmapToFile(File file, Bitmap bm, String img) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            if (bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                outputStream.flush();
                outputStream.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("result", "false");
            jsonObject.addProperty("path", img);
            context.ExtenrnalCall("uploadResFinish", jsonObject.toString() + ";&;" + "图片压缩失败");
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("result", "false");
            jsonObject.addProperty("path", img);
            context.ExtenrnalCall("uploadResFinish", jsonObject.toString() + ";&;" + "图片压缩失败");
            return false;
        } finally {
            // The finally block flushes and closes on every path, including the false returns;
            // exceptions here, including one from the null stream left when the file could not be
            // opened, are only printed.
            try {
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 取消上传 ,会调用所有请求的
     */
    public void cancelUpload() {
        if (uploadTasks == null) return;
        // Holding the list's lock while cancelling means callbacks that remove calls under the
        // same lock wait until the loop ends, so the list does not change during iteration.
        synchronized (uploadTasks) {
            for (Call task : uploadTasks) {
                task.cancel();
            }
            // cancelResult is sent once per call to this method, whether the list held no calls or
            // many.
            context.ExtenrnalCall("cancelResult", "取消");
        }
    }

    public void cancelVideoUpload() {
        // Only the latest video call is cancelled, and cancelVideoResult is sent even when there
        // was no call to cancel.
        if (videoTask != null) {
            videoTask.cancel();
        }
        context.ExtenrnalCall("cancelVideoResult", "取消视频上传成功");
    }

    /**
     * 实现上传文件请求的回调接口
     */
    public interface ProgressListener {
        /**
         * Both upload methods pass a listener to ExRequestBody and forward each call as an
         * uploadResProgress JSON with path, currentBytes and totalBytes.
         */
        void onProgress(long currentBytes, long totalBytes);
    }

    /**
     * Takes effect only if called before videoUpLoad or videoCompress for the same path; a later
     * call for that path replaces the earlier thumbnail path without deleting the earlier file.
     */
    public void putVideoMap(String videoPath, String thumbPath) {
        videoMap.put(videoPath, thumbPath);
    }
}

/*
 * Wraps an OkHttp request body so a listener hears cumulative upload progress, while content type,
 * length and bytes all come from the wrapped body.
 */
package com.bralatia.lianlian.iqiyi.uploadUtil;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ExRequestBody extends RequestBody {
    private RequestBody originalBody;
    private UploadUtil.ProgressListener listener;
    private long totalLength = -1;
    private long currentLength = 0;

    public ExRequestBody(RequestBody originalBody, UploadUtil.ProgressListener listener) {
        this.originalBody = originalBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return originalBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return originalBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // This may be -1 when the wrapped body does not know its length, and the listener then
        // gets -1 as the total.
        totalLength = contentLength();
        // Each write (a retry writes the body again) counts its bytes from zero.
        currentLength = 0;
        BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink) {
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                currentLength += byteCount;
                // Runs after each chunk reaches the real sink and passes the running total; e.g.
                // chunks of 8192, 8192 and 3616 bytes of a 20000-byte body report 8192, 16384,
                // then 20000.
                listener.onProgress(currentLength, totalLength);
            }
        });
        originalBody.writeTo(bufferedSink);
        // Without this flush, the last buffered bytes would never reach the real sink or be
        // counted.
        bufferedSink.flush();
    }
}

/*
 * Tests ImageUtil.compressImg against byte targets taken from JPEG sizes of the same image. setUp
 * draws a 300×200 noisy gradient and saves it as a PNG; one target is reached by lowering quality
 * alone, and a smaller one needs the image scaled down.
 */
package com.bralatia.lianlian.iqiyi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {
    private Context context;
    private File src;
    private Bitmap bitmap;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // soft noise: large at quality 100, much smaller at lower qualities
        Random random = new Random(7);
        bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 300; x++) {
                // v is a diagonal gradient, (x + y) / 2, plus noise of 0 to 23.
                int v = (x + y) / 2 + random.nextInt(24);
                bitmap.setPixel(x, y, 0xff000000 | v << 16 | (255 - v) << 8 | (v * 3 & 0xff));
            }
        }
        src = new File(context.getCacheDir(), "src.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private int jpegSize(int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.size();
    }

    private static Bitmap decode(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void qualityPathKeepsTheSize() throws Exception {
        int expected = jpegSize(75);
        // Makes sure the target is below the full-quality size, so compressImg must actually
        // reduce the file.
        assertTrue(jpegSize(100) > expected);
        File out = new File(ImageUtil.compressImg(context, src, expected));

        assertTrue(out.length() <= expected);
        Bitmap result = decode(out);
        // Full 300×200 dimensions show the target was met without scaling.
        assertEquals(300, result.getWidth());
        assertEquals(200, result.getHeight());
    }

    @Test
    public void resizePathShrinksTheImage() throws Exception {
        // For example, if the quality-30 JPEG is 9000 bytes the target is 3000, below what quality
        // alone gives in this test's sizes, so the width must drop.
        int expected = jpegSize(30) / 3;
        File out = new File(ImageUtil.compressImg(context, src, expected));

        assertTrue(out.length() <= expected);
        Bitmap result = decode(out);
        assertTrue(result.getWidth() < 300);
    }
}

/*
 * Re-encodes an image file as JPEG no larger than a given byte count and writes it to a
 * timestamp-named file in a lianlian folder under the app's external Img directory. compressImg
 * first lowers JPEG quality in steps of 10. If the output is still too large once quality has
 * dropped below 50, it hands the bitmap to compressBySize, which shrinks the dimensions at full
 * quality until the data fits. Both methods keep the current encoding in a ByteArrayOutputStream
 * that is reset before each retry.
 */
package com.bralatia.lianlian.iqiyi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 压缩图片操作类
 */

public class ImageUtil {

    /**
     * 压缩图像，达到指定大小，生成到应用外部存储的 Img/lianlian 目录
     *
     * @param context      上下文
     * @param SrcImg       源图像文件
     * @param expectedSize 期望的最大字节数
     * @return 生成文件的路径
     */
    public static String compressImg(Context context, File SrcImg, int expectedSize) throws IOException {
        // 首先判断指定的文件夹是否存在，不存在则创建
        File dir = new File(context.getExternalFilesDir("Img").getAbsolutePath(), "lianlian");
        // mkdir creates only the last folder; its Img parent is the directory returned by
        // getExternalFilesDir.
        if (!dir.exists())
            dir.mkdir();

        // 指定要生成的输出文件的名称
        String fullName = String.valueOf(System.currentTimeMillis()) + ".jpg";
        File outFile = new File(dir, fullName);

        // 创建位图编辑
        Bitmap bm;

        // 读取文件信息
        InputStream in = new FileInputStream(SrcImg);
        BufferedInputStream bis = new BufferedInputStream(in);

        // 保存文件信息
        bm = BitmapFactory.decodeStream(bis);

        // 关闭流
        bis.close();
        in.close();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // If this full-quality encoding already fits, the loop is skipped and these bytes are
        // written unchanged.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;

        // 循环判断如果压缩后图片是否大于指定值,大于继续压缩
        while (baos.size() > expectedSize) {

            // 达到压缩比也不能压缩到指定大小,先改变原图片的分辨率，再压缩
            if (options < 50) {

                // 重置
                baos.reset();

                // 生成新图片
                bm = compressBySize(context, bm, expectedSize);

                // 还原压缩质量
                options = 100;

                // 再次压缩
                bm.compress(Bitmap.CompressFormat.JPEG, options, baos);

                // 生成指定文件
                FileOutputStream fos = new FileOutputStream(outFile);

                // 在保存文件
                byte[] b = baos.toByteArray();
                fos.write(b);

                // 释放资源
                fos.flush();
                fos.close();
                baos.flush();
                baos.close();

                // The resized result written here is encoded at quality 100, not at the last
                // reduced quality.
                return outFile.getPath();

            }

            // 重置
            baos.reset();

            // 更改压缩质量
            options -= 10;

            // Each attempt encodes the decoded bitmap afresh, so losses do not stack; the
            // qualities tried run 90, 80, 70, 60, 50, 40, and only if 40 still fails does the next
            // pass take the resize branch.
            bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }

        // 生成指定文件
        FileOutputStream fos = new FileOutputStream(outFile);

        // 在保存文件
        byte[] b = baos.toByteArray();
        fos.write(b);

        // 释放资源
        fos.flush();
        fos.close();
        baos.flush();
        baos.close();

        return outFile.getPath();
    }


    /**
     * 根据大小压缩，每次将宽高缩小到 0.9 倍，直到不大于指定大小
     */
    private static Bitmap compressBySize(Context context, Bitmap image, int expectedSize) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100
        // 表示不压缩，把压缩
        // 后的数据存放到baos
        // 循环判断如果压缩后图片是否大于指定值,大于继续压缩
        while (baos.size() > expectedSize) {

            // 重置
            baos.reset();

            // Each pass scales both sides by 0.9 with truncation, so 1000x800 becomes 900x720,
            // then 810x648.
            image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * 0.9), (int) (image.getHeight() * 0.9),
                    true);

            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        }

        baos.flush();
        baos.close();

        // Only the scaled bitmap is returned; the caller encodes it again to write the file.
        return image;

    }
}

/*
 * Re-encodes images as JPEG into the app's external cache directory. compressFile decodes a file
 * into a Bitmap and passes it to compressBitmapToFile, which writes it under one fixed file name.
 * Each call therefore overwrites the previous result, so callers must use or copy the returned
 * file before compressing again.
 */
package com.solvelio.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressor {

    /**
     * 将Bitmap压缩保存到缓存目录输出
     * <p>
     * 文件名固定为compress.jpg
     *
     * @param quality 0-100
     * @return 保存失败时为null
     */
    public static File compressBitmapToFile(Context context, Bitmap bitmap, int quality) {
        // 固定缓存文件
        String outfile = context.getExternalCacheDir() + "/compress.jpg";
        FileOutputStream fos;

        Log.e("ImageCompress", "保存图片之前");

        try {
            // Returns null only when the output stream cannot be opened. If closing fails, the
            // error is logged and the file is still returned.
            fos = new FileOutputStream(outfile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ImageCompress", "保存图片出错 fos.close();");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("ImageCompress", "ImageCompress FileNotFoundException");
            return null;
        }

        return new File(outfile);
    }

    /**
     * 图片压缩
     */
    public static File compressFile(Context context, File file, int quality) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true; // 加载图片的bounds
        BitmapFactory.decodeFile(file.getAbsolutePath(), opt);

        opt.inJustDecodeBounds = false;

        opt.inDither = false; /* 不进行图片抖动处理 */
        opt.inPreferredConfig = null; /* 设置让解码器以最佳方式解码 */
        opt.inPurgeable = true;
        opt.inInputShareable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);

        // The result is the shared compress.jpg file, or null if that file could not be opened for
        // writing.
        return compressBitmapToFile(context, bitmap, quality);
    }

}

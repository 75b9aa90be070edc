/*
 * Encodes a Bitmap as PNG bytes in memory and can recycle the bitmap once it has been encoded.
 */
package com.briveno.wukongzhujiao.image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	public static byte[] compressToPng(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
		if (recycle) {
			// The pixels are already written to the stream, but the caller must not touch the
			// bitmap again when recycle is true.
			bitmap.recycle();
		}
		byte[] bitmapBytes = bao.toByteArray();
		try {
			bao.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmapBytes;
	}

	
}

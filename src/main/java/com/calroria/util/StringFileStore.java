/*
 * Stores string values as files named by key inside the app's private "StringFile" directory, one
 * file per key. writeString replaces a file's whole content, and readString returns it decoded as
 * UTF-8. Both methods fall back to the UiContextProvider context when given a null context, and
 * both swallow every exception.
 */
package com.calroria.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

import com.calroria.ui.UiContextProvider;

public class StringFileStore {

    private static StringFileStore instance;

    public static synchronized StringFileStore getInstance() {
        if (instance == null) {
            instance = new StringFileStore();
        }
        return instance;
    }

    /**
     * Returns null when the file for key is missing or any read step throws, so callers must treat
     * null as no stored value.
     */
    public String readString(Context context, String key) {
        try {
            if (context == null) {
                context = UiContextProvider.getInstance().getContext();
            }

            File dir = context.getDir("StringFile", Context.MODE_PRIVATE);//文件夹名称

            File file = new File(dir, key);
            FileInputStream fis = new FileInputStream(file);

            int length = fis.available();

            byte[] buffer = new byte[length];
            fis.read(buffer);

            //将字节转换为字符串
            String res = EncodingUtils.getString(buffer, "UTF-8");

            fis.close();

            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void writeString(Context context, String key, String value) {
        try {
            if (context == null) {
                context = UiContextProvider.getInstance().getContext();
            }

            File dir = context.getDir("StringFile", Context.MODE_PRIVATE);//文件夹名称

            File file = new File(dir, key);
            // Opening without append mode truncates an existing file, so the new value fully
            // replaces the old one.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(value.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

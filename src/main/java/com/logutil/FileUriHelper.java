/*
 * Static helpers: a FileProvider content uri for an app file, and an installed-package check
 * through PackageUtils.
 */
package com.logutil;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUriHelper {

    /** A content: uri for a file of the app, served by the manifest's FileProvider (authority PACKAGE.fileprovider). */
    public static Uri getUriForFile(Context context, File file) {
        // FileProvider throws IllegalArgumentException for a file outside the paths it is
        // configured to share.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return PackageUtils.isInstalled(context, packageName);
    }
}

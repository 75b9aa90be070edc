package com.aliyun.apsaravideo.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.aliyun.svideo.sdk.external.struct.snap.AliyunSnapVideoParam;

import java.io.File;

/**
 * Stand-in for the Aliyun short-video recorder screen (not the real SDK; a camera is a device): it records nothing
 * and hands back the newest video already on the device (under DCIM or Movies) as the recording: result_type 4002
 * with output_path. With no video there it is cancelled.
 */
public class AliyunVideoRecorder extends Activity {
    public static final int RESULT_TYPE_CROP = 4001;
    public static final int RESULT_TYPE_RECORD = 4002;

    public static void startRecordForResult(Activity activity, int requestCode, AliyunSnapVideoParam param) {
        activity.startActivityForResult(new Intent(activity, AliyunVideoRecorder.class).putExtra("param", param),
                requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File video = newestVideo();
        if (video == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("result_type", RESULT_TYPE_RECORD)
                    .putExtra("output_path", video.getPath()));
        }
        finish();
    }

    /** The newest .mp4, .3gp or .mov file under the device's DCIM and Movies folders, or null. */
    public static File newestVideo() {
        File newest = null;
        for (String dir : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES}) {
            newest = newer(Environment.getExternalStoragePublicDirectory(dir), newest);
        }
        return newest;
    }

    private static File newer(File dir, File newest) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                newest = newer(f, newest);
            } else if (f.getName().toLowerCase().matches(".*\\.(mp4|3gp|mov)")
                    && (newest == null || f.lastModified() > newest.lastModified())) {
                newest = f;
            }
        }
        return newest;
    }
}

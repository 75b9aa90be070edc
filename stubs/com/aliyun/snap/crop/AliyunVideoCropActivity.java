package com.aliyun.snap.crop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.aliyun.apsaravideo.recorder.AliyunVideoRecorder;
import com.aliyun.svideo.sdk.external.struct.snap.AliyunSnapVideoParam;

import java.io.File;

/**
 * Stand-in for the Aliyun short-video pick-and-crop screen (not the real SDK): it crops nothing and hands back the
 * video it was given (extra video_path) or else the newest video already on the device, as result_type 4001 with
 * crop_path. With no video it is cancelled.
 */
public class AliyunVideoCropActivity extends Activity {

    public static void startCropForResult(Activity activity, int requestCode, AliyunSnapVideoParam param) {
        activity.startActivityForResult(new Intent(activity, AliyunVideoCropActivity.class).putExtra("param", param),
                requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("video_path");
        if (path == null) {
            File video = AliyunVideoRecorder.newestVideo();
            path = video == null ? null : video.getPath();
        }
        if (path == null || !new File(path).isFile()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("result_type", AliyunVideoRecorder.RESULT_TYPE_CROP)
                    .putExtra("crop_path", path));
        }
        finish();
    }
}

package com.solvelio.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** J11-J13: a page uploads pictures and videos through the bridge; the system's camera, gallery and crop are the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLog.class)
public class UploadTest {
    static final String UPLOAD = "http://app.example/upload";

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A photo as a camera takes it: fine detail, so that the JPEG quality tells in its size. */
    static Bitmap photo(int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | (i * 2654435761L % 0xFFFFFF > 0 ? (int) (i * 2654435761L % 0xFFFFFF) : 0);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    static void write(Bitmap bitmap, OutputStream out) throws Exception {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    static JSONObject answer(String js) throws Exception {
        String arg = js.substring(js.indexOf("('") + 2, js.lastIndexOf("')"));
        return new JSONObject(arg.replace("\\'", "'").replace("\\\\", "\\"));
    }

    @Test
    public void cameraPhotoIsCompressedAndUploaded() throws Exception {
        WebNormalActivity web = PageLog.openWin("boss/index.html");
        web.hybridCore.openCameraToUpload("{edit:false,url:'" + UPLOAD + "',params:{uid:'7'},quality:30,"
                + "ignoreCompressLength:1000}");
        PageLog.idle();
        IntentForResult camera = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = new File(web.getExternalCacheDir(), output.getLastPathSegment());
        write(photo(400, 300), new FileOutputStream(shot));
        long taken = shot.length();

        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK, null);

        PageLog.await("javascript:nativeCore.uploadImgStart()");
        JSONObject stored = answer(PageLog.await("javascript:nativeCore.uploadImgSuccess("));
        assertEquals("compress.jpg", stored.getString("name"));
        assertTrue(stored.getLong("size") < taken / 2);
        assertEquals("7", stored.getJSONObject("params").getString("uid"));
    }

    @Test
    public void galleryPhotoIsCroppedAsAskedAndUploaded() throws Exception {
        FakeMediaStore.install();
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        picked.getParentFile().mkdirs();
        write(photo(800, 800), new FileOutputStream(picked));
        Uri item = FakeMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picked, "Camera");
        WebNormalActivity web = PageLog.openWin("boss/index.html");
        web.hybridCore.openPhotoLibraryToUpload("{edit:true,url:'" + UPLOAD + "',quality:80,ignoreCompressLength:0,"
                + "cutScale:2}");
        PageLog.idle();
        IntentForResult gallery = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(web).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(item));

        IntentForResult crop = shadowOf(web).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        int width = crop.intent.getIntExtra("outputX", 0);
        int height = crop.intent.getIntExtra("outputY", 0);
        assertEquals(2 * height, width);
        assertEquals(picked.getName(), crop.intent.getData().getLastPathSegment());
        Bitmap source = BitmapFactory.decodeFile(picked.getPath());
        Bitmap cropped = Bitmap.createScaledBitmap(Bitmap.createBitmap(source, 0, 200, 800, 400), width, height, true);
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(cropped, new FileOutputStream(output.getPath()));
        shadowOf(web).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(output));

        JSONObject stored = answer(PageLog.await("javascript:nativeCore.uploadImgSuccess("));
        assertEquals("temp2.jpg", stored.getString("name"));
        assertEquals(new File(output.getPath()).length(), stored.getLong("size"));
    }

    @Test
    public void failedUploadTellsThePage() throws Exception {
        WebNormalActivity web = PageLog.openWin("boss/index.html");
        web.hybridCore.openCameraToUpload("{edit:false,url:'http://app.example/no-upload',quality:100,"
                + "ignoreCompressLength:0}");
        PageLog.idle();
        IntentForResult camera = shadowOf(web).getNextStartedActivityForResult();
        write(photo(40, 30), new FileOutputStream(new File(web.getExternalCacheDir(), "temp.jpg")));
        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK, null);

        PageLog.await("javascript:nativeCore.uploadImgFail()");
    }
}

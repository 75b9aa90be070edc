/*
 * Exercises the upload entry points on WebNormalActivity's hybridCore under Robolectric, with the
 * test playing the camera, gallery, crop screen and photo pickers. Each test starts an upload with
 * a JSON-like option string and takes the next intent started for a result. It writes the file
 * that system screen would have produced and feeds the result back through the shadow activity. It
 * then waits on PageLog for the javascript calls the page receives and checks the JSON they carry.
 * grant() runs before every test, and photo, write and answer are the helpers that build inputs
 * and read the answers.
 */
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
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.briveno.wukongzhujiao.BossPage;
import com.logutil.FileUriHelper;
import com.solvelio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A page uploads pictures and videos through the bridge; the system's camera, gallery and crop are the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLog.class)
public class UploadTest {
    /**
     * Upload target used by every test that expects success; failedUploadTellsThePage uses a
     * different path and expects the failure callback instead.
     */
    static final String UPLOAD = "http://app.example/upload";

    @Before
    public void grant() {
        // Runs before each test so that PageLog.await in one test cannot match calls logged by an
        // earlier one.
        PageLog.clear();
        // Camera and storage are granted up front so the upload calls go straight to starting the
        // intents the tests read, with no permission request in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A photo as a camera takes it: fine detail, so that the JPEG quality tells in its size. */
    static Bitmap photo(int width, int height) {
        // One int per pixel, row by row, as Bitmap.createBitmap(int[], w, h, config) expects.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is forced to 0xFF and the RGB jumps from index to index, so neighbouring
            // pixels differ and JPEG quality changes the size a lot: i=0 gives opaque black and
            // i=1 gives 0xFF000000 | 3635791. The % keeps the value within 24 bits and
            // non-negative.
            pixels[i] = 0xFF000000 | (int) (i * 2654435761L % 0xFFFFFF);
        }
        // ARGB_8888 keeps every channel, so the detail survives until compress().
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    static void write(Bitmap bitmap, OutputStream out) throws Exception {
        // Quality 100 makes the starting file as large as JPEG allows, which the size comparisons
        // against recompressed uploads rely on.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // The stream is closed here so the file is complete before the test hands a result back to
        // the activity.
        out.close();
    }

    static JSONObject answer(String js) throws Exception {
        // Takes the text between the first "('" and the last "')". For
        // javascript:f('{"a":"it\'s"}') it yields {"a":"it\'s"}.
        String arg = js.substring(js.indexOf("('") + 2, js.lastIndexOf("')"));
        // Undoes the single-quote escaping (\' becomes ') and then \\ becomes \, so the argument
        // parses as plain JSON.
        return new JSONObject(arg.replace("\\'", "'").replace("\\\\", "\\"));
    }

    @Test
    public void cameraPhotoIsCompressedAndUploaded() throws Exception {
        WebNormalActivity web = (WebNormalActivity) BossPage.open(WebNormalActivity.class).activity;
        // quality 30 with ignoreCompressLength 1000: the 400x300 shot is expected to be over that
        // limit and to be recompressed before it is sent. The uid param should come back in the
        // answer.
        web.hybridCore.openCameraToUpload("{edit:false,url:'" + UPLOAD + "',params:{uid:'7'},quality:30,"
                + "ignoreCompressLength:1000}");
        PageLog.idle();
        IntentForResult camera = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app names the capture file. Only its last path segment is taken, and the file is
        // placed in the external cache directory where the app is expected to read it.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = new File(web.getExternalCacheDir(), output.getLastPathSegment());
        // The photo must exist before RESULT_OK is delivered, because the app reads it when the
        // result arrives.
        write(photo(400, 300), new FileOutputStream(shot));
        // Size at quality 100, recorded before the app can write its compressed copy.
        long taken = shot.length();

        // Null data, as a camera that was given EXTRA_OUTPUT returns.
        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK, null);

        PageLog.await("javascript:nativeCore.uploadImgStart()");
        JSONObject stored = answer(PageLog.await("javascript:nativeCore.uploadImgSuccess("));
        // The uploaded file is the compressed copy, not the shot itself.
        assertEquals("compress.jpg", stored.getString("name"));
        // Quality 30 against 100 on this noisy image must at least halve the size.
        assertTrue(stored.getLong("size") < taken / 2);
        assertEquals("7", stored.getJSONObject("params").getString("uid"));
    }

    @Test
    public void galleryPhotoIsCroppedAsAskedAndUploaded() throws Exception {
        FakeMediaStore.install();
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        picked.getParentFile().mkdirs();
        write(photo(800, 800), new FileOutputStream(picked));
        // Registers the file in the fake media store under the bucket Camera and returns the
        // content Uri the gallery hands back.
        Uri item = FakeMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picked, "Camera");
        WebNormalActivity web = (WebNormalActivity) BossPage.open(WebNormalActivity.class).activity;
        // edit:true asks for a crop step, and cutScale:2 asks for an output twice as wide as it is
        // high, which is checked on the crop intent's outputX and outputY.
        web.hybridCore.openPhotoLibraryToUpload("{edit:true,url:'" + UPLOAD + "',quality:80,ignoreCompressLength:0,"
                + "cutScale:2}");
        PageLog.idle();
        IntentForResult gallery = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(web).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(item));

        // The crop intent is read directly after the gallery result, with no idle in between, so
        // the app starts it synchronously on that result.
        IntentForResult crop = shadowOf(web).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        int width = crop.intent.getIntExtra("outputX", 0);
        int height = crop.intent.getIntExtra("outputY", 0);
        assertEquals(2 * height, width);
        // The crop must work on the picked file itself, matched by name.
        assertEquals(picked.getName(), crop.intent.getData().getLastPathSegment());
        Bitmap source = BitmapFactory.decodeFile(picked.getPath());
        // Cuts the middle 800x400 strip (from y=200) out of the 800x800 source, a 2:1 region, then
        // scales it to the requested output size.
        Bitmap cropped = Bitmap.createScaledBitmap(Bitmap.createBitmap(source, 0, 200, 800, 400), width, height, true);
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Written where the crop intent asked, because the app reads the crop from that path.
        write(cropped, new FileOutputStream(output.getPath()));
        shadowOf(web).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(output));

        JSONObject stored = answer(PageLog.await("javascript:nativeCore.uploadImgSuccess("));
        // Despite quality:80, the size equals the cropped file, so with ignoreCompressLength 0 the
        // crop is sent unchanged under the name temp2.jpg.
        assertEquals("temp2.jpg", stored.getString("name"));
        assertEquals(new File(output.getPath()).length(), stored.getLong("size"));
    }

    @Test
    public void galleryPhotoFromAProviderWithoutFilePathsIsUploaded() throws Exception {
        File picked = new File(Environment.getExternalStorageDirectory(), "Download/shared.jpg");
        picked.getParentFile().mkdirs();
        write(photo(40, 30), new FileOutputStream(picked));
        WebNormalActivity web = (WebNormalActivity) BossPage.open(WebNormalActivity.class).activity;
        // No crop and quality 100, so the only thing tested is resolving a provider Uri to bytes.
        web.hybridCore.openPhotoLibraryToUpload("{edit:false,url:'" + UPLOAD + "',quality:100,ignoreCompressLength:0}");
        PageLog.idle();
        IntentForResult gallery = shadowOf(web).getNextStartedActivityForResult();
        // a FileProvider's rows have a name and a size, no _data column
        shadowOf(web).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(FileUriHelper.getUriForFile(web, picked)));

        // Equal sizes show the bytes came through the provider Uri unchanged.
        assertEquals(picked.length(), answer(PageLog.await("javascript:nativeCore.uploadImgSuccess(")).getLong("size"));
    }

    @Test
    public void failedUploadTellsThePage() throws Exception {
        WebNormalActivity web = (WebNormalActivity) BossPage.open(WebNormalActivity.class).activity;
        // A URL other than UPLOAD, for which the test expects the upload to fail.
        web.hybridCore.openCameraToUpload("{edit:false,url:'http://app.example/no-upload',quality:100,"
                + "ignoreCompressLength:0}");
        PageLog.idle();
        IntentForResult camera = shadowOf(web).getNextStartedActivityForResult();
        // Unlike the first test, the capture file name is not read from the intent: it is written
        // directly as temp.jpg in the external cache.
        write(photo(40, 30), new FileOutputStream(new File(web.getExternalCacheDir(), "temp.jpg")));
        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // Passes only if the failure callback is logged.
        PageLog.await("javascript:nativeCore.uploadImgFail()");
    }

    @Test
    public void selectedPhotosAreUploadedOneByOne() throws Exception {
        FakeMediaStore.install();
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM");
        folder.mkdirs();
        File big = new File(folder, "big.jpg");
        File small = new File(folder, "small.jpg");
        write(photo(400, 300), new FileOutputStream(big));
        write(photo(20, 20), new FileOutputStream(small));
        // small is listed twice, under Camera and under Screenshots, and big once under Camera.
        // That gives two folders, with two pictures in Camera.
        FakeMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, small, "Camera");
        FakeMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, big, "Camera");
        FakeMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, small, "Screenshots");
        WebNormalActivity web = (WebNormalActivity) BossPage.open(WebNormalActivity.class).activity;
        // ignoreCompressLength is exactly small's size, so small is sent as it is and big is
        // recompressed at quality 30. maxNum:2 lets both be selected.
        web.hybridCore.openSelectPhotosToUpload("{maxNum:2,url:'" + UPLOAD + "',params:{uid:'7'},quality:30,"
                + "ignoreCompressLength:" + small.length() + "}");

        // The folder picker is started at once, without idle, and built here as a real activity
        // from the intent the page sent.
        IntentForResult pickFolder = shadowOf(web).getNextStartedActivityForResult();
        SelectPhotoFolderActivity folders = Robolectric.buildActivity(SelectPhotoFolderActivity.class,
                pickFolder.intent).setup().get();
        ListView list = (ListView) folders.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is expected to be Camera; its label shows the folder name and the count.
        View camera = list.getAdapter().getView(1, null, list);
        assertEquals("Camera(共2张)", ((TextView) camera.findViewById(R.id.tvName)).getText().toString());
        // Clicking the folder starts SelectPhotoActivity for a result.
        list.performItemClick(camera, 1, 0);

        IntentForResult pickPhotos = shadowOf(folders).getNextStartedActivityForResult();
        SelectPhotoActivity photos = Robolectric.buildActivity(SelectPhotoActivity.class, pickPhotos.intent).setup()
                .get();
        GridView grid = (GridView) photos.findViewById(R.id.gridView);
        // Checks the first two grid cells. Per the assertion at the end, the first is big, the
        // newer entry, and the second is small.
        for (int i = 0; i < 2; i++) {
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.lyCheck).performClick();
        }
        photos.findViewById(R.id.btnOK).performClick();
        // Results bubble back by hand: the photos screen's code goes to the folder screen with
        // null data, then the folder screen's code and intent go to the page.
        shadowOf(folders).receiveResult(pickPhotos.intent, shadowOf(photos).getResultCode(), null);
        shadowOf(web).receiveResult(pickFolder.intent, shadowOf(folders).getResultCode(),
                shadowOf(folders).getResultIntent());

        PageLog.await("javascript:nativeCore.uploadComplete()");
        List<String> told = new ArrayList<String>();
        // Keeps only the upload callbacks, without the prefix, in the order they were loaded.
        for (String url : PageLog.loaded) {
            if (url.startsWith("javascript:nativeCore.upload")) {
                told.add(url.substring("javascript:nativeCore.".length()));
            }
        }
        // Expects exactly start, response, start, response, complete, with the index of each
        // picture in order.
        assertEquals(5, told.size());
        assertEquals("uploadStart(0)", told.get(0));
        JSONObject first = new JSONObject(told.get(1).substring("uploadResponse(0, ".length(), told.get(1).length() - 1));
        assertEquals("uploadStart(1)", told.get(2));
        JSONObject second = new JSONObject(told.get(3).substring("uploadResponse(1, ".length(), told.get(3).length() - 1));
        assertEquals("uploadComplete()", told.get(4));
        assertTrue(first.getLong("size") < big.length() / 2); // the newest, big one, compressed
        // At the threshold, small is sent byte for byte.
        assertEquals(small.length(), second.getLong("size"));
        assertEquals("small.jpg", second.getString("name"));
        assertEquals("7", second.getJSONObject("params").getString("uid"));
    }

    @Test
    public void selectedFileThatIsNoPictureIsUploadedAsItIs() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.jpg");
        FileOutputStream out = new FileOutputStream(notes);
        // 4096 zero bytes under a .jpg name: not a picture.
        out.write(new byte[4096]);
        out.close();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: bytes that are no picture decode to null
        WebNormalActivity web = (WebNormalActivity) BossPage.open(WebNormalActivity.class).activity;
        web.hybridCore.openSelectPhotosToUpload("{maxNum:1,url:'" + UPLOAD + "',quality:30,ignoreCompressLength:1000}");
        IntentForResult pick = shadowOf(web).getNextStartedActivityForResult();
        // Skips the picker screens and returns their result extra directly, as a JSON array of
        // file paths.
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("SelectPhotoFolderResultKey", new JSONArray().put(notes.getPath()).toString()));

        PageLog.await("javascript:nativeCore.uploadComplete()");
        // The response was logged before uploadComplete, so it is looked up after waiting for
        // completion.
        String told = PageLog.await("javascript:nativeCore.uploadResponse(0, ");
        // The size of the raw file shows that an undecodable file is sent unchanged rather than
        // recompressed.
        assertEquals(4096, new JSONObject(told.substring(told.indexOf(", ") + 2, told.length() - 1)).getLong("size"));
    }

    /** A video picked in the gallery, playing for the given seconds (the system's player is Robolectric's). */
    static Intent pickedVideo(String name, int seconds) throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(video);
        // 300 KiB of zeros; the player's length comes from the media info, not from this data.
        out.write(new byte[300 * 1024]);
        out.close();
        // Duration is given in milliseconds to ShadowMediaPlayer, so 25 seconds becomes 25000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        // Registers the video in the fake media store under the bucket Movies and returns its Uri
        // as the gallery result data.
        return new Intent().setData(FakeMediaStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "Movies"));
    }

    @Test
    public void pickedVideoIsUploaded() throws Exception {
        FakeMediaStore.install();
        WebNormalActivity web = (WebNormalActivity) BossPage.open(WebNormalActivity.class).activity;
        // type 'album' opens the gallery (ACTION_PICK). duration:30 is the longest clip allowed.
        web.hybridCore.recordOrSelVideoToUpload("{type:'album',url:'" + UPLOAD + "',params:{uid:'7'},duration:30}");
        PageLog.idle();
        IntentForResult album = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        // 25 seconds is within the 30-second limit.
        shadowOf(web).receiveResult(album.intent, Activity.RESULT_OK, pickedVideo("clip.mp4", 25));

        PageLog.await("javascript:nativeCore.uploadVideoStart()");
        PageLog.await("javascript:nativeCore.uploadVideoProgress(");
        String js = PageLog.await("javascript:nativeCore.uploadVideoSuccess(");
        // The argument is a JSON string literal holding JSON. Wrapping it in [] lets JSONArray
        // unquote it, and getString(0) yields the object's text.
        JSONObject stored = new JSONObject(new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1)
                + "]").getString(0));
        assertEquals("clip.mp4", stored.getString("name"));
        // 300 * 1024 = 307200, the file written by pickedVideo.
        assertEquals(300 * 1024, stored.getInt("size"));
        assertEquals("7", stored.getJSONObject("params").getString("uid"));
    }

    @Test
    public void tooLongVideoOrAnUnsendableRequestTellsThePage() throws Exception {
        FakeMediaStore.install();
        WebNormalActivity web = (WebNormalActivity) BossPage.open(WebNormalActivity.class).activity;
        web.hybridCore.recordOrSelVideoToUpload("{type:'album',url:'" + UPLOAD + "',duration:30}");
        PageLog.idle();
        IntentForResult album = shadowOf(web).getNextStartedActivityForResult();
        // 31 seconds is over the 30-second limit.
        shadowOf(web).receiveResult(album.intent, Activity.RESULT_OK, pickedVideo("long.mp4", 31));

        // The failure text names the 31 seconds and the 30-second limit.
        assertEquals("javascript:nativeCore.uploadVideoFail(\"视频时长总共31秒，不能大于30秒\")",
                PageLog.await("javascript:nativeCore.uploadVideo"));

        // Emptied so the next await cannot match the first failure.
        PageLog.loaded.clear();
        // The URL carries an unencoded space in its query, and the test expects this to end in the
        // generic upload error.
        web.hybridCore.recordOrSelVideoToUpload("{type:'album',url:'" + UPLOAD + "?name=my clip',duration:30}");
        PageLog.idle();
        album = shadowOf(web).getNextStartedActivityForResult();
        shadowOf(web).receiveResult(album.intent, Activity.RESULT_OK, pickedVideo("clip.mp4", 5));
        assertEquals("javascript:nativeCore.uploadVideoFail(\"上传出错\")", PageLog.await("javascript:nativeCore.uploadVideo"));
    }
}

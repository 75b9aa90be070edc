/*
 * Checks that a page's request to open the photo browser starts PhotoBrowserActivity on the given
 * pictures at the given index, and that an empty picture list starts nothing. Two real pictures of
 * different sizes are written to external storage with UploadTest's helpers, the request goes
 * through the hybrid core of a WebNormalActivity that BossPage opens, and the recorded intent is
 * replayed into a browser built by hand.
 */
package com.solvelio.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.briveno.wukongzhujiao.BossPage;
import com.solvelio.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** A page opens the photo browser on its pictures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLog.class)
public class MediaScreensTest {

    @Test
    public void photoBrowserShowsPicturesFromTheGivenIndexZoomable() throws Exception {
        File first = new File(Environment.getExternalStorageDirectory(), "first.jpg");
        File second = new File(Environment.getExternalStorageDirectory(), "second.jpg");
        UploadTest.write(UploadTest.photo(40, 30), new FileOutputStream(first));
        UploadTest.write(UploadTest.photo(60, 45), new FileOutputStream(second));
        WebNormalActivity web = (WebNormalActivity) BossPage.open(WebNormalActivity.class).activity;
        // The argument is the page's JSON-like text; defaultIndex 1 points at the second picture.
        web.hybridCore.openPhotoBrowser("{defaultIndex:1,imgUrlArr:['" + first + "','" + second + "']}");
        // Runs the work the call posted to the main looper before the started activity is read.
        PageLog.idle();

        IntentForResult open = shadowOf(web).getNextStartedActivityForResult();
        PhotoBrowserActivity browser = Robolectric.buildActivity(PhotoBrowserActivity.class, open.intent).setup().get();
        ViewPager pager = (ViewPager) browser.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Each page view is tagged with its picture path, so the second picture's view is found by
        // its path.
        final ImageView shown = (ImageView) pager.findViewWithTag(second.getPath());
        PageLog.until("the picture is shown", () -> shown.getDrawable() != null);
        // 60 is the width the second picture was written with, against 40 for the first, so the
        // drawable shown is the second file.
        assertEquals(60, shown.getDrawable().getIntrinsicWidth());
        assertEquals(ImageView.ScaleType.MATRIX, shown.getScaleType()); // PhotoViewAttacher's: pinch and double tap

        // With an empty picture list, no browser may be started.
        web.hybridCore.openPhotoBrowser("{defaultIndex:0,imgUrlArr:[]}");
        PageLog.idle();
        assertNull(shadowOf(web).getNextStartedActivityForResult());
    }
}

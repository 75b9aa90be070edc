package com.handmark.pulltorefresh.library;

import android.app.Application;
import android.graphics.drawable.AnimationDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void anim() {
        Application app = RuntimeEnvironment.getApplication();
        AnimationDrawable d = e.getInstance().getLoadingAnimation(app);
        assertEquals(4, d.getNumberOfFrames());
    }
}

package com.lansano.download;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.lansano.config.PublicationManager;
import com.lansano.config.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page arrows when their image asset is missing (no @2x arrows are shipped). */
@RunWith(RobolectricTestRunner.class)
public class ArrowViewTest {

    @Test
    public void aMissingArrowAssetGivesAnEmptyHiddenArrow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SdkTestSupport.behindLicence(context, "http://127.0.0.1:9");
        // With the flag on, the views look for the @2x arrow images, which aren't shipped. The
        // flag is static, so the finally puts it back before any later test in this JVM sees it.
        PublicationManager.highDensity = true;
        try {
            LeftArrowView left = new LeftArrowView(context);
            RightArrowView right = new RightArrowView(context);
            assertEquals(View.GONE, left.getVisibility());
            assertEquals(View.GONE, right.getVisibility());
            assertEquals(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, left.getLayoutParams().width);
        } finally {
            PublicationManager.highDensity = false;
        }
    }
}

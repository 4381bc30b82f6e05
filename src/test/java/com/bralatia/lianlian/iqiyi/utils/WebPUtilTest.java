/*
 * Checks under Robolectric that playing an asset WebP into a SimpleDraweeView leaves the view
 * holding a controller; StandInServer is started first, and the player is stopped afterwards.
 */
package com.bralatia.lianlian.iqiyi.utils;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class WebPUtilTest {
    @Test
    public void webpPlaySetsAController() {
        StandInServer.start();
        SimpleDraweeView view = new SimpleDraweeView(RuntimeEnvironment.getApplication());
        WebPUtil webp = new WebPUtil();
        webp.webpPlay("asset:///loading.webp", view);

        assertNotNull(view.getController());
        webp.stop();
    }
}

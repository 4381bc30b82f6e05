/*
 * Plays an animated WebP in a SimpleDraweeView through Fresco. webpPlay sets a controller whose
 * listener, once the final image is set, captures the AnimatedDrawable2, wraps its backend to
 * report 100 loops, and starts it. stop later halts that captured drawable, so it affects only the
 * most recent load that produced an animation.
 */
package com.bralatia.lianlian.iqiyi.utils;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.animation.backend.AnimationBackend;
import com.facebook.fresco.animation.backend.AnimationBackendDelegate;
import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.imagepipeline.image.ImageInfo;

public class WebPUtil {

    /**
     * Written only by the listener in webpPlay and read by stop.
     */
    AnimatedDrawable2 animatedDrawable;

    public AnimatedDrawable2 webpPlay(String uri, SimpleDraweeView simpleDraweeView) {
        Uri uris = Uri.parse(uri);
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(true)
                .setUri(uris)
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(
                            String id,
                            @Nullable ImageInfo imageInfo,
                            @Nullable Animatable anim) {
                        // Only AnimatedDrawable2 accepts a replacement backend, so still images
                        // and other animation types are left alone.
                        if (anim != null && anim instanceof AnimatedDrawable2) {

                            animatedDrawable = (AnimatedDrawable2) anim;

                            // Wraps the existing backend, so frames and timing come from it and
                            // only the loop count changes.
                            animatedDrawable.setAnimationBackend(
                                    new LoopCountModifyingBackend(animatedDrawable.getAnimationBackend(), 100));
                            Log.d("WebPUtil", "start webp");

                            animatedDrawable.start();
                        }
                    }
                })
                .build();
        simpleDraweeView.setController(controller);
        // The listener fills this field, not this method, so the return value is whatever the
        // field held at the time of the call.
        return animatedDrawable;
    }

    public void stop() {
        // Does nothing before any animation is captured or once it has stopped.
        if (animatedDrawable != null && animatedDrawable.isRunning()) {
            Log.d("WebPUtil", "stop webp");
            animatedDrawable.stop();
        }
    }


    /**
     * Passes every call through to the wrapped backend except getLoopCount, which returns the
     * fixed count passed in.
     */
    class LoopCountModifyingBackend extends AnimationBackendDelegate {

        private int mLoopCount;

        public LoopCountModifyingBackend(AnimationBackend animationBackend, int loopCount) {
            super(animationBackend);
            mLoopCount = loopCount;
        }

        @Override
        public int getLoopCount() {
            return mLoopCount;
        }
    }
}

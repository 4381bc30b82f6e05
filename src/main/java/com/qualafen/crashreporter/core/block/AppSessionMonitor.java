/*
 * Tracks whether the app is in the foreground by counting started activities, and tells a listener
 * on each switch. On the way back to the foreground it passes whether at least 30 seconds were
 * spent in the background. The same activity callbacks also feed the APM lifecycle observer with
 * activity events and, for support-library activities, with fragment events. No switch is seen
 * until attach has run, and the callbacks object is built once and reused across attach and
 * detach.
 */
package com.qualafen.crashreporter.core.block;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.LifecycleOwner;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.qualafen.crashreporter.core.ApmLifecycleObserver;
import com.qualafen.crashreporter.utils.DebugLog;

/**
 * 用于监测App前后台切换，Activity切换，以及Fragment切换
 *
 * @see Activity
 * @see android.app.Fragment
 * @see android.support.v4.app.Fragment
 */
public class AppSessionMonitor {

  private static final String TAG = "AppSessionMonitor";
  /**
   * Created eagerly, so getInstance never returns null.
   */
  private static volatile AppSessionMonitor sInstance = new AppSessionMonitor();
  private static final long SESSION_GAP = 30 * 1000;

  private IAppSessionListener mAppLifecycleListener;

  /**
   * Volatile because the posted runnable may set it on the handler's thread while activity
   * callbacks read it.
   */
  private volatile boolean mIsNewSession = true;
  //页面切换供APM使用，可直接获取生命周期回调，而无需使用ActivityLifecycleCallback
  private ApmLifecycleObserver mApmLifecycleObserver = new ApmLifecycleObserver();
  private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;
  // One timer for the latest backgrounding; an earlier one is removed so it can't end the gap early.
  private final Runnable mNewSessionRunnable = new Runnable() {
    @Override
    public void run() {
      mIsNewSession = true;
    }
  };

  public static AppSessionMonitor getInstance() {
    return sInstance;
  }

  private AppSessionMonitor() {

  }

  private void onForegroundToBackground(Activity activity) {
    DebugLog.d(TAG, activity.getClass().getSimpleName() + ":前台->后台");
    if (mAppLifecycleListener != null) {
      mAppLifecycleListener.onForegroundToBackground(activity);
    }

    // 30s之后，则认为是新的App Session
    HandlerThreadFactory.getTimerThreadHandler().removeCallbacks(mNewSessionRunnable);
    // Cleared only after the old timer is removed, so a return before the new timer fires reports
    // an old session: back after 10 s gives false, back after 40 s gives true.
    mIsNewSession = false;
    HandlerThreadFactory.getTimerThreadHandler().postDelayed(mNewSessionRunnable, SESSION_GAP);
  }

  private void onBackgroundToForeground(Activity activity) {
    DebugLog.d(TAG, activity.getClass().getSimpleName() + ":后台->前台");
    if (null != mAppLifecycleListener) {
      // Passes the flag as it stands without resetting it, so it stays true until the next
      // backgrounding clears it.
      mAppLifecycleListener.onBackgroundToForeground(activity, mIsNewSession);
    }
  }

  public ApmLifecycleObserver getApmLifecycleObserver() {
    return mApmLifecycleObserver;
  }

  public void attach(Application application) {
    if (activityLifecycleCallbacks == null) {
      activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        // Number of activities between onStart and onStop; the app counts as background exactly
        // when it falls to 0.
        private int mStartCount = 0;
        // Starts true so the first activity to start at launch does not report a
        // background-to-foreground switch.
        private boolean mIsForeground = true;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
          if (activity instanceof LifecycleOwner) {
            mApmLifecycleObserver.onCreate((LifecycleOwner) activity);
          }

          // Support activities also send fragment callbacks to the observer, with true covering
          // nested child fragments; they are unregistered in onActivityDestroyed.
          if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager()
                .registerFragmentLifecycleCallbacks(mApmLifecycleObserver, true);
          }
        }

        @Override
        public void onActivityStarted(Activity activity) {
          mStartCount++;
          // Only the first start after a background period triggers the callback; later starts
          // just raise the count.
          if (!mIsForeground) {
            mIsForeground = true;
            onBackgroundToForeground(activity);
          }

          if (activity instanceof LifecycleOwner) {
            mApmLifecycleObserver.onStart((LifecycleOwner) activity);
          }
        }

        @Override
        public void onActivityResumed(Activity activity) {
          if (activity instanceof LifecycleOwner) {
            mApmLifecycleObserver.onResume((LifecycleOwner) activity);
          }
        }

        @Override
        public void onActivityPaused(Activity activity) {
          if (activity instanceof LifecycleOwner) {
            mApmLifecycleObserver.onPause((LifecycleOwner) activity);
          }
        }

        @Override
        public void onActivityStopped(Activity activity) {
          mStartCount--;
          // Going from activity A to B, B starts before A stops, so the count goes 1, 2, 1 and no
          // backgrounding is reported.
          if (mStartCount == 0) {
            mIsForeground = false;
            onForegroundToBackground(activity);
          }

          if (activity instanceof LifecycleOwner) {
            mApmLifecycleObserver.onStop((LifecycleOwner) activity);
          }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
          if (activity instanceof LifecycleOwner) {
            mApmLifecycleObserver.onDestroy((LifecycleOwner) activity);
          }

          if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager()
                .unregisterFragmentLifecycleCallbacks(mApmLifecycleObserver);
          }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }
      };
    }

    // Each call registers the same callbacks object, so the start count and foreground flag carry
    // over across detach and a later attach.
    application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
  }

  public void setAppSessionListener(IAppSessionListener listener) {
    mAppLifecycleListener = listener;
  }

  public void detach(Application application) {
    if (activityLifecycleCallbacks != null) {
      application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }
  }

}

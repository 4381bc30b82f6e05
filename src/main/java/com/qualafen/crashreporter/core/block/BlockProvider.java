/*
 * Receives block events and uploads the collected main-thread stack as gzipped JSON, only over
 * Wi-Fi or Ethernet. Whitelisted users upload every event. Others must meet the block threshold
 * and stay under a daily upload cap kept in SharedPreferences. They also must not repeat a stack
 * already sent in the same hour, judged by an in-memory MD5 of its stack string.
 */
package com.qualafen.crashreporter.core.block;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArraySet;

import com.qualafen.crashreporter.CrashReporter;
import com.qualafen.crashreporter.bean.BlockStatistics;
import com.qualafen.crashreporter.generic.CrashReportParams;
import com.qualafen.crashreporter.utils.CommonUtils;
import com.qualafen.crashreporter.utils.DebugLog;
import com.qualafen.crashreporter.utils.DeliverUtils;
import com.qualafen.crashreporter.utils.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class BlockProvider implements BlockMonitor.BlockListener {

  private static final String TAG = "BlockProvider";

  private static final String BLOCK_SHARE_PREFERENCE = "BLOCK_SHARE_PREFERENCE";
  private static final String TODAY_BLOCK_POST_DATE = "TODAY_BLOCK_POST_DATE";
  private static final String TODAY_BLOCK_POST_COUNT = "TODAY_BLOCK_POST_COUNT";

  private BlockStackCollector mBlockStackCollector;
  private SharedPreferences mPreferences;
  private Context mContext;
  private CrashReportParams mParams;
  private final boolean mIsInWhiteList;
  /**
   * Both formats use the default locale and time zone, so day and hour boundaries follow the
   * device clock.
   */
  private final SimpleDateFormat mDateFormat;
  private final SimpleDateFormat mHourFormat;
  /**
   * Maps an hour key in the "yyyy-MM-dd:HH" form to the stack hashes sent in that hour; it lives
   * only in memory, so it starts empty for each new instance.
   */
  private final HashMap<String, Set<String>> mHourBlockRecord;
  private final int mBlockMaxcountDay;

  BlockProvider(Context context, CrashReportParams params, BlockStackCollector blockStackCollector, boolean isNeedCollect) {
    logInfo("init BlockProvider");
    mParams = params;
    if (context instanceof Application) {
      mContext = context;
    } else {
      mContext = context.getApplicationContext();
    }

    mBlockStackCollector = blockStackCollector;
    mIsInWhiteList = isNeedCollect;

    mBlockMaxcountDay = params.getBlockMaxcountDay();

    mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    mHourFormat = new SimpleDateFormat("yyyy-MM-dd:HH");
    mHourBlockRecord = new HashMap<>();

    mPreferences = context.getSharedPreferences(BLOCK_SHARE_PREFERENCE, Context.MODE_PRIVATE);
  }

  @Override
  public void onBlockEvent(long timeCost, long threadTimeCost) {
    logInfo("onBlockEvent timeCost = " + timeCost + " threadTimeCost = " + threadTimeCost);

    if (mIsInWhiteList) {    // 在白名单内的用户不用多次推送限制
      uploadBlockStack(timeCost, threadTimeCost);
    } else {    // 不在白名单内,需要一系列控制
      // The monitor may fire at the smaller of the two configured thresholds, so events shorter
      // than the block threshold itself are dropped here.
      if (mParams.getBlockThreshold() > timeCost) {
        return;
      }

      final String currentDate = mDateFormat.format(new Date());
      final String currentHour = mHourFormat.format(new Date());
      final String sharedDate = mPreferences.getString(TODAY_BLOCK_POST_DATE, "");
      int sharedCount = 0;
      // On a new day the stored date is replaced and counting restarts at 0; the old count stays
      // stored until the next upload overwrites it.
      if (currentDate.equals(sharedDate)) {
        sharedCount = mPreferences.getInt(TODAY_BLOCK_POST_COUNT, sharedCount);
      } else {
        mPreferences.edit().putString(TODAY_BLOCK_POST_DATE, currentDate).apply();
      }

      // With a cap of 3 and 3 uploads already today, the event is dropped.
      if (sharedCount < mBlockMaxcountDay) {
        final String stackMd5 = CommonUtils.md5(getBlockStackCollector().getStackString());
        final Set<String> sameHour = mHourBlockRecord.get(currentHour);
        // A stack seen before is sent again only in a later hour, since the key changes each hour.
        if ((null == sameHour) || (!sameHour.contains(stackMd5))) {
          uploadBlockStack(timeCost, threadTimeCost);

          if (null == sameHour) {
            final Set<String> hash = new ArraySet<>();
            hash.add(stackMd5);
            mHourBlockRecord.put(currentHour, hash);
          } else {
            sameHour.add(stackMd5);
          }

          // 更新今天发送卡顿堆栈的数量
          sharedCount++;
          mPreferences.edit().putInt(TODAY_BLOCK_POST_COUNT, sharedCount).apply();
        }
      }
    }
  }

  private void uploadBlockStack(long timeCost, long threadTimeCost) {
    JSONObject postBody = getBlockStackCollector().getBlockJson();
    // A null body from the collector means there is nothing to send.
    if (null != postBody) {
      final String patchVersion = CrashReporter.getInstance().getPatchVersion();
      final String cust_crpo = mParams.getCrpo();
      final String cust_crplg = mParams.getCrplg();
      final BlockStatistics blockStatistics = new BlockStatistics(cust_crpo, cust_crplg, "", patchVersion);
      String postUrl = DeliverUtils.constructUrl(mContext, blockStatistics);
      // If adding a field fails, the error is printed and the body is posted as it stands.
      try {
        postBody.put("ttcost", threadTimeCost);
        postBody.put("tcost", timeCost);
        DeliverUtils.addMirrorPublicParamsToBody(mContext, postBody, blockStatistics);
      } catch (final JSONException e) {
        e.printStackTrace();
      }

      final boolean postResult = postData(postBody, postUrl);
      logInfo("postBlockReport result: " + postResult);
    }
  }

  private boolean postData(JSONObject postBody, String postUrl) {
    if (null == mContext) {
      logInfo("BlockHandler not initialized");
      return false;
    }

    // Off Wi-Fi and Ethernet the report is dropped, not queued.
    if (!NetworkUtil.isWifiOrEthernetOn(mContext)) {
      logInfo("Send BlockReport: not in wifi or ethernet status");
      return false;
    }

    return DeliverUtils.postWithGzip(postBody.toString(), postUrl);
  }

  private BlockStackCollector getBlockStackCollector() {
    return mBlockStackCollector;
  }

  private void logInfo(final String msg) {
    DebugLog.log(TAG, "BlockProvider:" + msg);
  }

}

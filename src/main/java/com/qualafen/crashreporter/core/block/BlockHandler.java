/*
 * Wires up main-thread block detection at startup. init builds a shared sampling strategy, a stack
 * collector for the main thread, a block monitor feeding the upload and logging listeners, and a
 * rate monitor feeding the block-rate provider. It then joins them under one loop monitor
 * registered as the main Looper's printer. The rate provider also becomes the app-session listener
 * when the context is an Application. stop turns sampling off and unregisters the printer, and
 * must follow init, since it uses the strategy that init creates.
 */
package com.qualafen.crashreporter.core.block;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.qualafen.crashreporter.generic.CrashReportParams;
import com.qualafen.crashreporter.utils.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockHandler {

  public static final String TAG = "BlockHandler";

  @SuppressLint("StaticFieldLeak")
  private static BlockHandler sInstance = null;

  private boolean mEnable = true;
  private NewBlockSampleStrategy mBlockSampleStrategy = null;
  private BlockLoopMonitor mBlockLoopMonitor = null;
  private CrashReportParams mParams;

  private BlockHandler() {

  }

  public static BlockHandler getInstance() {
    if (sInstance == null) {
      sInstance = new BlockHandler();
    }

    return sInstance;
  }

  public void init(final Context context, String version, CrashReportParams params) {
    mParams = params;
    final int thresholdLow = params.getBlockThreshold();
    final int thresholdHigh = params.getBlockThresholdHigh();
    final String sampleWhitelist = params.getBlockPostWhitelist();

    boolean isNeedCollect = false;
    // A whitelist string that contains both "all" and "true" anywhere turns collection on for
    // every user. Otherwise it is parsed as a JSON object whose "qyid" array must hold this user's
    // qyid: {"qyid":["a","b"]} with qyid "b" gives true.
    if (sampleWhitelist.contains("all") && sampleWhitelist.contains("true")) {
      isNeedCollect = true;
    } else {
      try {
        isNeedCollect = false;
        final JSONObject whiteListObj = new JSONObject(sampleWhitelist);
        final JSONArray whiteList = whiteListObj.getJSONArray("qyid");
        for (int i = 0; i < whiteList.length(); i++) {
          if (whiteList.getString(i).equals(mParams.getQyid())) {
            isNeedCollect = true;
            break;
          }
        }
      } catch (final JSONException e) {
        e.printStackTrace();
      }
    }
    if (params.getBlockSwitch() != 0) {
      mEnable = true;
    } else {
      mEnable = false;
    }

    // The lower of the two thresholds drives sampling, so 500 and 2000 give 500 and stacks are
    // gathered for the shorter blocks too.
    mBlockSampleStrategy = new NewBlockSampleStrategy(Math.min(thresholdLow, thresholdHigh), mEnable);

    Looper mainLooper = Looper.getMainLooper();
    Thread mainThread = mainLooper.getThread();

    BlockStackCollector blockStackCollector = new BlockStackCollector(context, version, mainThread, params, mBlockSampleStrategy);

    BlockProvider blockProvider = new BlockProvider(context, params, blockStackCollector, isNeedCollect);

    LoggerBlockProvider loggerBlockProvider = new LoggerBlockProvider(blockStackCollector);

    BlockMonitor blockMonitor = new BlockMonitor(mBlockSampleStrategy, blockStackCollector);

    blockMonitor.registerBlockListener(blockProvider);

    blockMonitor.registerBlockListener(loggerBlockProvider);

    BlockRateProvider blockRateProvider = new BlockRateProvider(context, params, mBlockSampleStrategy);
    BlockRateMonitor blockRateMonitor = new BlockRateMonitor(mBlockSampleStrategy, blockRateProvider);

    mBlockLoopMonitor = new BlockLoopMonitor(mBlockSampleStrategy, blockMonitor, blockRateMonitor);

    // When the host drives the looper printer itself, it has to pass the main Looper's messages to
    // getBlockLoopMonitor's println on its own.
    if (!mParams.isSelfManageLooperPrinter()) {
      LooperPrinterManager.getInstance().registerPrinter(mBlockLoopMonitor);
    }

    if (context instanceof Application) {
      AppSessionMonitor.getInstance().attach((Application) context);
      AppSessionMonitor.getInstance().setAppSessionListener(blockRateProvider);
    } else {
      DebugLog.e(TAG, "context is not application");
    }
  }

  public void stop() {
    mEnable = false;
    mBlockSampleStrategy.setSampleSwitch(false);
    if (mParams != null && !mParams.isSelfManageLooperPrinter()) {
      LooperPrinterManager.getInstance().unregisterPrinter(mBlockLoopMonitor);
    }
  }

  public BlockLoopMonitor getBlockLoopMonitor() {
    return mBlockLoopMonitor;
  }

  private void logInfo(String msg) {
    DebugLog.log(TAG, "BlockHandler:" + msg);
  }

}

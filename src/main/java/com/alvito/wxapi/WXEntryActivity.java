/*
 * Receives results that WeChat sends back to the app and turns a successful WeChat sign-in into a
 * game login. onCreate hands the launching intent to the WeChat API, which calls onResp; an
 * authorization response carrying the expected state saves its code in the static Code field and
 * starts getAccess_token on a new thread, while any other response is reported as a share result.
 * That thread trades the code for a token and openid, then getNameAndIcon fetches the profile,
 * builds a user record and, on the UI thread, logs in through HYSDK_Lite. Initialize must have set
 * hostActivity first, since every outcome is reported through it.
 */
package com.alvito.wxapi;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.bralatia.lianlian.iqiyi.EncryptUtil;
import com.bralatia.lianlian.iqiyi.MainActivity;
import com.bralatia.lianlian.iqiyi.MyApplication;
import com.bralatia.lianlian.iqiyi.Util;
import com.bralatia.lianlian.iqiyi.mon.MonitorHelper;
import com.bralatia.lianlian.iqiyi.utils.LLog;
import com.google.gson.JsonObject;
import com.nordevik.HYSDK_Lite;
import com.nordevik.interfaceListener.LoginCallback;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{



	// IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;
	private final String TAG = "WXEntryActivity";
	/**
	 * Being public and static, it must be set before WeChat launches this activity; onCreate only
	 * logs a warning when it is empty and still creates the API with it.
	 */
	public static String APP_ID="";
	private static final String WECHAT_APPID = "YOUR_WECHAT_APP_ID";
	private static final String WECHAT_APPSECRET = "YOUR_WECHAT_APP_SECRET";
	/**
	 * Holds the authorization code from the last accepted auth response; onResp writes it on the
	 * main thread and getAccess_token reads it on the thread it starts, so a later response
	 * overwrites it.
	 */
	private static String Code ="";
	/**
	 * Set by Initialize; the failure path in onCreate, onResp and both network steps call into it
	 * directly, so Initialize must run before WeChat can deliver a response.
	 */
	private static MainActivity hostActivity;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("GAMELOG","WXEntryActivity onCreate");
		if(TextUtils.isEmpty(APP_ID)){
			Log.w("GAMELOG","WXEntryActivity APP_ID IS NULL");
		}
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		try {
			// handleIntent reads the intent WeChat launched this activity with and dispatches to
			// onReq or onResp; any exception here is reported as onLoginFailed.
			api.handleIntent(this.getIntent(), this);
		} catch (Exception e) {
			e.printStackTrace();
			hostActivity.ExtenrnalCall("onLoginFailed","");
		}
    }
	/**
	 * Stores the host activity used for every result callback and for device lookups.
	 */
	public static void Initialize(MainActivity hActivity){
		hostActivity = hActivity;
	}
	// 微信发送的请求将回调到onReq方法
	@Override
	public void onReq(BaseReq req) {

	}

	// 第三方app发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {

		Log.d("SDKPlatfrom", resp.toString());

		if (resp instanceof SendAuth.Resp) {
			try {
			SendAuth.Resp RespCode =  (SendAuth.Resp) resp;
			Log.d("SDKPlatfrom", "Code"+RespCode.state+RespCode.errCode);
			// Any non-OK auth result, such as the user cancelling, reports WXSdkFail and posts the
			// error code and text to the monitor.
			if(resp.errCode!=BaseResp.ErrCode.ERR_OK) {
				hostActivity.ExtenrnalCall("WXSdkFail","");
				MonitorHelper.postToMonitorWithMsgStr(MonitorHelper.ID_LOGINFAIL_WX_2, String.valueOf(resp.errCode),"WXSdkFail1", resp.errStr);
			} else if(!TextUtils.isEmpty(RespCode.state) && RespCode.state.equals("wechat_sdk_user_info")){
				Code = RespCode.code;
				// The network calls run off the main thread and keep running after finish() below
				// closes this activity.
				new Thread(getAccess_token).start();
			}
			}catch (Exception e){
				e.printStackTrace();
				hostActivity.ExtenrnalCall("onLoginFailed","");
				MonitorHelper.postToMonitorWithMsgStr(MonitorHelper.ID_LOGINFAIL_WX_2, String.valueOf(resp.errCode),"onLoginFailed1", e.getLocalizedMessage());
			}
		}else{
			try{
				// Any non-auth response is treated as a share result: OK reports shareComplete,
				// any other code WXSdkFail; exceptions are only printed.
				Log.d("SDKPlatfrom", resp.errCode+"这是其他的");
				if(resp.errCode!=BaseResp.ErrCode.ERR_OK)
					hostActivity.ExtenrnalCall("WXSdkFail","");
				if(resp.errCode==BaseResp.ErrCode.ERR_OK)
					hostActivity.ExtenrnalCall("shareComplete","");
			}catch (Exception e){
				e.printStackTrace();
			}
		}	
			// Runs for every response, so this activity never stays open; the token exchange
			// started above completes later on its own thread.
			finish();
	}//onResp end

	/**
	 * Exchanges Code for an access token and openid using grant_type authorization_code, then
	 * calls getNameAndIcon on the same thread.
	 */
	private Runnable getAccess_token = new Runnable() {

		@Override
		public void run() {
				Log.d("SDKPlatfrom", "reques COde"+Code);
			String strUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="+WECHAT_APPID+"&secret="+WECHAT_APPSECRET+"&code="+Code+"&grant_type=authorization_code";
			URL url = null;
			try {
				url = new URL(strUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				// Connect and read each give up after 5000 ms; a timeout surfaces as an
				// IOException and is reported as onLoginFailed.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(5000);
				InputStream in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder response = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
				reader.close();
				urlConnection.disconnect();
				try {
					// A reply without access_token or openid, such as a WeChat error object,
					// throws JSONException here and reports onLoginFailed.
					JSONObject jaObject = new JSONObject(response.toString());
					String access_token =jaObject.getString("access_token");
					String openId =jaObject.getString("openid");
					// The whole token reply is encrypted with a fresh random 16-character key,
					// whitespace is stripped from the result, and the key itself is encrypted so
					// both travel in the user record as tokenInfo and tokenKey; if either step
					// throws, both are sent empty and login still proceeds.
					String staticKey = EncryptUtil.getRandomString(16);
					Log.d("WX登录Token", "openid" + openId);
					String encryptStr = "";
					String keyStr = "";
					try {
						encryptStr = EncryptUtil.aesEncrypt(jaObject.toString(),staticKey);
						encryptStr = encryptStr.replaceAll("\\s", "");
						keyStr = EncryptUtil.encrypt(staticKey);
					} catch (Exception ea) {
						ea.printStackTrace();
						encryptStr = "";
						keyStr = "";
					}
					getNameAndIcon(access_token,openId,encryptStr,keyStr);
				} catch (JSONException e) {
					Log.d("SDKPlatfrom", "JsonCOdeErr");
					hostActivity.ExtenrnalCall("onLoginFailed","");
				}


				Log.d("SDKPlatfrom", "获取token");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				hostActivity.ExtenrnalCall("onLoginFailed","");
			}
		}
	};



	/**
	 * Fetches the profile for access_token and openid, then switches to the UI thread for storage
	 * and the HYSDK_Lite login; unlike the token step, every failure here reports onLoginFailed.
	 */
	private void getNameAndIcon(String access_token,String openid,final String tokenInfo,final String tokenKey){
		Log.d("SDKPlatfrom", "reques COde"+Code);
			String strUrl = "https://api.weixin.qq.com/sns/userinfo?access_token="+access_token+"&openid="+openid;
			URL url = null;
			try {
				url = new URL(strUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(5000);
				InputStream in = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder response = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
				reader.close();
				urlConnection.disconnect();
				try {
					final JSONObject jaObject = new JSONObject(response.toString());
					// getString throws for any missing key, so a profile without unionid, for
					// example, ends in the JSONException branch below.
					final String nickName =jaObject.getString("nickname");
					String sex =jaObject.getString("sex");
					String province = jaObject.getString("province");
					String city = jaObject.getString("city");
					final String headImgUrl = jaObject.getString("headimgurl");
					final String unionid = jaObject.getString("unionid");
					Log.d("SDKPlatfrom", "nickname"+jaObject.getString("nickname"));
					Log.d("微信登录",response.toString());
					final String defDate = "";
					// The unionid becomes uid, pt_id is fixed at 20, year, token and expire are
					// empty, and device, network and push registration details come from the host
					// and application; the record is passed to userLogin only after HYSDK_Lite
					// reports success.
					final JsonObject userInfo = new JsonObject();
					userInfo.addProperty("uid",unionid);
					userInfo.addProperty("uname",nickName);
					userInfo.addProperty("pt_id",20);
					userInfo.addProperty("icon",headImgUrl);
					userInfo.addProperty("brand", android.os.Build.BRAND);
					userInfo.addProperty("model",android.os.Build.MODEL);
					userInfo.addProperty("version", Build.VERSION.RELEASE);
					userInfo.addProperty("device_id",Util.getIMEI(hostActivity));
					userInfo.addProperty("devid",Util.getMac(hostActivity));
					userInfo.addProperty("sex",sex);
					userInfo.addProperty("province",province);
					userInfo.addProperty("city",city);
					userInfo.addProperty("year",defDate);
					userInfo.addProperty("type","wx");
					userInfo.addProperty("tokenInfo",tokenInfo);
					userInfo.addProperty("tokenKey",tokenKey);
					userInfo.addProperty("token","");
					userInfo.addProperty("expire","");
					userInfo.addProperty("carrier",Util.getOperator(MyApplication.getApp()));
					userInfo.addProperty("network",Util.getNetworkTypeName(MyApplication.getApp()));
					userInfo.addProperty("clientIp",Util.getLocalIpAddress(MyApplication.getApp()));
					userInfo.addProperty("notiToken", JPushInterface.getRegistrationID(hostActivity));

					// The profile is stored under gameData before the login call, so it is kept
					// even if that login fails.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Util.saveDataToSp(hostActivity,"hyOrginType", "weixin", "gameData");
							Util.saveDataToSp(hostActivity,"hyUsername",unionid,"gameData");
							Util.saveDataToSp(hostActivity,"hyNickname",nickName,"gameData");
							Util.saveDataToSp(hostActivity,"hyLoginParams",jaObject.toString(),"gameData");

							HYSDK_Lite.thirdPartyLogin(hostActivity,"weixin", unionid, nickName, jaObject.toString(),
									new LoginCallback() {
										@Override
										public void onLoginSuccess(String loginInfo) {
											LLog.d("WXEntryActivity", "onLoginSuccess"+loginInfo);
											// Any failure in userLogin or in reading id from
											// loginInfo is swallowed, so hy_id is saved only when
											// both succeed and no failure callback is made.
											try {
												hostActivity.userLogin(userInfo.toString());
												JSONObject data = new JSONObject(loginInfo.toString());
												String hyId = data.getString("id");
												Util.saveDataToSp(hostActivity,"hy_id",hyId,"gameData");
											} catch (Throwable tr) {
												return;
											}
										}

										@Override
										public void onLoginError(String loginErrorInfo) {
											LLog.e("WXEntryActivity", "onLoginError"+loginErrorInfo);
											// A login rejected by HYSDK_Lite is reported like a
											// network failure and posted to the monitor with the
											// error text.
											hostActivity.ExtenrnalCall("onLoginFailed","");
											MonitorHelper.postToMonitorWithMsgStr(MonitorHelper.ID_LOGINFAIL_WX_2, "","WXSdkFail1-onLoginError-hy", loginErrorInfo);
										}
									});
						}
					});
				} catch (JSONException e) {
					Log.d("SDKPlatfrom", "JsonCOdeErr");
					hostActivity.ExtenrnalCall("onLoginFailed","");

				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				hostActivity.ExtenrnalCall("onLoginFailed","");
			} catch (ProtocolException e) {
				e.printStackTrace();
				hostActivity.ExtenrnalCall("onLoginFailed","");
			} catch (IOException e) {
				e.printStackTrace();
				hostActivity.ExtenrnalCall("onLoginFailed","");
			}



	}
}

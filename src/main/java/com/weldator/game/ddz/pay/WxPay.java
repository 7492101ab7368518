/*
 * Runs a WeChat payment in two background steps. startPay stores the order fields and starts
 * PrePayTask, which posts them as a form body to the server's prepay endpoint. The JSON reply goes
 * to WxPayTask, which turns it into a PayReq and hands it to the WeChat API. getInstance must run
 * first, because it sets the context and the IWXAPI used later. The static isPaying flag blocks
 * overlapping payments, and payState records how the last attempt ended.
 */
package com.weldator.game.ddz.pay;

import android.content.Context;
import android.os.AsyncTask;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.weldator.game.config.Config;
import com.weldator.game.net.AppUtil;
import com.weldator.game.ddz.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class WxPay {

	/**
	 * Set to -1 when a new payment starts, 3 when sendReq fails, 4 when the reply's appid differs
	 * from the configured one, and 5 once the request reaches WeChat.
	 */
	public static int payState = -1;
	/**
	 * Set when a prepay request begins and cleared on each failure path; it stays set after a
	 * successful sendReq.
	 */
	public static boolean isPaying = false;
	
	private static WxPay instance = null;
	private static Context context = null;
	private static IWXAPI wxApi = null; 
	
	/**
	 * Shared form body, emptied and rebuilt on each prepay request.
	 */
	private static StringBuffer mPostData = new StringBuffer();
	private static final String mPrePayURL = "http://"+Config.serverHost+":"+Config.serverPort+"/wxpay/genprepayid/";

	private static Map mapPostParams = new HashMap();
	private WxPay() {}
	/**
	 * The instance is created once, but every call replaces the stored context and recreates the
	 * IWXAPI.
	 */
	public static WxPay getInstance(Context context){
		if (null==instance) { 
			instance = new WxPay();		
		}
		WxPay.context = context;
		wxApi =  WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		return instance;
	}
	
	public static String getAppId(){
		return "YOUR_WECHAT_APP_ID";
	}
	
	private final class PrePayTask extends AsyncTask {

		String json;
		/**
		 * Runs on the UI thread after the post: a reply starts WxPayTask, while no reply ends the
		 * payment and reports result 1.
		 */
		private Void handlePreResult(){
			if(json!=null) {
				new WxPayTask().execute(new String[]{json});
				json = null;
				return null;
			}else {
				isPaying = false;
				MainActivity.showWeixinPayResult(1);
				json =null;
				return null;
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			
			// A second request while one is running does nothing here and leaves json null.
			if(isPaying){
				return null;
			}
			AppUtil.logDebug();
			isPaying = true;
			payState = -1;
			
			mPostData.delete(0, mPostData.length());
			mPostData.append("body=");
			// Each map key read here must be present, or the cast and trim throw.
			mPostData.append(((String)mapPostParams.get("payname")).trim());
			mPostData.append("&out_trade_no=");
			mPostData.append(((String)mapPostParams.get("exorderno")).trim());
			mPostData.append("&total_fee=");
			// Price is read as a decimal amount and sent in hundredths, rounded, so "12.5" becomes
			// 1250.
			int totalFee = (int) Math.round(Double.valueOf(((String)mapPostParams.get("price")).trim())*100);
			AppUtil.logDebug();
			mPostData.append(totalFee);
			mPostData.append("&spbill_create_ip=");
			mPostData.append(((String)mapPostParams.get("ip")).trim());
			mPostData.append("&device_info=");
			mPostData.append(((String)mapPostParams.get("deviceInfo")).trim());
			mPostData.append("&platform=");
			mPostData.append(((String)mapPostParams.get("platform")).trim());
			mPostData.append("&channel_code=");
			mPostData.append(((String)mapPostParams.get("channel")).trim());
			
			AppUtil.logDebug();
			json = postRequest(mPostData.toString(), mPrePayURL);
			return null;
		}
		
		
		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);
			AppUtil.logDebug();
			handlePreResult();
		}
	}
	
	/**
	 * Returns the response body decoded with the platform default charset, or null when httpPost
	 * yields no bytes.
	 */
	public static String postRequest(String postData, String postURL)
    {
        String readContent = null;
        AppUtil.logDebug();
        byte[] datas = AppUtil.httpPost(postURL, postData);
       	if (datas != null) {
       		AppUtil.logInfo();
    		readContent = new String(datas);
        }
        return readContent;
    }
	
	/**
     * the WX SDK support state
     * state 0: wxpay support
     * state 1: installed version can't support wxpay
     * state 2: not installed
     * -1: a payment is in progress
     */
	public static int checkWxPaySupport(){
		// wxApi is set by getInstance, so that call must come first.
		if (!isPaying) {
			int support = wxApi.getWXAppSupportAPI();
			AppUtil.logDebug();
			AppUtil.logDebug();
			if(support == 0){	
				AppUtil.logDebug();
				return 2;
			}
			// minimum supported WeChat API level
			if (support >= Build.PAY_SUPPORTED_SDK_INT) {
				AppUtil.logDebug();
				return 0;
			} else{
				AppUtil.logDebug();
				return 1;
			}
		}
		return -1;
	}
	
	private final class WxPayTask extends AsyncTask{

		private Void handleWxPayResult(String... strings){
			AppUtil.logDebug();
			String json = strings[0];
			if(json!=null){
				try {
					
					JSONObject resultunifiedorder = new JSONObject(json);				
					// Only a returncode of "success" builds a request; any other value ends the
					// payment with result 1.
					if("success".equals(resultunifiedorder.getString("returncode"))){
						
						AppUtil.logDebug();
						PayReq req = new PayReq();
						// A missing field is only printed, and the fields after it stay unset.
						try {
							req.appId = resultunifiedorder.getString("appid");
							req.partnerId = resultunifiedorder.getString("partnerid");
							req.prepayId = resultunifiedorder.getString("prepayid");
							req.nonceStr = resultunifiedorder.getString("noncestr");
							req.timeStamp = resultunifiedorder.getString("timestamp");
							req.packageValue = resultunifiedorder.getString("package");
							req.sign = resultunifiedorder.getString("sign");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The reply's appid must match the id the API was created with; otherwise
						// payState becomes 4.
						if("YOUR_WECHAT_APP_ID".equals(req.appId)){
							boolean wxpayorder = wxApi.sendReq(req);
							AppUtil.logDebug();
							if(!wxpayorder){
								isPaying = false;
								payState = 3;
								MainActivity.showWeixinPayResult(1);
								return null;
							}
							payState = 5;
							return null;
						}else{
							isPaying = false;
							payState = 4;
							MainActivity.showWeixinPayResult(1);
							return null;
						}		
					}else{
						AppUtil.logDebug();
						isPaying = false;
						MainActivity.showWeixinPayResult(1);
						return null;
					}			
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Reached when the reply is null or is not valid JSON.
			isPaying = false;
			MainActivity.showWeixinPayResult(1);
			return null;
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			return handleWxPayResult((String [])params);
		}
	}

	/**
	 * The caller's map becomes the stored map and gets platform and channel added to it; the
	 * channel lookup needs the context set by getInstance.
	 */
	public final void startPay(Map params){		
    	mapPostParams.clear();
    	mapPostParams = params;
    	params.put("platform", "android");
    	String channel = AppUtil.getChannel(context);
    	mapPostParams.put("channel", channel);
    	new PrePayTask().execute();
	}
	

}

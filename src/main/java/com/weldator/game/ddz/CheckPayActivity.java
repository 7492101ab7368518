/*
 * Payment-method chooser. onCreate copies the launching intent's extras into the static payArgs
 * and builds four [channelIndex, drawable] entries (sms 0, alipay 1, unionpay 2, weixin 3). It
 * intersects the requested "paylist" with the channels AppUtil.getPayChannels reports and shows
 * the matching icons in a grid. The first tap per screen calls startPayChannel, which either calls
 * PayBridge with sms or alipay arguments and a 60-second timeout message, or starts a thread
 * running UnionPayTask or WeixinPayTask. The static helpers createOrder and payWeixin read the
 * same static payArgs, activity and handler, so they depend on onCreate having run.
 */
package com.weldator.game.ddz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.weldator.game.net.AppUtil;
import com.weldator.game.config.Config;
import com.weldator.game.pay.PayBridge;
import com.weldator.game.ddz.yiliantools.UpPay;
import com.weldator.game.ddz.yiliantools.XmlTool;
import com.payeco.android.plugin.PayecoPluginLoadingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付方式选择界面
 */
public class CheckPayActivity extends Activity {

	/**
	 * Read from the extras in onCreate; getInt yields 0 when a key is absent.
	 */
	static int clickEnableFunctionId = 0;
	static int failedFunctionId = 0;
	/**
	 * Built once at class load from Config; createOrderUrl appends the order path to it.
	 */
	public static String baseUrl = "http://" + Config.serverHost
			+ ":" + Config.serverPort;
	public static String createOrderUrl = CheckPayActivity.baseUrl
			+ "/xpay/create_payeco_order/";
	/**
	 * Set to a PayHandler at the end of onCreate; startPayChannel and createOrder post to it.
	 */
	static Handler handler = null;
	private static String payList = null;
	/**
	 * payItems holds the chosen [channelIndex, drawableId] entries in display order; payIconLists
	 * holds all four entries, positioned by channel index.
	 */
	public static ArrayList payItems = null;
	public static ArrayList payIconLists = null;
	public static ArrayList smsItem = null;
	public static ArrayList alipayItem = null;
	public static ArrayList unionpayItem = null;
	public static ArrayList weixinItem = null;
	static Activity activity;
	private GridView payGridView;
	private TextView serviceNumText;
	/**
	 * Stops a second tap from starting a second payment; reset to false in each onCreate and set
	 * true on the first tap.
	 */
	private static boolean itemClicked = false;
	private TextView goldText;
	private TextView moneyText;
	static String defaultChannel = "0001";
	static Bundle payArgs;
	private static UpPay upPay = null;
	private static int staticWaresId;

	/**
	 * convertStrToArray
	 * 
	 * @param str
	 * @return ArrayList
	 */
	private static ArrayList convertStrToArray(String str) {

		// Keeps the requested codes, in request order, that also appear in the local list. It then
		// maps each kept code to an icon index: 13 and 14 become 2, 52 becomes 3, and any other
		// code is used as the index directly. Example: request "14,1,52" with local "1,14,52"
		// appends entries 2, 1 and 3. A kept code outside 0–3, 13, 14 and 52 makes
		// payIconLists.get throw. Results are appended to the static payItems, which is also
		// returned.
		String payChannel = AppUtil.getPayChannels();
		// 请求的支付方式
		String[] strArray = splitList(str);
		// 本地支持的支付方式
		String[] strArrayAll = splitList(payChannel);
		int arrayLength = strArrayAll.length;
		ArrayList responseArray = new ArrayList();
		for (int i = 0; i < arrayLength; i++) {
			responseArray.add(strArrayAll[i]);
		}

		// 两者的交集
		ArrayList tempArray = new ArrayList();
		for (int i = 0; i < strArray.length; i++) {
			if (responseArray.indexOf(strArray[i]) != -1) {
				tempArray.add(strArray[i]);
			}
		}
		// 映射为图标列表中的下标
		for (int i = 0; i < tempArray.size(); i++) {
			int index = Integer.parseInt(tempArray.get(i).toString());
			if (index == 14 || index == 13) {
				index = 2;
			} else if (index == 52) {
				index = 3;
			}
			payItems.add(payIconLists.get(index));
		}
		AppUtil.logDebug();

		return payItems;

	}

	public static void payWeixin() {
		// Passes price, name and exorderno from payArgs to MainActivity.WeixinPayAction, with name
		// sent under the key payname.
		AppUtil.logDebug();
		final Map<String, String> params = new HashMap<String, String>();
		params.put("price", payArgs.getString("price"));
		params.put("payname", payArgs.getString("name"));
		params.put("exorderno", payArgs.getString("exorderno"));
		MainActivity.WeixinPayAction(params);
	}

	public static void createOrder() {
		// Requests the server order for payArgs' exorderno. With no response it broadcasts
		// payfail. If the JSON reply has error_code, it broadcasts paypadclose, posts
		// error_message to the handler as MSG_SERVER_MESSAGE and finishes the activity. Otherwise
		// it copies the merchant fields into an UpPay, serializes it to XML and starts the payment
		// plugin's loading activity with it.
		Intent resultIntent = null;
		String order_id = payArgs.getString("exorderno");
		String orderUrl = createOrderUrl + "?order_id=" + order_id
				+ "&version=2.0.0";
		final byte[] response = AppUtil.httpGet(orderUrl, false);
		resultIntent = new Intent();
		final HashMap<String, String> result = new HashMap<String, String>();
		if (response == null) {

			resultIntent.setAction("com.weldator.game.ddz.payfail");
			activity.sendBroadcast(resultIntent);
		} else {
			// Decoded with the platform default charset.
			final String tempStr = new String(response);
			AppUtil.logDebug();
			try {
				final JSONObject json = new JSONObject(tempStr);
				result.put("merchantOrderId",
						AppUtil.getJsonString(json, "merchantOrderId"));
				result.put("merchantOrderTime",
						AppUtil.getJsonString(json, "merchantOrderTime"));
				result.put("transTimeout", AppUtil.getJsonString(json, "transTimeout"));
				result.put("merchantName", AppUtil.getJsonString(json, "merchantName"));
				result.put("backEndUrl", AppUtil.getJsonString(json, "backEndUrl"));
				result.put("merchantOrderDesc",
						AppUtil.getJsonString(json, "merchantOrderDesc"));
				result.put("merchantId", AppUtil.getJsonString(json, "merchantId"));
				result.put("merchantOrderAmt",
						AppUtil.getJsonString(json, "merchantOrderAmt"));
				result.put("sign", AppUtil.getJsonString(json, "sign"));
				result.put("merchantPublicCert",
						AppUtil.getJsonString(json, "merchantPublicCert"));
				if (json.has("error_code")) {
					result.put("error_code", AppUtil.getJsonString(json, "error_code"));
					result.put("error_message",
							AppUtil.getJsonString(json, "error_message"));
				}
			} catch (final JSONException e) {
				e.printStackTrace();
			}
			final String errorCode = result.get("error_code");
			final String errorMsg = result.get("error_message");
			// The presence of error_code, not its value, selects the error branch.
			if (errorCode != null) {
				resultIntent = new Intent();
				resultIntent.setAction("com.weldator.game.ddz.paypadclose");
				activity.sendBroadcast(resultIntent);

				final Message messageinfo = new Message();
				messageinfo.what = MainActivity.MSG_SERVER_MESSAGE;
				messageinfo.obj = errorMsg;
				handler.sendMessage(messageinfo);
				activity.finish();
			} else {
				final Intent intent = new Intent(activity,
						PayecoPluginLoadingActivity.class);

				upPay = new UpPay();
				upPay.setApplication("UpPay.Req");
				upPay.setVersion("1.2.0");
				upPay.setMerchantId(result.get("merchantId"));
				upPay.setMerchantOrderId(result.get("merchantOrderId"));
				upPay.setMerchantOrderTime(result.get("merchantOrderTime"));
				upPay.setMerchantOrderAmt(result.get("merchantOrderAmt"));
				upPay.setMerchantOrderDesc(result.get("merchantOrderDesc"));
				upPay.setMerchantName(result.get("merchantName"));
				upPay.setMerchantPublicCert(result.get("merchantPublicCert"));
				upPay.setTransTimeout(result.get("transTimeout"));
				upPay.setSign(result.get("sign"));

				final String upPayReq = XmlTool.objectToXml(upPay);
				AppUtil.logVerbose();

				// The plugin receives the XML request under "upPay.Req", the broadcast action it
				// should report through, and a fixed Environment value.
				intent.putExtra("upPay.Req", upPayReq);
				intent.putExtra("Broadcast", "com.payeco.broadcast");
				intent.putExtra("Environment", "01");
				activity.startActivity(intent);
			}
		}
	}

	private static String[] splitList(String list) {
		if (list == "") {
			return new String[0];
		}
		// String.split drops trailing empty fields, so "1,2," yields two entries.
		return list.split(",");
	}

	private void setupPayGrid() {
		// Each cell shows element 1 (the drawable) of a payItems entry. The click listener reads
		// element 0 back by position, so grid order must match payItems order. With empty
		// payItems, no adapter or listener is attached.
		final ArrayList data = new ArrayList();
		if (payItems.isEmpty()) {
			return;
		}
		for (int i = 0; i < payItems.size(); i++) {
			final Map<String, Object> item = new HashMap<String, Object>();
			item.put("ItemImage", ((ArrayList) payItems.get(i)).get(1));
			data.add(item);
		}
		final SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.pay_item, new String[] { "ItemImage" },
				new int[] { R.id.ItemImage });

		payGridView.setAdapter(adapter);
		payGridView.setOnItemClickListener(new PayItemClickListener());
	}

	/**
	 * Pay_Item响应事件类
	 */
	final class PayItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public final void onItemClick(AdapterView parent, View view,
				int position, long id) {
			// itemClicked is static and set before dispatch, so only the first tap after onCreate
			// starts a payment, even if that payment then fails.
			if (!itemClicked) {
				itemClicked = true;
				ArrayList item = (ArrayList) payItems.get(position);
				int index = (Integer) item.get(0);
				CheckPayActivity.this.startPayChannel(index);
			}
		}
	}

	public final void startPayChannel(int index) {
		// The index is element 0 of the tapped entry. Cases 0 and 1 copy the same payArgs fields
		// plus a forcetype, re-arm a single MSG_PAY_TIMEOUT 60000 ms out and call PayBridge. Only
		// case 0 finishes the activity afterwards. Cases 2 and 3 run their task on a new thread.
		// Any other index does nothing.
		switch (index) {
		case 0:
			// sms pay
			Map<String, String> smsArgs = new HashMap<String, String>();
			try {
				staticWaresId = payArgs.getInt("static_waresid");
				smsArgs.put("price", payArgs.getString("price"));
				smsArgs.put("chargepointid",
						payArgs.getString("chargepointid"));
				smsArgs.put("userid", payArgs.getString("userid"));
				// Concatenating with "" turns a missing waresid into the string "null".
				smsArgs.put("waresid", (payArgs.getString("waresid")) + "");
				smsArgs.put("exorderno", payArgs.getString("exorderno"));
				smsArgs.put("channel", payArgs.getString("channel"));
				smsArgs.put("name", payArgs.getString("name"));
				smsArgs.put("transid", payArgs.getString("transid"));
				smsArgs.put("forcetype", "sms");
				PayLogHandler logHandler = new PayLogHandler();
				PayResultCallback callback = new PayResultCallback("sms");
				// Removing before sending leaves at most one pending timeout, so a repeated call
				// restarts the 60-second window instead of adding a second one.
				handler.removeMessages(MainActivity.MSG_PAY_TIMEOUT);
				handler.sendEmptyMessageDelayed(MainActivity.MSG_PAY_TIMEOUT, 60 * 1000);
				PayBridge.invoke("startPay", activity, smsArgs,
						logHandler, callback);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs whether or not the PayBridge call threw.
			activity.finish();
			break;
		case 1:
			// alipay
			Map<String, String> alipayArgs = new HashMap<String, String>();
			try {
				staticWaresId = payArgs.getInt("static_waresid");
				alipayArgs.put("price", payArgs.getString("price"));
				alipayArgs.put("chargepointid",
						payArgs.getString("chargepointid"));
				alipayArgs.put("userid", payArgs.getString("userid"));
				alipayArgs.put("waresid", (payArgs.getString("waresid")) + "");
				alipayArgs.put("exorderno", payArgs.getString("exorderno"));
				alipayArgs.put("channel", payArgs.getString("channel"));
				alipayArgs.put("name", payArgs.getString("name"));
				alipayArgs.put("transid", payArgs.getString("transid"));
				alipayArgs.put("forcetype", "alipay");
				AlipayLogHandler alipayLogHandler = new AlipayLogHandler();
				AlipayResultCallback alipayResultCallback = new AlipayResultCallback(
						"alipay");
				handler.removeMessages(MainActivity.MSG_PAY_TIMEOUT);
				handler.sendEmptyMessageDelayed(MainActivity.MSG_PAY_TIMEOUT, 60 * 1000);
				PayBridge.invoke("startPay", activity, alipayArgs,
						alipayLogHandler, alipayResultCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:

			// unionpay
			new Thread(new UnionPayTask(this)).start();

			break;
		case 3:
			// weixin pay
			new Thread(new WeixinPayTask(this)).start();

			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {

		// super finishes the activity; the paypadclose broadcast then reports the closed pad, the
		// same action createOrder sends on a server error.
		super.onBackPressed();
		AppUtil.logDebug();
		Intent intent = new Intent();
		intent.setAction("com.weldator.game.ddz.paypadclose");
		sendBroadcast(intent);

	}

	/** 生命周期函数：初始化 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Static and overwritten on each create, so the static helpers act on the most recent
		// instance.
		activity = this;

		setContentView(R.layout.thirdpay_choose);

		final Button backButton = (Button) findViewById(R.id.btn_bank_back);

		goldText = (TextView) findViewById(R.id.selectgoldTextView);

		moneyText = (TextView) findViewById(R.id.selectmoneyTextView);
		serviceNumText = (TextView) findViewById(R.id.service_num);

		payGridView = (GridView) findViewById(R.id.thirdpay_gridview);
		Intent i = getIntent();
		// The intent must carry extras: payArgs is dereferenced in the log call straight after.
		payArgs = i.getExtras();
		Log.d("CheckpayActivity", "CheckpayActivity onCreate getbundledata:"
				+ "paylist=" + payArgs.getString("paylist") + ","
				+ "price:" + payArgs.getString("price") + ","
				+ "name:" + payArgs.getString("name"));
		payList = payArgs.getString("paylist");
		clickEnableFunctionId = payArgs.getInt("mLuaFunctionIdClickEnable");
		failedFunctionId = payArgs.getInt("mLuaFunctionIdFAILED");
		// Rebuilt on every create; each entry's position in payIconLists must equal its element 0,
		// because convertStrToArray looks entries up by that index.
		payIconLists = new ArrayList();
		payItems = new ArrayList();
		smsItem = new ArrayList();
		alipayItem = new ArrayList();
		unionpayItem = new ArrayList();
		weixinItem = new ArrayList();
		smsItem.add(0);
		smsItem.add(R.drawable.smspay);
		alipayItem.add(1);
		alipayItem.add(R.drawable.alipay);
		unionpayItem.add(2);
		unionpayItem.add(R.drawable.unionpay);
		weixinItem.add(3);
		weixinItem.add(R.drawable.weixin);
		payIconLists.add(smsItem);
		payIconLists.add(alipayItem);
		payIconLists.add(unionpayItem);
		payIconLists.add(weixinItem);
		moneyText.setText(payArgs.getString("price") + "元");
		goldText.setText(payArgs.getString("name"));
		serviceNumText.setText((String) payArgs.get("Service_Number"));
		serviceNumText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Must run after the lists are rebuilt and before setupPayGrid, which reads the payItems
		// it fills.
		convertStrToArray(payList);
		setupPayGrid();
		// 按钮响应
		itemClicked = false;

		serviceNumText.setOnClickListener(new CallServiceClickListener(this));
		backButton.setOnClickListener(new CloseClickListener(this));
		// Assigned after the listeners are attached; taps are handled on the main thread only
		// after onCreate returns, so they see this instance's handler.
		CheckPayActivity.handler = new PayHandler(this);
	}

	@Override
	protected void onDestroy() {

		AppUtil.logDebug();
		super.onDestroy();
	}

}

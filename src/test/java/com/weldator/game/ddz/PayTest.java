/*
 * Tests the pay flow that Lua starts with MainActivity.startPay. startPay opens the
 * CheckPayActivity pad from a JSON order. Each pay type chosen in the pad's grid is followed
 * through PayEntry, the GameServer order requests, the plug-in activity or WxPay, to the Lua
 * callbacks. Callback 7 is the click-enable id and callback 8 the failure id: an attempt calls 7
 * with "" and then, on failure, calls 8 with a reason, releasing each. Static pay state and
 * PayEntry's recorded order and paid answer are reset after each test.
 */
package com.weldator.game.ddz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.payeco.android.plugin.PayecoPluginLoadingActivity;
import com.skymobi.pay.sdk.PayEntry;
import com.weldator.game.TestSupport;
import com.weldator.game.ddz.pay.WxPay;
import com.weldator.game.net.AppUtil;
import com.weldator.game.net.DeviceInfo;

import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends TestSupport {
	MainActivity main;
	/**
	 * The price string sent in startPay. The pad shows it with 元 appended, and one test changes it
	 * to check fee rounding.
	 */
	String price = "6";

	@Before
	public void start() throws Exception {
		respond("update/check", "[]");
		main = startApp();
	}

	@After
	public void reset() {
		MainActivity.mToken = "";
		AppUtil.sessionCookie = null;
		WxPay.isPaying = false;
		WxPay.payState = -1;
		MainActivity.mLuaFunctionIdClickEnable = MainActivity.mLuaFunctionIdFAILED = -1;
		PayEntry.lastOrder = null;
		PayEntry.answerPaidForTest(false);
	}

	/** Lua's startPay with this paylist; the host starts the pad it asks for. */
	CheckPayActivity pad(String paylist) {
		MainActivity.startPay("{\"paylist\":\"" + paylist + "\",\"price\":\"" + price + "\",\"name\":\"600金币\","
				+ "\"exorderno\":\"ORD1\",\"Service_Number\":\"400-800-1234\",\"static_waresid\":3,"
				+ "\"chargepointid\":\"cp6\",\"userid\":\"u1\",\"waresid\":\"w6\",\"channel\":\"ch1\","
				+ "\"transid\":\"T1\"}", 7, 8);
		// startPay starts the pad from the main activity; the recorded intent, which carries the
		// order, is used to build it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(CheckPayActivity.class, intent).setup().get();
	}

	static List<String> pay() {
		// The launch's onUpdateRes call may land in the list at any time, so it is filtered out
		// before pay calls are counted.
		return lua().stream().filter(c -> !c.contains("onUpdateRes")).collect(Collectors.toList());
	}

	/** Clicks re-enabled, then the failed callback gets the result; both released. */
	static List<String> failed(String result) {
		return Arrays.asList("Lua <- callLuaFunctionWithString(7, \"\")", "Lua <- releaseLuaFunction(7)",
				"Lua <- callLuaFunctionWithString(8, \"" + result + "\")", "Lua <- releaseLuaFunction(8)");
	}

	static void tap(CheckPayActivity pad, int position) {
		// position counts grid cells, not paylist codes.
		shadowOf((GridView) pad.findViewById(R.id.thirdpay_gridview)).performItemClick(position);
	}

	@Test
	public void padShowsOrderDialsAndCloses() {
		// Five codes yield four icons, in code order, so one code adds no cell.
		CheckPayActivity pad = pad("0,1,14,52,99");
		assertEquals("600金币", ((TextView) pad.findViewById(R.id.selectgoldTextView)).getText().toString());
		assertEquals("6元", ((TextView) pad.findViewById(R.id.selectmoneyTextView)).getText().toString());
		GridView grid = pad.findViewById(R.id.thirdpay_gridview);
		List<Object> icons = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			icons.add(((Map) grid.getAdapter().getItem(i)).get("ItemImage"));
		}
		assertEquals(Arrays.asList(R.drawable.smspay, R.drawable.alipay, R.drawable.unionpay,
				R.drawable.weixin), icons);

		TextView service = pad.findViewById(R.id.service_num);
		// The service number is drawn underlined and taps to an ACTION_DIAL intent with the tel:
		// form of Service_Number.
		assertTrue((service.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		service.performClick();
		Intent dial = shadowOf(pad).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-800-1234", dial.getDataString());

		// Back closes the pad and only re-enables clicks: callback 7 is called and released, and
		// the failure callback is not used.
		pad.findViewById(R.id.btn_bank_back).performClick();
		assertTrue(pad.isFinishing());
		waitFor("clicks re-enabled", () -> pay().size() == 2);
		assertEquals(failed("").subList(0, 2), pay());

		// an empty list opens the pad with no icons; back still re-enables clicks
		Cocos2dxLuaJavaBridge.calls.clear();
		pad = pad("");
		// An empty paylist leaves the grid with no adapter at all.
		assertNull(((GridView) pad.findViewById(R.id.thirdpay_gridview)).getAdapter());
		pad.findViewById(R.id.btn_bank_back).performClick();
		waitFor("clicks re-enabled", () -> pay().size() == 2);
	}

	@Test
	public void smsAndAlipayReachSdkAndLua() {
		CheckPayActivity pad = pad("0,1");
		tap(pad, 0);
		Map<String, String> order = new HashMap<>();
		// Key/value pairs that PayEntry must receive: the startPay fields plus forcetype for the
		// chosen cell. Service_Number and static_waresid are not included.
		String[] kv = { "price", "6", "chargepointid", "cp6", "userid", "u1", "waresid", "w6",
				"exorderno", "ORD1", "channel", "ch1", "name", "600金币", "transid", "T1", "forcetype", "sms" };
		for (int i = 0; i < kv.length; i += 2) {
			order.put(kv[i], kv[i + 1]);
		}
		assertEquals(order, PayEntry.lastOrder);
		assertTrue(pad.isFinishing());
		assertTrue(CheckPayActivity.handler.hasMessages(20));
		// the answer cancels the 60 s time-out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(failed("sms_failed"), pay());

		Cocos2dxLuaJavaBridge.calls.clear();
		tap(pad("0,1"), 1);
		assertEquals("alipay", PayEntry.lastOrder.get("forcetype"));
		waitFor("alipay result", () -> pay().size() == 4);
		assertEquals(failed("alipay_failed"), pay());

		// no answer in 60 s (the stand-in always answers, so the test fires the pad's time-out 20)
		Cocos2dxLuaJavaBridge.calls.clear();
		pad("0");
		// The pad was not tapped, so message 20 alone decides the result.
		CheckPayActivity.handler.sendEmptyMessage(20);
		waitFor("time-out", () -> pay().size() == 4);
		assertEquals(failed("timeout_failed"), pay());

		// a paid answer (only this test's call makes the stand-in say so) only re-enables clicks
		Cocos2dxLuaJavaBridge.calls.clear();
		// PayEntry now answers paid. Success calls only callback 7, and the 61 s advance shows
		// that no time-out result follows.
		PayEntry.answerPaidForTest(true);
		tap(pad("0"), 0);
		waitFor("paid", () -> pay().size() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(failed("").subList(0, 2), pay());
	}

	@Test
	public void unionPayOpensPluginWhoseAnswerReachesLua() throws Exception {
		// The order fields are copied into the plug-in request; the sign contains + = and & to
		// check that & is XML-escaped.
		respond("xpay/create_payeco_order", "{\"merchantId\":\"M1\",\"merchantOrderId\":\"ORD1\","
				+ "\"merchantOrderAmt\":\"600\",\"sign\":\"a+b=&c\"}");
		CheckPayActivity pad = pad("13");
		tap(pad, 0);
		waitFor("the plug-in", () -> shadowOf(pad).peekNextStartedActivity() != null);
		// The pad requests an order for exorderno ORD1 at version 2.0.0 before starting the
		// plug-in.
		assertTrue(serverGot("GET /xpay/create_payeco_order/ ?order_id=ORD1&version=2.0.0"));
		Intent plugin = shadowOf(pad).getNextStartedActivity();
		String req = plugin.getStringExtra("upPay.Req");
		for (String part : new String[] { "<UpPay><Application>UpPay.Req</Application><Version>1.2.0</Version>",
				"<MerchantId>M1</MerchantId>", "<MerchantOrderAmt>600</MerchantOrderAmt>", "<Sign>a+b=&amp;c</Sign>" }) {
			assertTrue(req, req.contains(part));
		}
		assertEquals("com.payeco.broadcast", plugin.getStringExtra("Broadcast"));
		// Launching the plug-in activity with its intent makes it answer. The third recorded call,
		// the failure callback, must carry RespCode 9999.
		Robolectric.buildActivity(PayecoPluginLoadingActivity.class, plugin).setup();
		waitFor("the plug-in's answer", () -> pay().size() == 4);
		assertTrue(pay().get(2).contains("<RespCode>9999</RespCode>"));
	}

	@Test
	public void unionPayOrderErrorsAndNoAnswer() throws Exception {
		// An error_code answer makes the pad show error_message, close and re-enable clicks
		// without the failure callback; confirming the dialog then ends the login.
		respond("xpay/create_payeco_order", "{\"error_code\":\"3\",\"error_message\":\"订单已过期\"}");
		// Token and cookie are set so the test can see the dialog's confirm clear them.
		MainActivity.mToken = "token=abc";
		AppUtil.sessionCookie = "sessionid=s1";
		CheckPayActivity pad = pad("13");
		tap(pad, 0);
		waitFor("the server's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& pad.isFinishing() && pay().size() == 2);
		assertEquals(failed("").subList(0, 2), pay());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("订单已过期", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("login ended", () -> luaGot("onLoginErrorOrCancelAuth"));
		assertEquals("", MainActivity.mToken);
		assertNull(AppUtil.sessionCookie);
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
				.anyMatch(l -> l.msg.contains("show_server_message")));

		// With no canned order the request fails and the failure callback gets "failed".
		new java.io.File(responses, "xpay/create_payeco_order").delete();
		Cocos2dxLuaJavaBridge.calls.clear();
		tap(pad("13"), 0);
		waitFor("payfail", () -> pay().size() == 4);
		assertEquals(failed("failed"), pay());
	}

	@Test
	public void weixinPayPostsOrderAndReportsNotInstalled() throws Exception {
		// A successful prepay answer. In this environment the pay still ends with result "1" and
		// payState 3, and checkWxPaySupport returns 2.
		respond("wxpay/genprepayid", "{\"returncode\":\"success\",\"appid\":\"YOUR_WECHAT_APP_ID\","
				+ "\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\",\"timestamp\":\"1\","
				+ "\"package\":\"Sign=WXPay\",\"sign\":\"s\"}");
		tap(pad("52"), 0);
		waitFor("WeChat's result", () -> pay().size() == 4);
		assertEquals(failed("1"), pay());
		// The order is posted with the fee in hundredths (price 6 becomes 600), the device's IP
		// and info, platform and channel code.
		assertTrue(serverGot("POST /wxpay/genprepayid/ ? body=body=600金币&out_trade_no=ORD1&total_fee=600"
				+ "&spbill_create_ip=" + DeviceInfo.getLocalIpAddress() + "&device_info="
				+ DeviceInfo.getDeviceInfo(main) + "&platform=android&channel_code=ddz_default"));
		assertEquals(3, WxPay.payState);
		assertEquals(2, WxPay.checkWxPaySupport());

		// no answer from the server; the fee is rounded to the fen
		new java.io.File(responses, "wxpay/genprepayid").delete();
		Cocos2dxLuaJavaBridge.calls.clear();
		// 19.99 times 100 is 1998.9999999999998 as a double, so total_fee 1999 below shows the fee
		// is rounded, not truncated to 1998.
		price = "19.99";
		tap(pad("52"), 0);
		waitFor("WeChat's result", () -> pay().size() == 4);
		assertTrue(serverGot("&total_fee=1999&"));
		assertEquals(failed("1"), pay());
		// With no prepay answer, payState ends at -1 and isPaying is cleared, unlike the 3 left
		// after a prepay answer.
		assertEquals(-1, WxPay.payState);
		assertFalse(WxPay.isPaying);
	}
}

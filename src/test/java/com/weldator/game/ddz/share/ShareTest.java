/*
 * Drives the game's share entry point, MainActivity.share, and reads back the ShareParams that the
 * platform object last recorded. It also checks how each platform's params are filled in, the
 * download-link fallback when text and link are empty, the toast for each outcome, and which Lua
 * callbacks are called or released. Each test starts the app first, because the platform lookup
 * needs the running activity. lua() and tmp come from TestSupport.
 */
package com.weldator.game.ddz.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.weldator.game.TestSupport;
import com.weldator.game.ddz.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends TestSupport {
	/**
	 * The link the tests expect when both text and link are empty, query string included.
	 */
	static final String DOWNLOAD = "http://downloads.example/ddz/app.apk?share=1";
	MainActivity activity;

	@Before
	public void open() {
		// Started before every test so ShareSDK.getPlatform has an activity to resolve against.
		activity = startApp();
	}

	/**
	 * Runs one share end to end. Idling the main looper lets the posted share work run; without
	 * it, lastShareParams could still hold the previous call's values.
	 */
	private Platform.ShareParams share(String platform, String title, String text, String link, String image, int id) {
		MainActivity.share(platform, title, text, link, image, id);
		shadowOf(Looper.getMainLooper()).idle();
		return ShareSDK.getPlatform(activity, platform).lastShareParams;
	}

	@Test
	public void weiboShareCallsLuaOnce() throws Exception {
		// A real 8x8 PNG is written so that both the shared image and its copy at
		// ShareManager.shareImagePath can be checked for non-zero length.
		File image = tmp.newFile("hand.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Platform.ShareParams sp = share("SinaWeibo", "", "春天", "http://link.example/a", image.getPath(), 7);
		// For Weibo, text and link are joined into one string with "地址：" between them.
		assertEquals("春天地址：http://link.example/a", sp.text);
		assertTrue(new File(sp.imagePath).length() > 0);
		assertTrue(new File(ShareManager.shareImagePath).length() > 0);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// On success, callback 7 gets one call with an empty string and is then released. The
		// later toShareCallback must add nothing, so the count stays at 2.
		assertEquals(Arrays.asList("Lua <- callLuaFunctionWithString(7, \"\")", "Lua <- releaseLuaFunction(7)"), lua());
		MainActivity.toShareCallback();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, lua().size());
	}

	@Test
	public void eachPlatformGetsItsParams() {
		String img = "http://img.example/p.png", link = "http://link.example/b";
		// WechatMoments with an image URL becomes a webpage share. With an empty image it becomes
		// an image share from a local file.
		Platform.ShareParams sp = share("WechatMoments", "标题", "文字", link, img, 3);
		assertEquals(Platform.SHARE_WEBPAGE, sp.shareType);
		assertEquals(img, sp.imageUrl);
		assertEquals(link, sp.url);
		assertEquals("标题", sp.title);
		assertEquals("文字", sp.text);
		sp = share("WechatMoments", "标题", "文字", link, "", 3);
		assertEquals(Platform.SHARE_IMAGE, sp.shareType);
		assertTrue(new File(sp.imagePath).exists());
		sp = share("Wechat", "标题", "文字", link, "", 3);
		assertEquals("标题", sp.title);
		assertEquals(link, sp.url);
		assertTrue(sp.imageData != null);
		// QZone gets the site name "斗地主" and uses the link for both titleUrl and siteUrl.
		sp = share("QZone", "", "文字", link, img, 3);
		assertEquals("斗地主", sp.site);
		assertEquals(link, sp.titleUrl);
		assertEquals(link, sp.siteUrl);
		assertEquals(img, sp.imageUrl);
		sp = share("QQ", "标题", "文字", link, img, 3);
		assertEquals(link, sp.titleUrl);
		assertEquals("标题", sp.title);
		assertTrue("only a Weibo share calls Lua", lua().isEmpty());
	}

	@Test
	public void emptyTextAndLinkUseTheDownloadLink() {
		// With every field empty, the text becomes the invite sentence plus DOWNLOAD and the title
		// becomes "斗地主". A local image file is used and imageUrl stays null.
		Platform.ShareParams sp = share("QQ", "", "", "", "", 4);
		assertEquals("一起来玩斗地主吧！下载地址：" + DOWNLOAD, sp.text);
		assertEquals("斗地主", sp.title);
		assertEquals(DOWNLOAD, sp.titleUrl);
		assertTrue(new File(sp.imagePath).length() > 0);
		assertNull(sp.imageUrl);
		sp = share("SinaWeibo", "", "", "", "", 4);
		assertEquals("一起来玩斗地主吧！下载地址：" + DOWNLOAD, sp.text);
	}

	/**
	 * A local class unrelated to any SDK type, yet the handler is expected to give the no-Wechat
	 * toast for it, so that match can rest only on the class name.
	 */
	static class WechatClientNotExistException extends Exception {
	}

	@Test
	public void cancelAndErrorReleaseTheCallback() {
		Platform weibo = ShareSDK.getPlatform(activity, "SinaWeibo");
		// Share 5 leaves a pending callback; cancelling through the manager releases it even
		// though the Weibo platform object is passed.
		MainActivity.share("Wechat", "", "x", "", "", 5);
		ShareManager manager = ShareManager.init(activity, null);
		manager.onCancel(weibo, 9);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("分享已取消", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Lua <- releaseLuaFunction(5)"), lua());

		MainActivity.share("Wechat", "", "x", "", "", 6);
		// The first error releases pending callback 6. The second error finds nothing pending, so
		// only 5 and 6 appear in the Lua log.
		manager.onError(weibo, 9, new WechatClientNotExistException());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("未安装微信客户端或版本过低，无法分享", ShadowToast.getTextOfLatestToast());
		manager.onError(weibo, 9, new RuntimeException());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Lua <- releaseLuaFunction(5)", "Lua <- releaseLuaFunction(6)"), lua());
	}
}

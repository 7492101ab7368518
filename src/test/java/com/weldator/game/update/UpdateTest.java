/*
 * Exercises the update check sent at start and the update dialog it leads to. It also covers APK
 * downloads, both direct and through DownloadService, the signature comparison made before the
 * installer is opened, failover to the next server host, and the maintenance page. The fake
 * server's answers come from TestSupport's respond files, and Lua-side effects are read through
 * Cocos2dxLuaJavaBridge.calls and luaGot. Tests overwrite static state in Config, PushUrls,
 * CheckPayActivity, MainActivity and GameApplication; reset restores it after each one.
 */
package com.weldator.game.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import com.weldator.game.TestSupport;
import com.weldator.game.config.Config;
import com.weldator.game.ddz.*;
import com.weldator.game.net.AppUtil;
import com.weldator.game.push.PushUrls;
import com.weldator.gamedownload.service.DownloadService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends TestSupport {
	/**
	 * NONE is the Lua call expected when no resources are applied.
	 */
	static final String PKG = "com.weldator.game.ddz", NONE = "\"onUpdateRes\", \"\"";
	/**
	 * These are captured when the test object is built, so reset can restore whatever failover or
	 * a test rewrote.
	 */
	final String[] hosts = Config.serverHosts, ports = Config.serverPorts;
	final String[] urls = {PushUrls.PREFIX, PushUrls.PULL, PushUrls.REPORT, CheckPayActivity.baseUrl, CheckPayActivity.createOrderUrl};
	MainActivity app;

	@After
	public void reset() {
		Config.serverHosts = hosts;
		Config.serverPorts = ports;
		Config.dataPathPrefix = "/data/data/";
		PushUrls.PREFIX = urls[0];
		PushUrls.PULL = urls[1];
		PushUrls.REPORT = urls[2];
		CheckPayActivity.baseUrl = urls[3];
		CheckPayActivity.createOrderUrl = urls[4];
		MainActivity.isDisplayMaintenancePage = false;
		MainActivity.mOtherVersionUrl = null;
		MainActivity.mDowmloadManager = null;
		GameApplication.mNeedUpdate = false;
	}

	/**
	 * Builds one entry of the check answer. Its download URL points at the test server's
	 * /apk/<type>.apk.
	 */
	static String entry(String type, boolean need, boolean must, String version, String res) {
		return "{\"version_type\":\"" + type + "\",\"is_need_update\":" + need + ",\"is_must_update\":" + must
				+ ",\"version\":\"" + version + "\",\"size\":\"9M\",\"memo\":\"fixes\",\"download_url\":\"http://127.0.0.1:"
				+ Config.serverPort + "/apk/" + type + ".apk\",\"resource\":" + res + "}";
	}

	/** Answers the check with these entries and starts the app as Android does. */
	void start(String... entries) throws Exception {
		check("[" + String.join(",", entries) + "]");
	}

	void check(String answer) throws Exception {
		// Recorded Lua calls are cleared so luaGot only sees this start. The 300 ms idle lets
		// delayed main-thread work run.
		Cocos2dxLuaJavaBridge.calls.clear();
		respond("update/check", answer);
		app = startApp();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	static AlertDialog shown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was dismissed counts as none.
		return d != null && d.isShowing() ? d : null;
	}

	/** Start, an update to this version, OK; returns the progress dialog once it closed. */
	ProgressDialog download(String version) throws Exception {
		ProgressDialog progress = startDownload(version);
		waitFor("the end of the download", () -> !progress.isShowing());
		return progress;
	}

	ProgressDialog startDownload(String version) throws Exception {
		// A mandatory "normal" update is used, so OK starts the download and the dialog left
		// showing is the progress dialog.
		start(entry("normal", true, true, version, "[]"));
		waitFor("the update dialog", () -> shown() != null);
		shown().findViewById(R.id.umeng_update_id_ok).performClick();
		return (ProgressDialog) shown();
	}

	static String apk(String version) {
		// The download path is the download dir, then the package name, then the version, then
		// ".apk", e.g. com.weldator.game.ddz2.0.apk.
		return AppUtil.getDownloadDir() + PKG + version + ".apk";
	}

	byte[] serve(int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the bytes repeatable. Writing into respond's file makes the
		// server return them as the APK.
		new Random(size).nextBytes(data);
		Files.write(respond("apk/normal.apk", "").toPath(), data);
		return data;
	}

	/** The installed app signed a1, these files as its package signed sig. */
	void sign(String sig, String... files) {
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.signatures = new Signature[] {new Signature(sig)};
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The installed package is given signature "a1". A file given "a1" as well is installed,
		// while "b2" is rejected.
		pm.getInternalMutablePackageInfo(PKG).signatures = new Signature[] {new Signature("a1")};
		for (String f : files) {
			pm.setPackageArchiveInfo(f, info);
		}
	}

	long requests(String path) {
		// Spaces on both sides match the request path exactly, so longer paths sharing the prefix
		// are not counted.
		return server.requests.stream().filter(r -> r.contains(" " + path + " ")).count();
	}

	@Test
	public void startAsksWithTheUnpackedConfig() throws Exception {
		// Config is then read from tmp/<package>/files/assets/config.txt. There, resource version
		// 2.5.0 is sent as is and NORMAL is sent lowercased.
		Config.dataPathPrefix = tmp.getRoot() + "/";
		File assets = new File(tmp.getRoot(), PKG + "/files/assets");
		assets.mkdirs();
		File config = new File(assets, "config.txt");
		Files.write(config.toPath(), "resource_version_no = <2.5.0>\nversion_type = <NORMAL>\n".getBytes());
		start();
		waitFor("the check", () -> serverGot("GET /update/check/ ?version_code=1&channel=ddz_default&pkgname=" + PKG
				+ "&version_type=normal&resource_version_no=2.5.0"));
		assertTrue(config.exists());
		// Without resource_version_no, the check falls back to 1.0.0 and the unpacked assets
		// folder is deleted.
		Files.write(config.toPath(), "version_type = <lite>\n".getBytes());
		start();
		waitFor("the check", () -> serverGot("&resource_version_no=1.0.0"));
		assertFalse(assets.exists());
	}

	@Test
	public void answerShowsTheUpdateDialog() throws Exception {
		// A "normal" entry that needs no update applies its resources without a dialog, and the
		// "lite" entry's URL is kept as mOtherVersionUrl.
		start(entry("normal", false, false, "1.0", "{\"v\":\"9\"}"), entry("lite", true, true, "3.0", "[]"));
		waitFor("the resources", () -> luaGot("{\"v\":\"9\"}"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("http://127.0.0.1:" + Config.serverPort + "/apk/lite.apk", MainActivity.mOtherVersionUrl);
		// an optional update at start applies its resources without asking
		start(entry("normal", true, false, "2.0", "{\"v\":\"8\"}"));
		waitFor("the resources", () -> luaGot("{\"v\":\"8\"}"));
		assertNull(shown());
		// the player's own check asks even so
		MainActivity.checkUpdate();
		waitFor("the update dialog", () -> shown() != null);
		shown().dismiss();
		start(entry("normal", true, false, "2.0", "[]"));
		waitFor("the update dialog", () -> shown() != null);
		AlertDialog dialog = shown();
		assertEquals("最新版本：2.0\n新版本大小：9M\n更新内容:\nfixes",
				((TextView) dialog.findViewById(R.id.umeng_update_content)).getText().toString());
		// Cancel applies no resources (NONE) and closes the dialog.
		dialog.findViewById(R.id.umeng_update_id_cancel).performClick();
		waitFor("no resources", () -> luaGot(NONE));
		assertFalse(dialog.isShowing());
		start(entry("normal", true, true, "2.0", "[]"));
		waitFor("the update dialog", () -> shown() != null);
		// A mandatory update hides the cancel button.
		assertEquals(View.GONE, shown().findViewById(R.id.umeng_update_id_cancel).getVisibility());
	}

	@Test
	public void okDownloadsAndOpensTheInstaller() throws Exception {
		byte[] data = serve(300000);
		// The needupdate marker is removed first; it is expected back about two seconds after the
		// installer opens.
		new File(AppUtil.getDownloadDir(), "needupdate").delete();
		sign("a1", apk("2.0"));
		sign("b2", apk("2.1"));
		ProgressDialog progress = download("2.0");
		// 300000 bytes show as 292KB: 300000 / 1024 is 292.97, truncated to 292.
		assertEquals("下载中.. 100% (292KB/292KB)", shadowOf(progress).getMessage().toString());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(apk("2.0"))), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(data, Files.readAllBytes(new File(apk("2.0")).toPath()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(new File(AppUtil.getDownloadDir(), "needupdate").exists());
		// signed otherwise, or no package at all: deleted, no installer
		download("2.1");
		// A body with no package info behaves like a wrong signature: the file is deleted and no
		// installer opens.
		respond("apk/normal.apk", "not an apk");
		download("2.2");
		assertFalse(new File(apk("2.1")).exists() || new File(apk("2.2")).exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedDownloadTellsOfLowStorage() throws Exception {
		// No APK is served here, so the download fails. The toast appears only when few free
		// blocks are registered for the SD card path.
		ShadowStatFs.registerStats(Config.sdcardPath, 9000, 5000, 5000);
		download("2.0");
		assertNull(ShadowToast.getTextOfLatestToast());
		ShadowStatFs.registerStats(Config.sdcardPath, 9000, 2000, 2000);
		download("2.0");
		assertEquals("存储空间不足，请清理后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void okDownloadsThroughTheDownloadManager() throws Exception {
		// With the service created, downloads go through the download manager.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		byte[] data = serve(600000);
		sign("a1", apk("2.0"), apk("2.1"));
		download("2.0");
		assertEquals(3, requests("/apk/normal.apk")); // the length, then two blocks
		assertArrayEquals(data, Files.readAllBytes(new File(apk("2.0")).toPath()));
		assertNotNull(shadowOf(app).getNextStartedActivity());
		// With "Accept-Ranges: none" the file comes in one request, so the count grows by two,
		// from 3 to 5.
		respond("apk/normal.apk.headers", "Accept-Ranges: none");
		download("2.1");
		assertEquals(5, requests("/apk/normal.apk")); // the length, then the whole file
		assertArrayEquals(data, Files.readAllBytes(new File(apk("2.1")).toPath()));
		assertNotNull(shadowOf(app).getNextStartedActivity());
		// Installing 2.1 removes the earlier 2.0 package.
		assertFalse(new File(apk("2.0")).exists());
		new File(apk("2.3")).mkdirs(); // a file that cannot be written: error 1000
		download("2.3");
		new File(apk("2.3")).delete();
		assertNull(shadowOf(app).getNextStartedActivity());
		// the service goes away while the blocks download: the download fails
		new File(responses, "apk/normal.apk.headers").delete();
		ProgressDialog progress = startDownload("2.4");
		waitFor("the two blocks", () -> requests("/apk/normal.apk") == 9);
		// Destroying the service is expected to clear the download manager reference.
		service.destroy();
		assertNull(MainActivity.mDowmloadManager);
		waitFor("the end of the download", () -> !progress.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedCheckMovesToTheNextHost() throws Exception {
		// Binding and then closing a socket yields a port where nothing listens. The first host is
		// given that port, and the second host the live one.
		ServerSocket socket = new ServerSocket(0);
		String live = "http://localhost:" + Config.serverPort, dead = "" + socket.getLocalPort();
		socket.close();
		Config.serverHosts = new String[] {"127.0.0.1", "localhost"};
		Config.serverPorts = new String[] {dead, Config.serverPort};
		Config.serverPort = dead;
		start(entry("normal", false, false, "1.0", "{\"v\":\"9\"}"));
		waitFor("the resources", () -> luaGot("{\"v\":\"9\"}"));
		// The host that answered becomes the base for the server, pay and push URLs.
		assertEquals(live, MainActivity.mServerUrl);
		assertEquals(live, CheckPayActivity.baseUrl);
		assertEquals(live + "/push/pull/", PushUrls.PULL);
		MainActivity.updatePlayerProfile("n", 7);
		waitFor("the profile update", () -> serverGot("POST /player/update_profile/"));
		check("{}"); // not an array, on the last host
		waitFor("no resources", () -> luaGot(NONE));
	}

	@Test
	public void maintenancePageStopsTheRetry() throws Exception {
		String page = "http://127.0.0.1:" + Config.serverPort + "/maintain";
		// This header makes the app open the page in a WebView dialog and stop retrying, so
		// exactly one check request is made.
		respond("update/check.headers", "DDZ-MAINTAIN-URL: " + page);
		start(entry("normal", false, false, "1.0", "{\"v\":\"9\"}"));
		waitFor("no resources", () -> luaGot(NONE));
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		assertTrue(dialog.isShowing() && MainActivity.isDisplayMaintenancePage);
		assertEquals(1, requests("/update/check/"));
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing the dialog clears the maintenance flag.
		assertFalse(MainActivity.isDisplayMaintenancePage);
	}
}

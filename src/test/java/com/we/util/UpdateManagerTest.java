/*
 * Runs a local HTTP server that serves fixed package bytes for paths ending in .apk and, for any
 * other path, an update file whose version is the field version. Before each test Config's two
 * URLs point at this server, and afterwards they go back to their old values. The tests start
 * WEActivity and check the startup update check: a newer version ends in an install intent for a
 * file with the served bytes, the same version stays quiet, and an unreachable server does not
 * stop the first page from loading.
 */
package com.we.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.we.activity.R;
import com.we.activity.WEActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	private static final byte[] APK = "new package bytes".getBytes();
	private final String updateUrl = Config.updateUrl;
	private final String apkUrl = Config.apkUrl;
	private HttpServer server;
	private String version = "2";

	@Before
	public void serve() throws IOException{
		// Port 0 lets the system pick a free port, which is read back from the server address when
		// the URLs are built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// version is read for each request, so a test can change it before starting the
			// activity.
			byte[] body = exchange.getRequestURI().getPath().endsWith(".apk") ? APK : ("<update><version>" + version + "</version></update>").getBytes();
			// Sends an exact content length, so the download's percent calculation has a real
			// total.
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream out = exchange.getResponseBody()){
				out.write(body);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Config.updateUrl = base + "/UpdateVersion.xml";
		Config.apkUrl = base + "/App.apk";
	}

	@After
	public void stop(){
		server.stop(0);
		// Config's URLs are static, so they are restored to keep later tests from reaching this
		// stopped server.
		Config.updateUrl = updateUrl;
		Config.apkUrl = apkUrl;
	}

	private WEActivity start(){
		// setup() runs the whole create-to-visible lifecycle, so any update check done at startup
		// has finished when this returns.
		return Robolectric.buildActivity(WEActivity.class).setup().get();
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception{
		WEActivity activity = start();
		// With version 2 served, the notice dialog is expected to be the latest dialog right after
		// startup.
		AlertDialog notice = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.soft_update_title), shadowOf(notice).getTitle().toString());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog download = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.soft_updating), shadowOf(download).getTitle().toString());
		Intent intent = null;
		// The download runs on its own thread, so this polls up to 100 times at 50 ms, about 5
		// seconds. Each pass runs the main looper so the finish message can start the installer.
		for(int i = 0; i < 100 && intent == null; i++){
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertArrayEquals(APK, Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
		assertFalse(download.isShowing());
	}

	@Test
	public void sameVersionIsQuietAtStartAndToldOnRequest() throws IOException{
		// With 1 served, startup is expected to show no dialog, while an explicit check with
		// showNoUpdate true shows the no-update toast.
		version = "1";
		WEActivity activity = start();
		assertNull(ShadowDialog.getLatestDialog());
		new UpdateManager(activity).checkUpdate(true);
		assertEquals(activity.getString(R.string.soft_update_no), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableUpdateFileThrowsWhileAppStarts(){
		// With the server stopped the connection fails, yet startup is still expected to load the
		// first tab, while a direct check throws IOException.
		server.stop(0);
		WEActivity activity = start();
		assertEquals("http://m.thirdmall.example/index.php?m=jiu&a=index", shadowOf((WebView)activity.findViewById(R.id.webView)).getLastLoadedUrl());
		assertThrows(IOException.class, () -> new UpdateManager(activity).checkUpdate(false));
	}
}

/*
 * Drives WEActivity under Robolectric and checks what its WebView loads and how the bottom tabs,
 * progress bar, back key, exit dialogs and analytics calls respond. Each test starts a fresh
 * activity after resetting its static page counters. It then fires WebViewClient and
 * WebChromeClient callbacks by hand through the shadow WebView, and reads the last loaded URL, the
 * dialogs shown and the views' backgrounds and text colours. The arrays at the top are indexed by
 * tab, 0 to 3, so index i in each one belongs to the same tab.
 */
package com.we.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.we.component.CustomDialog;

@RunWith(RobolectricTestRunner.class)
public class WEActivityTest {

	private static final String MALL = "http://m.thirdmall.example/index.php?m=";
	private static final int[] LAYOUTS = {R.id.ninetynineLayout, R.id.twentyLayout, R.id.notiseLayout, R.id.myLayout};
	private static final int[] BUTTONS = {R.id.ninetynineBtn, R.id.twentyBtn, R.id.notiseBtn, R.id.myBtn};
	private static final int[] LABELS = {R.id.ninetynineTextView, R.id.twentyTextView, R.id.notiseTextView, R.id.myTextView};
	private static final int[] SELECTED = {R.drawable.bottom_jiu_s, R.drawable.bottom_20_s, R.drawable.bottom_notise_s, R.drawable.bottom_user_s};
	private static final int[] UNSELECTED = {R.drawable.bottom_jiu_u, R.drawable.bottom_20_u, R.drawable.bottom_notise_u, R.drawable.bottom_user_u};

	private ActivityController<WEActivity> controller;
	private WEActivity activity;
	private WebView webView;

	@Before
	public void start(){
		// These counters are static, so they keep earlier tests' values unless reset here before
		// the activity is built.
		WEActivity.ninetynineCurrentPage = 1;
		WEActivity.twentyCurrentPage = 1;
		WEActivity.notiseCurrentPage = 1;
		controller = Robolectric.buildActivity(WEActivity.class).create().start().resume();
		activity = controller.get();
		webView = (WebView)activity.findViewById(R.id.webView);
	}

	/**
	 * The shadow records loadUrl calls, so this returns the URL last asked for rather than a page
	 * that actually loaded.
	 */
	private String loaded(){
		return shadowOf(webView).getLastLoadedUrl();
	}

	private String click(int tab){
		activity.findViewById(LAYOUTS[tab]).performClick();
		return loaded();
	}

	/**
	 * Calls the activity's own client directly, as a real page start would, so the tests can feed
	 * it any URL.
	 */
	private void pageStarted(String url){
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
	}

	private int label(int tab){
		return ((TextView)activity.findViewById(LABELS[tab])).getCurrentTextColor();
	}

	/**
	 * Returns 0 for a view with no background; otherwise it returns the drawable resource id the
	 * background was created from, so it can be compared with R.drawable values.
	 */
	private static int drawable(View view){
		return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void startOpensFirstTab(){
		// Tab 0 is expected to load its page at startup and have the only red label.
		assertEquals(MALL + "jiu&a=index", loaded());
		assertEquals(Color.RED, label(0));
		for(int tab = 1; tab < 4; tab++){
			assertEquals(Color.GRAY, label(tab));
		}
		// A second activity built with only create() is expected to load the same first page under
		// this build release value.
		ShadowBuild.setVersionRelease("S");
		WebView preview = (WebView)Robolectric.buildActivity(WEActivity.class).create().get().findViewById(R.id.webView);
		assertEquals(MALL + "jiu&a=index", shadowOf(preview).getLastLoadedUrl());
	}

	@Test
	public void urlSetsOpenTheirTabs(){
		// After each URL set is installed, the four tabs are expected to load the URLs of that set
		// instead of the default mall pages.
		activity.initUrlData();
		assertEquals("http://m.firstmall.example/index.php?m=index&a=index&cid=16&p=1", click(0));
		assertEquals("http://m.firstmall.example/index.php?m=index&a=index&cid=17&p=1", click(1));
		assertEquals("http://m.firstmall.example/index.php?m=index&a=index&cid=15&p=1", click(2));
		assertEquals("http://bbs.firstmall.example/forum.php?mobile=2", click(3));
		activity.initNewUrlData();
		assertEquals("http://m.secondmall.example/index.php?m=index&a=index&cid=16&p=1", click(0));
		assertEquals("http://m.secondmall.example/index.php?m=index&a=index&cid=17&p=1", click(1));
		assertEquals("http://m.secondmall.example/index.php?m=index&a=index&cid=15&p=1", click(2));
		assertEquals("http://u.firstmall.example", click(3));
	}

	@Test
	public void tabsLoadTheirPageAndHighlightThemselves(){
		// Default list tabs carry p=1 because the page counters were reset to 1 in start(); tab 3
		// has no page.
		String[] urls = {MALL + "jiu&a=index&p=1", MALL + "index&a=cate&cid=16&p=1", MALL + "index&a=cate&cid=11&p=1", MALL + "guang&a=index"};
		for(int tab = 0; tab < 4; tab++){
			assertEquals(urls[tab], click(tab));
			for(int other = 0; other < 4; other++){
				boolean on = other == tab;
				// The selected tab's layout has the highlight background and the others have none,
				// while its button and label switch to the selected drawable and red text.
				assertEquals(on ? R.drawable.bottom_item_select_bg : 0, drawable(activity.findViewById(LAYOUTS[other])));
				assertEquals((on ? SELECTED : UNSELECTED)[other], drawable(activity.findViewById(BUTTONS[other])));
				assertEquals(on ? Color.RED : Color.GRAY, label(other));
			}
		}
	}

	@Test
	public void startedListPageIsRemembered(){
		// A started list page with p=3 is expected to be what tab 1 reopens later.
		pageStarted(MALL + "index&a=cate&cid=16&p=3");
		assertEquals(MALL + "index&a=cate&cid=16&p=3", click(1));
		// A list URL without p, and pages started for other tabs, must not change tab 1's
		// remembered page.
		pageStarted(MALL + "index&a=cate&cid=16");
		pageStarted(MALL + "jiu&a=index&p=2");
		pageStarted(MALL + "index&a=cate&cid=11&p=4");
		assertEquals(MALL + "index&a=cate&cid=16&p=3", click(1));
		assertEquals(MALL + "jiu&a=index&p=2", click(0));
		assertEquals(MALL + "index&a=cate&cid=11&p=4", click(2));
		// Extra parameters after p are expected to be dropped, so p=5 with sort gives tab 1 just
		// p=5. A tab 0 URL without p leaves its remembered p=2.
		pageStarted(MALL + "index&a=cate&cid=16&p=5&sort=price");
		pageStarted(MALL + "jiu&a=index&cid=7");
		assertEquals(MALL + "index&a=cate&cid=16&p=5", click(1));
		assertEquals(MALL + "jiu&a=index&p=2", click(0));
	}

	@Test
	public void progressBarShowsLoadingUntilDone(){
		ProgressBar bar = (ProgressBar)activity.findViewById(R.id.progressBar);
		// Below 100 the bar is expected to be visible and show the percent; at 100 it is expected
		// to be gone.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, bar.getProgress());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void linksStayInTheWebViewAndImagesWaitForFirstPage(){
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Network images are expected to be blocked until the first page finishes. Links are
		// expected to be handled by loading them in the same WebView, with true returned.
		assertTrue(webView.getSettings().getBlockNetworkImage());
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://item.example/1"));
		assertEquals("http://item.example/1", loaded());
		client.onPageFinished(webView, "http://item.example/1");
		assertFalse(webView.getSettings().getBlockNetworkImage());
	}

	private CustomDialog back(){
		// The back key is expected to be consumed and to show a CustomDialog instead of going back
		// in the WebView.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		CustomDialog dialog = (CustomDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void backKeyOpensExitDialog(){
		// Other keys are expected to return false and open no dialog.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertNull(ShadowDialog.getLatestDialog());
		pageStarted("http://item.taobao.com/1");
		// With the item page started and tab 0's counter at 2, cancel is expected to load tab 0's
		// list at page 2 and close the dialog.
		WEActivity.ninetynineCurrentPage = 2;
		CustomDialog dialog = back();
		assertEquals(0, shadowOf(webView).getGoBackInvocations());
		dialog.findViewById(R.id.cancel_btn).performClick();
		assertEquals("http://m.deals.example/index.php?m=jiu&a=index&p=2", loaded());
		assertFalse(dialog.isShowing());

		// After another outside page, cancel is expected to load the same tab 0 page again.
		pageStarted("http://other.example/");
		dialog = back();
		dialog.findViewById(R.id.cancel_btn).performClick();
		assertEquals("http://m.deals.example/index.php?m=jiu&a=index&p=2", loaded());
		assertFalse(dialog.isShowing());

		dialog = back();
		// The close button is expected only to dismiss the dialog.
		dialog.findViewById(R.id.closeBtn).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void confirmInExitDialogEndsTheApp(){
		CustomDialog dialog = back();
		// Turns System.exit into a SecurityException carrying the status, so the test can see the
		// exit without the JVM stopping. checkPermission is emptied so that other checks,
		// including the reset in finally, still pass.
		System.setSecurityManager(new SecurityManager(){
			@Override
			public void checkPermission(Permission perm){
			}
			@Override
			public void checkExit(int status){
				throw new SecurityException("exit " + status);
			}
		});
		try{
			dialog.findViewById(R.id.confirm_btn).performClick();
			fail("no exit");
		}catch(SecurityException e){
			assertEquals("exit 0", e.getMessage());
		}finally{
			// Restored in finally so later tests run without the exit guard even when the
			// assertion fails.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void showExitDialogFinishesOrReturnsToTab(){
		// Tab 1 is selected before the detail page starts, so the negative button is expected to
		// return to tab 1's list URL.
		click(1);
		pageStarted("http://detail.tmall.com/1");
		activity.showExitDialog(activity, "title", "message");
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("title", shadowOf(dialog).getTitle().toString());
		assertEquals("message", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs work posted to the main looper by the button handlers before the results are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MALL + "index&a=cate&cid=16", loaded());
		assertFalse(activity.isFinishing());

		activity.showExitDialog(activity, "title", "message");
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button is expected to finish the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resumeAndPauseReachAnalytics(){
		// Each call logs its name as the first word under the MobclickAgent tag, so joining those
		// words shows the order: the config update and resume from startup, then the pause.
		controller.pause();
		StringBuilder calls = new StringBuilder();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")){
			calls.append(item.msg.split(" ")[0]).append(' ');
		}
		assertEquals("updateOnlineConfig onResume onPause ", calls.toString());
	}
}

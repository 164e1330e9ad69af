package com.we.activity;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher's part: opens WEActivity and prints the page that its WebView was told to load. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start(){
		WEActivity activity = Robolectric.buildActivity(WEActivity.class).create().start().resume().get();
		System.out.println("WEActivity loads " + shadowOf((WebView)activity.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}

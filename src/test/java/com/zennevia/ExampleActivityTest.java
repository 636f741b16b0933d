/*
 * Runs ExampleActivity under Robolectric as its host would, with a local AdServer as HTTP proxy
 * and the INTERNET permission granted. It waits for the ad that the layout's AdView fetches on
 * inflation, presses Go, and checks the status text.
 */
package com.zennevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Runs the example as its host would, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
	private AdServer server;

	@Before
	public void startServer() throws Exception {
		server = new AdServer();
		server.useAsProxy();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// Sends the library's log output to stdout.
		ShadowLog.stream = System.out;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void showsAnAdFromTheServer() throws Exception {
		ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
		AdView adView = activity.findViewById(R.id.admodaad);
		// Polls for up to about 5 s for the asynchronous fetch.
		for (int i = 0; i < 100 && !adView.hasAd(); i++) Thread.sleep(50);
		// Runs UI work posted to the main looper before the click.
		shadowOf(Looper.getMainLooper()).idle();

		// onClick reads hasAd right after requestFreshAd, so the text depends on the ad that is
		// already shown.
		activity.findViewById(R.id.go_button).performClick();
		String response = ((TextView) activity.findViewById(R.id.response)).getText().toString();
		System.out.println("response: " + response);
		assertEquals("Showing an ad", response);
	}
}

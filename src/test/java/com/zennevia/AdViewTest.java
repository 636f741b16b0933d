/*
 * Drives AdView and AdData under Robolectric against a local AdServer, which the JVM's HTTP proxy
 * settings route every library request to. Each test gets a fresh server and the INTERNET
 * permission in startServer, and stopServer shuts the server afterwards. The helpers inflate a
 * layout by name, poll until an ad arrives, and measure, lay out and draw a view into a shadow
 * canvas. They also build the exact line the server records for a request, so tests can compare
 * URLs and User-Agent together.
 */
package com.zennevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of AdView, as the library joins AdView and AdData, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
	/**
	 * Recreated for each test; its requests list holds one "URL User-Agent" string per request, in
	 * arrival order, which tests compare with request().
	 */
	private AdServer server;
	private Application app;

	@Before
	public void startServer() throws Exception {
		server = new AdServer();
		// Sets http.proxyHost and http.proxyPort, so the library's absolute ad URLs are answered
		// by this local server.
		server.useAsProxy();
		app = RuntimeEnvironment.getApplication();
		// requestAd throws IllegalStateException without this permission, as
		// requestAdRefusesWithoutZonesOrInternetPermission shows.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private AdView inflate(String layout) {
		// The named layout's root must be an AdView, or the cast throws ClassCastException.
		return (AdView) LayoutInflater.from(app).inflate(app.getResources().getIdentifier(layout, "layout", app.getPackageName()), null);
	}

	private static AdView withAd(AdView view) throws InterruptedException {
		// The fetch completes asynchronously, so this polls up to 100 times at 50 ms (about 5 s);
		// the assert then fails here rather than in a later check.
		for (int i = 0; i < 100 && !view.hasAd(); i++) Thread.sleep(50);
		assertTrue(view.hasAd());
		return view;
	}

	private static ShadowCanvas drawn(AdView view) {
		// Height is AT_MOST 48, the one case in which AdView measures 48 tall (see
		// heightIs48OrNothing).
		view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(48, MeasureSpec.AT_MOST));
		view.layout(0, 0, 320, 48);
		// A canvas with no bitmap; its shadow only records the draw calls as text.
		Canvas canvas = new Canvas();
		view.draw(canvas);
		return shadowOf(canvas);
	}

	/** What the stand-in receives for an ad request: the URL, then the User-Agent. */
	private static String request(String pathAndZones) {
		Locale locale = Locale.getDefault();
		// The language and country are appended, then v=1.1, then a space and the User-Agent,
		// because handle records the URL and header joined by a space. For example, locale en_US
		// gives "…android.php?z=5&l=en-US&v=1.1 <agent>".
		return "http://ads.adnetwork.example/ads/" + pathAndZones + "&l=" + locale.getLanguage() + "-" + locale.getCountry()
				+ "&v=1.1 " + AdData.getUserAgent();
	}

	@Test
	@Config(qualifiers = "w480dp")
	public void bannerAdFromLayoutIsCentredAndScaledToTheScreen() throws Exception {
		AdView view = withAd(inflate("test_banner_ad"));
		assertEquals(request("android.php?z=5"), server.requests.get(0));
		// At 480 dp wide, the 320-wide banner starts at x = (480 − 320) / 2 = 80.
		assertEquals("Bitmap at (80,1) with height=48 and width=320", drawn(view).getDescription());
		RuntimeEnvironment.setQualifiers("w240dp");
		// At 240 dp, the banner is scaled by 240/320 = 0.75: 320 becomes 240 and 48 becomes 36.
		assertEquals("Bitmap at (0,7) with height=36 and width=240", drawn(view).getDescription());
	}

	@Test
	public void textAdFromLayoutIsUnescapedAndDrawnInItsColours() throws Exception {
		AdView view = withAd(inflate("test_text_ad"));
		// A refresh interval of 0 turns periodic refresh off, as
		// refreshFetchesOnItsPeriodAndStopsWithoutWindowFocus shows.
		view.setRefreshInterval(0);
		ShadowCanvas canvas = drawn(view);
		assertEquals(request("android_text.php?z=3"), server.requests.get(0));
		assertEquals("Tea & cake in zone 3, \u00a32", canvas.getDrawnTextEvent(0).text);
		assertTrue(canvas.getDrawnTextEvent(0).x > 0);
		assertEquals(0xFFFFFF00, canvas.getDrawnTextEvent(0).paint.getColor());
		assertEquals(0xFF000080, canvas.getDrawnRect(0).paint.getColor());
		assertTrue(canvas.hasDrawnPath());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as Android does: a missing image gives no bitmap
	public void bothZonesPreferTheBannerElseKeepTheTextAd() throws Exception {
		Activity activity = Robolectric.setupActivity(ExampleActivity.class);
		withAd(activity.findViewById(R.id.admodaad));
		// The example layout sets both zones, so a single multi_fetch asks for text zone 1 and
		// banner zone 2, one ad each.
		assertEquals(request("multi_fetch.php?tz=1&bz=2&nb=1&nt=1"), server.requests.get(0));
		// The server sends the banner line before the text line, and the banner's id 2 wins.
		assertEquals("2", AdData.requestAd(app, 1, 2).getAdId());

		// /banner.png now answers 404, so the decode yields no bitmap and AdData keeps the text ad
		// of zone 1.
		server.imagesGone = true;
		AdData ad = AdData.requestAd(app, 1, 2);
		assertNull(ad.getBitmap());
		assertEquals("1", ad.getAdId());
		assertTrue(ad.getClickURL().endsWith("/click?z=1"));
	}

	@Test
	public void adViewMadeInCodeWaitsForItsZonesAndIgnoresASecondRequest() throws Exception {
		AdView view = new AdView(app);
		assertFalse(ReflectionHelpers.<Boolean>getField(view, "requestingFreshAd"));
		view.requestFreshAd(); // no zones yet: the fetch fails, and a later request still runs
		// Waits until the failed fetch clears the flag; while it is still set, the next
		// requestFreshAd would be ignored.
		for (int i = 0; i < 100 && ReflectionHelpers.<Boolean>getField(view, "requestingFreshAd"); i++) Thread.sleep(50);
		view.setTextZoneId(3);
		view.setBannerZoneId(5);
		view.requestFreshAd();
		// This call comes while the first is still in flight and is dropped, so only one /ads/
		// request reaches the server.
		view.requestFreshAd();
		withAd(view);
		// get(0) is the multi_fetch because the zone-less fetch failed before sending anything.
		assertEquals(request("multi_fetch.php?tz=3&bz=5&nb=1&nt=1"), server.requests.get(0));
		assertEquals(1, server.requests.stream().filter(r -> r.contains("/ads/")).count());
	}

	@Test
	public void tapOnAShownAdHighlightsItAndOpensItsLink() throws Exception {
		Activity activity = Robolectric.setupActivity(ExampleActivity.class);
		AdView view = new AdView(activity);
		activity.setContentView(view);
		tap(view);
		// With no ad shown, a tap starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		view.setTextZoneId(3);
		view.requestFreshAd();
		withAd(view);
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, so the drawn background rect has the pressed highlight colour.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(0xFFFFB400, drawn(view).getDrawnRect(0).paint.getColor());
		tap(view);
		// The DOWN/UP pair opens the ad's click URL in an ACTION_VIEW intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().endsWith("/click?z=3"));

		// DPAD_CENTER down then up also opens the link.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/click?z=3"));
	}

	private static void tap(AdView view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		// Runs work posted to the main looper, so a started activity is recorded before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refreshFetchesOnItsPeriodAndStopsWithoutWindowFocus() throws Exception {
		AdView view = withAd(inflate("test_text_ad"));
		assertEquals(20, view.getRefreshInterval());
		// Intervals below 10 throw, 10 is accepted, and 0 disables refresh.
		assertThrows(IllegalStateException.class, () -> view.setRefreshInterval(9));
		view.setRefreshInterval(10);
		// Losing window focus cancels the timer, and regaining focus starts it again.
		view.onWindowFocusChanged(false);
		assertNull(ReflectionHelpers.getField(view, "refreshTimer"));
		view.onWindowFocusChanged(true);
		// Waits up to 13 s, longer than the 10 s period, for the refresh's second request.
		for (int i = 0; i < 130 && server.requests.size() < 2; i++) Thread.sleep(100);
		assertEquals(request("android_text.php?z=3"), server.requests.get(1));

		view.setRefreshInterval(0);
		assertEquals(0, view.getRefreshInterval());
		assertNull(ReflectionHelpers.getField(view, "refreshTimer"));
	}

	@Test
	public void coloursAreAlwaysOpaque() {
		AdView view = new AdView(app);
		view.setTextColor(0x12345678);
		view.setBackgroundColor(0x00000080);
		// The alpha byte is forced to FF: 0x12345678 becomes 0xFF345678.
		assertEquals(0xFF345678, view.getTextColor());
		assertEquals(0xFF000080, view.getBackgroundColor());
	}

	@Test
	public void heightIs48OrNothing() {
		AdView view = new AdView(app);
		view.measure(0, MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
		assertEquals(48, view.getMeasuredHeight());
		view.measure(0, MeasureSpec.makeMeasureSpec(30, MeasureSpec.AT_MOST));
		// 30 is below 48, so the height is 0; EXACTLY also gives 0, even at 100.
		assertEquals(0, view.getMeasuredHeight());
		view.measure(0, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		assertEquals(0, view.getMeasuredHeight());
	}

	@Test
	public void noAdWhenTheServerHasNoneOrCannotBeReached() {
		// Zone 1000 is above the server's 999 zones, so it has no ad; -1 asks for no banner.
		assertNull(AdData.requestAd(app, 1000, -1)); // ad id 0
		assertNull(AdData.requestAd(app, 1000, 1001)); // empty reply
		// Both calls reached the server.
		assertEquals(2, server.requests.size());
		server.stop();
		// With the server stopped the connection fails, and requestAd returns null instead of
		// throwing.
		assertNull(AdData.requestAd(app, 3, -1));

		ShadowCanvas canvas = drawn(new AdView(app));
		// An AdView without an ad draws nothing.
		assertEquals("", canvas.getDescription());
		assertEquals(0, canvas.getTextHistoryCount());
	}

	@Test
	public void requestAdRefusesWithoutZonesOrInternetPermission() {
		// -1 for both zones throws before any request is made.
		IllegalStateException noZones = assertThrows(IllegalStateException.class, () -> AdData.requestAd(app, -1, -1));
		assertTrue(noZones.getMessage().startsWith("Zone IDs not set."));
		shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
		IllegalStateException noInternet = assertThrows(IllegalStateException.class, () -> AdData.requestAd(app, 3, -1));
		assertTrue(noInternet.getMessage().startsWith("Cannot request an ad without Internet permissions!"));
	}
}

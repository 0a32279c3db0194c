/*
 * Robolectric tests that drive MainActivity, CommonHelper, ErrorActivity, NotificationService and
 * JSONParser against a local PortalServer answering from its data file. Before each test,
 * pointAtPortal points the static AppConstants URLs at that server, resets NotificationInterval
 * and stores session id s1. waitForBackground syncs with AsyncTask work, while the service tests
 * wait with real sleeps.
 */
package com.project.hikvisiontraining;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Common.AppConstants;
import Common.JSONParser;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import portal.PortalServer;
import prama.hikvisionlibrary.R;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	static String portal;
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void pointAtPortal() throws Exception
	{
		// The server starts only while portal is still null, so later tests reuse it instead of
		// opening a new port each time.
		if (portal == null)
			portal = PortalServer.start(PortalServer.DATA);
		AppConstants.MasterURL = portal;
		AppConstants.DBMasterURL = portal + "mobiledb/";
		// AppConstants fields are static and tests change them (launch reads AppTimer, poll sets
		// 100), so every test starts again from these values.
		AppConstants.NotificationInterval = 60000;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SessionId", "s1").commit();
	}

	static MainActivity launch(Intent intent)
	{
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Waits for the AsyncTasks started so far and their ends on the main thread. */
	public static void waitForBackground() throws Exception
	{
		// A no-op task queued on SERIAL_EXECUTOR can finish only after every task queued before
		// it. get therefore returns once those are done, or throws TimeoutException after 10
		// seconds. Idling the main looper then runs their main-thread completion callbacks.
		FutureTask<Void> done = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(10, SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchLoadsHomeWithStoredSessionAndShowsProgressWhileLoading()
	{
		MainActivity activity = launch(null);
		assertFalse(activity.getSupportActionBar().isShowing());
		ShadowWebView web = shadowOf(activity.mWebView);
		// The SessionId s1 stored in pointAtPortal is appended as the sessionid parameter.
		assertEquals(portal + "home.aspx?sessionid=s1", web.getLastLoadedUrl());

		View progress = activity.commonHelper.m_ProgressBar;
		// The bar's parent is the centering layout CommonHelper adds, and that layout's parent
		// must be rlMain.
		assertEquals(R.id.rlMain, ((View) progress.getParent().getParent()).getId());
		// The WebViewClient callbacks are called by hand: page start must show the spinner, and
		// page finish must hide it.
		web.getWebViewClient().onPageStarted(activity.mWebView, portal, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		web.getWebViewClient().onPageFinished(activity.mWebView, portal);
		assertEquals(View.GONE, progress.getVisibility());
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}

	@Test
	public void launchFromNotificationLoadsThatNotification()
	{
		MainActivity activity = launch(new Intent(app, MainActivity.class).putExtra("notificationid", 7));
		assertEquals(portal + "notification-mobile.aspx?id=7&sessionid=s1", shadowOf(activity.mWebView).getLastLoadedUrl());
		// A new intent reloads the activity's existing WebView with the new notification id.
		activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("notificationid", 8));
		assertEquals(portal + "notification-mobile.aspx?id=8&sessionid=s1", shadowOf(activity.mWebView).getLastLoadedUrl());
	}

	@Test
	public void withoutConnectionToastsAndEndsAfterTwoSeconds() throws Exception
	{
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// With active and mobile info cleared, launch must find no connection.
		network.setActiveNetworkInfo(null);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		CountDownLatch exit = new CountDownLatch(1);
		long start = System.currentTimeMillis();
		// The manager turns System.exit into a SecurityException and counts the latch down, so the
		// exit is seen without ending the JVM. The empty checkPermission allows everything else.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission)
			{
			}

			@Override
			public void checkExit(int status)
			{
				exit.countDown();
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			MainActivity activity = launch(null);
			assertEquals("Required Internet Connection", ShadowToast.getTextOfLatestToast());
			assertNull(activity.mWebView);
			activity.onBackPressed();
			assertTrue(activity.isFinishing());
			// The exit must come within 10 seconds, yet no sooner than 2 seconds after start,
			// which is taken before the launch.
			assertTrue(exit.await(10, SECONDS));
			assertTrue(System.currentTimeMillis() - start >= 2000);
		}
		finally
		{
			// Removing the manager in finally keeps a failed assert from blocking exits in later
			// tests.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void launchReadsAppTimerIntoNotificationIntervalAndKeepsItForANonNumber() throws Exception
	{
		launch(null);
		waitForBackground();
		// Launch must replace the 60000 from pointAtPortal with the portal's AppTimer setting,
		// 1000.
		assertEquals(1000, AppConstants.NotificationInterval);

		// This data file makes AppTimer the non-number "soon" (field 2 of "setting AppTimer
		// soon"). The interval must then keep the 1000 from the first launch.
		Path data = Files.createTempFile("portal", ".txt");
		Files.write(data, "setting AppTimer soon\n".getBytes());
		AppConstants.DBMasterURL = PortalServer.start(data.toString()) + "mobiledb/";
		launch(null);
		waitForBackground();
		assertEquals(1000, AppConstants.NotificationInterval);
	}

	@Test
	public void bridgeStoresLoginAndMakesToastsForPortalPagesOnly()
	{
		MainActivity activity = launch(null);
		ShadowWebView web = shadowOf(activity.mWebView);
		MainActivity.WebViewJavaScriptInterface bridge = (MainActivity.WebViewJavaScriptInterface) web.getJavascriptInterface("android");
		web.getWebViewClient().onPageStarted(activity.mWebView, portal + "home.aspx", null);
		// The page start on a portal URL is what lets the bridge store the id as the string "5",
		// store the session, and set AppConstants.LoggedInUserId.
		bridge.setLoggedInUserId(5, "s5");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("5", prefs.getString("LoggedInUserId", null));
		assertEquals("s5", prefs.getString("SessionId", null));
		assertEquals(5, AppConstants.LoggedInUserId);

		bridge.makeToast("Saved", false);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// Passing false must give a short toast.
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

		// After a page start on another host, both bridge calls must do nothing: SessionId stays
		// s5 and the latest toast is still "Saved".
		web.getWebViewClient().onPageStarted(activity.mWebView, "http://elsewhere.example/", null);
		bridge.setLoggedInUserId(6, "s6");
		bridge.makeToast("Other", false);
		assertEquals("s5", prefs.getString("SessionId", null));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageErrorOpensErrorScreen()
	{
		MainActivity activity = launch(null);
		// Any onReceivedError must start ErrorActivity.
		shadowOf(activity.mWebView).getWebViewClient().onReceivedError(activity.mWebView, -2, "down", portal);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
		ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, next).setup().get();
		// The text is read as the first child of the content view, so activity_error must have
		// that TextView at its top level.
		TextView message = (TextView) ((ViewGroup) error.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("The page could not be loaded.", message.getText().toString());
	}

	@Test
	public void backGoesBackInPageHistoryElseLeaves()
	{
		MainActivity activity = launch(null);
		ShadowWebView web = shadowOf(activity.mWebView);
		// canGoBack decides: true goes back one page and keeps the activity; false finishes it,
		// with no further goBack call.
		web.setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		web.setCanGoBack(false);
		activity.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helperShowsAlertsAndToastsAndRedirects()
	{
		MainActivity activity = launch(null);
		// The one-argument constructor creates no progress bar, so only the alert, toast and
		// redirect helpers can be used here.
		CommonHelper helper = new CommonHelper(activity);
		helper.ShowAlert("Title", "Message");
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Title", alert.getTitle().toString());
		assertEquals("Message", alert.getMessage().toString());
		assertEquals(android.R.drawable.ic_dialog_alert, alert.getIconId());

		helper.ShowToastMessage("Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());

		helper.Redirect(ErrorActivity.class);
		assertEquals(ErrorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Launches MainActivity with that customer logged in, starts the service it asked for twice, lets it poll, stops it. */
	ShadowNotificationManager poll(String userId, int waitMillis) throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LoggedInUserId", userId).commit();
		launch(null);
		waitForBackground();
		// This is set after waitForBackground, so the AppTimer value read during launch cannot
		// overwrite the 100.
		AppConstants.NotificationInterval = 100;
		// The service is built from the intent MainActivity asked to start, and is started twice
		// (start ids 1 and 2).
		NotificationService service = Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).startCommand(0, 2).get();
		ShadowNotificationManager posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Waits at most 100 slices of waitMillis/100 (100 ms each for 10000), and stops early once
		// 10 notifications are posted.
		for (int i = 0; i < 100 && posted.size() < 10; i++)
			Thread.sleep(waitMillis / 100);
		service.onDestroy();
		// Gives a post already under way time to land before the count is returned.
		Thread.sleep(300);
		return posted;
	}

	@Test
	public void servicePostsTheLoggedInCustomersNotificationsAtMostTen() throws Exception
	{
		ShadowNotificationManager posted = poll("5", 10000);
		// At most ten are posted for customer 5: notification 111 must be absent while 101 is
		// present, each tagged with AppName.
		assertEquals(10, posted.size());
		assertNull(posted.getNotification(AppConstants.AppName, 111));
		Notification first = posted.getNotification(AppConstants.AppName, 101);
		assertEquals(AppConstants.AppName, first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Lesson 1 is online", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.FLAG_AUTO_CANCEL, first.flags & Notification.FLAG_AUTO_CANCEL);
		// defaults must be exactly sound plus vibrate, and the notification must cancel itself
		// when tapped.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, first.defaults);

		// Tapping opens MainActivity with notificationid 101, the extra that
		// launchFromNotificationLoadsThatNotification checks from the activity side.
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(101, tap.getIntExtra("notificationid", 0));

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// After onDestroy and cancelAll, nothing new may be posted during the sleep.
		Thread.sleep(300);
		assertEquals(0, posted.size());
	}

	@Test
	public void servicePostsNothingWhenLoggedOutOrNoneAreWaiting() throws Exception
	{
		// Customer id 0 and customer 6 must both see no posts within half a second.
		assertEquals(0, poll("0", 500).size());
		assertEquals(0, poll("6", 500).size());
		// PortalServer answers unknown paths with 404, so getData throws and getJSONFromUrl gives
		// null.
		assertNull(new JSONParser().getJSONFromUrl("missing.ashx"));
	}
}

/*
 * The start: Robolectric stands in for the Android device that hosts the app, PortalServer for the portal.
 * It launches the manifest's launcher activity, does the system's part (starts the service the activity asked for)
 * and the page's part (the bridge's login call), and prints what the app shows. Not a test; run it with
 *   mvn -q test -Dtest=Start -Duserid=5 -Dsessionid=abc
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import Common.AppConstants;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.project.hikvisiontraining.AppTest;
import com.project.hikvisiontraining.MainActivity;
import com.project.hikvisiontraining.NotificationService;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;
import prama.hikvisionlibrary.R;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() throws Exception
	{
		AppConstants.MasterURL = PortalServer.start(PortalServer.DATA);
		AppConstants.DBMasterURL = AppConstants.MasterURL + "mobiledb/";
		Application app = RuntimeEnvironment.getApplication();

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
		AppTest.waitForBackground();
		System.out.println("NotificationInterval: " + AppConstants.NotificationInterval);

		WebView web = (WebView) activity.findViewById(R.id.webView1);
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		MainActivity.WebViewJavaScriptInterface bridge = (MainActivity.WebViewJavaScriptInterface) shadowOf(web).getJavascriptInterface("android");
		bridge.setLoggedInUserId(Integer.parseInt(System.getProperty("userid")), System.getProperty("sessionid"));

		Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Thread.sleep(AppConstants.NotificationInterval + 1000);
		StatusBarNotification[] posted = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
		Arrays.sort(posted, Comparator.comparingInt(StatusBarNotification::getId));
		for (StatusBarNotification each : posted)
			System.out.println("Notification " + each.getId() + ": " + each.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " - " + each.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
		if (posted.length > 0)
			launch(MainActivity.class, shadowOf(posted[0].getNotification().contentIntent).getSavedIntent());
	}

	private static Activity launch(Class<? extends Activity> activityClass, Intent intent)
	{
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		System.out.println("Loaded: " + shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
		return activity;
	}
}

/*
 * Holds app-wide server URLs, the app name, the logged-in user id, and the notification polling
 * interval in milliseconds.
 */
package Common;

public class AppConstants
{
	public static String DBMasterURL = "http://www.portal.example/mobile/mobiledb/";
	public static String MasterURL = "https://www.portal.example/mobile/";
	public static String AppName = "Example App";
	
	public static int LoggedInUserId = 0;
	
	/** 1 minute = 60 seconds = 60 x 1000 milliseconds */
	public static int NotificationInterval= 1 * 60 * 1000; 
}

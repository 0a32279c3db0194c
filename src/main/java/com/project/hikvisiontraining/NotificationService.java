/*
 * Polls the server on a timer for notifications addressed to the logged-in user and posts up to
 * ten system notifications per poll. Each notification reopens MainActivity with its notification
 * id. MainActivity starts the service after loading the interval setting, and each start replaces
 * the timer so that it uses the current AppConstants.NotificationInterval. The service reads the
 * user id from the shared preferences that MainActivity writes at login.
 */
package com.project.hikvisiontraining;

import Common.AppConstants;
import Common.JSONParser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import prama.hikvisionlibrary.R;

public class NotificationService extends Service 
{
    private static String TAG = "NotificationService";
    private NotificationManager mNM;
    Timer t;
    private static int timerCount=0;
    private NotificationService objFirstService = null;
    @Override
    public IBinder onBind(Intent intent) 
    {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) 
    {
      super.onStart(intent, startId);
      objFirstService=this;
      
      // Cancels any earlier timer so that repeated startService calls leave only one polling loop.
      if(t!=null) t.cancel();
      t = new Timer();

      // schedule task
      t.schedule(new TimerTask() {
          @Override
          public void run() 
           {
        	  try
        	  {
        		  	//Check Logged in User
        		  	int userid=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LoggedInUserId","0"));
        		  	if(userid>0)
        		  	{
                          JSONParser objJSON = new JSONParser();
          				// Making HTTP request
                          String strURL="getdata.ashx?m=getnotification&cid=" + userid;
                          
          				// Get Data
          				JSONArray arrJSON = objJSON.getJSONFromUrl(strURL);
                          
          				if(arrJSON != null && arrJSON.length()>0)
          				{
          					int total= arrJSON.length();
          					// Caps a poll at 10 records. For 25 records, only indices 0 to 9 are
          					// posted.
          					if(total>10)
          						total=10; //Take only 10 records;
          					
          					for (int i = 0; i < total; i++) 
          					{
          						// A field that is missing or not a number throws here, which skips
          						// the rest of this poll. The catch below keeps the exception
          						// inside run, so the Timer thread survives and the next poll still
          						// happens.
          						int notificationId=Integer.parseInt(arrJSON.getJSONObject(i).getString("notification_notificationid"));
          						int notificationTypeId=Integer.parseInt(arrJSON.getJSONObject(i).getString("notification_notificationtypeid"));
          						String title=arrJSON.getJSONObject(i).getString("notification_title");
          						
          						// The same id arriving in later polls re-posts under the same tag
          						// and id, which replaces the earlier notification instead of
          						// adding another.
          						showNotification(title, notificationId);
          	          		}
          				}				        			   
        		  	}
        	  }
        	  catch(Exception e)
        	  {
        		  e.printStackTrace();
        	  }
           }

      }, AppConstants.NotificationInterval ,AppConstants.NotificationInterval);
    }
    
    @Override
    public void onCreate() {
        // onCreate runs before onStart, so mNM is set before any poll posts a notification.
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }
  
    private void showNotification(String message, int notificationId) 
    {
        String title = AppConstants.AppName;        
        
        //Generate Intent
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        
        notificationIntent.putExtra("notificationid",notificationId);
        
        // These flags reuse an open MainActivity and deliver the intent to its onNewIntent instead
        // of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                
        // Using the notification id as the request code keeps one distinct PendingIntent per
        // notification. FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    	//Generate notification object
        Notification notification = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_launcher).setTicker(title).setWhen(System.currentTimeMillis())
        	.setContentTitle(title).setContentText(message).setContentIntent(pendingIntent).build();
        
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        notification.defaults |= Notification.DEFAULT_SOUND; // if we want sound  
        
        notification.defaults |= Notification.DEFAULT_VIBRATE; // if we want vibration


        // Send the notification.
        mNM.notify(AppConstants.AppName, notificationId, notification); 
        
    }
    
    @Override
    public void onDestroy() 
    {
        // Stops polling when the service is destroyed.
        if(t!=null) t.cancel();
        super.onDestroy();
    }
}

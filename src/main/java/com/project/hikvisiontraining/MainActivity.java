/*
 * Hosts the portal inside a full-screen WebView and connects it to native features. onCreate quits
 * the app if there is no network connection. Otherwise it starts an AsyncTask that loads the
 * polling interval and then starts NotificationService, and it opens the home or notification page
 * using the stored session id. Pages call back through the "android" JavaScript object to show
 * toasts or to save the login, and the service later reads that saved login. A tapped notification
 * re-enters through onCreate or onNewIntent with a "notificationid" extra.
 */
package com.project.hikvisiontraining;

import Common.AppConstants;
import Common.JSONParser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import prama.hikvisionlibrary.R;

public class MainActivity extends ActionBarActivity 
{
	WebView mWebView=null;
	CommonHelper commonHelper=null;
	Activity activity=null;
	volatile String pageUrl="";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        
        activity=this;
        commonHelper = new CommonHelper(this, R.id.rlMain);
        
    	//Check Internet Connection
        if (!commonHelper.checkNetConnection(activity)) {
        	// Without a connection, a timer runs System.exit on its first firing, 2000 ms later.
        	// The app stays on screen only that long.
        	Timer t = new Timer();
    	    t.schedule(new TimerTask() {
    	        @Override
    	        public void run() {
    	            System.exit(0);
    	        }
    	    }, 2000, 2000);
        }
        else
        {
        	//Get App Setting
        	new AsyncTaskRequest().execute("LoadAppSetting");
        	
                mWebView = (WebView) findViewById(R.id.webView1);
                mWebView.setWebViewClient(new WebViewClient());
                mWebView.getSettings().setJavaScriptEnabled(true);
                // The page's JavaScript reaches WebViewJavaScriptInterface as the global "android"
                // object.
                mWebView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "android");

                //Check if app is opening from notification 
            	int notificationId = getIntent().getIntExtra("notificationid", 0);
            	
            	//Get LoggedIn Session Id
            	String sessionId= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("SessionId", "");
            	
                //Load WebPage
            	String url= AppConstants.MasterURL +"home.aspx?sessionid=" + sessionId;
            	
            	// A positive id from a tapped notification replaces the home page. For id 42 and
            	// session "abc", the URL is MasterURL +
            	// "notification-mobile.aspx?id=42&sessionid=abc".
            	if(notificationId>0)
            	{
            		url= AppConstants.MasterURL +"notification-mobile.aspx?id=" + notificationId +"&sessionid=" + sessionId;
            	}
            	mWebView.loadUrl(url);
        	
            	// This client replaces the one set above. Its onPageStarted records pageUrl, which
            	// the JavaScript interface checks before acting.
            	mWebView.setWebViewClient(new WebViewClient()
                {
                	private int webViewPreviousState;
                	private final int PAGE_STARTED    = 0x1;
                	private final int PAGE_REDIRECTED = 0x2;
                	
                	@Override
                	public void onPageStarted(WebView view, String url, Bitmap favicon) 
                	{
                		// JavascriptInterface methods run on a WebView background thread, so
                		// pageUrl is volatile to make this write visible to them.
                		pageUrl=url;
                		commonHelper.ShowProgressBar();
                	}

                	@Override
                	public void onPageFinished(WebView view, String url)
                	{
                		commonHelper.HideProgressBar();
                	}

                	@Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
                	{
                		// Any load error leaves the WebView and opens ErrorActivity.
                		Intent intent = new Intent(activity, ErrorActivity.class);        		
    	        		startActivity(intent);
                	}
                	
                	@Override
                	public boolean shouldOverrideUrlLoading(WebView view, String url) {
                	// Returning false keeps every link inside this WebView instead of handing it
                	// to another app.
                	return false;
                	}
                	});
        	
        }
             
	}
    
    /**
     * Saves the login in two places. The static field is for this process, and the preferences are
     * for the service and for the next launch. The user id is stored as a string because
     * NotificationService reads it with getString and parses it.
     */
    private void SetLoginDetail(int userId,String sessionId)
    {
    	AppConstants.LoggedInUserId=userId;
    	
    	// get prefs
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);        
        SharedPreferences.Editor editor = settings.edit();       
        editor.putString("LoggedInUserId", String.valueOf(userId));
        editor.putString("SessionId", sessionId);        
        editor.commit();
    }
    
    private void StartService()
    {
    	//Start Service from here
 	   Intent i = new Intent(this,  NotificationService.class);
	   startService(i); 
    }
    
    public class WebViewJavaScriptInterface {

        private Context context;

        /*
         * Context used to show toasts
         */
        public WebViewJavaScriptInterface(Context context){
                this.context = context;
        }

        /*
         * Called from JavaScript in the loaded page; pages outside the portal are ignored.
         */
        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong){
        	if(pageUrl.startsWith(AppConstants.MasterURL))
                Toast.makeText(context, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
        }
        
        @JavascriptInterface
        public void setLoggedInUserId(int userId, String sessionId){
        	if(pageUrl.startsWith(AppConstants.MasterURL))
        		SetLoginDetail(userId,sessionId);
        }
        
    }

    /**
     * Fetches the AppTimer setting off the UI thread and then starts NotificationService. This
     * order lets the service's timer use the fetched interval.
     */
    private class AsyncTaskRequest extends AsyncTask<String, Integer, Double>
	{
		@Override
		protected Double doInBackground(String... params)
		{
			String data = "";
			
			try
			{
				JSONParser objJSON = new JSONParser();
				String strUrl="getdata.ashx?m=getappsetting&nm=AppTimer";				
				data = objJSON.getData(strUrl);
	
				// A non-numeric or missing response throws an exception, which is swallowed.
				// NotificationInterval then keeps its previous value (60000 ms by default), and
				// the service still starts.
				AppConstants.NotificationInterval=Integer.parseInt(data);
			}
			catch (Exception ex)
			{
			}
			return null;
		}
		protected void onProgressUpdate(Integer... progress) {
		}
	
		/**
		 * Runs on the UI thread after doInBackground finishes, whether or not the fetch succeeded.
		 */
		protected void onPostExecute(Double result) {
			//Start Background Service
			StartService();
		}
	}
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	//Notification tapped while the app is open
    	int notificationId = intent.getIntExtra("notificationid", 0);
    	// Reached when a notification intent with CLEAR_TOP and SINGLE_TOP finds this activity
    	// already open. An id of 0 is ignored, and so is a missing WebView, which happens on the
    	// no-network path.
    	if(notificationId>0 && mWebView!=null)
    		mWebView.loadUrl(AppConstants.MasterURL +"notification-mobile.aspx?id=" + notificationId +"&sessionid=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("SessionId", ""));
    }
    
	@Override
    public void onBackPressed() 
    {
    	// Back moves through the WebView history first and closes the activity only when there is
    	// no earlier page.
    	if(mWebView!=null && mWebView.canGoBack()==true )
    		mWebView.goBack();    	
    	else
    	{
    		super.onBackPressed();
    	}
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
}

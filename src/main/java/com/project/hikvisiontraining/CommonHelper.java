/*
 * Gives an activity shared UI helpers: a centered progress spinner, alert dialogs, long toasts,
 * starting another activity, and a network check. Each helper acts either on the Activity given to
 * the constructor (m_window) or on one passed in the call. The one-argument forms throw
 * NullPointerException on an instance built with the no-argument constructor, because m_window
 * stays null there. Only the constructor that takes a layout id creates m_ProgressBar, which
 * ShowProgressBar and HideProgressBar need.
 */
package com.project.hikvisiontraining;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class CommonHelper extends Activity
{
	public ProgressBar m_ProgressBar;

	
	public CommonHelper()
	{
		m_ProgressBar=null;
	}

	public void SetWindowTitle(int intTitleId,String title)
	{
	}

	private  Activity m_window=null;

	public CommonHelper(Activity window)
	{
		m_ProgressBar=null;
		m_window= window;
	}
	
	/** intMainLayoutId MainLayout Reference*/
	public CommonHelper(Activity window,int intMainLayoutId )
	{    	
		// The window's content must already be set and must hold a RelativeLayout with this id;
		// otherwise mainLayout is null and the addView at the end throws.
		RelativeLayout mainLayout = window.findViewById(intMainLayoutId);
			m_window= window;
			m_ProgressBar = new ProgressBar(m_window);
	       
			RelativeLayout relProgress = new RelativeLayout(m_window);
			// The spinner gets its own wrap-content RelativeLayout, and these rules center that
			// layout inside mainLayout. AppTest checks that the bar's grandparent is rlMain.
			RelativeLayout.LayoutParams lpAlign = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpAlign.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lpAlign.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			relProgress.setLayoutParams(lpAlign);
	       
			relProgress.addView(m_ProgressBar);
			
			mainLayout.addView(relProgress);
	}
	
	public void ShowProgressBar()
	{
		m_ProgressBar.setVisibility(View.VISIBLE);
	}
	
	public void HideProgressBar()
	{
		// GONE rather than INVISIBLE, so the hidden bar takes up no layout space.
		m_ProgressBar.setVisibility(View.GONE);
	}
	
	public void ShowAlert(String Title, String Message)
	{
		new AlertDialog.Builder(m_window).setTitle(Title)
		.setMessage(Message).setIcon(android.R.drawable.ic_dialog_alert)
		.show();
		
	}

	public void ShowAlert(Activity window, String Title, String Message)
	{
		new AlertDialog.Builder(window).setTitle(Title)
		.setMessage(Message).setIcon(android.R.drawable.ic_dialog_alert)
		.show();
		
	}
	
	public void ShowToastMessage(String Message)
	{
		// Uses the application context, so the toast does not depend on the window staying open;
		// it shows for LENGTH_LONG.
		Toast.makeText(m_window.getApplicationContext(),Message,Toast.LENGTH_LONG).show();
    }

	public void ShowToastMessage(Activity window,String Message)
	{
		Toast.makeText(window.getApplicationContext(),Message,Toast.LENGTH_LONG).show();	
    }
	
	public void Redirect(Class<?> targetActivity)
	{
		 // The intent names the target class explicitly and is started from m_window itself, not
		 // from the application context.
		 Intent i = new Intent(m_window.getApplicationContext(), targetActivity);
	     m_window.startActivity(i);
	}
	
	public void Redirect(Activity sourceActivity, Class<?> targetActivity)
	{
		 Intent i = new Intent(sourceActivity.getApplicationContext(), targetActivity);
	     sourceActivity.startActivity(i);
	}
	
    public boolean checkNetConnection(Activity activity)
    {
        // Gives the same answer as hasNetConnection, and also shows a long toast when that answer
        // is false.
        if (!hasNetConnection(activity)) {
        	ShowToastMessage(activity, "Required Internet Connection");            
            return false;
        }
        return true;
    }
    
	public boolean hasNetConnection(Activity activity)
    {
		// Checks Wi-Fi, then mobile, then the active network, and returns true at the first one
		// that is connected. getNetworkInfo can return null for a type, which the null checks
		// cover. CONNECTIVITY_SERVICE is the constant inherited from Context.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
		if(wifiNetwork != null && wifiNetwork.isConnected()) {
			return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(mobileNetwork != null && mobileNetwork.isConnected()) {
        	return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        
        if(activeNetwork != null && activeNetwork.isConnected()) {
        	return true;
        }
        return false;
    }

}

/*
 * Only shows the activity_error layout; AppTest shows MainActivity opening it after a WebView page
 * error.
 */
package com.project.hikvisiontraining;

import android.app.Activity;
import android.os.Bundle;

import prama.hikvisionlibrary.R;

public class ErrorActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
    }
}

package com.allevex;

import android.app.Activity;

/**
 * Stand-in for the React Native app's activity: the app's screens are JavaScript that this
 * project doesn't hold. The widget's "no session" text opens it.
 */
public class MainActivity extends Activity {
}

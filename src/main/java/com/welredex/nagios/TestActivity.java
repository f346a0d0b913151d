/*
 * Minimal activity: onCreate only calls the platform method and sets no layout.
 */
package com.welredex.nagios;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdView;

public class TestActivity extends Activity {
	AdView adView;
	/**
	 * 生成
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
}

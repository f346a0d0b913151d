/*
 * Start-up screen: it shows the splash layout and plays the alpha animation on the logo. When that
 * animation ends it opens ServersActivity and finishes itself, so Back does not return to the
 * splash.
 */
package com.welredex.nagios;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * 
 * 起動画面
 * 
 *
 */
public class SplashScreenActivity extends BaseBindingActivity implements Animation.AnimationListener{
	private Animation fadeIn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash_screen);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.logo);

		fadeIn = AnimationUtils.loadAnimation(this, R.anim.alpha);
		fadeIn.setAnimationListener(this);
		mainLayout.setAnimation(fadeIn);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the end of the logo animation triggers navigation.
		if (animation == fadeIn) {
			Intent intent = new Intent(this, ServersActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}

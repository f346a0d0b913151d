// Plain stand-in for Google Mobile Ads' AdView: an ad service is not rebuilt here. It only takes
// the banner's size and shows an empty grey strip where the ad would be; it loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private int width;
	private int height;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(0xFFE0E0E0);
	}

	/**
	 * The id is ignored here, whereas the real AdView needs it to load ads.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;
		width = (int) (adSize.width * density);
		height = (int) (adSize.height * density);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}

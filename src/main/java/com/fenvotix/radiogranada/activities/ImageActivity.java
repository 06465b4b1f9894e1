/*
 * Full-screen zoomable viewer for a single image whose URL arrives in the "img" extra. It builds a
 * FrameLayout holding a TouchImageView in code and starts an asynchronous Universal Image Loader
 * request sized to the screen. The listener puts the bitmap into the view when loading ends, or
 * the launcher icon if loading fails. The lifecycle overrides only log and then defer to the
 * default behaviour.
 */
package com.fenvotix.radiogranada.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.fenvotix.radiogranada.R;
import com.fenvotix.radiogranada.config.AppConfig;
import com.fenvotix.radiogranada.utils.TouchImageView;

public class ImageActivity extends FragmentActivity {
	
	TouchImageView image;
	DisplayImageOptions options;
	ImageSize targetSize;
	ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("LIFECYCLE", "FichaOferta \t\t CREATE");
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		// Must run before setContentView below, since window features cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String img = getIntent().getStringExtra("img");
		
		FrameLayout ll = new FrameLayout(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		ll.setLayoutParams(lp);
		
		image = new TouchImageView(this);
		
		// Using the screen size in pixels lets the loader decode the bitmap at display size
		// instead of full resolution.
		targetSize = new ImageSize(AppConfig.getWidthPixels(this), AppConfig.getHeightPixels(this));
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		// Memory and disk caching let a second visit to the same URL be served from the cache.
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.showImageOnFail(R.drawable.ic_launcher)
		.build(); 
		
		// This load is asynchronous and not bound to any view, so the result reaches the screen
		// only through this listener.
		imageLoader.loadImage(img, targetSize, options, new SimpleImageLoadingListener()
			{
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
				    image.setImageBitmap(loadedImage);
				}

				// Not bound to a view, so showImageOnFail is shown here.
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
				    image.setImageResource(R.drawable.ic_launcher);
				}
			});
		
		// The listener writes through the image field assigned above, so it does not matter
		// whether the load finishes before or after the view is added.
		ll.addView(image);
		setContentView(ll);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		Log.d("LIFECYCLE", "FichaOferta \t\t DESTROY");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Logs the back press before the default handling closes the activity.
		Log.d("LIFECYCLE", "FichaOferta \t\t BACK");
		super.onBackPressed();
		finish();
	}
	
}

/*
 * Feeds a ViewPager with one page per Images entry. The constructor initializes the shared
 * Universal Image Loader singleton and the display options. instantiateItem then inflates each
 * page, loads its bitmap asynchronously through that singleton and adds the page to the pager. The
 * inflated view itself is the page key that isViewFromObject compares and destroyItem removes.
 * Tapping a page opens ImageActivity with the image URL in the "img" extra.
 */
package com.fenvotix.radiogranada.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.fenvotix.radiogranada.R;
import com.fenvotix.radiogranada.activities.ImageActivity;
import com.fenvotix.radiogranada.config.AppConfig;

import java.util.ArrayList;

public class GalleryPagerAdapter extends PagerAdapter
{
	Activity context;
	LayoutInflater inflater;
	ImageSize targetSize;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	ArrayList<Images> items;
	
	public GalleryPagerAdapter(Activity c,ArrayList<Images> i)
	{
		context=c;
		items=i;
		// Images are requested at the full screen width and a height of 200 pixels.
		targetSize=new ImageSize(AppConfig.getWidthPixels(c),200);

		ImageLoaderConfiguration config=new ImageLoaderConfiguration.Builder(context).build();
		imageLoader=ImageLoader.getInstance();
		// The ImageLoader singleton is shared by the whole process and is initialized here with
		// the default configuration.
		imageLoader.init(config);
		
		options=new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).showImageOnFail(R.drawable.ic_launcher).build();
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View v, Object obj)
	{
		// Compares by identity, because instantiateItem returns the page view itself as the key.
		return v==((RelativeLayout)obj);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// Declared final so the click listener and the loading listener can capture it.
		final Images item=items.get(position);
		
		inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView=inflater.inflate(R.layout.image_adapter,container,false);
		
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i=new Intent(context,ImageActivity.class);
				i.putExtra("img",item.getUrl());
				context.startActivity(i);
			}
		});
		final RelativeLayout limage=(RelativeLayout) itemView.findViewById(R.id.limage);
		final ProgressBar pb=(ProgressBar) itemView.findViewById(R.id.progressBar);
		final ImageView img=(ImageView) itemView.findViewById(R.id.image);
		TextView description=(TextView) itemView.findViewById(R.id.image_description);
		
		// This local variable shadows the field, but getInstance returns the same singleton that
		// the constructor initialized.
		ImageLoader imageLoader=ImageLoader.getInstance();
	    // loadImage is not bound to a view, so the listener sets the bitmap itself, or the fail
	    // image, and hides the progress bar.
	    imageLoader.loadImage(item.getUrl(),targetSize,options,new SimpleImageLoadingListener()
	    {
	    	@Override
	    	public void onLoadingComplete(String imageUri,View view,Bitmap loadedImage)
	    	{
	    		img.setImageBitmap(loadedImage);
	    		// If the layout has no progress bar, only the bitmap is set and limage keeps its
	    		// inflated visibility.
	    		if(pb!=null)
	    		{
		    		pb.setVisibility(View.GONE);
		    		limage.setVisibility(View.VISIBLE);
	    		}
	    	}

	    	@Override
	    	public void onLoadingFailed(String imageUri,View view,FailReason failReason)
	    	{
	    		// Reuses the success path with a null bitmap to hide the progress bar and show the
	    		// container, then sets the launcher icon; the icon must come second, or the null
	    		// bitmap would clear it.
	    		onLoadingComplete(imageUri,view,null);
	    		img.setImageResource(R.drawable.ic_launcher);
	    	}
	    });
	    
	    if(item.getDescription()!=null)
		{
			description.setText(item.getDescription());
		}
		else description.setVisibility(View.GONE);
	    
		((ViewPager)container).addView(itemView);
		// This view is the object that the pager later passes back to isViewFromObject and
		// destroyItem.
		return itemView;
	}
	
	/**
	 * Removes the page view that instantiateItem added, using the object returned as its key.
	 */
	@Override
	public void destroyItem(ViewGroup container,int position,Object object)
	{
		((ViewPager)container).removeView((RelativeLayout)object);
	}
}

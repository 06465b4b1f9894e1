/*
 * Shows the news list for the radio station chosen in HomeActivity. A background NewsTask waits
 * for HomeActivity.download, reads the station's news, images and audio from HomeActivity.bd into
 * noticias, and hands off to rellenarActivity on the UI thread, which binds a NewsAdapter. The
 * list stays hidden behind the progress view from onActivityCreated until rellenarActivity calls
 * setListShown(true). noticias is written by the background thread and later read on the UI thread
 * by both the adapter and the click listener, so it must not be replaced after binding. Tapping a
 * row opens NewDescActivity with the row's code in the "cod_new" extra.
 */
package com.fenvotix.radiogranada.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.fenvotix.radiogranada.R;
import com.fenvotix.radiogranada.activities.HomeActivity;
import com.fenvotix.radiogranada.activities.NewDescActivity;
import com.fenvotix.radiogranada.config.AppConfig;
import com.fenvotix.radiogranada.config.IConfig;
import com.fenvotix.radiogranada.objects.News;
import com.fenvotix.radiogranada.objects.ProgressListFragment;
import com.fenvotix.radiogranada.utils.ImgsUtils;

import java.util.ArrayList;
import java.util.List;

public class PortadaFragment extends ProgressListFragment
{

	/**
	 * Kept so onDestroy can cancel a task that is still running.
	 */
	private NewsTask thread=null;
	/**
	 * Stays null when the station's category query returns null or the radio value matches no
	 * case; becomes an empty list when the query returns no codes.
	 */
	private ArrayList<News> noticias=null;
	private NewsAdapter adapter;
	
	public static PortadaFragment newInstance()
	{
		return new PortadaFragment();
	}
	
	
	/**
	 * The click position indexes noticias directly, which works because that same list backs the
	 * adapter.
	 */
	private AdapterView.OnItemClickListener clicklist=new AdapterView.OnItemClickListener()
	{
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) 
		{
			Intent i=new Intent(getActivity(),NewDescActivity.class);
			i.putExtra("cod_new", noticias.get(position).getCodNew());
			startActivity(i);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setMenuVisibility(boolean menuVisible) 
	{
		super.setMenuVisibility(menuVisible);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		// The list is hidden until rellenarActivity runs; if no adapter is set then, the empty
		// view shows this text.
		setEmptyText(R.string.empty);
		setListShown(false);
		
		// A new task starts each time the activity is created, and each run rebuilds noticias from
		// scratch.
		thread=new NewsTask();
		thread.execute();
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
		// rellenarActivity does not run for a cancelled task.
		if(thread!=null)thread.cancel(true);
	}

	public class NewsTask extends AsyncTask<Void,Void,Void>
	{
		@Override
		public void onPreExecute() 
		{
		
		}
		
		/**
		 * Loops on the static download flag and does no work until another component sets it to
		 * true, then builds noticias in two passes: first News objects from codes, then their
		 * images and audio.
		 */
		@Override
		protected Void doInBackground(Void... arg0) 
		{
			// Wait until the data download has finished
			while(!HomeActivity.download);
			
			try
			{
				ArrayList<String> stringNews;
				
				// Radio 0 reads the "portada" category, 1 reads "Baza" and 2 reads "Motril"; any
				// other value leaves noticias as it was, which is null on a first run.
				switch(HomeActivity.radio)
				{
				case 0:
					
					// Each returned string is passed to getNews to build one News object, so
					// noticias keeps the query's order.
					stringNews=HomeActivity.bd.getNews_Cat("portada",null,true);
					
					if(stringNews!=null)
					{
						noticias=new ArrayList<News>();
						
						for(int i=0;i<stringNews.size();i++)
						{
							noticias.add(HomeActivity.bd.getNews(stringNews.get(i),null,true));
						}
					}
					
					// Second pass: images and audio are looked up by each item's getCodNew and
					// attached to the object.
					if(noticias!=null)
					{	
						for(int i=0;i<noticias.size();i++)
						{
							noticias.get(i).setImages(HomeActivity.bd.getImages(noticias.get(i).getCodNew(),null,true));
							noticias.get(i).setAudio(HomeActivity.bd.getAudio(noticias.get(i).getCodNew(),null,true));
						}
					}

					break;
					
				case 1:
					stringNews=HomeActivity.bd.getNews_Cat("Baza",null,true);
					
					if(stringNews!=null)
					{
						noticias=new ArrayList<News>();
						// When the query returns an empty list, noticias ends up empty but not
						// null, so the adapter binds with zero rows.
						if(stringNews.size()>0)
						{
							for(int i=0;i<stringNews.size();i++)
							{
								noticias.add(HomeActivity.bd.getNews(stringNews.get(i),null,true));
							}
						}
					}
					
					if(noticias!=null)
					{	
						for(int i=0;i<noticias.size();i++)
						{
							noticias.get(i).setImages(HomeActivity.bd.getImages(noticias.get(i).getCodNew(),null,true));
							noticias.get(i).setAudio(HomeActivity.bd.getAudio(noticias.get(i).getCodNew(),null,true));
						}
					}
					
					break;
					
				case 2:
					stringNews=HomeActivity.bd.getNews_Cat("Motril",null,true);
					
					if(stringNews!=null)
					{
						noticias=new ArrayList<News>();
						if(stringNews.size()>0)
						{
							for(int i=0;i<stringNews.size();i++)
							{
								noticias.add(HomeActivity.bd.getNews(stringNews.get(i),null,true));
							}
						}
					}
					
					if(noticias!=null)
					{	
						for(int i=0;i<noticias.size();i++)
						{
							noticias.get(i).setImages(HomeActivity.bd.getImages(noticias.get(i).getCodNew(),null,true));
							noticias.get(i).setAudio(HomeActivity.bd.getAudio(noticias.get(i).getCodNew(),null,true));
						}
					}
					break;
				}
			}
			catch(Exception e)
			{
				// Any exception ends the loading early, and noticias keeps the items added so far,
				// so a partial list can still be shown.
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the UI thread, which is required before the list views can be touched.
		 */
		public void onPostExecute(Void arg0)
		{
			rellenarActivity();			
		}
	}
	
	private void rellenarActivity()
	{
		// getActivity is null once the fragment is detached; in that case nothing is bound.
		if(getActivity()!=null)
		{
			if(noticias!=null)
			{
				adapter=new NewsAdapter(getActivity(), R.layout.item_news, noticias);
				setListAdapter(adapter);
				getListView().setOnItemClickListener(clicklist);
			}
			else
			{
				// With no adapter, the list shows its empty view with the text set in
				// onActivityCreated.
				this.setListAdapter(null);
			}
			
			setListShown(true);
		}
	}
	
	/**
	 * Takes a raw list and extends ArrayAdapter<Object>, so getView casts each item back to News.
	 */
	public class NewsAdapter extends ArrayAdapter<Object>
	{
		private final int resourceId;
		DisplayImageOptions options;
		ImageLoader imageLoader;
		ImageSize targetSize=new ImageSize(128,128);
		Bitmap notimg;

		public NewsAdapter(Context context, int textViewResourceId,@SuppressWarnings("rawtypes") List objects)
		{
			super(context,textViewResourceId,objects);
			this.resourceId=textViewResourceId;
			// The fallback image is decoded once per adapter, at a quarter of AppConfig.getDensity
			// in width and in height, and reused for every row that has no images.
			notimg=ImgsUtils.decodeSampledBitmapFromResource(getActivity().getResources(),R.drawable.ic_launcher,AppConfig.getDensity(getActivity())/4,AppConfig.getDensity(getActivity())/4);
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent)
		{
			News not=(News) getItem(position);
			ViewHolder holder;

			View view=convertView;
			// A recycled row reuses the ViewHolder stored in its tag, so findViewById and the
			// CENTER_CROP setup happen only when a row is first inflated.
			if(view==null)
			{
				holder=new ViewHolder();
				LayoutInflater inflator=getActivity().getLayoutInflater();
				view=inflator.inflate(resourceId,parent, false);
				holder.title=(TextView) view.findViewById(R.id.title);
				holder.date=(TextView) view.findViewById(R.id.date);
				holder.img=(ImageView) view.findViewById(R.id.img);
				holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setTag(holder);
			}
			else holder=(ViewHolder) view.getTag();

			if(not!=null)
			{
				// A null title or date leaves the TextView as it is, which on a recycled row is
				// the earlier item's text.
				if(not.getTitle()!=null)
				{
					holder.title.setText(not.getTitle());
				}
				if(not.getDate()!=null)
				{
					holder.date.setText(IConfig.sdfDate.format(not.getDate().getTime()));
				}
				// Cleared first so that, while Ion loads, a recycled row does not show the
				// previous item's picture.
				holder.img.setImageBitmap(null);
				if(not.getImages()!=null&&not.getImages().size()>0)
				{
						// Only the first image's URL is loaded for the row.
						Ion.with(holder.img.getContext())
			            .load(not.getImages().get(0).getUrl())
			            .withBitmap()
			            .smartSize(true)
			            .intoImageView(holder.img);
				}
				else
				{
					holder.img.setImageBitmap(notimg);
				}
			}
			return view;
		}

		private class ViewHolder
		{
			public TextView date;
			public ImageView img;
			public TextView title;
		}
	}
}

/*
 * Shows the stored news as a list with a thumbnail, title and date per row, and opens a detail
 * screen when a row is tapped. Once the host activity is created, a background task waits for the
 * home screen's download flag and reads all news from the home screen's database. It then drops
 * the news whose code is in the category list for the selected radio, and attaches images and
 * audio to each remaining item. The task's completion builds the adapter on the UI thread, or sets
 * none when nothing was read, and then reveals the list. The news list field is written by the
 * task and read by both the adapter setup and the click listener.
 */
package com.fenvotix.radiogranada.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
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

public class NewsFragment extends ProgressListFragment {
	
	/**
	 * Started in onActivityCreated and cancelled in onDestroy; a cancelled AsyncTask calls
	 * onCancelled instead of onPostExecute, so a destroyed fragment is not filled.
	 */
	private NewsTask thread;
	/**
	 * Stays null until the task reads the database; rellenarActivity then sets no adapter.
	 */
	private ArrayList<News> noticias = null;
	private NewsAdapter adapter;
	
	public static NewsFragment newInstance() {
		return new NewsFragment();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setEmptyText(R.string.empty);
		
	    // Keeps the list hidden until rellenarActivity calls setListShown(true) after the task
	    // ends.
	    setListShown(false);
	    
	    // A fresh task is needed on each call because an AsyncTask instance can be executed only
	    // once.
	    thread = new NewsTask();
		
	    thread.execute();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (thread != null) {
			thread.cancel(true);
		}
	}
	
	/**
	 * Runs on the UI thread from onPostExecute; the fragment may already be detached by then, and
	 * getActivity would then return null, so nothing is touched.
	 */
	private void rellenarActivity() {
		if (this.getActivity() != null) {
			if (this.noticias != null) {
				this.adapter = new NewsAdapter(getActivity(), R.layout.item_news, this.noticias);
				this.setListAdapter(this.adapter);
				// The listener indexes the news list by row position, so it is set together with
				// the adapter built from that same list.
				getListView().setOnItemClickListener(clicklist); // este seria para el click del item en si
			}
			else {
				setListAdapter(null);
		    }
			setListShown(true);
		}
	}
	
	
	/**
	 * Builds the news rows; its constructor configures the process-wide ImageLoader singleton that
	 * getView fetches again with getInstance, and decodes the fallback bitmap once per adapter.
	 */
	public class NewsAdapter extends ArrayAdapter<Object> {
		
		private final int resourceId;
		ImageLoader imageLoader;
		DisplayImageOptions options;
		ImageSize targetSize = new ImageSize(128, 128);
		Bitmap notimg; 
		
		public NewsAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
			this.resourceId = textViewResourceId;
			// The fallback icon is decoded at a quarter of AppConfig.getDensity in each dimension;
			// for example, a value of 480 requests 120 by 120.
			this.notimg = ImgsUtils.decodeSampledBitmapFromResource(NewsFragment.this.getActivity().getResources(), R.drawable.ic_launcher, (AppConfig.getDensity(NewsFragment.this.getActivity())/4), (AppConfig.getDensity(NewsFragment.this.getActivity())/4));
		
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).build();
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(config);
			// Pictures are cached in memory and on disk, so scrolling back to a row does not
			// download them again; failed loads show the launcher icon.
			options = new DisplayImageOptions.Builder()
							.resetViewBeforeLoading(true)
							.cacheInMemory(true).cacheOnDisk(true)
							.showImageOnFail(R.drawable.ic_launcher).build();
		}
		
		 @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			News not = (News)getItem(position);
			ViewHolder holder;
			// A view is inflated only when no recycled row is offered, and the holder kept in its
			// tag saves the findViewById lookups on reuse.
			if(convertView == null){
				convertView = NewsFragment.this.getActivity().getLayoutInflater().inflate(this.resourceId, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.date = (TextView)convertView.findViewById(R.id.date);
				holder.img = (ImageView)convertView.findViewById(R.id.img);
				holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Clears a recycled row's old picture so it does not show under the new title while
			// the new one loads.
			holder.img.setImageBitmap(null);
			// The row's image view is tagged with the item it now shows, so a late picture for an
			// item it showed before is dropped.
			holder.img.setTag(not);
			holder.title.setText(not.getTitle());
			holder.date.setText(IConfig.sdfDate.format(not.getDate().getTime()));
			// Only the first image is used as the thumbnail; items with a null or empty image list
			// get the fallback icon.
			if(not.getImages()!=null&&not.getImages().size()>0){
				ImageLoader imageLoader = ImageLoader.getInstance();
				// loadImage hands the bitmap, scaled for 128 by 128, to the listener instead of
				// binding the view, so the tag check below decides whether it is shown.
				imageLoader.loadImage(not.getImages().get(0).getUrl(), targetSize, options,new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Identity check, because the row may have been recycled for another
                            // item before the download finished.
                            if (holder.img.getTag() == not)
                                holder.img.setImageBitmap(loadedImage);
                        }
                });
			}
			else {
				holder.img.setImageBitmap(this.notimg);
			}
			return convertView;
		}
		 
		private class ViewHolder {
	        public ImageView img;    
	        public TextView title;
	        public TextView date;    
	        
		}
	}
		
	/**
	 * Loads the news off the UI thread; onPostExecute hands the result to rellenarActivity.
	 */
	public class NewsTask extends AsyncTask<Void, Void, Void> {
		 
		@Override
		public void onPreExecute() {
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// Espera a que HomeActivity termine la descarga de datos
			while (!HomeActivity.download);
			try{
				ArrayList<String> town = null;
				// The full list comes first; the category read below only supplies codes to remove
				// from it.
				noticias = HomeActivity.bd.getNews(null, true);
				//dependiendo del municipio que este contestando el user hay que hacer 1 consulta u otra.
				switch(HomeActivity.radio){
					case 0:
						town = HomeActivity.bd.getNews_Cat("portada", null, true);
						break;
					case 1:
						town = HomeActivity.bd.getNews_Cat("Baza", null, true);
						break;
					case 2:
						town = HomeActivity.bd.getNews_Cat("Motril", null, true);
					default:
						break;
				}
				// Removes from the news list any item whose code equals a code in town; for
				// example, if town holds "A", the news coded "A" is removed.
				if(town!=null){
					for(int i = 0; i< town.size(); i++){
						  for(int j = 0; j < noticias.size(); j++)
		     				   if(noticias.get(j).getCodNew().equals(town.get(i)))
		     						noticias.remove(j);
				     	   }
				}
				// Each remaining item costs two more database queries, one for images and one for
				// audio.
				if(noticias != null) {
					for(int i = 0; i < noticias.size() ; i++){
						noticias.get(i).setImages(HomeActivity.bd.getImages(noticias.get(i).getCodNew(), null, true));
						noticias.get(i).setAudio(HomeActivity.bd.getAudio(noticias.get(i).getCodNew(), null, true));
					}
				}
			}
			catch(Exception e){e.printStackTrace();}
			// Any exception is only printed; the news list keeps whatever had been assigned and
			// filtered before the failure.
			return null;
		}
		
		@Override
		public void onPostExecute(Void res) {
			rellenarActivity();
		}
		
    }
	
	private AdapterView.OnItemClickListener clicklist = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
				//creo e intent. con segundo parametro el activity al que deseo llamar.
				//y con esto creo una actividad.
				Intent i = new Intent(getActivity(), NewDescActivity.class);
				// The row position indexes the news list directly, because the adapter was built
				// on that same list; the item's code goes to NewDescActivity under key cod_new.
				i.putExtra("cod_new", noticias.get(position).getCodNew());
				startActivity(i);
		}
	};
	
}

/*
 * Shows one news item loaded from the local database and plays its audio clips. The item's code
 * arrives as the "cod_new" intent extra and is saved across recreation. onCreate loads the item
 * with its images, audio and categories, and onStart copies them into the views. The inner adapter
 * draws one row per clip and drives a single MediaPlayer held in mp, with pos marking the row that
 * is playing. Before a clip starts, the podcast player and the live radio are stopped, and
 * PodCastsFragment.isLoading acts as a lock so that only one load runs at a time across screens.
 */
package com.fenvotix.radiogranada.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fenvotix.radiogranada.R;
import com.fenvotix.radiogranada.config.IConfig;
import com.fenvotix.radiogranada.fragments.PodCastsFragment;
import com.fenvotix.radiogranada.objects.Audio;
import com.fenvotix.radiogranada.objects.CirclePageIndicator;
import com.fenvotix.radiogranada.objects.GalleryPagerAdapter;
import com.fenvotix.radiogranada.objects.News;
import com.fenvotix.radiogranada.objects.bbdd;
import com.fenvotix.radiogranada.utils.Utils;

import java.io.IOException;
import java.util.List;

public class NewDescActivity extends ActionBarActivity {

	private News					noticia;
	/**
	 * open is the link to the item's web page; it is hidden when the item has no URL.
	 */
	private TextView				title, date,open; 
	private TextView				description;
	private ViewPager			pager;
	private CirclePageIndicator	circle;
	private String				cod_new;
	/**
	 * Static so that the static updateView, which other code can call without an instance, reaches
	 * this screen's rows.
	 */
	private static ListView		list;
	/**
	 * One player for every clip on this screen: it is replaced on each new play and released in
	 * onDestroy.
	 */
	private MediaPlayer	  		mp;
	public static boolean		isLoading				= false;
	/**
	 * Adapter position of the clip that is playing, or -1 when none is; getView reads it to draw
	 * the stop icon on that row.
	 */
	private int					pos						= -1;
	/**
	 * Kept for the inner classes, which use it as Context and for its layout inflater.
	 */
	private Activity			activity;
	private GalleryPagerAdapter	adapter;
	public static String		urlpodcast;
	public static NewsAdapter	podadapter;  
	public static AudioManager	VolUm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_new);
		activity = this;
		title = (TextView) findViewById(R.id.new_title);
		date = (TextView) findViewById(R.id.new_date);
		description = (TextView) findViewById(R.id.new_description);
		pager = (ViewPager) findViewById(R.id.new_images);
		circle = (CirclePageIndicator) findViewById(R.id.new_circle);
		open = (TextView) findViewById(R.id.open);
		list = (ListView) findViewById(R.id.audios);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setElevation(0f);
		actionBar.setTitle("Noticias");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		bbdd bd = bbdd.getInstance(this);

		// On first launch the code comes from the intent; after recreation it comes from the
		// bundle written in onSaveInstanceState, so the same item reloads.
		if(savedInstanceState == null) {
			cod_new = getIntent().getStringExtra("cod_new");
		} else {
			cod_new=savedInstanceState.getString("cod_new");
		}
		// If any lookup throws, the exception is only printed; noticia may then be null, and
		// onStart checks for that before touching the views.
		try {
			// The item is read first because its code keys the three lookups that follow.
			noticia = bd.getNews(cod_new, null, true);
			noticia.setImages(bd.getImages(noticia.getCodNew(), null, true));
			noticia.setAudio(bd.getAudio(noticia.getCodNew(), null, true));
			noticia.setCats(bd.getCats(noticia.getCodNew(), null, true));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("cod_new", cod_new);
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d("LIFECYCLE","LastEvents \t\t START");

		// The views are filled here rather than in onCreate, so this runs again each time the
		// screen becomes visible and the adapters are rebuilt.
		if (noticia != null) {
				if (noticia.getUrl()!=null){
					open.setClickable(true);
					open.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// ACTION_VIEW lets the system choose which app opens the page.
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(noticia.getUrl()));
							startActivity(i);
						}
					});
				}
				else{
					open.setVisibility(View.GONE);
				}
				// Builds "dd/MM/yyyy HH:mm - A, B": with categories A and B, " -" is appended,
				// then " A", a comma because A is not last, then " B".
				String datcat = IConfig.sdfDateTime.format(noticia.getDate().getTime());
				if (noticia.getCats() != null) {
					datcat = datcat + " -";
					for (int i = 0; i < noticia.getCats().size(); i++) {
						datcat = datcat + " " + noticia.getCats().get(i);
						if (i != noticia.getCats().size() -1) {
							datcat = datcat+",";
						}
					}
				}
				if (datcat != null) {
					date.setText(datcat);
				}
				if (noticia.getTitle() != null) {
					title.setText(noticia.getTitle());
				}

				if (noticia.getContent() != null) {
					description.setText(noticia.getContent());
				}
				if (noticia.getAudio() != null) {
					podadapter = new NewsAdapter(activity, R.layout.item_audio, noticia.getAudio());
					list.setAdapter(podadapter);
					Utils.setListViewHeightBasedOnChildren(list);
				}
				else {
					list.setVisibility(View.GONE);
				}
				// A gallery with an empty list still gets an adapter, but the pager and indicator
				// are hidden, just as they are for a null list.
				if (noticia.getImages() != null) {
					adapter = new GalleryPagerAdapter(this, noticia.getImages());
					pager.setAdapter(adapter);
					circle.setViewPager(pager);
					if(noticia.getImages().size()==0){
						pager.setVisibility(View.GONE);
						circle.setVisibility(View.GONE);
					}
				}
				else {
					pager.setVisibility(View.GONE);
					circle.setVisibility(View.GONE);
				}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so the action bar shows only the up arrow.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow is routed through onBackPressed so that playback stops the same way it does
		// for the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		endActivity();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The player this screen owns is released with it, however it is left.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mp != null) {
			mp.release();
		}
	}

	private void endActivity() {
		// stop throws IllegalStateException when the player is in a state that cannot be stopped;
		// that case is printed and finish still runs.
		if (mp != null) {
			try {
				mp.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		finish();
	}

	/**
	 * One row per Audio item, labelled by position, with a play button that toggles the shared
	 * player.
	 */
	public class NewsAdapter extends ArrayAdapter<Object> {

		private class ViewHolder {
			public TextView		length;
			public ProgressBar	loading;
			public Button		play;
		}

		private final int	resourceId;

		public NewsAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Audio pod = (Audio) getItem(position);
			// A new view is inflated on every call and convertView is ignored, so each row has its
			// own holder, which the listeners below capture.
			View view = activity.getLayoutInflater().inflate(resourceId, parent, false);
			final ViewHolder holder = new ViewHolder();
			holder.length = (TextView) view.findViewById(R.id.date);
			holder.play = (Button) view.findViewById(R.id.PlyBtn);
			holder.loading = (ProgressBar) view.findViewById(R.id.loading);

			view.setTag(holder);

			// Restores the stop icon when the playing row is redrawn, for example after scrolling.
			if (pos == position) {
				holder.play.setBackgroundResource(R.drawable.btn_stop);
			}

			holder.play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Utils.isOnline(activity)) {
						// Taps are ignored while the home screen or any screen that sets
						// PodCastsFragment.isLoading is still loading.
						if (!HomeActivity.isLoading && !PodCastsFragment.isLoading) {
							// Tapping the playing row pauses it and resets pos, but mp is kept.
							// The next tap on that row therefore fails pos == position and takes
							// the other branch, which builds a new player and starts the clip from
							// the beginning.
							if (mp != null && pos == position) {
								holder.play.setBackgroundResource(R.drawable.btn_play);
								pos = -1;
								if (mp != null && mp.isPlaying()) {
									mp.pause();
									holder.play.setBackgroundResource(R.drawable.btn_play);
									pos = -1;
								}
							}
							else {

								// Stops and drops the podcast screen's player, resets its row and
								// clears its notification before this clip takes over.
								if (PodCastsFragment.mp != null) {
									try {
										PodCastsFragment.mp.stop();
										PodCastsFragment.mp.release();
										PodCastsFragment.mp = null;
									} catch (IllegalStateException e) {
										e.printStackTrace();
									}
									PodCastsFragment.updateView(PodCastsFragment.pos);
									PodCastsFragment.pos = -1;
								}
								PodCastsFragment.clearNotification();
								// Resets the row of the clip that was playing here, since only the
								// tapped row's holder is in scope.
								if (pos != -1) {
									updateView(pos);
								}

								PodCastsFragment.isLoading = true;
								// The spinner replaces the button until the prepared or error
								// callback swaps them back.
								holder.play.setVisibility(View.INVISIBLE);
								holder.loading.setVisibility(View.VISIBLE);

								// Stop the live radio before playing the audio
								if (HomeActivity.SignalBinder != null) {
									HomeActivity.SignalBinder.stop();
								}
								HomeActivity.Stop();
								if (HomeActivity.mute) {
									HomeActivity.unMute();
								}
								// The previous player is stopped and released before the field is
								// replaced. Stop can throw while that player is still preparing;
								// the exception is also sent to Crashlytics, and release runs in
								// either case.
								if (mp != null) {
									try {
										mp.stop();
	
									} catch (IllegalStateException e) {
										e.printStackTrace();
										Crashlytics.logException(e);
									}
									mp.release();
								}
								mp = new MediaPlayer();
								try {
									mp.setDataSource(pod.getUrl());
									// prepareAsync returns at once. The listeners are attached
									// afterwards, but their callbacks are posted to this thread's
									// looper, so none can run before onClick returns.
									mp.prepareAsync();
									mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer player) {
											// Once the player is prepared: start it, mark this row
											// as playing, and release the load lock.
											mp.start();
											holder.loading.setVisibility(View.GONE);
											holder.play.setVisibility(View.VISIBLE);
											pos = position;
											PodCastsFragment.isLoading = false;
											holder.play.setBackgroundResource(R.drawable.btn_stop);
										}
									});
	
									mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											// The parameter shadows the field, so this releases
											// the player that finished; then the row goes back to
											// play.
											mp.release();
											holder.play.setBackgroundResource(R.drawable.btn_play);
											pos = -1;
										}
									});
	
									mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
										@Override
										public boolean onError(MediaPlayer player, int what, int extra) {
											// Resets the row and the lock. Returning false makes
											// MediaPlayer also call the completion listener, which
											// releases the player.
											holder.play.setBackgroundResource(R.drawable.btn_play);
											holder.loading.setVisibility(View.GONE);
											holder.play.setVisibility(View.VISIBLE);
											pos = -1;
											PodCastsFragment.isLoading = false;
											return false;
										}
									});
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
									loadFailed(holder);
								} catch (SecurityException e) {
									e.printStackTrace();
									loadFailed(holder);
								} catch (IllegalStateException e) {
									e.printStackTrace();
									loadFailed(holder);
								} catch (IOException e) {
									e.printStackTrace();
									loadFailed(holder);
								}
							}
						}
					}
					else {
						Toast.makeText(activity, "Por favor, compruebe su conexi\u00f3n a internet.", Toast.LENGTH_SHORT).show();
					}
				}
			});
			// Rows are numbered from 1: position 2 reads "Audio 3".
			holder.length.setText("Audio " + (position + 1));
			return view;
		}

		/**
		 * The clip could not be set up: the new player is dropped and the row can be tapped again.
		 */
		private void loadFailed(ViewHolder holder) {
			// mp is the player just created for this tap, so it is not null here.
			mp.release();
			mp = null;
			pos = -1;
			PodCastsFragment.isLoading = false;
			holder.loading.setVisibility(View.GONE);
			holder.play.setVisibility(View.VISIBLE);
		}
	}

	public static void updateView(int position) {
		// Converts an adapter position to an on-screen child: position 5 with first visible row 3
		// gives child 2. A row that is off screen gives null and nothing changes.
		View v = list.getChildAt(position - list.getFirstVisiblePosition());

		if (v == null) {
			return;
		}
		else {
			Button play = (Button) v.findViewById(R.id.PlyBtn);
			ProgressBar loading = (ProgressBar) v.findViewById(R.id.loading);
			loading.setVisibility(View.GONE);
			play.setVisibility(View.VISIBLE);
			play.setBackgroundResource(R.drawable.btn_play);
		}
	}

}

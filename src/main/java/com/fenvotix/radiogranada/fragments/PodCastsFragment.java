/*
 * Lists podcasts, newest first, and plays one at a time inside its own row, with a seek bar, a
 * play/stop button and an ongoing notification. When a network is up, a background task posts a
 * JSON request to the backend; an OK, readable answer replaces the stored podcasts. The task then
 * always reads the list back from the home screen's database. A single MediaPlayer and the index
 * of its row live in static fields shared by every row and by the static helpers. So starting a
 * row first resets the previous row through updateView, stops the home screen's stream and
 * releases the old player. While a stream prepares, isLoading blocks taps, and length keeps the
 * paused position for resume.
 */
package com.fenvotix.radiogranada.fragments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fenvotix.base.UXSException;
import com.fenvotix.base.exports.json.ExporsJSON;
import com.fenvotix.base.imports.json.ImportsJSON;
import com.fenvotix.base.model.OperationRequest;
import com.fenvotix.base.model.OperationResult;
import com.fenvotix.radiogranada.R;
import com.fenvotix.radiogranada.activities.HomeActivity;
import com.fenvotix.radiogranada.config.IConfig;
import com.fenvotix.radiogranada.objects.PodCasts;
import com.fenvotix.radiogranada.objects.ProgressListFragment;
import com.fenvotix.radiogranada.utils.ComUtils;
import com.fenvotix.radiogranada.utils.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PodCastsFragment extends ProgressListFragment{

	private PodCastsTask thread;
	private ArrayList<PodCasts> podcasts = null;
	/**
	 * Static so code outside the fragment can reach the current adapter; it is replaced each time
	 * the list is filled.
	 */
	public static NewsAdapter adapter;
	/**
	 * Index of the row whose audio mp holds, or -1; it is set only once preparation succeeds and
	 * is reset on completion, error or failed setup.
	 */
	public static int pos = -1;
	/**
	 * True from play() until the stream is prepared or fails; the play button ignores taps while
	 * it is set.
	 */
	public static boolean isLoading = false;
	private boolean load = false;
	/**
	 * Milliseconds reached at the last pause, used by the play button to resume; play() sets it
	 * back to 0 for each new track.
	 */
	public static int length = 0;
	/**
	 * Static so the static updateView can find a row's view; it is assigned in onActivityCreated
	 * before the task runs.
	 */
	private static ListView list;
	/**
	 * The only player shared by all rows; it is null when nothing is loaded.
	 */
	public static MediaPlayer mp;
	/**
	 * Created with the fragment on the main thread, so the posted seek-bar refreshes run there
	 * too.
	 */
	private final Handler handler = new Handler();
	/**
	 * A fixed id lets showNotification replace its own notification and clearNotification remove
	 * it.
	 */
	private static final int NOTIFY_ME_ID = 1212;
	/**
	 * Stays null until the first showNotification, so clearNotification does nothing before then.
	 */
	private static NotificationManager MiNotyr=null;
	private NotificationCompat.Builder NotiBld;
	
	public static PodCastsFragment newInstance() {
		return new PodCastsFragment();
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
	    list = this.getListView();
	    setListShown(false);
	    
	    thread =  new PodCastsTask();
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
	
	private void rellenarActivity() {
		if (this.getActivity() != null) {
			if (this.podcasts != null) {
				// Newest first, because o2 is compared to o1; for example, a Tuesday podcast is
				// placed above a Monday one.
				Collections.sort(this.podcasts, new Comparator<PodCasts>() {
				    public int compare(PodCasts o1, PodCasts o2) {
				        return o2.getDate().compareTo(o1.getDate());
				    }
				});
				adapter = new NewsAdapter(getActivity(), R.layout.item_podcast, this.podcasts);
				
				setListAdapter(adapter);
				getListView().setOnItemClickListener(clicklist); // este seria para el click del item en si
			}
			setListShown(true);
			load = true;
		}
	}
	
	/**
	 * Resets the row for an adapter index to the stopped look. A ListView child is found by index
	 * minus the first visible position; for example, index 7 with row 5 first on screen is child
	 * 2. Off-screen rows and -1 yield null and are skipped; those rows are rebuilt by getView
	 * anyway.
	 */
	public static void updateView(int index){
	    View v = list.getChildAt(index - list.getFirstVisiblePosition());
	    if(v == null)
	        return;
        Button play = (Button)v.findViewById(R.id.PlyBtn);
        ProgressBar loading = (ProgressBar)v.findViewById(R.id.loading);
        SeekBar bar = (SeekBar)v.findViewById(R.id.bar);
        bar.setProgress(0);
        loading.setVisibility(View.GONE);
        play.setVisibility(View.VISIBLE);
        play.setBackgroundResource(R.drawable.btn_play);
	}
	
	/**
	 * Builds podcast rows; each getView wires listeners that capture that row's holder, item and
	 * position, and those listeners drive the shared player.
	 */
	public class NewsAdapter extends ArrayAdapter<Object> {
		
		private final int resourceId;
		
		public NewsAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
			//peque tuto de java
			//super = es como decir que queremos llamar al padre digamos 
			this.resourceId = textViewResourceId;
		}
		
		 @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PodCasts pod = (PodCasts)getItem(position);
			Date date = new Date();
			// A row is inflated on every call instead of reusing convertView, so each row gets its
			// own holder and listeners.
			View view = getActivity().getLayoutInflater().inflate(this.resourceId, parent, false);
			final ViewHolder holder = new ViewHolder();
			holder.title = (TextView)view.findViewById(R.id.title);
			holder.date = (TextView)view.findViewById(R.id.date);
			holder.description = (TextView)view.findViewById(R.id.description) ;
			holder.duration = (TextView)view.findViewById(R.id.duration);
			holder.play = (Button)view.findViewById(R.id.PlyBtn);
			holder.bar = (SeekBar)view.findViewById(R.id.bar);
			holder.loading = (ProgressBar)view.findViewById(R.id.loading);
			view.setTag(holder);
			if(pod.getDuration() != null){
				int mlSecs = 0;
				holder.duration.setText(pod.getDuration());
				// Parsing in GMT makes the Date's epoch milliseconds equal to the duration, which
				// becomes the seek bar maximum; for example, 01:02:03 gives 3,723,000.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				String duration;
				// Completa la duracion hasta el formato HH:mm:ss
				switch(pod.getDuration().length()){
					case 4:
						duration = "00:0"+pod.getDuration();
						break;
					case 5:
						duration = "00:" + pod.getDuration();
						break;
					case 7:
						duration = "0"+pod.getDuration();
						break;
					default:
						duration = pod.getDuration();
				}
				if (sdf != null) {
		            try {
						date = sdf.parse(duration);
						mlSecs = (int) date.getTime();
						holder.bar.setMax(mlSecs);
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
		        }
			}
			
			
			// A row rebuilt while it owns the player restarts its seek-bar refresh and shows stop
			// if the audio is playing.
			if(pos == position && mp != null){
				primarySeekBarProgressUpdater(holder, date);
				if(mp.isPlaying())
					holder.play.setBackgroundResource(R.drawable.btn_stop);
			}
			
			final Date d = date;
			
			// Only the finished drag matters: the previously active row is reset, then the current
			// track seeks to the chosen millisecond, or this podcast starts from there.
			holder.bar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
					int curPos = arg0.getProgress();
					if(pos != position){
						updateView(pos);
					}
					if(mp != null && pos == position) 
						resume(holder, pod, d, curPos);
					else
						play(holder, pod, position, d, curPos);
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
				}
			});
			
			holder.play.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View arg0) {
						// Taps count only with a network, no load running in the home screen and
						// no podcast preparing.
						if(Utils.isOnline(getActivity())){
							if(!HomeActivity.isLoading){
								if(!isLoading){
									if(mp != null && pos == position){
										if(mp.isPlaying())
											pause(holder);
										else 
											resume(holder, pod, d, length);
									}
									// Runs after the toggle above; the toggle needs mp non-null
									// and pos equal to position, so at most one branch acts.
									if(mp == null || pos != position)
										play(holder, pod, position, d, 0);
								}
							}
						}
						else{
							Toast.makeText(getActivity(), "Por favor, compruebe su conexión a internet.", Toast.LENGTH_SHORT).show();
						}
					}
					
			});
			holder.title.setText(pod.getTitle());
			holder.date.setText(IConfig.sdfDate.format(pod.getDate().getTime()));
			holder.description.setText(pod.getSubtitle());
			return view;
		}
		 
		 /**
		  * Sets the bar to the player's position and re-posts itself every 1000 ms while audio
		  * plays; the chain ends on its own once the player pauses, finishes or becomes null.
		  */
		 private void primarySeekBarProgressUpdater(final ViewHolder holder, final Date d) {
			 //significa que al no estar null, ya tiene un audio en reproduccion probablemente 
			 if(mp!=null){
				 try{
					 holder.bar.setProgress(mp.getCurrentPosition());
				 }
				 catch(Exception e){e.printStackTrace();}
				 if(mp.isPlaying()){
					 Runnable notification = new Runnable() {
				         public void run() {
				        	 primarySeekBarProgressUpdater(holder, d);
				         }
				     };
				     handler.postDelayed(notification, 1000);
				 }
			 }
		 }
		 
		 /**
		  * Order matters: reset the old row, mark loading, stop the home stream and its
		  * notification, unmute, and release the old player before creating the new one. ml is the
		  * starting offset in milliseconds.
		  */
		 private void play(ViewHolder holder, PodCasts pod, int i, Date d, int ml){
			if(pos != -1)
        		updateView(pos);
        	// Set before preparation so that further taps are ignored until onPrepared or a
        	// failure clears it.
        	isLoading = true;
        	holder.play.setVisibility(View.INVISIBLE);
        	holder.loading.setVisibility(View.VISIBLE);
        	if(HomeActivity.SignalBinder != null)
    			HomeActivity.SignalBinder.stop();
        	clearNotification();
			HomeActivity.Stop();
			if(HomeActivity.mute)
				HomeActivity.unMute();
			
			if(mp != null){
				try {
					mp.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
				mp.release();
			}
			clearNotification();
			length = 0;
			mp = new MediaPlayer();
			// A partial wake lock keeps the CPU running for playback while the screen is off.
			mp.setWakeMode(getActivity().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        	try {
				mp.setDataSource(pod.getUrl());
				mp.prepareAsync();
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					// The row switches to stop, records pos and shows the notification only once
					// the stream is ready.
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						mp.start();
						// Seeks after start: 0 for a button start, or the seek bar value when
						// playback began from a drag.
						mp.seekTo(ml);
						primarySeekBarProgressUpdater(holder, d);
						holder.loading.setVisibility(View.GONE);
			        	holder.play.setVisibility(View.VISIBLE);
			        	pos = i;
			        	isLoading = false;
			        	holder.play.setBackgroundResource(R.drawable.btn_stop);
			        	showNotification(pod);
					}
				});
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						// Frees the finished player and returns the row and notification to the
						// idle state.
						mediaPlayer.release();
						mp = null;
						holder.bar.setProgress(0);
						holder.play.setBackgroundResource(R.drawable.btn_play);
						pos = -1;
						clearNotification();
					}
				});
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {					
					@Override
					public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
						holder.play.setBackgroundResource(R.drawable.btn_play);
						holder.loading.setVisibility(View.GONE);
						holder.play.setVisibility(View.VISIBLE);
						pos = -1;
						holder.bar.setProgress(0);
						mp = null;
						isLoading = false;
						clearNotification();
						// Returning false makes MediaPlayer also call the completion listener,
						// which releases the player.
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

		 /**
		  * The stream could not be set up: the new player is dropped and the row can be tapped again.
		  */
		 private void loadFailed(ViewHolder holder){
			mp.release();
			mp = null;
			pos = -1;
			isLoading = false;
			holder.loading.setVisibility(View.GONE);
			holder.play.setVisibility(View.VISIBLE);
		 }
		 
		 /**
		  * Resumes at ml: the saved length from the button, or the dragged value from the seek
		  * bar; it then restarts the refresh and the notification.
		  */
		 private void resume(ViewHolder holder, PodCasts pod, Date d, int ml){
			 mp.seekTo(ml);
			 mp.start();
			 primarySeekBarProgressUpdater(holder, d);
			 holder.play.setBackgroundResource(R.drawable.btn_stop);
			 showNotification(pod);
		 }
		 
		 /**
		  * The position saved into length lets the next tap resume there; the notification is
		  * removed while paused.
		  */
		 private void pause(ViewHolder holder){
			 holder.play.setBackgroundResource(R.drawable.btn_play);
			 if(mp!=null && mp.isPlaying()){
				mp.pause();
				length = mp.getCurrentPosition();
				holder.play.setBackgroundResource(R.drawable.btn_play);
			}
			clearNotification();
		 }
		
		private class ViewHolder {
		    public TextView title;
		    public TextView date;
		    public TextView description;
		    public TextView duration;
		    public SeekBar bar;
		    public Button play;
		    public ProgressBar loading;
	        
		}
	}
	
	/**
	 * Refreshes the stored podcasts off the UI thread; onPostExecute passes the result to
	 * rellenarActivity.
	 */
	public class PodCastsTask extends AsyncTask<Void, Void, Void> {
		 
		@Override
		public void onPreExecute() {
			
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// When online, a readable server list replaces the stored podcasts. Whatever happens,
			// the list shown is the one read back from the database at the end.
			if(isOnline(getActivity())){
				podcasts = new ArrayList<PodCasts>();
				OperationResult res = null;
				String url = "http://www.radio-backend.example/ssanta/front";
				OperationRequest request = new OperationRequest();
				request.setCodRequest("PDS0");
				try{
					//para tener accesible el JSON del el OperationRequest Data.
					request.setData(ExporsJSON.servicePodcasts());
					// The service data is wrapped in an operation request and sent as UTF-8 JSON;
					// a failure while building or sending leaves res null, so the stored list is
					// used.
					res = ComUtils.sendJSONData(url, ExporsJSON.opRequest2JSON(request), "UTF-8");
					//tratar el resultado podcasts
				}catch(JSONException e) {
					e.printStackTrace();
				} catch (UXSException e) {
					e.printStackTrace();
				}
				// Only an OK answer is read, from its "pods" object.
				if(res != null && OperationResult.STATUS_OK.equals(res.getStatus())){
					try{
						podcasts = ImportsJSON.JSON2PodCastList(((JSONObject)res.getData()).getJSONObject("pods"));
					}catch(JSONException e){
						e.printStackTrace();
						podcasts = null;
					} catch (ParseException e) {
						e.printStackTrace();
						podcasts = null;
					}
					// An answer that can't be read leaves podcasts null, so the stored ones stay.
					if(podcasts != null){
						try{
							// The old rows are deleted before the inserts; a failed delete does
							// not stop them, and a failed insert skips only that podcast.
							HomeActivity.bd.delPodCasts(null, true);
						}
						catch(Exception e){e.printStackTrace();}
						for(int i = 0; i < podcasts.size(); i++){
							try{
								HomeActivity.bd.insertPodCasts(podcasts.get(i), null, true);
							}catch(Exception e){e.printStackTrace();}
						}
					}
				}
			}
			try {
				// The database order is sorted later by rellenarActivity; if this read fails,
				// podcasts keeps its earlier value, which may be empty or null.
				podcasts = HomeActivity.bd.getPodCasts(null, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void res) {
			rellenarActivity();
		}
		
		/**
		 * True only when an active network reports itself connected.
		 */
		public boolean isOnline(Context context) {
		    ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		    if (activeNetwork != null && activeNetwork.isConnected()) return true;
		    else return false;
		}
		
    }
	
	/**
	 * Tapping the row itself does nothing; playback is driven by the row's button and seek bar.
	 */
	private AdapterView.OnItemClickListener clicklist = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			
		}
	};
	
	public void showNotification(PodCasts c) {
	     // The ongoing flag keeps the notification from being swiped away while audio plays.
	     NotiBld = new NotificationCompat.Builder(getActivity())
	             .setSmallIcon(R.drawable.ser_neg)
	             .setContentTitle(c.getTitle())
	             .setContentText(c.getSubtitle())
	             .setOngoing(true);
	     // Creating an Intent to the HomeActivity
	     Intent homeIntent = new Intent(getActivity(), HomeActivity.class);
	     // Tapping the notification opens HomeActivity with initpage 2, above its parent back
	     // stack; FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent.
	     homeIntent.putExtra("initpage", 2);
	     TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
	     // Adds the back stack for the Intent
	     stackBuilder.addParentStack(HomeActivity.class);
	     stackBuilder.addNextIntent(homeIntent);
	     // Gets a PendingIntent reference to the full back stack
	     PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
	             0, PendingIntent.FLAG_UPDATE_CURRENT
	     );
	     // Setting the intent opened when the notification is tapped
	     NotiBld.setContentIntent(resultPendingIntent);
	     MiNotyr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	     MiNotyr.notify(NOTIFY_ME_ID, NotiBld.build());
	}
	
	/**
	 * Static so that static code and the player callbacks can call it without a fragment instance.
	 */
	public static void clearNotification(){
		if(MiNotyr!=null)
			MiNotyr.cancel(NOTIFY_ME_ID);
	}
	
}

/*
 * Main screen of the radio app. It builds a four-tab pager, a settings drawer of notification
 * checkboxes, a station menu and play, stop, mute and volume controls that drive the RadioSignal
 * service. onCreate picks the station from saved state or the device's postal code and sets
 * radioStreamURL to match. Play binds and starts the service, whose broadcasts reach
 * RadioUpdateReceiver, which switches the buttons and the ongoing notification. onResume starts
 * getProgramas, which shows the current programme from the day's schedule file and then
 * reschedules itself through mHandler. NewsTask copies news into bbdd, and TareaRegistroGCM
 * registers for push messages when no valid stored id exists. Many fields are static so that
 * static methods and other classes can reach them, and they are only usable after onCreate has
 * run.
 */
package com.fenvotix.radiogranada.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.koushikdutta.ion.Ion;
import com.fenvotix.base.UXSException;
import com.fenvotix.base.exports.json.ExporsJSON;
import com.fenvotix.base.imports.json.ImportsJSON;
import com.fenvotix.base.model.OperationRequest;
import com.fenvotix.base.model.OperationResult;
import com.fenvotix.radiogranada.R;
import com.fenvotix.radiogranada.config.AppConfig;
import com.fenvotix.radiogranada.config.IConfig;
import com.fenvotix.radiogranada.config.StatusManager;
import com.fenvotix.radiogranada.fragments.HomeFragment;
import com.fenvotix.radiogranada.fragments.NewsFragment;
import com.fenvotix.radiogranada.fragments.PodCastsFragment;
import com.fenvotix.radiogranada.fragments.PortadaFragment;
import com.fenvotix.radiogranada.objects.News;
import com.fenvotix.radiogranada.objects.Notificacion;
import com.fenvotix.radiogranada.objects.RadioSignal;
import com.fenvotix.radiogranada.objects.SlidingTabLayout;
import com.fenvotix.radiogranada.objects.bbdd;
import com.fenvotix.radiogranada.objects.information;
import com.fenvotix.radiogranada.utils.ComUtils;
import com.fenvotix.radiogranada.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends ActionBarActivity implements LocationListener{

    /**
     * Static reference to the most recently created instance; the background tasks, location
     * lookup and checkbox handler use it as their Context.
     */
    public static Activity activity;
    /**
     * Armed by the first back press and cleared 2000 ms later by a posted runnable; a second press
     * while it is true ends the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    static final String TAG = "RadioGranada";


    /** Service de radio */
    private Intent bindIntent = null;
    /**
     * Stays null until the first onResume. That null check is what stops the receiver from being
     * registered twice.
     */
    private RadioUpdateReceiver radioUpdateReceiver;
    /**
     * Set by radioConnection once the bind completes. It is cleared on disconnect and by
     * endActivity, so callers check it for null before use.
     */
    public static RadioSignal SignalBinder;

    /**
     * Shared database handle, taken in onCreate after activity is set.
     */
    public static bbdd bd;
    public boolean error =false;
    /**
     * The player buttons are static so that Stop() and the receiver can switch them; each of those
     * null-checks them in case onCreate has not run.
     */
    public static Button PlyBtn;
    public static Button StpBtn;
    private Button PowerBtn;
    private static Button SoundBtn;
    public static ProgressBar LngBtn;
    /**
     * Title used for the ongoing notification and for the exit dialog.
     */
    public static String radioTitle = information.RadioName;
    /**
     * Starts as the bare station base; onCreate and the station menu append the port of the chosen
     * station.
     */
    public static String radioStreamURL = information.StationURL;

    /**
     * Notification id shared by showNotification and clearNotification, so a cancel removes the
     * same notification that was posted.
     */
    private static final int NOTIFY_ME_ID = 12121;
    /**
     * Non-null only after showNotification has posted; clearNotification cancels and resets it to
     * null, so a second clear does nothing.
     */
    private static NotificationManager MiNotyr = null;

    private NotificationCompat.Builder NotiBld;

    /**
     * Seek bar range is 0 to the music stream's maximum volume; moving it sets the stream volume
     * through its listener.
     */
    public static SeekBar volControl;
    public static AudioManager VolUm;
    /**
     * Seek bar position saved by the mute button and restored when sound is turned back on.
     */
    private static int vol;

    private static TextView title;
    private ImageView live;

    /**
     * Created on the main thread, so both the volume observer and the schedule refresh run there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Chosen station: 0 selects the Granada port, 1 Baza and 2 Motril, both for the stream URL and
     * for the menu checks.
     */
    public static int radio = 0;

    /**
     * Menu items captured in onCreateOptionsMenu; the station handlers in onOptionsItemSelected
     * check and uncheck them.
     */
    private MenuItem over;
    private MenuItem granada;
    private MenuItem baza;
    private MenuItem motril;

    /**
     * True from a Play press until the service reports PLAYING or ERROR.
     */
    public static boolean isLoading=false;
    public static boolean mute=false;
    /**
     * Volatile because it is set after the news download and may be read from other threads;
     * NewsTask sets it true when it finishes, whatever the outcome.
     */
    public static volatile boolean download = false;
    /**
     * Cleared in onCreate and set when the power button opens the exit dialog.
     */
    public static boolean exitPress = false;
    public static ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;

    static ActionBar actionBar;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private LinearLayout drawerList;

    private CheckBox not0, not1, not2, not3;

    private ContentObserver mVolumeObserver;

    /**
     * Most recently started schedule task; each start replaces the reference.
     */
    private getProgramas prothread;

    /**
     * Tab index kept across the adapter rebuild when the station changes.
     */
    private int page;
    /**
     * Tab titles from resources; their count sets the number of pages.
     */
    private String[] titles ;

    private GoogleCloudMessaging gcm;
    private String regid;

	/**
	 * News download started once per onCreate.
	 */
	private NewsTask thread;
	
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Reset on each creation so that an earlier exit attempt does not carry over to a new
		// instance.
		exitPress=false;
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        Log.d("LIFECYCLE","HomeActivity \t\t CREATE");
        // Assigned before anything that uses activity as a Context, such as bbdd.getInstance and
        // the StatusManager reads.
        activity = this;
        setContentView(R.layout.fragment_home);
        bd = bbdd.getInstance(activity);

        // Config is initialised only while StatusManager reports it not yet done, so later
        // launches skip it.
        if(!StatusManager.isInit(activity)){
            AppConfig.init(activity);
        }

        AppConfig.setConfigMetrics(this.getWindowManager(), this);

        actionBar = getSupportActionBar();
        actionBar.setElevation(0);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (LinearLayout) findViewById(R.id.drawer);
        not0 =(CheckBox) drawerLayout.findViewById(R.id.not0);
        not1 =(CheckBox) drawerLayout.findViewById(R.id.not1);
        not2 =(CheckBox) drawerLayout.findViewById(R.id.not2);
        not3 =(CheckBox) drawerLayout.findViewById(R.id.not3);
        live = (ImageView) findViewById(R.id.live);

        // The checkboxes are restored from stored flags under the same codes that
        // onCheckboxClicked writes.
        if(StatusManager.isNotificacion(activity,"TN00"))
            not0.setChecked(true);
        if(StatusManager.isNotificacion(activity,"TN01"))
            not1.setChecked(true);
        if(StatusManager.isNotificacion(activity,"TN02"))
            not2.setChecked(true);
        if(StatusManager.isNotificacion(activity,"TN03"))
            not3.setChecked(true);

        // While the drawer is open the action bar shows the settings title; closing it restores
        // the app name.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close){
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
            }
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(getResources().getString(R.string.settings));
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        PlyBtn = (Button) findViewById(R.id.PlyBtn);
        StpBtn = (Button) findViewById(R.id.StpBtn);
        PowerBtn = (Button) findViewById(R.id.power);
        SoundBtn = (Button) findViewById(R.id.sound);
        LngBtn = (ProgressBar) findViewById(R.id.loading);
        // Idle state: Play enabled, Stop disabled, until a broadcast or the isplaying extra says
        // otherwise.
        PlyBtn.setEnabled(true);
        StpBtn.setEnabled(false);

        // Chequear Google Play Services
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(this);
            if (regid.equals("")) {
                TareaRegistroGCM tarea = new TareaRegistroGCM(this);
                tarea.execute(Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID));
            }
        } else {
            // checkPlayServices may already have shown a resolution dialog or called finish();
            // here onCreate carries on without push registration.
            Toast.makeText(this, "Instale/Actualice Google Play Services para poder recibir notificaciones", Toast.LENGTH_SHORT).show();
        }

        Intent i = getIntent();
        // A push notification that opens the activity carries a Notificacion; its text is shown in
        // a dialog that can only be closed with the button, which does nothing more.
        if(i.hasExtra("push")){
            Notificacion push = i.getParcelableExtra("push");
            AlertDialog.Builder dialogo1 = new AlertDialog.Builder(HomeActivity.this);
            dialogo1.setTitle("Radio Granada");
            dialogo1.setMessage(push.getTextoNotificacion());
            dialogo1.setCancelable(false);
            dialogo1.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogo1, int id) {
                }
            });
            dialogo1.show();
        }

        // The ongoing notification opens this screen with isplaying=true, so the buttons are put
        // straight into the playing state without waiting for a broadcast.
        if(i.hasExtra("isplaying") && i.getBooleanExtra("isplaying", false)){
            PlyBtn.setEnabled(false);
            StpBtn.setEnabled(true);
            LngBtn.setVisibility(View.GONE);
            PlyBtn.setVisibility(View.INVISIBLE);
            StpBtn.setVisibility(View.VISIBLE);
        }
        // This local shadows the page field; it carries the start tab into setCurrentItem below.
        int page = 0;
        if(i.hasExtra("initpage")){
            page = i.getIntExtra("initpage", 0);
        }
        titles = getResources().getStringArray(R.array.tabhome);

        // Saved state takes precedence over the "initpage" extra and restores the chosen station.
        // The device location picks the station only at start, not over a saved choice. The stream
        // then follows radio, also on a new launch, where the static radio keeps the choice.
        if(savedInstanceState!=null){
            page = savedInstanceState.getInt("initpage");
            radio = savedInstanceState.getInt("radio");
        }
        // getLocation also requests a single fresh update, but only the last known fix is used,
        // and only on a fresh start.
        Location location = getLocation();
        if(location!=null && savedInstanceState==null){
            Geocoder gcd = new Geocoder(activity, Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Asks for a single address. An IOException leaves addresses null, so radio keeps
                // its value, which is 0 on a first launch.
                addresses = gcd.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
            } catch (IOException e) {
				e.printStackTrace();
            }
            // Baza is tested first and Motril second, so a postal code in both lists ends on 2.
            // Only radio changes here; the stream follows it below.
            if (addresses != null && addresses.size() > 0) {
                if(information.baza.contains(addresses.get(0).getPostalCode()))
                    radio = 1;
                if(information.motril.contains(addresses.get(0).getPostalCode()))
                    radio = 2;
            }
        }
        // A radio value outside 0 to 2 matches no case and leaves radioStreamURL as it was.
        switch (radio){
            case 0:
                radioStreamURL = information.StationURL+information.PortGranada;
                break;
            case 1:
                radioStreamURL = information.StationURL+information.PortBaza;
                break;
            case 2:
                radioStreamURL = information.StationURL+information.PortMotril;
                break;
        }

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.background_grey));
        mViewPager.setAdapter(new MyAdapter(getSupportFragmentManager(),titles));
        mSlidingTabLayout.setViewPager(mViewPager);
        // Limit equal to the page count keeps every tab's fragment alive while the user swipes.
        mViewPager.setOffscreenPageLimit(mViewPager.getAdapter().getCount());
        mViewPager.setCurrentItem(page,true);
        title = (TextView) findViewById(R.id.title);

        VolUm = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = VolUm.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = VolUm.getStreamVolume(AudioManager.STREAM_MUSIC);

        volControl = (SeekBar) findViewById(R.id.volumebar);
        volControl.setMax(maxVolume);
        volControl.setProgress(curVolume);
        volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs on programmatic setProgress calls. The mute button's setProgress(0)
                // therefore drives the stream to 0, and the volume keys' plus or minus one steps
                // reach the stream here. Flags 0 means no system volume UI is shown.
                VolUm.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        // Keeps the seek bar in step with volume changes made outside this screen. Callbacks
        // arrive on the main thread because mHandler is created there.
        mVolumeObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if ( volControl != null && VolUm != null) {
                    int volume = VolUm.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volControl.setProgress(volume);
                }
            }
        };

        // The music stream's volume setting URI is observed, so volume changed elsewhere moves the
        // seek bar.
        this.getContentResolver().registerContentObserver(Settings.System.getUriFor
                        (Settings.System.VOLUME_SETTINGS[AudioManager.STREAM_MUSIC]),
                false, mVolumeObserver);

        PlyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play acts only when online and no podcast is loading. A podcast player that is
                // still active is stopped, released and its row refreshed, and pos set to -1, so
                // the two players never sound together.
                if(Utils.isOnline(activity)){
                    if (!PodCastsFragment.isLoading) {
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
                        LngBtn.setVisibility(View.VISIBLE);
                        isLoading = true;
                        // On the first press the service is bound with BIND_AUTO_CREATE and also
                        // started, so it keeps running after an unbind. Later presses reuse the
                        // connected binder and just call play().
                        if (bindIntent == null) {
                            bindIntent = new Intent(HomeActivity.this, RadioSignal.class);
                            bindService(bindIntent, radioConnection, Context.BIND_AUTO_CREATE);
                            startService(bindIntent);
                        } else {
                            SignalBinder.play();
                        }
                    }
                }else{
                    Toast.makeText(activity, "Por favor, compruebe su conexión a internet.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        StpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With a binder the service is told to stop. Without one it is bound without
                // creating it (flags 0) and stopped. In both cases Stop() then resets the buttons
                // and removes the notification.
                if (SignalBinder != null) {
                    SignalBinder.stop();
                } else {
                    Intent bindIntent = new Intent(HomeActivity.this, RadioSignal.class);
                    bindService(bindIntent, radioConnection, 0);
                    stopService(new Intent(HomeActivity.this, RadioSignal.class));
                    if (SignalBinder != null) {
                        SignalBinder.stop();
                    }
                }
                Stop();
            }
        });

        PowerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        SoundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Muting saves the current level in vol, mutes the stream and zeroes the bar,
                // which also sets the volume to 0 through the listener. Unmuting reverses this.
                // Example: bar at 9, mute sets it to 0, unmute restores 9.
                if(!mute){
                    vol = volControl.getProgress();
                    VolUm.setStreamMute(AudioManager.STREAM_MUSIC,true);
                    SoundBtn.setBackgroundResource(R.drawable.ic_action_volume_muted);
                    mute=true;
                    volControl.setProgress(0);
                }else{
                    VolUm.setStreamMute(AudioManager.STREAM_MUSIC,false);
                    SoundBtn.setBackgroundResource(R.drawable.ic_action_volume_on);
                    mute=false;
                    volControl.setProgress(vol);
                }
            }
        });
		thread = new NewsTask();
		thread.execute();
    }
    /**
     * Connection shared by Play, Stop and onDestroy; it fills SignalBinder from the service's
     * RadioBinder and clears it on disconnect.
     */
    private ServiceConnection radioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SignalBinder = ((RadioSignal.RadioBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            SignalBinder = null;
        }
    };

    /**
     * The menu is built after onCreate has settled radio, so the checked station and the title of
     * the over item follow it; radio 1 checks Baza and shows "Baza".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        over = menu.findItem(R.id.over);
        granada = menu.findItem(R.id.granada);
        baza = menu.findItem(R.id.baza);
        motril = menu.findItem(R.id.motril);
        switch (radio) {
            case 0:
                granada.setChecked(true);
                over.setTitle("Granada");
                break;
            case 1:
                baza.setChecked(true);
                over.setTitle("Baza");
                break;
            case 2:
                motril.setChecked(true);
                over.setTitle("Motril");
                break;
        }
        return true;
    }
    /**
     * The home button toggles the settings drawer instead of navigating up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.openDrawer(drawerList);
            } else {
                drawerLayout.closeDrawer(drawerList);
            }
            return true;
        }else{
            // Picking the station already checked does nothing. Otherwise the other two are
            // unchecked, the URL is switched, a bound service is stopped and prepared again,
            // playback UI is reset, and the pager gets a new adapter (which reads the new radio)
            // on the same tab. Example: Baza while on Granada gives StationURL+PortBaza and radio
            // 1.
            if (item.getItemId() == R.id.granada) {
                if (!item.isChecked()) {
                    item.setChecked(true);
                    baza.setChecked(false);
                    motril.setChecked(false);
                    over.setTitle("Granada");
                    radioStreamURL = information.StationURL + information.PortGranada;
                    if (SignalBinder != null) {
                        SignalBinder.stop();
                        SignalBinder.prepare();
                    }
                    radio =0;
                    Stop();
                    page =mViewPager.getCurrentItem();
                    mViewPager.setAdapter(new MyAdapter(getSupportFragmentManager(),titles));
                    mViewPager.setCurrentItem(page);
                }
            }
            if (item.getItemId() == R.id.baza) {
                if (!item.isChecked()) {
                    item.setChecked(true);
                    granada.setChecked(false);
                    motril.setChecked(false);
                    over.setTitle("Baza");
                    radioStreamURL = information.StationURL + information.PortBaza;
                    if (SignalBinder != null) {
                        SignalBinder.stop();
                        SignalBinder.prepare();
                    }
                    radio =1;
                    Stop();
                    page =mViewPager.getCurrentItem();
                    mViewPager.setAdapter(new MyAdapter(getSupportFragmentManager(),titles));
                    mViewPager.setCurrentItem(page);
                }
            }
            if (item.getItemId() == R.id.motril) {
                if (!item.isChecked()) {
                    item.setChecked(true);
                    granada.setChecked(false);
                    baza.setChecked(false);
                    over.setTitle("Motril");
                    radioStreamURL = information.StationURL + information.PortMotril;
                    if (SignalBinder != null) {
                        SignalBinder.stop();
                        SignalBinder.prepare();
                    }
                    radio =2;
                    Stop();
                    page =mViewPager.getCurrentItem();
                    mViewPager.setAdapter(new MyAdapter(getSupportFragmentManager(),titles));
                    mViewPager.setCurrentItem(page);
                }
            }
        }
        // Station items fall through to the superclass after being handled; only the home button
        // returns early.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after any state restore, so the icon matches whether the
        // drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Guarda la página del tab actual
        savedInstanceState.putInt("initpage", mViewPager.getCurrentItem());
        savedInstanceState.putInt("radio", radio);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each volume key moves the bar one step, and the bar's listener applies it to the music
        // stream. Returning true consumes the key, so the system does not change the volume as
        // well. Example: bar at 7 goes to 8; ProgressBar clamps at 0 and at the maximum.
        volControl = (SeekBar) findViewById(R.id.volumebar);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int index = volControl.getProgress();
            volControl.setProgress(index+1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            int index = volControl.getProgress();
            volControl.setProgress(index-1);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Releases what this instance registered and bound. The exit path has already unregistered
     * the receiver, and unbinding fails when Play never bound, so both are tried.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered here because it was registered in onCreate and would otherwise outlive the
        // activity.
        getContentResolver().unregisterContentObserver(mVolumeObserver);
        try {
            unregisterReceiver(radioUpdateReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            unbindService(radioConnection);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Static so it holds no reference to the activity; it receives the titles and reads the chosen
     * station when built. A new instance is made on each station change.
     */
    public static class MyAdapter extends FragmentPagerAdapter {

        String[] title;
        int city;

        public MyAdapter(FragmentManager fm,String[] title) {
            super(fm);
            this.title = title;
            city = HomeActivity.radio;
        }

        @Override
        public int getCount() {
            // The page count follows the titles array, so each index up to count minus one needs a
            // case in getItem; an index with no case returns null.
            return title.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return title[position];
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = PortadaFragment.newInstance();
                    
                    break;
                case 1:
                    fragment = NewsFragment.newInstance();
                    break;
                case 2:
                    fragment = PodCastsFragment.newInstance();
                    break;
                case 3:
                    fragment = HomeFragment.newInstance();
                    break;
            }
            return fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within the 2000 ms window ends the activity: endActivity stops playback
        // and services, then the default back handling runs.
        if (doubleBackToExitPressedOnce) {
            endActivity();
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.backpressed), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }
    /**
     * Static so it can be called without the instance; it relies on actionBar having been set in
     * onCreate.
     */
    public static void restoreActionBar() {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
    }
    public static void backActionBar() {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }
    /**
     * Puts the controls back to idle (Play shown and enabled, Stop hidden) and removes the playing
     * notification. The null check allows calls before onCreate has set the buttons.
     */
    public static void Stop(){
        if(PlyBtn!=null && StpBtn!=null) {
            PlyBtn.setEnabled(true);
            StpBtn.setEnabled(false);
            PlyBtn.setVisibility(View.VISIBLE);
            StpBtn.setVisibility(View.INVISIBLE);
        }
        clearNotification();
    }

    public void showNotification(){
        // An ongoing notification cannot be swiped away; it is removed only through
        // clearNotification.
        NotiBld = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ser_neg)
                .setContentTitle(radioTitle)
                .setContentText("")
                .setOngoing(true);
        // Tapping reopens this activity with isplaying=true; CLEAR_TOP brings an existing instance
        // forward instead of stacking a new one, and onCreate reads the extra when the activity is
        // created.
        Intent resultIntent = new Intent(this, HomeActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("isplaying", true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        NotiBld.setContentIntent(resultPendingIntent);
        MiNotyr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        MiNotyr.notify(NOTIFY_ME_ID, NotiBld.build());
    }

    public static void clearNotification(){
        // Cancels only what this process posted through MiNotyr; after a restart MiNotyr is null
        // and the call does nothing.
        if(MiNotyr!=null)
            MiNotyr.cancel(NOTIFY_ME_ID);
        MiNotyr = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // One receiver instance is registered once per action, on the first resume only. A single
        // unregisterReceiver in endActivity or onDestroy removes all of them.
        if(radioUpdateReceiver==null) {
            radioUpdateReceiver = new RadioUpdateReceiver();
            registerReceiver(radioUpdateReceiver,new IntentFilter( "CREATED" ));
            registerReceiver(radioUpdateReceiver,new IntentFilter( "DESTROYED" ));
            registerReceiver(radioUpdateReceiver,new IntentFilter( "STARTED" ));
            registerReceiver(radioUpdateReceiver,new IntentFilter( "PREPARED" ));
            registerReceiver(radioUpdateReceiver, new IntentFilter("PLAYING"));
            registerReceiver(radioUpdateReceiver,new IntentFilter( "PAUSED" ));
            registerReceiver(radioUpdateReceiver,new IntentFilter( "STOPPED" ));
            registerReceiver(radioUpdateReceiver,new IntentFilter( "COMPLETED" ));
            registerReceiver(radioUpdateReceiver,new IntentFilter( "ERROR" ));
            registerReceiver(radioUpdateReceiver,new IntentFilter( "BUFFERING_START" ));
            registerReceiver(radioUpdateReceiver,new IntentFilter( "BUFFERING_END" ));
        }
        String day;
        GregorianCalendar gc = new GregorianCalendar();
        // Calendar numbers days from 1 for Sunday to 7 for Saturday; example: a Wednesday gives 4
        // and so the file miercoles.txt. The default case is unreachable with GregorianCalendar.
        int dayi = gc.get(Calendar.DAY_OF_WEEK);
        switch (dayi) {
            case 1:
                day="domingo.txt";
                break;
            case 2:
                day="lunes.txt";
                break;
            case 3:
                day="martes.txt";
                break;
            case 4:
                day="miercoles.txt";
                break;
            case 5:
                day="jueves.txt";
                break;
            case 6:
                day="viernes.txt";
                break;
            case 7:
                day="sabado.txt";
                break;
            default:
                day="domingo.txt";
                break;
        }

        // Every resume starts a fresh schedule lookup, which in turn schedules its own refresh.
        prothread = new getProgramas(day);
        prothread.execute();
    }

    /**
     * Maps each service broadcast action to a button state. The progress bar stays visible from
     * CREATED through PREPARED and is hidden on PLAYING or ERROR.
     */
    private class RadioUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("CREATED")) {
                if(PlyBtn!=null && StpBtn!=null && LngBtn!=null){
                    PlyBtn.setEnabled(false);
                    StpBtn.setEnabled(false);
                    PlyBtn.setVisibility(View.INVISIBLE);
                    StpBtn.setVisibility(View.INVISIBLE);
                    LngBtn.setVisibility(View.VISIBLE);
                }
            }else if(intent.getAction().equals("DESTROYED")){
                clearNotification();
        	}else if(intent.getAction().equals("STARTED")) {
                if(PlyBtn!=null && StpBtn!=null && LngBtn!=null){
                    StpBtn.setEnabled(false);
                    LngBtn.setVisibility(View.VISIBLE);
                    PlyBtn.setVisibility(View.INVISIBLE);
                    StpBtn.setVisibility(View.INVISIBLE);
                    PlyBtn.setEnabled(false);
                }
                if(SignalBinder != null) {
                    SignalBinder.play();
                }
            }else if (intent.getAction().equals("PREPARED")) {
                // Play is enabled but kept hidden, and the progress bar stays up, until PLAYING
                // arrives.
                if(PlyBtn!=null && StpBtn!=null && LngBtn!=null){
                    PlyBtn.setEnabled(true);
                    StpBtn.setEnabled(false);
                    PlyBtn.setVisibility(View.INVISIBLE);
                    LngBtn.setVisibility(View.VISIBLE);
                    StpBtn.setVisibility(View.INVISIBLE);
                }
            }else if (intent.getAction().equals("BUFFERING_START")) {

            } else if (intent.getAction().equals("BUFFERING_END")) {

            } else if (intent.getAction().equals("PLAYING")) {
                if(PlyBtn!=null && StpBtn!=null && LngBtn!=null){
                    PlyBtn.setEnabled(false);
                    StpBtn.setEnabled(true);
                    LngBtn.setVisibility(View.GONE);
                    PlyBtn.setVisibility(View.INVISIBLE);
                    StpBtn.setVisibility(View.VISIBLE);
                }
                isLoading=false;
                // The notification is posted only once playback is confirmed, not on the Play
                // press.
                showNotification();
            } else if (intent.getAction().equals("PAUSED")) {
                Stop();
            } else if (intent.getAction().equals("STOPPED")) {
                // STOPPED resets the UI only while the activity is finishing; during normal use
                // the Stop button's own Stop() call has already done so.
                if(isFinishing()){
                    Stop();
                }
            } else if (intent.getAction().equals("COMPLETED")) {
                Stop();
            } else if (intent.getAction().equals("ERROR")) {
                // Play is made visible again and loading cleared so that the user can retry at
                // once.
                if(PlyBtn!=null && StpBtn!=null && LngBtn!=null){
                    LngBtn.setVisibility(View.GONE);
                    PlyBtn.setEnabled(true);
                    PlyBtn.setVisibility(View.VISIBLE);
                }
                isLoading=false;
                Stop();
            }
        }
    }



    /**
     * Reads the day's schedule file and finds the programme running now and the start time of the
     * next slot. The next start sets the delay of the following refresh; with no known next start
     * it retries after 15000 ms.
     */
    public class getProgramas extends AsyncTask<Void,Void,Void>{

        /**
         * Base paths: the image name from a schedule line is appended to the first, and the day
         * file name to the second by the constructor.
         */
        private String image = "http://schedule.example/images/header/";
        private String urlday = "http://schedule.example/progr/";
        private String finalimage, titulo;
        /**
         * now is the current time; before and after are the starts of the previous and current
         * schedule lines while scanning, and after finally holds the next slot's start.
         */
        private GregorianCalendar now, before, after;
        private boolean found;

        public getProgramas(String day){
            urlday = urlday + day;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            URL url;
            // Offline, nothing is read: titulo stays null and after stays null, so onPostExecute
            // shows the connection message and retries after 15000 ms.
            boolean online = Utils.isOnline(activity);
            try {
                if(online){
                    before=null;
                    found=false;
                    url = new URL(urlday);
                    // Each schedule line is decoded as ISO-8859-15.
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(),"ISO-8859-15"));
                    try  {
                        GregorianCalendar aux = new GregorianCalendar();
                        now = new GregorianCalendar();
                        // The current time goes through sdfTime format and parse, so now is built
                        // the same way as the parsed slot times and compares only by the fields
                        // sdfTime keeps. The extra 5 s make a refresh fired exactly at a slot
                        // start fall after it.
                        now.setTime(IConfig.sdfTime.parse(IConfig.sdfTime.format(aux.getTime())));
                        now.add(Calendar.SECOND, 5);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String str="";
                    // Only lines starting with <hora> count as slots. Scanning ends once the first
                    // slot starting after now is found; that line is not read.
                    while (((str=in.readLine()) != null)&&!found) {
                        if(str.startsWith("<hora>")){
                            Pattern pattern;
                            Matcher matcher;
                            String patron = "<hora>(.*?)</hora>";
                            pattern = Pattern.compile(patron);
                            matcher = pattern.matcher(str);

                            if(matcher.find()) {
                                try {
                                    after = new GregorianCalendar();
                                    after.setTime( IConfig.sdfTime.parse(matcher.group(1)));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // For the first slot a later start means now falls before the day's
                            // schedule; later on, now must lie between the previous start and this
                            // one.
                            if(before==null){
                                if(now.before(after)){
                                    found = true;
                                }
                            }else{
                                if(now.before(after)&&now.after(before)){
                                    found =true;
                                }
                                // The == compares objects, so it holds only when this line's time
                                // tag did not match and after is still the previous slot's
                                // calendar.
                                if(now.after(before)&&before==after){
                                    found =true;
                                }
                            }
                            // Each slot already begun is read, so titulo and finalimage end up
                            // holding the last programme that started before now. Example: starts
                            // 08:00, 10:00, 12:00 and now 10:30:05 read the first two lines, stop
                            // at 12:00, and show the 10:00 programme.
                            if(!found){
                                read(str);
                            }
                            before=after;
                        }
                    }
                    // Past the day's last start no later slot exists, so the refresh waits for
                    // midnight, when the next day's file is read.
                    if(!found && after!=null){
                        after = new GregorianCalendar();
                        after.setTime(now.getTime());
                        after.add(Calendar.DAY_OF_MONTH, 1);
                        after.set(Calendar.HOUR_OF_DAY, 0);
                        after.set(Calendar.MINUTE, 0);
                        after.set(Calendar.SECOND, 0);
                    }
                    // Any malformed URL or IO error skips the rest silently; values read so far
                    // are kept and after decides the retry delay.
                    in.close();
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }
            return null;
        }
        /**
         * Extracts the programme title, host and header image from one schedule line. A host with
         * no title appends to the previous titulo, and a missing image tag keeps the previous
         * finalimage.
         */
        private void read(String str){
            String patron = "<programa>(.*?)</programa>";
            Pattern pattern = Pattern.compile(patron);
            Matcher matcher = pattern.matcher(str);

            if(matcher.find()) {
                titulo = matcher.group(1);
            }


            patron = "<locutor>(.*?)</locutor>";
            pattern = Pattern.compile(patron);
            matcher = pattern.matcher(str);

            if(matcher.find()){
                titulo = titulo+" - "+matcher.group(1);
            }

            patron = "<foto>(.*?)</foto>";
            pattern = Pattern.compile(patron);
            matcher = pattern.matcher(str);

            if(matcher.find())
                finalimage = image+matcher.group(1);
        }

        @Override
        public void onPostExecute(Void result) {
            // A cancelled task leaves the UI and the refresh chain alone.
            if(!isCancelled()){
                title.setText(titulo);
                // Ion loads the header image into the live view, center-cropped.
                Ion.with(live.getContext())
                        .load(finalimage)
                        .withBitmap()
                        .smartSize(true)
                        .centerCrop()
                        .intoImageView(live);
                // A null titulo means no slot was read, so the connection message replaces the
                // title.
                if(titulo==null)
                    title.setText("Imposible obtener datos del servidor. Compruebe su conexión a internet.");
                if(after!=null){
                    // Delay runs to the next slot start. Example: next start 12:00 and now
                    // 10:30:05 (the 5 s included) gives 5,395,000 ms, so the refresh fires just
                    // after the next programme begins.
                    mHandler.postDelayed(mPendingLauncherRunnable, after.getTimeInMillis()-now.getTimeInMillis());
                }else{
                    mHandler.postDelayed(mPendingLauncherRunnable, 15000);
                }
            }
        }
    }

    /**
     * Recomputes the day file at run time, so a refresh that fires at midnight loads the new day,
     * and each run starts the next task in the chain. endActivity removes it from mHandler.
     */
    private final Runnable mPendingLauncherRunnable = new Runnable() {
        public void run() {
            String day;
            GregorianCalendar gc = new GregorianCalendar();
            int dayi = gc.get(Calendar.DAY_OF_WEEK);
            switch (dayi) {
                case 1:
                    day="domingo.txt";
                    break;
                case 2:
                    day="lunes.txt";
                    break;
                case 3:
                    day="martes.txt";
                    break;
                case 4:
                    day="miercoles.txt";
                    break;
                case 5:
                    day="jueves.txt";
                    break;
                case 6:
                    day="viernes.txt";
                    break;
                case 7:
                    day="sabado.txt";
                    break;
                default:
                    day="domingo.txt";
                    break;
            }
            prothread = new getProgramas(day);
            prothread.execute();
        }
    };

    /**
     * Marks an exit attempt and asks for confirmation; only "Si" ends the activity, and "No" just
     * closes the dialog.
     */
    public void exit(){
        exitPress = true;
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(radioTitle);
        ad.setMessage("¿Estás seguro que desea salir?");
        ad.setCancelable(true);
        ad.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                endActivity();
            }
        });
        ad.setNegativeButton("No", null);
        ad.show();
    }

    /**
     * Shuts down playback in full before finishing: the podcast player is released, the schedule
     * refresh removed, both notifications cleared, the radio service stopped and the receiver
     * unregistered.
     */
    private void endActivity(){
        if (PodCastsFragment.mp != null) {
            try {
                PodCastsFragment.mp.stop();
               PodCastsFragment.mp.release();
            } catch (IllegalStateException e) {
				e.printStackTrace();
            }
            PodCastsFragment.mp = null;
            PodCastsFragment.pos = -1;
        }
        mHandler.removeCallbacks(mPendingLauncherRunnable);
        PodCastsFragment.clearNotification();
        clearNotification();
        // The service is stopped and, once unbound, destroyed: a new launch must not reach it.
        SignalBinder = null;
        try {
            Intent intent = new Intent(getApplicationContext(),RadioSignal.class);
            stopService(intent);
            // Once the receiver is unregistered here, the attempt in onDestroy throws
            // IllegalArgumentException, which is caught.
            unregisterReceiver(radioUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }


    /**
     * Comprobar si el dispositivo soporta los Google Play Services que necesita la
     * aplicación.
     *
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);

        // A recoverable problem shows the library's resolution dialog; anything else finishes the
        // activity. Both return false, so no registration is tried.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        information.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Consiguir el Registration ID guardado.
     *
     * @param context
     *            application's context.
     * @return Registration ID
     */
    private String getRegistrationId(Context context) {
        // The app version, expiry and token all come from the values setRegistrationId stored
        // through StatusManager.
        int registeredVersion = StatusManager.getAppVersion(getApplicationContext());
        Long expirationTime = StatusManager.getExpirationTime(getApplicationContext());
        String registrationId = StatusManager.getToken(getApplicationContext());

        Log.d(TAG, "Registro GCM encontrado (usuario=" + ", version="
                + registeredVersion + ", expira=" + "" + ")");


        int currentVersion = getAppVersion(context);
        // Any of three checks forces a new registration. Example: an id stored under version 3 is
        // dropped once the app runs as version 4, even if unexpired.
        if (registeredVersion != currentVersion) {
            Log.d(TAG, "Nueva versión de la aplicación.");
            return "";
        } else if (new GregorianCalendar().getTimeInMillis() > expirationTime) {
            Log.d(TAG, "Registro GCM expirado.");
            return "";
        } else if (registrationId.length() == 0) {
            Log.d(TAG, "Registro GCM no encontrado.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Version de la aplicación.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode of this package; a missing package cannot be recovered from and becomes
            // a RuntimeException.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Error al obtener versión: " + e);
        }
    }

    /**
     * Guardar Registration ID y versión de la applicación.
     *
     * @param context
     *            application's context.
     * @param regId
     *            Registration ID
     */
    private void setRegistrationId(Context context, String user, String regId) {
        int appVersion = getAppVersion(context);
        GregorianCalendar gc = new GregorianCalendar();

        // Seven days in milliseconds: 60*60*24*7*1000 = 604,800,000, added to now;
        // getRegistrationId rejects the id after that.
        Long time = gc.getTimeInMillis()+ 60 * 60 * 24 * 7 * 1000; // caduca en 1 semana
        StatusManager.setAppVersion(getApplicationContext(), appVersion);
        StatusManager.setToken(getApplicationContext(), regId);
        StatusManager.setExpiration(getApplicationContext(), time);
    }

    /**
     * Registrarse en nuestro servidor
     *
     * @return true si se ha registrado correctamente, false en otro caso.
     */
    private boolean registroServidor(String regId) {
        // Runs inside TareaRegistroGCM's background thread, because ComUtils.sendJSONData makes a
        // network call. Offline it returns false without sending.
        boolean reg = false;
        if(Utils.isOnline(getApplicationContext())){
            String url = "http://backend.example/rgapp/c";
            OperationResult invokeService =null;
            OperationRequest request = new OperationRequest();
            request.setCodRequest("SP0");
            try {
                request.setData(ExporsJSON.serviceRegister(regId));
                invokeService = ComUtils.sendJSONData(url, ExporsJSON.opRequest2JSON(request), "UTF-8");
                Log.d(TAG, invokeService.toString());
                // Only a STATUS_OK reply counts as registered; JSON or UXSException failures leave
                // reg false.
                if(OperationResult.STATUS_OK.equals(invokeService.getStatus())){
                    reg = true;
                    Log.d(TAG, "Registro realizado con Éxito");
                }
            } catch (JSONException e) {
				e.printStackTrace();
            } catch (UXSException e) {
				e.printStackTrace();
			}
        }
        return reg;
    }
    /**
     * register blocks on the network, so it runs here off the main thread; gcm is created again if
     * onCreate did not set it.
     */
    private class TareaRegistroGCM extends AsyncTask<String, Integer, String> {

        Activity activity;

        public TareaRegistroGCM(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {

                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(HomeActivity.this);
                }
                regid = gcm.register(information.SENDER_ID);
                Log.d(TAG, "Registrado en GCM");

                boolean registrado = registroServidor(regid);

// Guardar datos del registro
                if (registrado){
                    setRegistrationId(activity, params[0], regid);
                }
            } catch (IOException ex) {
// Si hay un error, no se podrán recibir mensajes push
                Log.d(TAG, "Error registro en GCM:" + ex.getMessage());
            }
            // Result is always the empty string; nothing uses it.
            return msg;
        }

    }

    /**
     * Static and relies on onCreate having set VolUm, SoundBtn and volControl. Restores the volume
     * saved by the mute button.
     */
    public static void unMute(){
        VolUm.setStreamMute(AudioManager.STREAM_MUSIC,false);
        SoundBtn.setBackgroundResource(R.drawable.ic_action_volume_on);
        mute=false;
        volControl.setProgress(vol);
    }

    public Location getLocation() {
        Location location = null;
        LocationManager locationManager = (LocationManager) activity
                .getSystemService(LOCATION_SERVICE);
        String provider = null;

        // The network provider is preferred over GPS; with neither enabled the method returns
        // null.
        if (locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }
        if (provider != null) {
            // Requests one fresh fix using this activity's empty LocationListener methods on the
            // calling thread's looper. The value returned is the last known fix, which may be
            // stale or null.
            locationManager.requestSingleUpdate(provider, this, null);
            location = locationManager.getLastKnownLocation(provider);
        }
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Stores each checkbox's new state under the code that onCreate reads when restoring the
     * drawer.
     */
    public void onCheckboxClicked(View view) {
// Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

// Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.not0:
                if (checked){
                    StatusManager.setNotificacion(activity,"TN00",true);}
                else{
                    StatusManager.setNotificacion(activity,"TN00",false);}
                break;
            case R.id.not1:
                if (checked){
                    StatusManager.setNotificacion(activity,"TN01",true);}
                else{
                    StatusManager.setNotificacion(activity,"TN01",false);}
                break;
            case R.id.not2:
                if (checked){
                    StatusManager.setNotificacion(activity,"TN02",true);}
                else{
                    StatusManager.setNotificacion(activity,"TN02",false);}
                break;
            case R.id.not3:
                if (checked){
                    StatusManager.setNotificacion(activity,"TN03",true);}
                else{
                    StatusManager.setNotificacion(activity,"TN03",false);}
                break;
        }
    }
    /**
     * Downloads the news list and replaces the cached news, categories, audio and images in bbdd
     * when the server reports new data.
     */
    public class NewsTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }
        @Override
        @SuppressLint("UseValueOf")
		protected Void doInBackground(Void ... params) {
            if(Utils.isOnline(activity)){
                // This local handle shadows the static bd; both come from bbdd.getInstance.
                bbdd bd = bbdd.getInstance(activity);
                ArrayList<News> noticias = new ArrayList<News>();
                OperationResult invokeService = null;
                String url = "http://backend.example/rgapp/c";
                OperationRequest request = new OperationRequest();
                // The request code and JSON body select the news service; a JSON or UXSException
                // failure leaves invokeService null, and the task stores nothing.
                request.setCodRequest("S000N");
                try {
                    request.setData(ExporsJSON.serviceNews());
                    invokeService = ComUtils.sendJSONData(url, ExporsJSON.opRequest2JSON(request), "UTF-8");
                } catch (JSONException e) {
					e.printStackTrace();
                } catch (UXSException e) {
					e.printStackTrace();
				}

                if(invokeService!=null && OperationResult.STATUS_OK.equals(invokeService.getStatus())){
                    try {
						Long lu = new Long(0);
                        if(invokeService.getData()!=null){
                            // lu defaults to 0 when the response has no data.
                            lu = ((JSONObject)invokeService.getData()).getLong("lu");
                        }
                        // The full list is fetched only when the server's "lu" stamp differs from
                        // the stored one. A response with no data has no list and replaces nothing.
                        if(invokeService.getData()!=null && !StatusManager.getLastUpdateNews(activity).equals(lu)){
                            noticias= ImportsJSON.JSON2NewList(((JSONObject)invokeService.getData()).getJSONArray("new"));
                            StatusManager.setLastUpdateNews(activity, lu);
                        }
                    } catch (JSONException e) {
						e.printStackTrace();
                    } catch (ParseException e) {
						e.printStackTrace();
					}
                    // Cached news, categories and audio are wiped, and each news item's images
                    // replaced, only when a non-empty list arrived. A failed request, an unchanged
                    // "lu" or an empty list keeps the existing data.
                    if(noticias!=null && noticias.size()>0){
                        try {
                            bd.delNews(null, true);
                            bd.delCats(null,true);
                            bd.delAudio(null,true);
                        } catch (Exception e) {
							e.printStackTrace();
						}
                        // Each item is stored with its images (old ones for its code deleted
                        // first), audio and categories linked by its code. An exception skips the
                        // rest of that item only, and the loop goes on with the next.
                        for(int i=0; i<noticias.size(); i++){
                            try {
                                bd.insertNew(noticias.get(i),null,true);
                                bd.delImages(noticias.get(i).getCodNew(), null, true);
                                if(noticias.get(i).getImages()!=null){
                                    for(int j=0; j<noticias.get(i).getImages().size();j++){
                                        bd.insertImages(noticias.get(i).getImages().get(j), null, true);
                                    }
                                }
                                if(noticias.get(i).getAudio()!=null){
                                    for(int j=0; j<noticias.get(i).getAudio().size();j++){
                                        bd.insertAudio(noticias.get(i).getAudio().get(j), null, true);
                                    }
                                }
                                if(noticias.get(i).getCats()!=null && noticias.get(i).getCats().size()>0){
                                    for(int j=0; j<noticias.get(i).getCats().size();j++){
                                        bd.insertCats(noticias.get(i).getCodNew(), noticias.get(i).getCats().get(j), null, true);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs on the main thread after any outcome, including offline or failure, so download
            // only marks that the attempt has ended.
            download = true;
        }
    }
}

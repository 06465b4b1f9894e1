/*
 * Tests drive HomeActivity's play and stop buttons and station menu against the real RadioSignal
 * service, with playback simulated by Robolectric's ShadowMediaPlayer. setUp resets static state,
 * gives each of the three stream URLs media info (a one-hour duration and a 500 ms preparation
 * delay) and records every MediaPlayer created. firstPlay takes the host's part of binding and
 * starting RadioSignal and returns the newest player; idle moves the main looper's clock forward
 * so that preparation can finish. The tests read the app's state from HomeActivity's static fields
 * (buttons, radioStreamURL, SignalBinder, isLoading).
 */
package com.fenvotix.radiogranada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListAdapter;

import com.fenvotix.radiogranada.activities.HomeActivity;
import com.fenvotix.radiogranada.fragments.PortadaFragment;
import com.fenvotix.radiogranada.objects.News;
import com.fenvotix.radiogranada.objects.RadioSignal;
import com.fenvotix.radiogranada.objects.information;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 2 (live radio) and 3 (station choice): HomeActivity driving the real RadioSignal service. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	/**
	 * Each stream URL is built the same way the app builds it, the station URL plus that station's
	 * port, so that streamOf can match a player's data source against them.
	 */
	static final String GRANADA = information.StationURL + information.PortGranada;
	static final String BAZA = information.StationURL + information.PortBaza;
	static final String MOTRIL = information.StationURL + information.PortMotril;
	static final String[] STREAMS = { GRANADA, BAZA, MOTRIL };

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The create listener fills this in creation order, so the last entry is the newest player.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestHost.newProcess();
		for (String url : STREAMS) {
			// MediaInfo(3600000, 500) gives a duration of one hour and a preparation delay of 500
			// ms, which is why tests call idle(1000) before they expect playback: 1000 > 500.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 500));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void playStreamsGranadaWithNotificationAndStopEndsIt() {
		// Passing through pause and resume checks that registering again on resume does not leave
		// a second PLAYING receiver: the next line expects exactly one.
		Robolectric.buildActivity(HomeActivity.class).setup().pause().resume();
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("PLAYING")).size());
		MediaPlayer mp = firstPlay();
		assertEquals(GRANADA, streamOf(mp));
		// Right after Play the 500 ms delay has not passed, so the player is still PREPARING.
		assertEquals(State.PREPARING, shadowOf(mp).getState());
		assertEquals(View.VISIBLE, HomeActivity.LngBtn.getVisibility());

		idle(1000);
		assertTrue(mp.isPlaying());
		assertControls(View.INVISIBLE, View.VISIBLE);
		assertEquals(View.GONE, HomeActivity.LngBtn.getVisibility());
		List<Notification> shown = notifications().getAllNotifications();
		assertEquals(1, shown.size());
		// The playback notification must carry the ongoing flag.
		assertTrue((shown.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent[] reopen = shadowOf(shown.get(0).contentIntent).getSavedIntents();
		// A PendingIntent can hold several intents; the last one is the activity that ends on top,
		// and it must reopen HomeActivity with isplaying true.
		Intent last = reopen[reopen.length - 1];
		assertEquals(HomeActivity.class.getName(), last.getComponent().getClassName());
		assertTrue(last.getBooleanExtra("isplaying", false));

		HomeActivity.StpBtn.performClick();
		idle(0);
		assertFalse(mp.isPlaying());
		// INITIALIZED means the player still holds its data source after Stop and was not
		// released.
		assertEquals(State.INITIALIZED, shadowOf(mp).getState());
		assertControls(View.VISIBLE, View.INVISIBLE);
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void playerErrorShowsPlayAndOfflinePlayOnlyToasts() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		MediaPlayer mp = firstPlay();
		// This simulates a player failure during preparation.
		shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle(0);
		// After the error, Play is shown and enabled, Stop is hidden and loading is cleared.
		assertControls(View.VISIBLE, View.INVISIBLE);
		assertTrue(HomeActivity.PlyBtn.isEnabled());
		assertEquals(View.GONE, HomeActivity.LngBtn.getVisibility());
		assertFalse(HomeActivity.isLoading);

		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HomeActivity.PlyBtn.performClick();
		idle(1000);
		assertEquals("Por favor, compruebe su conexión a internet.", ShadowToast.getTextOfLatestToast());
		// The player stays INITIALIZED: offline, Play only shows the toast and starts no
		// preparation.
		assertEquals(State.INITIALIZED, shadowOf(mp).getState());
		assertEquals(View.GONE, HomeActivity.LngBtn.getVisibility());
	}

	@Test
	public void bazaFromMenuSwitchesStreamAndTabsAndSurvivesRecreation() throws Exception {
		// The controller is kept so that the same activity can be recreated later.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		MediaPlayer mp = firstPlay();
		idle(1000);
		assertTrue(mp.isPlaying());

		SubMenu stations = stationMenu(home);
		// performIdentifierAction selects the item as a tap would, running the activity's menu
		// handling.
		stations.performIdentifierAction(R.id.baza, 0);
		idle(0);
		assertTrue(stations.findItem(R.id.baza).isChecked());
		assertFalse(stations.findItem(R.id.granada).isChecked());
		assertEquals("Baza", overItem(home).getTitle().toString());
		// Switching station stops playback and points the same player at BAZA; the controls reset
		// and the notification goes away.
		assertFalse(mp.isPlaying());
		assertEquals(BAZA, streamOf(mp));
		assertControls(View.VISIBLE, View.INVISIBLE);
		assertTrue(notifications().getAllNotifications().isEmpty());
		// The news codes are sorted by portadaCods, so only which news the Baza tab shows is
		// compared, not their order.
		assertEquals(Arrays.asList("1003", "1004"), portadaCods(home));

		HomeActivity.PlyBtn.performClick();
		idle(1000);
		assertTrue(mp.isPlaying());
		assertEquals(BAZA, streamOf(mp));

		// After recreation the station, the menu check, the tab content and the single PLAYING
		// receiver must all survive.
		home = controller.recreate().get();
		idle(0);
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("PLAYING")).size());
		assertEquals(BAZA, HomeActivity.radioStreamURL);
		assertEquals("Baza", overItem(home).getTitle().toString());
		assertTrue(stationMenu(home).findItem(R.id.baza).isChecked());
		assertEquals(Arrays.asList("1003", "1004"), portadaCods(home));
	}

	@Test
	public void motrilChosenStillStreamsAfterExitAndNewLaunch() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		stationMenu(home).performIdentifierAction(R.id.motril, 0);
		home.findViewById(R.id.power).performClick();
		// The power button asks for confirmation; pressing the dialog's positive button leaves the
		// activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(home.isFinishing());

		// A new launch in the same process without TestHost.newProcess must still have Motril
		// checked and stream it.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle(0);
		assertTrue(stationMenu(home).findItem(R.id.motril).isChecked());
		assertEquals(MOTRIL, streamOf(firstPlay()));
	}

	@Test
	public void aStationChosenAfterExitAndNewLaunchNeedsNoOldService() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// As on a device, a released player throws when it is used again.
		shadowOf(firstPlay()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		idle(1000);
		// The bound service is kept so that the host's destroy can be performed on it after the
		// exit.
		RadioSignal old = HomeActivity.SignalBinder;
		home.findViewById(R.id.power).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		old.onDestroy(); // the host destroys the stopped service once it is unbound

		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The station is chosen before firstPlay binds a new service, so the choice must not
		// depend on the destroyed one.
		stationMenu(home).performIdentifierAction(R.id.baza, 0);
		assertEquals(BAZA, streamOf(firstPlay()));
	}

	@Test
	@Config(shadows = HostGeocoder.class)
	public void motrilPostalCodeAtStartPicksMotril() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled and given a last known fix, so the app has a location to
		// geocode at start.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(36.745);
		fix.setLongitude(-3.518);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Address address = new Address(new Locale("es", "ES"));
		// This postal code is the one the test expects to map to Motril.
		address.setPostalCode("18600");
		HostGeocoder.addresses = Collections.singletonList(address);

		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		idle(0);
		// Motril is chosen at start without any menu action, and the first play streams MOTRIL.
		assertEquals("Motril", overItem(home).getTitle().toString());
		assertTrue(stationMenu(home).findItem(R.id.motril).isChecked());
		MediaPlayer mp = firstPlay();
		assertEquals(MOTRIL, streamOf(mp));

		// Granada chosen afterwards survives recreation: the postal code decides only at start.
		stationMenu(home).performIdentifierAction(R.id.granada, 0);
		home = controller.recreate().get();
		idle(0);
		assertTrue(stationMenu(home).findItem(R.id.granada).isChecked());
		assertEquals(GRANADA, HomeActivity.radioStreamURL);
	}

	/** The device's geocoder answering the app's Geocoder with the given addresses. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * The field is static so the test can set it before the activity creates its Geocoder; the
		 * empty default means no address is found.
		 */
		static List<Address> addresses = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Coordinates and maxResults are ignored; the same list is always returned.
			return addresses;
		}
	}

	/** Clicks Play the first time and does the host's part: binds, creates and starts RadioSignal. */
	private MediaPlayer firstPlay() {
		// buildService constructs RadioSignal without creating it; its binder is registered so the
		// activity's bindService call gets it.
		ServiceController<RadioSignal> service = Robolectric.buildService(RadioSignal.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioSignal.class),
				service.get().onBind(null));
		HomeActivity.PlyBtn.performClick();
		assertEquals(View.VISIBLE, HomeActivity.LngBtn.getVisibility());
		// getNextStartedService takes the start request off the queue, so a later check sees only
		// newer starts.
		assertEquals(RadioSignal.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// create and onStartCommand run here, as the host would after startService; idle then runs
		// the work they queued.
		service.create().startCommand(0, 0);
		idle(0);
		return players.get(players.size() - 1);
	}

	/**
	 * Returns which of the three URLs the player's data source is, or null for any other source.
	 */
	private static String streamOf(MediaPlayer mp) {
		for (String url : STREAMS) {
			if (DataSource.toDataSource(url).equals(shadowOf(mp).getDataSource())) {
				return url;
			}
		}
		return null;
	}

	private static void idle(long millis) {
		// idleFor moves the clock forward by millis and runs what falls due; idle then runs
		// anything due now, so idle(0) only runs pending work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertControls(int play, int stop) {
		assertEquals(play, HomeActivity.PlyBtn.getVisibility());
		assertEquals(stop, HomeActivity.StpBtn.getVisibility());
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static MenuItem overItem(HomeActivity home) {
		// The overflow item is read through its toolbar view; its title shows the chosen station's
		// name.
		return ((ActionMenuItemView) home.findViewById(R.id.over)).getItemData();
	}

	private static SubMenu stationMenu(HomeActivity home) {
		return overItem(home).getSubMenu();
	}

	private static List<String> portadaCods(HomeActivity home) throws Exception {
		// loadedTab waits until the Portada tab is shown and filled; a null adapter gives an empty
		// list.
		ListAdapter adapter = TestHost.loadedTab(home, PortadaFragment.class).getListAdapter();
		List<String> cods = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			cods.add(((News) adapter.getItem(i)).getCodNew());
		}
		Collections.sort(cods);
		return cods;
	}
}

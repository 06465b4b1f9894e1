/*
 * Exercises the Podcasts tab, the third page of HomeActivity's pager. It checks the list built
 * from the fetch, the copy stored in HomeActivity.bd, and playback through the static
 * PodCastsFragment.mp with its notification. Each test starts from TestHost.newProcess.
 * podcastsTab opens the home screen, waits for the tab to load and moves to page 2.
 * assertNewestFirst checks the rows against TITLES and MAX. background and notification read the
 * Play button's drawable and the first posted notification. The playback tests register MediaInfo
 * for the podcast URLs so that preparation succeeds after 100 ms, and then idle for 200 ms.
 */
package com.fenvotix.radiogranada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvotix.radiogranada.activities.HomeActivity;
import com.fenvotix.radiogranada.config.IConfig;
import com.fenvotix.radiogranada.fragments.PodCastsFragment;
import com.fenvotix.radiogranada.objects.PodCasts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import backend.BackendServer;

/** Job 11: the Podcasts tab, its fetch (PDS0) and storage, and playback with its notification. */
@RunWith(RobolectricTestRunner.class)
public class PodcastsTest {

	/**
	 * Podcast audio lives at POD + code + ".mp3"; the first row is code 503 and the second is 501.
	 */
	private static final String POD = "http://www.radio-backend.example/podcasts/";
	/** Newest first, with the seek bar's length in ms parsed from "dur" (1:05:00, 45:30, 01:20:00, 8:15). */
	private static final String[] TITLES = { "Rutas por la provincia", "La tertulia de la semana", "Noche de flamenco", "Minuto deportivo" };
	/**
	 * Each value is the duration in ms. For example, 1:05:00 is (3600 + 300) × 1000 = 3900000, and
	 * 8:15 is 495 × 1000 = 495000.
	 */
	private static final int[] MAX = { 3900000, 2730000, 4800000, 495000 };

	/**
	 * Supplies a fresh folder for each test, used to serve a podcasts.json that differs from the
	 * usual data.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		TestHost.newProcess();
	}

	private static ListView podcastsTab() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = TestHost.loadedTab(home, PodCastsFragment.class).getListView();
		// Index 2 is the Podcasts page; idling afterwards runs the pending main-thread work before
		// any rows are read.
		HomeActivity.mViewPager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private static void assertNewestFirst(ListView list) {
		assertEquals(4, list.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			// A null convertView builds a fresh row for every index, so all four rows are checked
			// whether or not they are on screen.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(TITLES[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
			assertEquals(MAX[i], ((SeekBar) row.findViewById(R.id.bar)).getMax());
		}
	}

	private static int background(View row) {
		return shadowOf(row.findViewById(R.id.PlyBtn).getBackground()).getCreatedFromResId();
	}

	private Notification notification() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the first notification is read; null means none is posted.
		return all.isEmpty() ? null : all.get(0);
	}

	@Test
	public void playPausesResumesSeeksWithItsNotificationAndOfflineShowsTheToast() throws Exception {
		ListView list = podcastsTab();
		assertNewestFirst(list);
		View row = list.getChildAt(0);
		assertEquals("17/03/2026", ((TextView) row.findViewById(R.id.date)).getText().toString());
		assertEquals("De la Alpujarra al Altiplano", ((TextView) row.findViewById(R.id.description)).getText().toString());
		assertEquals("1:05:00", ((TextView) row.findViewById(R.id.duration)).getText().toString());
		// Registers codes 501 to 504 with MAX[0] as duration and a 100 ms preparation delay.
		for (int cod = 501; cod <= 504; cod++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(POD + cod + ".mp3"), new ShadowMediaPlayer.MediaInfo(MAX[0], 100));
		}

		row.findViewById(R.id.PlyBtn).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.loading).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		MediaPlayer mp = PodCastsFragment.mp;
		assertTrue(mp.isPlaying());
		assertEquals(DataSource.toDataSource(POD + "503.mp3"), shadowOf(mp).getDataSource());
		assertEquals(R.drawable.btn_stop, background(row));
		Notification n = notification();
		assertEquals("Rutas por la provincia", n.extras.getString(Notification.EXTRA_TITLE));
		// The last saved intent is the one that reopens HomeActivity; "initpage" 2 brings the user
		// back to the Podcasts page.
		Intent[] reopen = shadowOf(n.contentIntent).getSavedIntents();
		Intent home = reopen[reopen.length - 1];
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(2, home.getIntExtra("initpage", -1));

		// The second tap pauses the same player and removes the notification. The third resumes
		// that same player, not a new one, and posts the notification again.
		row.findViewById(R.id.PlyBtn).performClick();
		assertFalse(mp.isPlaying());
		assertEquals(R.drawable.btn_play, background(row));
		assertNull(notification());
		row.findViewById(R.id.PlyBtn).performClick();
		assertTrue(mp.isPlaying());
		assertEquals(mp, PodCastsFragment.mp);
		assertEquals(R.drawable.btn_stop, background(row));
		assertEquals("Rutas por la provincia", notification().extras.getString(Notification.EXTRA_TITLE));

		SeekBar bar = (SeekBar) row.findViewById(R.id.bar);
		// A drag from 10% to 50% of the bar's width must seek while the player keeps playing. The
		// position is only required to fall between 30% and 60% of MAX[0], that is 1170000 to
		// 2340000 ms, rather than exactly at 1950000.
		drag(bar, 0.1f, 0.5f);
		assertTrue(mp.isPlaying());
		int at = mp.getCurrentPosition();
		assertTrue(at + " ms", at > MAX[0] * 0.3 && at < MAX[0] * 0.6);
		// After one second of looper time, the bar's progress must track the player's position
		// within 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(mp.getCurrentPosition(), bar.getProgress(), 1000);

		// With no active network, tapping another row shows the connection toast. The first
		// podcast keeps playing, and the tapped row keeps its play drawable.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.getChildAt(1).findViewById(R.id.PlyBtn).performClick();
		assertEquals("Por favor, compruebe su conexión a internet.", ShadowToast.getTextOfLatestToast());
		assertTrue(mp.isPlaying());
		assertEquals(R.drawable.btn_play, background(list.getChildAt(1)));
	}

	@Test
	public void streamErrorShowsPlayWithoutPlayerOrNotification() throws Exception {
		View row = podcastsTab().getChildAt(0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(POD + "503.mp3"), new ShadowMediaPlayer.MediaInfo(MAX[0], 100));
		row.findViewById(R.id.PlyBtn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(PodCastsFragment.mp.isPlaying());
		assertEquals("Rutas por la provincia", notification().extras.getString(Notification.EXTRA_TITLE));

		// An injected server-died error must release the player, clear the static slot, restore
		// Play and cancel the notification.
		shadowOf(PodCastsFragment.mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(PodCastsFragment.mp);
		assertEquals(R.drawable.btn_play, background(row));
		assertNull(notification());
	}

	@Test
	public void aPodcastThatFailsToLoadLeavesThePlayButtonsWorking() throws Exception {
		ListView list = podcastsTab();
		View row = list.getChildAt(0);
		// setDataSource for 503 throws, so the load fails at once: loading is hidden, the button
		// is back and mp stays null. Row 1 (501) must then still play.
		ShadowMediaPlayer.addException(DataSource.toDataSource(POD + "503.mp3"), new IOException("unreachable"));
		row.findViewById(R.id.PlyBtn).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.loading).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.PlyBtn).getVisibility());
		assertNull(PodCastsFragment.mp);

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(POD + "501.mp3"), new ShadowMediaPlayer.MediaInfo(MAX[1], 100));
		list.getChildAt(1).findViewById(R.id.PlyBtn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(PodCastsFragment.mp.isPlaying());
	}

	@Test
	public void fetchedPodcastsAreStoredAndListedOfflineOrWhenUnreadable() throws Exception {
		assertNewestFirst(podcastsTab());
		PodCasts stored = null;
		for (PodCasts p : HomeActivity.bd.getPodCasts(null, true)) {
			if ("503".equals(p.getCodPod())) stored = p;
		}
		assertEquals(4, HomeActivity.bd.getPodCasts(null, true).size());
		assertEquals("Rutas por la provincia", stored.getTitle());
		assertEquals(POD + "503.mp3", stored.getUrl());
		// Checks the stored length and date of code 503 as they were written to HomeActivity.bd.
		assertEquals(62400000L, stored.getLength());
		assertEquals("17/03/2026 10:00", IConfig.sdfDateTime.format(stored.getDate().getTime()));

		// Second phase: the backend serves a podcasts.json with a single entry holding only "cod"
		// and "f". The tab must still list the same four stored podcasts.
		TestHost.newProcess();
		File data = tmp.newFolder();
		Files.write(new File(data, "podcasts.json").toPath(), "[{\"cod\":9,\"f\":\"2026-03-10\"}]".getBytes());
		TestHost.backendServes(data);
		try {
			assertNewestFirst(podcastsTab());
		} finally {
			TestHost.backendServes(BackendServer.dataDir());
		}

		// Third phase: a fresh process with no active network must still list the four stored
		// podcasts.
		TestHost.newProcess();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNewestFirst(podcastsTab());
	}

	/**
	 * Sends DOWN, MOVE and UP along the bar's vertical middle, 10 ms apart, with x as a fraction
	 * of the width. On a 400-pixel bar, from 0.1 to 0.5 drags from x 40 to x 200. Idling
	 * afterwards runs any work the listeners posted.
	 */
	private static void drag(SeekBar bar, float from, float to) {
		long t = SystemClock.uptimeMillis();
		int y = bar.getHeight() / 2;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}

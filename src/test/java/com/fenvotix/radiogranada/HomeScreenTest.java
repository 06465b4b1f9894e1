package com.fenvotix.radiogranada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvotix.radiogranada.activities.HomeActivity;
import com.fenvotix.radiogranada.activities.NewDescActivity;
import com.fenvotix.radiogranada.config.StatusManager;
import com.fenvotix.radiogranada.fragments.NewsFragment;
import com.fenvotix.radiogranada.fragments.PortadaFragment;
import com.fenvotix.radiogranada.objects.bbdd;
import com.fenvotix.radiogranada.objects.information;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context app;

	@Before
	public void setUp() throws Exception {
		TestHost.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	private HomeActivity start() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	private static List<String> titles(ListFragment tab) {
		List<String> titles = new ArrayList<String>();
		ListView list = tab.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** Tapping the first row opens the news detail of that row's news. */
	private void assertFirstRowOpensDetail(HomeActivity home, ListFragment tab) throws Exception {
		ListView list = tab.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(NewDescActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(titles(tab).get(0), bbdd.getInstance(app).getNews(detail.getStringExtra("cod_new"), null, true).getTitle());
	}

	@Test
	public void startShowsTitleStationAndFourTabs() {
		HomeActivity home = start();
		assertEquals("Radio Granada", home.getSupportActionBar().getTitle());
		Toolbar bar = (Toolbar) home.findViewById(android.support.v7.appcompat.R.id.action_bar);
		assertEquals("Granada", bar.getMenu().findItem(R.id.over).getTitle());
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0);
		String[] names = home.getResources().getStringArray(R.array.tabhome);
		assertEquals(4, strip.getChildCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) strip.getChildAt(i)).getText().toString());
		}
		strip.getChildAt(2).performClick();
		assertEquals(2, HomeActivity.mViewPager.getCurrentItem());
		assertTrue(strip.getChildAt(2).isSelected());
	}

	@Test
	public void portadaListsTheStationsNewsAndNoticiasTheRest() throws Exception {
		HomeActivity home = start();
		ListFragment portada = TestHost.loadedTab(home, PortadaFragment.class);
		ListFragment noticias = TestHost.loadedTab(home, NewsFragment.class);
		assertEquals(List.of("La Alhambra amplía sus visitas nocturnas", "El Granada CF gana al Málaga en Los Cármenes"), titles(portada));
		ListView list = portada.getListView();
		assertEquals("12/03/2026", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.date)).getText().toString());
		assertFirstRowOpensDetail(home, portada);

		List<String> others = titles(noticias);
		assertEquals(6, others.size());
		assertFalse(others.removeAll(titles(portada)));
		assertFirstRowOpensDetail(home, noticias);

		// A row reused for a news item without images keeps its placeholder when the picture of
		// the item it showed before (the first, with images) arrives late.
		ListView rows = noticias.getListView();
		ImageLoader loader = ImageLoader.getInstance();
		loader.clearMemoryCache();
		View reused = rows.getAdapter().getView(0, null, rows);
		ImageView placeholder = (ImageView) rows.getAdapter().getView(1, reused, rows).findViewById(R.id.img);
		Bitmap shown = ((BitmapDrawable) placeholder.getDrawable()).getBitmap();
		String late = "http://www.radio-backend.example/images/news/n1005-1.png";
		TestHost.waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(late, loader.getMemoryCache()).isEmpty());
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, ((BitmapDrawable) placeholder.getDrawable()).getBitmap());
	}

	@Test
	public void volumeBarSoundButtonAndVolumeKeys() {
		HomeActivity home = start();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = (SeekBar) home.findViewById(R.id.volumebar);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		bar.setProgress(5);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		home.findViewById(R.id.sound).performClick();
		assertTrue(HomeActivity.mute);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals(0, bar.getProgress());
		home.findViewById(R.id.sound).performClick();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals(5, bar.getProgress());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, bar.getProgress());
	}

	/** The programme of today's schedule file on air at the given moment, as the header shows it. */
	private static String onAir(Calendar at) throws Exception {
		String[] days = { "domingo", "lunes", "martes", "miercoles", "jueves", "viernes", "sabado" };
		File file = new File(BackendServer.dataDir(), "progr/" + days[at.get(Calendar.DAY_OF_WEEK) - 1] + ".txt");
		String time = new SimpleDateFormat("HH:mm:ss").format(at.getTime());
		String shown = null;
		for (String line : Files.readAllLines(file.toPath(), Charset.forName("ISO-8859-15"))) {
			if (line.startsWith("<hora>") && line.substring(6, 11).compareTo(time) < 0 && line.contains("<programa>")) {
				shown = line.replaceAll(".*<programa>(.*?)</programa>.*", "$1")
						+ (line.contains("<locutor>") ? " - " + line.replaceAll(".*<locutor>(.*?)</locutor>.*", "$1") : "");
			}
		}
		return shown;
	}

	@Test
	public void onAirHeaderShowsTheProgrammeAndItsImageOrTheErrorText() throws Exception {
		Calendar before = new GregorianCalendar();
		before.add(Calendar.SECOND, 5);
		HomeActivity home = start();
		TextView title = (TextView) home.findViewById(R.id.title);
		ImageView live = (ImageView) home.findViewById(R.id.live);
		TestHost.waitFor(() -> title.getText().length() > 0 && TestHost.showsPicture(live));
		Calendar after = new GregorianCalendar();
		after.add(Calendar.SECOND, 5);
		String shown = title.getText().toString();
		assertTrue(shown, shown.equals(onAir(before)) || shown.equals(onAir(after)));
		assertNotNull(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		// After the day's last start, the next refresh waits for the next day's schedule.
		TestHost.newProcess();
		File progr = tmp.newFolder("progr");
		for (String day : new String[] { "lunes", "martes", "miercoles", "jueves", "viernes", "sabado", "domingo" }) {
			Files.write(new File(progr, day + ".txt").toPath(), "<hora>00:00</hora><programa>Toda la noche</programa>".getBytes());
		}
		TestHost.backendServes(tmp.getRoot());
		try {
			HomeActivity late = start();
			TextView lateTitle = (TextView) late.findViewById(R.id.title);
			TestHost.waitFor(() -> lateTitle.getText().toString().equals("Toda la noche"));
			Field refresh = HomeActivity.class.getDeclaredField("prothread");
			refresh.setAccessible(true);
			Object shownTask = refresh.get(late);
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(shownTask, refresh.get(late));
		} finally {
			TestHost.backendServes(BackendServer.dataDir());
		}

		TestHost.newProcess();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TextView offline = (TextView) start().findViewById(R.id.title);
		TestHost.waitFor(() -> offline.getText().length() > 0);
		assertEquals("Imposible obtener datos del servidor. Compruebe su conexión a internet.", offline.getText().toString());
	}

	@Test
	public void fourthTabShowsTheStationAndOpensItsPages() {
		HomeActivity home = start();
		HomeActivity.mViewPager.setCurrentItem(3);
		ViewGroup page = (ViewGroup) home.findViewById(R.id.station).getParent();
		assertEquals(information.RadioName, ((TextView) page.findViewById(R.id.station)).getText().toString());
		page.findViewById(R.id.facebook).performClick();
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(information.FBurl, browser.getDataString());
		page.findViewById(R.id.twitter).performClick();
		assertEquals(information.Twurl, shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void drawerCheckBoxesStoreTheNotificationChoice() {
		HomeActivity home = start();
		int[] boxes = { R.id.not0, R.id.not1, R.id.not2, R.id.not3 };
		for (int id : boxes) {
			assertTrue(((CheckBox) home.findViewById(id)).isChecked());
		}
		((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		home.findViewById(R.id.not1).performClick();
		assertFalse(StatusManager.isNotificacion(app, "TN01"));
		assertTrue(StatusManager.isNotificacion(app, "TN02"));

		HomeActivity again = start();
		assertFalse(((CheckBox) again.findViewById(R.id.not1)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.not0)).isChecked());
	}

	@Test
	public void powerAsksThenExitsAndBackTwiceExits() {
		HomeActivity home = start();
		home.showNotification();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		home.findViewById(R.id.power).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(home.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		HomeActivity other = start();
		other.onBackPressed();
		assertEquals(app.getString(R.string.backpressed), ShadowToast.getTextOfLatestToast());
		assertFalse(other.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		other.onBackPressed();
		assertFalse(other.isFinishing());
		other.onBackPressed();
		assertTrue(other.isFinishing());
	}
}

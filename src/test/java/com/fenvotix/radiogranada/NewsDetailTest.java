/*
 * Checks NewDescActivity, the news detail screen, and ImageActivity, the full-screen image,
 * against news stored after HomeActivity has run. Before each test, syncNews builds a fresh home
 * screen, waits for HomeActivity.download and loads all three tabs. open then starts the detail
 * screen for one news code. The clip tests share static state with the screen:
 * HomeActivity.SignalBinder for the radio, and PodCastsFragment.mp and isLoading for the podcast.
 * media registers playable URLs with ShadowMediaPlayer, and idle advances the main looper's clock
 * so that preparation can finish. The remaining helpers read views: the page currently on screen,
 * the filled indicator dot and the drawable behind a Play button.
 */
package com.fenvotix.radiogranada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvotix.radiogranada.activities.HomeActivity;
import com.fenvotix.radiogranada.activities.ImageActivity;
import com.fenvotix.radiogranada.activities.NewDescActivity;
import com.fenvotix.radiogranada.fragments.NewsFragment;
import com.fenvotix.radiogranada.fragments.PodCastsFragment;
import com.fenvotix.radiogranada.fragments.PortadaFragment;
import com.fenvotix.radiogranada.objects.CirclePageIndicator;
import com.fenvotix.radiogranada.objects.RadioSignal;
import com.fenvotix.radiogranada.utils.TouchImageView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Jobs 9 and 10: the news detail screen and the full-screen image, on news stored by the real sync. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailTest {

	/**
	 * The base address that every expected link, clip URL and image URL is built from; assertions
	 * compare against it.
	 */
	private static final String NEWS = "http://www.radio-backend.example/";
	/**
	 * Kept so the clip test can check the home screen's Play and Stop buttons after a clip stops
	 * the radio.
	 */
	private HomeActivity home;

	@Before
	public void syncNews() throws Exception {
		TestHost.newProcess();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Blocks until the static HomeActivity.download flag turns true; only then are the tabs
		// loaded.
		TestHost.waitFor(() -> HomeActivity.download);
		// The tabs' tasks read the shared database (each call closes it); a user opens a news item
		// once they are done.
		TestHost.loadedTab(home, PortadaFragment.class);
		TestHost.loadedTab(home, NewsFragment.class);
		TestHost.loadedTab(home, PodCastsFragment.class);
	}

	/**
	 * setup() runs create through resume, so the views are filled when this returns. The news code
	 * goes in as the string extra "cod_new". The controller is returned so a test can call
	 * recreate.
	 */
	private static ActivityController<NewDescActivity> open(String cod) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewDescActivity.class).putExtra("cod_new", cod);
		return Robolectric.buildActivity(NewDescActivity.class, intent).setup();
	}

	private static String text(NewDescActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** "date - cat1, cat2"; the stored categories come back in the cats table's key order. */
	private static void assertCats(String line) {
		assertTrue(line, line.equals("08/03/2026 22:40 - portada, Deportes") || line.equals("08/03/2026 22:40 - Deportes, portada"));
	}

	private static void media(String url) {
		// MediaInfo(600000, 100) gives the URL a 600000 ms duration and a 100 ms preparation
		// delay, which is why the tests idle for 200 ms before expecting playback.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(600000, 100));
	}

	private static void idle(int ms) {
		// idleFor moves the main looper's clock forward and runs every task that falls due.
		// idle(0) runs only tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void showsTheStoredNewsWithGalleryDotsLinkAndClips() throws Exception {
		ActivityController<NewDescActivity> c = open("1002");
		NewDescActivity a = c.get();
		assertEquals("El Granada CF gana al Málaga en Los Cármenes", text(a, R.id.new_title));
		assertCats(text(a, R.id.new_date));
		assertTrue(text(a, R.id.new_description).startsWith("El Granada CF se impuso por 2-0"));
		// The open button should start a VIEW intent for NEWS + "noticias/" + code.
		a.findViewById(R.id.open).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse(NEWS + "noticias/1002"), web.getData());
		// recreate destroys and rebuilds the activity from the same intent, so the title and
		// categories must come back unchanged.
		c.recreate();
		assertEquals("El Granada CF gana al Málaga en Los Cármenes", text(c.get(), R.id.new_title));
		assertCats(text(c.get(), R.id.new_date));

		a = open("1001").get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.new_images);
		// News 1001 has three gallery images, and each page shows its own description.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Patio de los Leones iluminado", pageText(pager));
		CirclePageIndicator dots = (CirclePageIndicator) a.findViewById(R.id.new_circle);
		assertEquals(View.VISIBLE, dots.getVisibility());
		assertEquals(0, filledDot(dots));
		// setCurrentItem with smoothScroll false jumps without animation; idle(0) lets the pager
		// and indicator update before the assertions read them.
		pager.setCurrentItem(1, false);
		idle(0);
		assertEquals("Vista de la Alhambra desde el Albaicín", pageText(pager));
		assertEquals(1, filledDot(dots));
		pager.setCurrentItem(2, false);
		idle(0);
		// The third image has no description, so its label is hidden rather than shown empty.
		assertEquals(View.GONE, current(pager).findViewById(R.id.image_description).getVisibility());
		ListView clips = (ListView) a.findViewById(R.id.audios);
		assertEquals(1, clips.getAdapter().getCount());
		// Clip rows are labelled "Audio n", counting from 1.
		assertEquals("Audio 1", ((TextView) clips.getChildAt(0).findViewById(R.id.date)).getText().toString());

		a = open("1004").get();
		assertEquals("Cortes de agua en Baza por obras en la red", text(a, R.id.new_title));
		// News 1004 has no link, images or clips, so all four of those views are GONE.
		assertEquals(View.GONE, a.findViewById(R.id.open).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.new_images).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.new_circle).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.audios).getVisibility());
	}

	@Test
	public void aClipStopsTheRadioAndThePodcastOnlyOnePlaysAndBackStopsIt() throws Exception {
		// The listener records every player created from here on, in order. The assertion at 236
		// takes players.get(0) to be the radio's player; the last entry is the newest clip player.
		final List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		media(HomeActivity.radioStreamURL);
		RadioSignal radio = Robolectric.setupService(RadioSignal.class);
		// The detail screen reaches the radio through this static field, so the service must be
		// set there before any clip is tapped.
		HomeActivity.SignalBinder = radio;
		radio.play();
		idle(200);
		assertEquals(View.VISIBLE, home.findViewById(R.id.StpBtn).getVisibility());
		media(NEWS + "podcasts/501.mp3");
		MediaPlayer podcast = new MediaPlayer();
		podcast.setDataSource(NEWS + "podcasts/501.mp3");
		podcast.prepare();
		podcast.start();
		// The podcast player goes into the static slot where the detail screen looks for a playing
		// podcast.
		PodCastsFragment.mp = podcast;
		assertTrue(players.get(0).isPlaying() && podcast.isPlaying());

		media(NEWS + "audio/1003-1.mp3");
		media(NEWS + "audio/1003-2.mp3");
		NewDescActivity a = open("1003").get();
		ListView clips = (ListView) a.findViewById(R.id.audios);
		assertEquals(2, clips.getAdapter().getCount());
		assertEquals("Audio 2", ((TextView) clips.getChildAt(1).findViewById(R.id.date)).getText().toString());
		View first = clips.getChildAt(0), second = clips.getChildAt(1);
		// Tapping the first clip must pause the radio and release the podcast (END state, slot
		// null). The home screen must switch to Play, and the row shows loading until preparation
		// finishes.
		first.findViewById(R.id.PlyBtn).performClick();
		assertFalse(players.get(0).isPlaying());
		assertNull(PodCastsFragment.mp);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(podcast).getState());
		assertEquals(View.VISIBLE, home.findViewById(R.id.PlyBtn).getVisibility());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.StpBtn).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.loading).getVisibility());
		idle(200);
		// The clip's player is the last one created; idle(200) has outlasted its 100 ms
		// preparation delay.
		MediaPlayer clip1 = players.get(players.size() - 1);
		assertTrue(clip1.isPlaying());
		assertEquals(DataSource.toDataSource(NEWS + "audio/1003-1.mp3"), shadowOf(clip1).getDataSource());
		assertEquals(View.VISIBLE, first.findViewById(R.id.PlyBtn).getVisibility());
		assertEquals(R.drawable.btn_stop, background(first));

		// Starting a second clip must end the first clip's player, so only one clip plays and only
		// the second row shows the stop drawable.
		second.findViewById(R.id.PlyBtn).performClick();
		idle(200);
		MediaPlayer clip2 = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(clip1).getState());
		assertTrue(clip2.isPlaying());
		assertEquals(DataSource.toDataSource(NEWS + "audio/1003-2.mp3"), shadowOf(clip2).getDataSource());
		assertEquals(R.drawable.btn_play, background(first));
		assertEquals(R.drawable.btn_stop, background(second));

		// Pressing back must stop the playing clip as well as finish the screen.
		a.onBackPressed();
		assertFalse(clip2.isPlaying());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aClipThatFailsToLoadOrToPrepareCanBeTappedAgain() throws Exception {
		final List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// setDataSource for clip 1 now throws IOException, so its load fails at once and the row
		// must become tappable again.
		ShadowMediaPlayer.addException(DataSource.toDataSource(NEWS + "audio/1003-1.mp3"), new IOException("unreachable"));
		media(NEWS + "audio/1003-2.mp3");
		ListView clips = (ListView) open("1003").get().findViewById(R.id.audios);
		View first = clips.getChildAt(0), second = clips.getChildAt(1);
		first.findViewById(R.id.PlyBtn).performClick();
		assertPlayable(first);

		second.findViewById(R.id.PlyBtn).performClick();
		// Clip 2 loads, but a server-died error is injected before any idle lets it finish
		// preparing. The row must recover, and a second tap with idle time then plays.
		shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertPlayable(second);
		second.findViewById(R.id.PlyBtn).performClick();
		idle(200);
		assertTrue(players.get(players.size() - 1).isPlaying());
	}

	/**
	 * Also checks that the shared static PodCastsFragment.isLoading flag is back to false.
	 */
	private static void assertPlayable(View row) {
		assertEquals(View.GONE, row.findViewById(R.id.loading).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.PlyBtn).getVisibility());
		assertFalse(PodCastsFragment.isLoading);
	}

	@Test
	public void aGalleryTapShowsTheImageFullScreen() throws Exception {
		NewDescActivity a = open("1001").get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.new_images);
		// Clicking the visible page should start ImageActivity with the first image's URL in the
		// "img" extra.
		current(pager).performClick();
		Intent shown = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(NEWS + "images/news/n1001-1.png", shown.getStringExtra("img"));

		ImageActivity full = Robolectric.buildActivity(ImageActivity.class, shown).setup().get();
		ViewGroup content = (ViewGroup) full.findViewById(android.R.id.content);
		// The TouchImageView is found as the first child of the content view's first child, so a
		// layout change would break this lookup.
		final TouchImageView image = (TouchImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		// The picture loads asynchronously, so the drag is sent only once a drawable is set.
		TestHost.waitFor(() -> image.getDrawable() != null);
		float[] before = new float[9], after = new float[9];
		new Matrix(image.getImageMatrix()).getValues(before);
		long t = SystemClock.uptimeMillis();
		// DOWN at (100,100) followed by MOVE to (150,130) is a drag of +50 in x and +30 in y. The
		// matrix translation must shift by exactly those amounts, within 0.01.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 130, 0));
		image.getImageMatrix().getValues(after);
		assertEquals(before[Matrix.MTRANS_X] + 50, after[Matrix.MTRANS_X], 0.01);
		assertEquals(before[Matrix.MTRANS_Y] + 30, after[Matrix.MTRANS_Y], 0.01);
	}

	/**
	 * Returns the resource id the Play button's background came from, which is btn_play or
	 * btn_stop in the assertions.
	 */
	private static int background(View row) {
		return shadowOf(row.findViewById(R.id.PlyBtn).getBackground()).getCreatedFromResId();
	}

	/**
	 * The page on screen is the one whose left edge equals the pager's scroll offset. For example,
	 * with 480-pixel pages on item 1, scrollX is 480 and the page at left 480 matches. Returns
	 * null if no page matches.
	 */
	private static View current(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() - pager.getScrollX() == 0) {
				return page;
			}
		}
		return null;
	}

	private static String pageText(ViewPager pager) {
		return ((TextView) current(pager).findViewById(R.id.image_description)).getText().toString();
	}

	/** The index of the dot drawn filled (the others are drawn as rings). */
	private static int filledDot(CirclePageIndicator dots) {
		// The canvas records only the paint style of each drawCircle call, in call order. With
		// three pages it expects three circles: two STROKE rings and one FILL. Drawn styles
		// [STROKE, FILL, STROKE] give index 1.
		final List<Paint.Style> drawn = new ArrayList<>();
		dots.draw(new Canvas(Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				drawn.add(paint.getStyle());
			}
		});
		assertEquals(3, drawn.size());
		assertEquals(2, Collections.frequency(drawn, Paint.Style.STROKE));
		return drawn.indexOf(Paint.Style.FILL);
	}
}

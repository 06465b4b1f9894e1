/*
 * Tests launch HomeActivity under Robolectric and check two things: that it registers with Google
 * Cloud Messaging and sends the registration to the backend, and that it handles incoming pushes.
 * setUp resets the app's static state and notes how many tokens the shared backend already holds,
 * so newTokens reports only this test's registrations. start launches the activity, waits until
 * HomeActivity.download turns true and then waits for all queued AsyncTasks, so registration and
 * sync are done before any assertion. receive copies the delivery path: a permitted broadcast, a
 * check that the receiver started GCMIntentService, and a direct call of its handler.
 */
package com.fenvotix.radiogranada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.CheckBox;

import com.fenvotix.radiogranada.activities.GCMIntentService;
import com.fenvotix.radiogranada.activities.HomeActivity;
import com.fenvotix.radiogranada.config.StatusManager;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Push notifications: registration at start (GCM, then SP0 to the backend) and reception. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * One week in milliseconds, 7×24×60×60×1000 = 604,800,000; this is the registration lifetime
	 * the first test expects.
	 */
	private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
	/**
	 * The accent and the ampersand make the text change under URL encoding, so the notification
	 * only matches it if the app decodes what push() encodes.
	 */
	private static final String MSG = "Corte de tráfico en la Gran Vía & Reyes Católicos";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * TestHost.backend lives across tests, so its token list keeps earlier tests' entries; this
	 * index marks where this test's entries begin.
	 */
	private int tokensBefore;

	@Before
	public void setUp() throws Exception {
		TestHost.newProcess();
		tokensBefore = TestHost.backend.tokens().size();
	}

	@Test
	public void firstStartRegistersAndASecondStartWithinTheWeekReusesIt() throws Exception {
		TestHost.installPlayServices();
		// The expiry is set at some moment inside start, so the check allows any value between
		// before + WEEK and after + WEEK.
		long before = System.currentTimeMillis();
		start(new Intent(app, HomeActivity.class));
		long after = System.currentTimeMillis();
		String token = StatusManager.getToken(app);
		// Exactly one new token that equals the stored one means that one registration took place
		// and its id reached the backend.
		assertEquals(List.of(token), newTokens());
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
				StatusManager.getAppVersion(app));
		long expiry = StatusManager.getExpirationTime(app);
		assertTrue(expiry >= before + WEEK && expiry <= after + WEEK);

		// The second start falls within the week, so no token is sent and the token and expiry
		// stay as they were: the stored registration is reused.
		start(new Intent(app, HomeActivity.class));
		assertEquals(List.of(token), newTokens());
		assertEquals(token, StatusManager.getToken(app));
		assertEquals(expiry, (long) StatusManager.getExpirationTime(app));
	}

	@Test
	public void withoutPlayServicesTheStartAsksToInstallThemAndRegistersNothing() throws Exception {
		// Play services are not installed here, so the availability check reports them missing.
		start(new Intent(app, HomeActivity.class));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Google Play services", shadowOf(dialog).getTitle().toString());
		assertEquals("Instale/Actualice Google Play Services para poder recibir notificaciones",
				ShadowToast.getTextOfLatestToast());
		// An empty list means no registration request reached the backend.
		assertEquals(List.of(), newTokens());
		assertNull(StatusManager.getToken(app));
	}

	@Test
	public void aPushOfAnEnabledCategoryNotifiesAndItsTapShowsTheText() throws Exception {
		TestHost.installPlayServices();
		HomeActivity home = start(new Intent(app, HomeActivity.class));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		receive(push());
		// The second push differs only in its msg, which is not encoded; the two entries in the
		// next check show it did not replace the first notification.
		receive(push().putExtra("msg", "Segundo aviso"));
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(2, shown.size());
		// The order of getAllNotifications is not relied on: this takes whichever entry carries
		// MSG, and the next line fails if neither does.
		Notification first = shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals(MSG) ? shown.get(0) : shown.get(1);
		assertEquals(MSG, first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// TN01 switched off in the drawer: the same push shows nothing.
		((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		CheckBox granada = (CheckBox) home.findViewById(R.id.not1);
		// performClick toggles the box, so a false result also proves TN01 was enabled before the
		// click.
		granada.performClick();
		assertFalse(granada.isChecked());
		receive(push());
		// The count stays at 2: the third push, of the disabled category, added nothing.
		assertEquals(2, shadowOf(nm).getAllNotifications().size());

		// The tap on the first opens HomeActivity with that push's text in a dialog.
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(new ComponentName(app, HomeActivity.class), tap.getComponent());
		// The saved tap intent goes through start like a launch, so the sync finishes before the
		// dialog is read.
		start(tap);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(MSG, shadowOf(dialog).getMessage().toString());
	}

	/**
	 * download is cleared first so that waitFor sees the flag set by this launch and not the value
	 * left by an earlier one; setup takes the activity through create, start and resume.
	 */
	private static HomeActivity start(Intent intent) throws Exception {
		HomeActivity.download = false;
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		TestHost.waitFor(() -> HomeActivity.download);
		TestHost.drainTasks();
		return home;
	}

	private List<String> newTokens() {
		List<String> all = TestHost.backend.tokens();
		// The tail past tokensBefore is copied into a new list, a snapshot rather than a subList
		// view; e.g. 3 tokens at setUp and 4 now gives the single new one.
		return new ArrayList<String>(all.subList(tokensBefore, all.size()));
	}

	/**
	 * The push carries GCM's RECEIVE action and the app's package as category, so the app's
	 * receiver matches it; idTN picks the category and msg and resumen are URL-encoded in UTF-8.
	 */
	private Intent push() throws Exception {
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName())
				.putExtra("idTN", "TN01")
				.putExtra("cod", "77")
				.putExtra("msg", URLEncoder.encode(MSG, "UTF-8"))
				.putExtra("resumen", URLEncoder.encode("Tráfico", "UTF-8"))
				.putExtra("fechaNotificacion", "16/12/2026 10:30");
	}

	/** As the host does: GCM (holding the SEND permission) broadcasts, the started IntentService handles it. */
	private void receive(Intent push) throws Exception {
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		app.sendBroadcast(push);
		// Running the main looper delivers the broadcast to the receiver, which is expected to
		// start the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("GCMBroadcastReceiver started no service", started);
		assertEquals(new ComponentName(app, GCMIntentService.class), started.getComponent());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
		// onHandleIntent is protected, so it is reached by reflection; calling it directly runs
		// the handling on the test thread, and it is finished when receive returns.
		Method handle = GCMIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, started);
	}
}

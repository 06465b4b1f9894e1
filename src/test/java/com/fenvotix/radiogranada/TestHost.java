package com.fenvotix.radiogranada;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;

import com.fenvotix.radiogranada.activities.HomeActivity;
import com.fenvotix.radiogranada.fragments.PodCastsFragment;
import com.fenvotix.radiogranada.objects.bbdd;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * The host's part for the tests and the launcher: the backend stand-in, a fresh process's
 * static state, Play services on the device, and waiting for the app's background work.
 */
public class TestHost {

	public static BackendServer backend;

	/** Starts the backend stand-in once and clears what a new process would not have. */
	public static void newProcess() throws Exception {
		if (backend == null) {
			try {
				backend = BackendServer.start(BackendServer.dataDir(), 80);
			} catch (BindException e) {
				// already serving: started from another Robolectric sandbox of this JVM
			}
		}
		// A previous test's tab tasks may still wait for the news download: let them end first.
		HomeActivity.download = true;
		drainTasks();
		Field instance = bbdd.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		HomeActivity.radio = 0;
		HomeActivity.download = false;
		HomeActivity.SignalBinder = null;
		HomeActivity.isLoading = false;
		HomeActivity.mute = false;
		PodCastsFragment.mp = null;
		PodCastsFragment.pos = -1;
		PodCastsFragment.isLoading = false;
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/** The backend stand-in serves this data folder from now on (BackendServer.dataDir() for stubs/data). */
	public static void backendServes(File data) throws Exception {
		backend.stop();
		backend = BackendServer.start(data, 80);
	}

	public static void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

	/** Runs the main looper and lets background tasks work until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Waits until the AsyncTasks queued so far have run (they run one at a time): e.g. the tabs' loads
	 * queued behind HomeActivity's NewsTask, which spin while HomeActivity.download is false, so
	 * they must be done before a test resets download or starts another sync.
	 */
	public static void drainTasks() throws Exception {
		final AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute();
		waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
	}

	/**
	 * Draws the view as the screen would (Ion starts loading an image view's picture when it is
	 * drawn) and tells whether it shows a picture.
	 */
	public static boolean showsPicture(ImageView view) {
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
		return view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() > 0;
	}

	/** The tab's list fragment once its task has filled it. */
	@SuppressWarnings("unchecked")
	public static <T extends ListFragment> T loadedTab(HomeActivity home, Class<T> type) throws Exception {
		final Fragment[] found = new Fragment[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : home.getSupportFragmentManager().getFragments()) {
					if (type.isInstance(f) && f.getView() != null && ((View) ((ListFragment) f).getListView().getParent()).isShown()) {
						found[0] = f;
						return true;
					}
				}
				return false;
			}
		});
		return (T) found[0];
	}
}

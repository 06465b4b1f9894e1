/*
 * Starts HomeActivity under Robolectric with native graphics and waits until the three list tabs
 * have loaded and the on-air title and live picture are shown. It then prints the action bar
 * title, each tab label, the on-air text and every row of each tab's list. Last, it saves a PNG of
 * the whole window to the path in the "screenshot" system property. rowText turns one row view
 * into a line of text for printing.
 */
package com.fenvotix.radiogranada;

import android.graphics.Bitmap;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenvotix.radiogranada.activities.HomeActivity;
import com.fenvotix.radiogranada.fragments.NewsFragment;
import com.fenvotix.radiogranada.fragments.PodCastsFragment;
import com.fenvotix.radiogranada.fragments.PortadaFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, against the backend stand-in, and prints what the
 * home screen shows: `mvn test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		TestHost.newProcess();
		TestHost.installPlayServices();
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ListFragment[] tabs = {
				TestHost.loadedTab(home, PortadaFragment.class),
				TestHost.loadedTab(home, NewsFragment.class),
				TestHost.loadedTab(home, PodCastsFragment.class) };
		final TextView onAir = (TextView) home.findViewById(R.id.title);
		final ImageView live = (ImageView) home.findViewById(R.id.live);
		// Both the title text and the picture must be present before printing; otherwise "On air"
		// could print empty.
		TestHost.waitFor(() -> onAir.getText().length() > 0 && TestHost.showsPicture(live));

		System.out.println("Action bar: " + home.getSupportActionBar().getTitle());
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0);
		for (int i = 0; i < strip.getChildCount(); i++) {
			System.out.println("Tab " + (i + 1) + ": " + ((TextView) strip.getChildAt(i)).getText());
		}
		System.out.println("On air: " + onAir.getText());
		String[] names = home.getResources().getStringArray(R.array.tabhome);
		for (int t = 0; t < tabs.length; t++) {
			System.out.println(names[t] + ":");
			ListAdapter adapter = tabs[t].getListAdapter();
			// A tab whose list has no adapter prints only its name.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				// Passing a null convertView inflates a fresh row for every index, so rows outside
				// the visible part of the list are printed too.
				System.out.println("  " + rowText(adapter.getView(i, null, tabs[t].getListView())));
			}
		}

		View screen = home.getWindow().getDecorView();
		// createBitmap throws if the decor view's width or height is zero, so the window must
		// already be laid out by setup().
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		// The "screenshot" property must be set (for example -Dscreenshot=home.png); a null path
		// makes FileOutputStream throw.
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + System.getProperty("screenshot"));
	}

	/**
	 * Walks the view tree depth first and joins the non-empty TextView texts with " | ". For
	 * example, a row holding TextView "A", an ImageView and TextView "B" gives "A | B", because
	 * the ImageView yields "" and is skipped.
	 */
	private static String rowText(View row) {
		if (row instanceof TextView) {
			return ((TextView) row).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (row instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
				String child = rowText(((ViewGroup) row).getChildAt(i));
				if (child.length() > 0) {
					text.append(text.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return text.toString();
	}
}

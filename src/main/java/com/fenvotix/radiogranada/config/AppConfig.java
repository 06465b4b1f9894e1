/*
 * Records the screen's pixel size and density into preferences through StatusManager and reads
 * them back from there. It also seeds the notification flags and the init flag, and builds folder
 * paths under external storage.
 */
package com.fenvotix.radiogranada.config;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

public class AppConfig {

	private static int		heightPixels	= 0;
	private static int		widthPixels		= 0;
	private static int		density			= 0;
	private static String	init			= null;

	/**
	 * Until this runs, the getters below return 0, the preference default.
	 */
	public static void setConfigMetrics(WindowManager wm, Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		heightPixels = metrics.heightPixels;
		StatusManager.setHeight(context, heightPixels);

		widthPixels = metrics.widthPixels;
		StatusManager.setWidth(context, widthPixels);

		density = metrics.densityDpi;
		StatusManager.setDensity(context, density);
	}

	/**
	 * Turns on the four notification codes, then sets the init flag, so StatusManager.isInit is
	 * true afterwards.
	 */
	public static void init(Context context) {
		//Notificaciones
		StatusManager.setNotificacion(context,"TN00",true);
		StatusManager.setNotificacion(context,"TN01",true);
		StatusManager.setNotificacion(context,"TN02",true);
		StatusManager.setNotificacion(context,"TN03",true);
		//Que esta inicializada
		StatusManager.setInit(context);
	}

	public static int getHeightPixels(Context context) {
		return StatusManager.getHeight(context);
	}

	public static int getWidthPixels(Context context) {
		return StatusManager.getWidth(context);
	}

	public static int getDensity(Context context) {
		return StatusManager.getDensity(context);
	}

	public static void showMem() {
		// Converts bytes to MiB: 16777216 bytes logs 16.0.
		Log.d("Total ", "" + (float) Runtime.getRuntime().totalMemory() / (float) (1024 * 1024));
		Log.d("Free ", "" + (float) Runtime.getRuntime().freeMemory() / (float) (1024 * 1024));
		Log.d("Free ", "" + (float) Runtime.getRuntime().maxMemory() / (float) (1024 * 1024));
	}

	public static String getRootLocalFolder() {
		return getLocalFolderCod(null);
	}

	/**
	 * Returns the path of a "RadioGranada" folder on external storage, created if missing, or null
	 * if it cannot be created. A non-null code adds a subfolder of that name, which is also
	 * created and gives null on failure; a null code returns the top folder.
	 */
	public static String getLocalFolderCod(String codPlace) {
		String folder = null;
		java.io.File root = Environment.getExternalStorageDirectory();
		java.io.File newFile = new File(root, "RadioGranada");
		if (!newFile.exists()) {
			if (!newFile.mkdirs()) {
				return folder;
			}
			else {
				folder = newFile.getAbsolutePath();
			}
		}
		else {
			folder = newFile.getAbsolutePath();
		}
		if (codPlace != null) {
			newFile = new File(newFile, codPlace);
			folder = newFile.getAbsolutePath();
			if (!newFile.exists()) {
				if (!newFile.mkdirs()) {
					return null;
				}
			}
		}
		return folder;
	}

	public static boolean isInit() {
		return init != null;
	}

}

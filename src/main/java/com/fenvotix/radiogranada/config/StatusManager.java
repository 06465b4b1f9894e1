/*
 * Wraps one private SharedPreferences file, "usuario", with typed private setters and getters.
 * Every setter commits synchronously before it returns. Getters fall back to 0, false or null when
 * a key is missing. The public methods map each stored setting to a fixed key, except the
 * notification methods, which use the given code itself as the key.
 */
package com.fenvotix.radiogranada.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class StatusManager {

	/**
	 * Writes a string and commits at once, so a read made right after this call sees the new
	 * value.
	 */
	private static void setValue(Context context, String clave, String value) {
		SharedPreferences settings = context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(clave, value);
		editor.commit();
	}

	/**
	 * Clears every key in the file: screen metrics, flags, timestamps, token and version alike.
	 */
	public static void remove(Context context) {
		SharedPreferences settings = context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * A null time is ignored and the stored value stays as it was.
	 */
	private static void setLongValue(Context context, String clave, Long value) {
		if (value != null) {
			SharedPreferences settings = context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(clave, value);
			editor.commit();
		}
	}

	private static void setIntValue(Context context, String clave, int value) {
		SharedPreferences settings = context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(clave, value);
		editor.commit();
	}

	/**
	 * Gives null when the key was never written.
	 */
	private static String getValue(Context context, String clave) {
		SharedPreferences settings = context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		if (settings.contains(clave)) {
			return settings.getString(clave, null);
		}
		else {
			return null;
		}
	}

	@SuppressLint("UseValueOf")
	private static Long getLongValue(Context context, String clave) {
		SharedPreferences settings = context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		if (settings.contains(clave)) {
			return new Long(settings.getLong(clave, 0));
		}
		else {
			return new Long(0);
		}
	}

	/**
	 * Also gives 0 when the key is missing, which is why the screen metrics read 0 before
	 * setConfigMetrics runs.
	 */
	private static int getIntValue(Context context, String clave) {
		SharedPreferences settings = context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		return settings.getInt(clave, 0);
	}

	private static void init(Context context) {
		SharedPreferences settings = context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	private static void setBooleanValue(Context context, String clave, boolean value) {
		SharedPreferences settings = context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(clave, value);
		editor.commit();
	}

	/**
	 * A missing key reads as false, so every notification code is off until AppConfig.init turns
	 * them on.
	 */
	private static boolean getBooleanValue(Context context, String clave) {
		SharedPreferences settings = context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		return settings.getBoolean(clave, false);
	}

	public static void setHeight(Context context, int value) {
		setIntValue(context, "height", value);
	}

	public static int getHeight(Context context) {
		return getIntValue(context, "height");
	}

	public static void setWidth(Context context, int value) {
		setIntValue(context, "width", value);
	}

	public static int getWidth(Context context) {
		return getIntValue(context, "width");
	}

	public static void setDensity(Context context, int value) {
		setIntValue(context, "density", value);
	}

	public static int getDensity(Context context) {
		return getIntValue(context, "density");
	}

	/**
	 * Stored under the key "open".
	 */
	public static void setNew(Context context, boolean value) {
		setBooleanValue(context, "open", value);
	}

	public static boolean isNew(Context context) {
		return getBooleanValue(context, "open");
	}
	
	public static void setUpdate(Context context, boolean value) {
		setBooleanValue(context, "update", value);
	}

	public static boolean isUpdate(Context context) {
		return getBooleanValue(context, "update");
	}

	public static void setRegister(Context context) {
		setBooleanValue(context, "register", true);
	}

	public static boolean isRegister(Context context) {
		return getBooleanValue(context, "register");
	}

	/**
	 * A null time leaves the previous value; a value never stored reads as 0.
	 */
	public static void setLastUpdateNews(Context context, Long time) {
		setLongValue(context, "lunews", time);
	}

	public static Long getLastUpdateNews(Context context) {
		return getLongValue(context, "lunews");
	}

	/**
	 * The code is used directly as the key, so it shares the file with the fixed keys above.
	 */
	public static void setNotificacion(Context context, String cod, boolean value) {
		setBooleanValue(context, cod, value);
	}

	public static boolean isNotificacion(Context context, String cod) {
		return getBooleanValue(context, cod);
	}

	public static void setInit(Context context) {
		setBooleanValue(context, "init", true);
	}

	public static boolean isInit(Context context) {
		return getBooleanValue(context, "init");
	}

	/**
	 * Same rules as the news timestamp: null is ignored and a missing value reads as 0.
	 */
	public static void setExpiration(Context context, Long time) {
		setLongValue(context, "exptime", time);
	}
	public static Long getExpirationTime(Context context) {
		return getLongValue(context, "exptime");
	}
	
	/**
	 * Stored as a string; getToken returns null until it is set.
	 */
	public static void setToken(Context context,String token) {
		setValue(context, "token", token); 
	}

	public static String getToken(Context context) {
		return getValue(context, "token");
	}
	/**
	 * Reads back as 0 until a version has been stored.
	 */
	public static void setAppVersion(Context context, int newId) {
		setIntValue(context, "version", newId);
	}

	public static int getAppVersion(Context context) {
		return getIntValue(context, "version");
	}
	
}

/*
 * Holds constants shared across the app: server endpoints, device type code, text encoding, date
 * formats and timing intervals in milliseconds.
 */
package com.fenvotix.radiogranada.config;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public interface IConfig {

	public static final String			URL_SERVER				= "http://www.app-server.example/ssanta/front";
	public static final String			URL_SERVER_NEWS			= "http://www.app-server.example/rgapp/c";
	public static final String			URL_SERVER_REGISTER		= "http://www.app-server.example/rgapp/c";
	public static final String			URL_SERVER_DATA			= "http://www.app-server.example/ssanta/granada";
	public static final String			DEVICE_TYPE_ANDROID		= "0";
	public static final String			ENCODING				= "UTF-8";
	/**
	 * The formats are single shared instances that use the default locale and time zone.
	 */
	public static final SimpleDateFormat	sdfDateTime				= new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static final SimpleDateFormat	sdfDate					= new SimpleDateFormat("dd/MM/yyyy");
	public static final SimpleDateFormat	sdfDate2					= new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat	sdfTime					= new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat	sdfTimeInc				= new SimpleDateFormat("dd MMM, HH:mm");
	public static final String			SENDER_ID				= "YOUR_GCM_SENDER_ID";
	/**
	 * 1000 * 60 * 15 = 900000 ms, that is 15 minutes.
	 */
	public static final long			TIMEBACKGROUND			= 1000 * 60 * 15;
	/**
	 * 1000 * 60 * 60 * 3 = 10800000 ms, that is 3 hours.
	 */
	public static final long			TIMEUPDATE				= 1000 * 60 * 60 * 3;
	public static final int				FIRST_DAY_OF_WEEK		= Calendar.MONDAY;

}

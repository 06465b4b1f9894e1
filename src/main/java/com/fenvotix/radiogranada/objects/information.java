/*
 * Static constants and settings for the station. It holds preference keys and an expiry period,
 * the station name, host, base URL and per-station ports, social links, the messaging sender id,
 * and two fixed lists of five-digit strings named after the Motril and Baza stations. Most values
 * are plain public static fields with no logic.
 */
package com.fenvotix.radiogranada.objects;

import java.util.ArrayList;

public class information
{
	/**
	 * 1000 ms × 3600 × 24 × 7 = 604,800,000 ms, which is seven days; the product fits in an int,
	 * so it is computed as an int and then widened to long.
	 */
	public static final long EXPIRATION_TIME_MS=1000*3600*24*7;
	public static final String PROPERTY_EXPIRATION_TIME="onServerExpirationTimeMs";
	public static final String PROPERTY_USER="user";
	public static final String PROPERTY_APP_VERSION="appVersion";
	public static final String PROPERTY_REG_ID="registration_id";
	/**
	 * Passed as a request code, so it only needs to differ from the other request codes in the
	 * app.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST=9000;
	
	public static String RadioName="EXAMPLE FM STATION";
	public static String Ip="stream.station.example";
	public static String StationURL="http://stream.station.example:";
	public static String PortSer="8026";
	public static String PortGranada="8022";
	public static String PortBaza="8024";
	public static String PortMotril="8020";
	public static String FBurl="https://es-es.facebook.com/examplestation";
	public static String Twurl="https://twitter.com/examplestation";
	public static String SENDER_ID="YOUR_GCM_SENDER_ID";
	
	/**
	 * Built with an anonymous ArrayList subclass whose instance initializer adds the entries in
	 * order; although the reference is final, the list itself can still be changed.
	 */
	public static final ArrayList<String> motril=new ArrayList<String>()
	{
		private static final long serialVersionUID=1L;
		{
			add("18697");
			add("18699");
			add("18698");
			add("18699");
			add("18612");
			add("18611");
			add("18449");
			add("18614");
			add("18720");
			add("18730");
			add("18614");
			add("18740");
			add("18711");
			add("18710");
			add("18750");
			add("18760");
			add("18770");
			add("18713");
			add("18690");
			add("18697");
			add("19680");
			add("18610");
			add("18680");
			add("18690");
			add("18418");
			add("18613");
			add("18730");
			add("18600");
			add("18614");
		}
	};
	
	public static final ArrayList<String> baza=new ArrayList<String>()
	{
		private static final long serialVersionUID=1L;
		{
			add("18800");
			add("18810");
			add("04880");
			add("04887");
			add("04889");
			add("04275");
			add("18850");
			add("18857");
			add("18859");
			add("18891");
			add("18817");
			add("18811");
			add("18813");
			add("23485");
			add("23486");
			add("18814");
			add("18815");
			add("18818");
			add("18840");
			add("18820");
			add("18858");
			add("18830");
		}
	};
}

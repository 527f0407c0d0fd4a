/*
 * Each key string equals its constant's name. The first three keys hold booleans; the refresh
 * speed holds an int, which the settings screen shows in seconds.
 */
package com.elvitor.connectiontrackerfree;

/**
 * Keys of the values the screens and the service keep in the default SharedPreferences.
 */
public class PrefVar {

	public static final String PREF_BOOLEAN_CAN_START_SERVICE_LOOP = "PREF_BOOLEAN_CAN_START_SERVICE_LOOP";
	public static final String PREF_BOOLEAN_CAN_SHOW_NOTIFICATION = "PREF_BOOLEAN_CAN_SHOW_NOTIFICATION";
	public static final String PREF_BOOLEAN_CAN_RUN_SERVICE_BACKGROUND = "PREF_BOOLEAN_CAN_RUN_SERVICE_BACKGROUND";
	public static final String PREF_INT_REFRESH_SPEED = "PREF_INT_REFRESH_SPEED";

}

/*
 * Holds the action string that tags connection-update broadcasts.
 */
package com.elvitor.connectiontrackerfree;

public class BroadcastVar {
	
	public static String CONNECTION_UPDATE_INTENT_SERVICE_BROADCAST = "CONNECTION_UPDATE_INTENT_SERVICE_BROADCAST";
	
}

/*
 * Declares an empty class with no fields or methods.
 */
package com.elvitor.connectiontrackerfree;

public class ConnectionTrackerBroadcastReceiver{ 
}

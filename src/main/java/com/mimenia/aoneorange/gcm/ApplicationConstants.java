/*
 * Holds two string constants for push messaging: a project identifier and a message key.
 */
package com.mimenia.aoneorange.gcm;

public interface ApplicationConstants {

	public static final String GOOGLE_PROJ_ID = "YOUR_GOOGLE_PROJECT_ID";
	
	public static final String MSG_KEY1 = "message";
    
}

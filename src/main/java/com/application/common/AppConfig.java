/*
 * Holds app-wide settings fixed when the class loads. The static initializer maps the environment
 * code to a server host and URL scheme, sets the debug flag from the code's sign, and builds the
 * staff picks address from the chosen host. Storage folders sit under the public Pictures
 * directory.
 */
package com.application.common;

import android.os.Environment;

public final class AppConfig {
	
	/**
	 * Negative codes pick the same servers as their positive twins but turn debug mode on. A code
	 * that matches no case leaves host and scheme null.
	 */
	private static int environment = 1;	// Release environment = 1
	
	public static String host;
	public static String scheme;
	public static boolean debugMode;
	public static final String rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/fotodanz/";
	public static String tempDir = rootDir + "temp/";
	public static final String dataDir = rootDir + "data/";
	public static final String audioDir = rootDir + "audio/";
	public static String staffPicksUrl = "";

	static {
		
		// Main services:
		if (environment < 0){
			debugMode = true;
			switch (environment) {
			case -1:
				host = "www.app-host.example";		// Production
				scheme = "https://";
				break;
				
			case -2:
				host = "qa01.app-host.example";		// QA
				scheme = "http://";				
				break;
				
			case -3:
				host = "dev437.app-host.example";	// User DEV
				scheme = "http://";
				break;
				
			default:
				break;
			}
		}
		else{
			debugMode = false;
			switch (environment) {
			case 1:
				host = "www.app-host.example";		// Production
				scheme = "https://";
				break;
				
			case 2:
				host = "qa01.app-host.example";		// QA
				scheme = "http://";				
				break;
				
			case 3:
				host = "dev437.app-host.example";	// User DEV
				scheme = "http://";
				break;
				
			default:
				break;
			}
		}
		
		// With an unmatched code the host is null, so the text "null" ends up inside this address.
		staffPicksUrl = "http://" + host + "/staff_picks/00000000-1111-2222-3333-0123456789" + "a" + ".html";
	}

	/**
	 * Has no body. Calling it only makes sure the static initializer above has run.
	 */
	public static void initialize() {
		
	}
}

/*
 * Sends the GL views' info and error lines to the shared Logger under the given tag.
 */
package com.zenvonia.p2pComm.opengl;

import com.zenvonia.p2pComm.tools.Logger;

/**
 * Log output of the GL views.
 */
public class GLLog {

	public static void info(String tag, String msg) {
		Logger.logInfo(tag, msg);
	}

	public static void error(String tag, String msg) {
		Logger.logError(tag, msg);
	}
}

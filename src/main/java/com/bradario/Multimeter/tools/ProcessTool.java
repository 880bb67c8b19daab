/*
 * Shuts the app down: it disconnects every client that MultimeterActivity.getClients() lists, and
 * only then kills the current process.
 */
package com.bradario.Multimeter.tools;

import android.content.Context;
import android.os.Process;

import com.bradario.Multimeter.MultimeterActivity;
import com.bradario.Multimeter.MultimeterClient;

public class ProcessTool {
	/** Disconnects every meter, then ends the process. */
	public static void killProcess(Context context) {
		for (MultimeterClient client : MultimeterActivity.getClients()) {
			client.disconnect();
		}
		Process.killProcess(Process.myPid());
	}
}

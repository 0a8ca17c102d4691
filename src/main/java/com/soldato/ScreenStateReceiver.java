/*
 * Keeps a process-wide flag of whether the screen is on; any broadcast other than screen-off sets
 * it true.
 */
package com.soldato;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {
	public static boolean screenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		screenOn = !Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
	}
}

package com.skt.iwlan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts IwlanService at boot and on the restart alarm's action.iwlan.start.
 */
public class IwlanBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, IwlanService.class));
	}
}

/*
 * A BroadcastReceiver subclass whose onReceive takes the context and intent and returns without
 * doing anything with them.
 */
package com.evretec.notification.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}

/*
 * Suspends the game through the activity's GL view for every broadcast received, so activity must
 * be assigned before a broadcast arrives.
 */
package com.solsatra.asphalt3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class GameReceiver extends BroadcastReceiver {
	Asphalt3 activity;
    @Override
    public void onReceive(Context context, Intent intent) {
    	activity.glView.suspendGame();
    }
}

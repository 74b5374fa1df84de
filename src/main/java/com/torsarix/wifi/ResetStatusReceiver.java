package com.torsarix.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsarix.wifi.util.IntentActionsFactory;

/**
 * Wi-Fi switched on or off: ResetStatusService clears the pause and the last error.
 */
public class ResetStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(IntentActionsFactory.getIntentResetStatusServiceAction(context));
    }
}

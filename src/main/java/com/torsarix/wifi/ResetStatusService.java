package com.torsarix.wifi;

import android.app.IntentService;
import android.content.Intent;

/**
 * Ends a pause of the hotspot service and forgets the last error (FONStatus.reset).
 */
public class ResetStatusService extends IntentService {

    private static final String TAG = ResetStatusService.class.getCanonicalName();

    public ResetStatusService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FONStatus.reset(this);
    }
}

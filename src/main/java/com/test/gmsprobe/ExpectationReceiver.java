/*
 * Handles a broadcast carrying expectation JSON: it checks the action, parses the payload, and
 * keeps it only when the parsed appId equals this app's package name. Accepted JSON is written
 * unchanged under Store.EXPECTED, then a toast and a package-scoped refresh broadcast follow.
 */
package com.test.gmsprobe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Receives the expectation payload and writes it to this app's own storage.
 *
 * A payload for another app is ignored.
 */
public class ExpectationReceiver extends BroadcastReceiver {
    static final String ACTION = "com.sal.privacykit.PROBE_EXPECTATIONS";
    static final String EXTRA_JSON = "json";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action returns before the extra is read.
        if (!ACTION.equals(intent.getAction())) return;
        String json = intent.getStringExtra(EXTRA_JSON);
        Expectations e = Expectations.parse(json);
        // A null result covers a malformed payload and also a missing extra, since json can be
        // null here.
        if (e == null) {
            Log.w("PKPROBE", "expectations: malformed payload ignored");
            return;
        }
        // Payloads naming another package are logged and dropped without being stored.
        if (!context.getPackageName().equals(e.appId)) {
            Log.w("PKPROBE", "expectations: for " + e.appId + ", not us");
            return;
        }
        // Catches any Throwable from the write, toast or broadcast, so a failure is logged rather
        // than escaping onReceive. A failure after the write still leaves the payload stored.
        try {
            // Stores the received string as is, not a re-serialized form of the parsed object.
            String where = new Store(context).write(Store.EXPECTED, json);
            Log.w("PKPROBE", "expectations stored: " + e.keys.size()
                    + " keys for profile " + e.profileId + " @ " + where);
            Toast.makeText(context, "PK Probe: expectations received ("
                    + e.keys.size() + " keys, profile " + e.profileName + ")",
                    Toast.LENGTH_SHORT).show();
            // Tell this app to refresh so the stored expectations show up.
            context.sendBroadcast(new Intent(MainActivity.REFRESH).setPackage(context.getPackageName()));
        } catch (Throwable t) {
            Log.e("PKPROBE", "expectations: store failed", t);
        }
    }
}

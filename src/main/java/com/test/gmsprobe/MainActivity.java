/*
 * Single screen that runs the probe: BASELINE captures every catalog route and stores the values
 * with the boot time as JSON; COMPARE reloads that, captures again, feeds both with the stored
 * expectations to Analyzer, and stores the text report and JSON result; CLEAR deletes all four
 * stored items. Captures run on a worker thread and post their text back, and the status line is
 * reread on resume and on each REFRESH broadcast.
 */
package com.test.gmsprobe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The launcher: a status, the buttons BASELINE, COMPARE and CLEAR, and the output. Captures run on
 * a worker thread; their text comes back with runOnUiThread.
 */
public class MainActivity extends Activity {

  /**
   * On API 33 and above the receiver for this action is registered as not exported.
   */
  static final String REFRESH = "com.test.gmsprobe.REFRESH";

  private Store store;
  private TextView status;
  private TextView output;

  /**
   * Only rereads the status line; it does not rerun a capture.
   */
  private final BroadcastReceiver refresh = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      showStatus();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created before the UI, since showStatus and every job read it.
    store = new Store(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    status = new TextView(this);
    root.addView(status);
    LinearLayout buttons = new LinearLayout(this);
    for (String job : new String[] {"BASELINE", "COMPARE", "CLEAR"}) {
      Button b = new Button(this);
      b.setText(job);
      b.setOnClickListener(v -> run(job));
      buttons.addView(b);
    }
    root.addView(buttons);
    ScrollView scroll = new ScrollView(this);
    output = new TextView(this);
    scroll.addView(output);
    root.addView(scroll);
    setContentView(root);
    IntentFilter f = new IntentFilter(REFRESH);
    // API 33 and above require an explicit export flag for runtime receivers.
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(refresh, f, RECEIVER_NOT_EXPORTED);
    else registerReceiver(refresh, f);
  }

  @Override
  protected void onResume() {
    super.onResume();
    showStatus();
  }

  @Override
  protected void onDestroy() {
    // Pairs with the registration in onCreate.
    unregisterReceiver(refresh);
    super.onDestroy();
  }

  private void showStatus() {
    // A null description is shown as "none"; parse returns null for an absent or unusable payload,
    // also shown as "none".
    String where = store.describe(Store.BASELINE);
    Expectations e = Expectations.parse(store.read(Store.EXPECTED));
    status.setText("baseline: " + (where == null ? "none" : where) + "\nexpectations: "
        + (e == null ? "none" : "profile '" + e.profileName + "', " + e.keys.size() + " keys"));
  }

  private void run(String job) {
    // CLEAR runs synchronously on the UI thread; only captures go to a worker.
    if (job.equals("CLEAR")) {
      for (String name : new String[] {Store.BASELINE, Store.EXPECTED, Store.REPORT, Store.RESULT}) {
        store.delete(name);
      }
      output.setText("Cleared baseline, expectations, report and result.");
      showStatus();
      return;
    }
    // Placeholder shown while a job runs; Launch.tap keeps polling while it is on screen.
    output.setText(job + " …");
    new Thread(() -> {
      String text;
      try {
        text = job.equals("BASELINE") ? baseline() : compare();
      } catch (Throwable t) {
        text = job + " failed: " + t;
      }
      // Effectively final copy for the UI lambda.
      String shown = text;
      runOnUiThread(() -> {
        output.setText(shown);
        showStatus();
      });
    }, "pkprobe-" + job).start();
  }

  private String baseline() throws Exception {
    List<Catalog.Ident> catalog = Catalog.build(this);
    Map<String, LinkedHashMap<String, String>> snap = capture(catalog);
    JSONObject o = new JSONObject();
    // compare reads back only values and bootTime from this object.
    o.put("schema", 1);
    o.put("takenAt", System.currentTimeMillis());
    o.put("bootTime", bootTime());
    JSONObject values = new JSONObject();
    for (Map.Entry<String, LinkedHashMap<String, String>> e : snap.entrySet()) {
      // One object per identifier, route label to value.
      values.put(e.getKey(), new JSONObject(e.getValue()));
    }
    o.put("values", values);
    String where = store.write(Store.BASELINE, o.toString());
    return Report.baselineText(snap, catalog, where);
  }

  private String compare() throws Exception {
    if (!store.exists(Store.BASELINE)) return "No baseline stored yet: tap BASELINE first.";
    String where = store.describe(Store.BASELINE);
    JSONObject o = new JSONObject(store.read(Store.BASELINE));
    Map<String, LinkedHashMap<String, String>> base = new LinkedHashMap<>();
    JSONObject values = o.getJSONObject("values");
    // Rebuilds the same key to label to value shape that capture produces; getString throws if a
    // stored value is not a string.
    for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
      String key = keys.next();
      JSONObject routes = values.getJSONObject(key);
      LinkedHashMap<String, String> m = new LinkedHashMap<>();
      for (Iterator<String> it = routes.keys(); it.hasNext(); ) {
        String label = it.next();
        m.put(label, routes.getString(label));
      }
      base.put(key, m);
    }
    Expectations e = Expectations.parse(store.read(Store.EXPECTED));
    // Boot time is wall clock minus time since boot, so it shifts when the clock is set; a 60 s
    // tolerance absorbs that. Example: stored 1,000,000 ms and now 1,030,000 ms differ by 30 s, so
    // not rebooted.
    boolean rebooted = Math.abs(bootTime() - o.getLong("bootTime")) > 60_000;
    List<Catalog.Ident> catalog = Catalog.build(this);
    // The same catalog drives the fresh capture and the grading, so route labels match the
    // baseline's as long as the catalog has not changed.
    Analyzer.Result r = Analyzer.analyze(catalog, base, capture(catalog), e, where, rebooted);
    String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    String text = Report.text(r, version);
    store.write(Store.REPORT, text);
    store.write(Store.RESULT, Report.json(r, version).toString(2));
    return text;
  }

  /** Every identifier by every route; a null or failing route is left out. */
  private static Map<String, LinkedHashMap<String, String>> capture(List<Catalog.Ident> catalog) {
    Map<String, LinkedHashMap<String, String>> snap = new LinkedHashMap<>();
    for (Catalog.Ident id : catalog) {
      LinkedHashMap<String, String> m = new LinkedHashMap<>();
      for (Catalog.Path p : id.paths) {
        try {
          String v = p.read.get();
          if (v != null) m.put(p.label, v);
        } catch (Throwable ignored) {
        }
      }
      snap.put(id.key, m);
    }
    return snap;
  }

  private static long bootTime() {
    // Epoch milliseconds at which the device booted.
    return System.currentTimeMillis() - SystemClock.elapsedRealtime();
  }
}

/*
 * Drives MainActivity under Robolectric by tapping its BASELINE, COMPARE and CLEAR buttons through
 * the Launch helper, then checks both the screen text and the files that Store keeps. Each test
 * runs setUp, which calls Launch.device() before opening a Store on the application context, and
 * then builds its own activity with start(). Expectation payloads come from the payload.json test
 * resource and reach the app through Launch.expect. The saved baseline and result JSON are parsed
 * back to check the schema, reboot detection and per-identifier verdicts.
 */
package com.test.gmsprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through MainActivity, as Launch runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Reads the same files the activity writes, so assertions see exactly what the app saved.
   */
  private Store store;

  @Before
  public void setUp() {
    Launch.device();
    store = new Store(RuntimeEnvironment.getApplication());
  }

  private static MainActivity start() {
    // setup() takes the activity through its creation lifecycle, so its buttons and screen exist
    // before a test taps them.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static String payload() throws Exception {
    // Loads payload.json from the root of the test classpath and reads it again on each call, so
    // two calls return equal strings.
    try (InputStream in = MainActivityTest.class.getResourceAsStream("/payload.json")) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void launchShowsLabelAndStatus() {
    String screen = Launch.screen(start());
    // With nothing saved yet, the screen opens with the label and then "none" for both the
    // baseline and the expectations.
    assertTrue(screen, screen.startsWith("PK Probe\nbaseline: none\nexpectations: none\n"));
  }

  @Test
  public void baselineStoresEveryRoute() throws Exception {
    MainActivity a = start();
    Launch.tap(a, "BASELINE");
    String screen = Launch.screen(a);
    assertTrue(screen, screen.contains("✅ BASELINE SAVED"));
    // The status line must name the same location that Store.describe reports for the baseline
    // file.
    assertTrue(screen, screen.contains("baseline: " + store.describe(Store.BASELINE) + "\n"));
    JSONObject o = new JSONObject(store.read(Store.BASELINE));
    assertEquals(1, o.getInt("schema"));
    // "values" maps each identifier key to an object of route name and string reading; here
    // SDK_INT is expected as "35".
    assertEquals("35", o.getJSONObject("values").getJSONObject("os_sdk_int")
        .getString("Build.VERSION.SDK_INT"));
  }

  @Test
  public void compareAfterBaselineGradesAgainstTheExpectations() throws Exception {
    Launch.expect(payload());
    MainActivity a = start();
    Launch.tap(a, "BASELINE");
    Launch.tap(a, "COMPARE");
    String report = store.read(Store.REPORT);
    assertTrue(report, report.startsWith("PK Probe 1.0 — "));
    assertTrue(report, report.contains("expectations: profile 'Pixel 8'"));
    assertTrue(Launch.screen(a).contains(report));
    JSONObject result = new JSONObject(store.read(Store.RESULT));
    assertFalse(result.getBoolean("rebooted"));
    // The result holds one entry per catalog identifier, so its length matches the size of
    // Catalog.build.
    assertEquals(Catalog.build(a).size(), result.getJSONArray("identifiers").length());
    // Against the Pixel 8 profile in payload.json, os_sdk_int grades REAL and build_model grades
    // LEAK.
    assertEquals("REAL", verdict(result, "os_sdk_int"));
    assertEquals("LEAK", verdict(result, "build_model"));
  }

  /**
   * Returns the verdict of the first identifier whose key matches, or null if none does, so a
   * missing key fails the assertEquals.
   */
  private static String verdict(JSONObject result, String key) throws Exception {
    JSONArray ids = result.getJSONArray("identifiers");
    for (int i = 0; i < ids.length(); i++) {
      if (ids.getJSONObject(i).getString("key").equals(key)) {
        return ids.getJSONObject(i).getString("verdict");
      }
    }
    return null;
  }

  @Test
  public void compareWithoutBaselineOnlySaysSo() throws Exception {
    MainActivity a = start();
    Launch.tap(a, "COMPARE");
    assertTrue(Launch.screen(a).contains("tap BASELINE first"));
    // Without a baseline, COMPARE writes neither a report nor a result.
    assertFalse(store.exists(Store.REPORT));
    assertFalse(store.exists(Store.RESULT));
  }

  @Test
  public void compareAfterARebootLeavesBootScopedIdentsUngraded() throws Exception {
    MainActivity a = start();
    Launch.tap(a, "BASELINE");
    JSONObject baseline = new JSONObject(store.read(Store.BASELINE));
    // Moves the saved boot time 61,000 ms earlier so that COMPARE treats the baseline as coming
    // from another boot, and boot_id can then only be INCONCLUSIVE.
    baseline.put("bootTime", baseline.getLong("bootTime") - 61_000);
    store.write(Store.BASELINE, baseline.toString());
    Launch.tap(a, "COMPARE");
    JSONObject result = new JSONObject(store.read(Store.RESULT));
    assertTrue(result.getBoolean("rebooted"));
    assertEquals("INCONCLUSIVE", verdict(result, "boot_id"));
  }

  @Test
  public void compareWithAnUnreadableBaselineShowsTheError() throws Exception {
    // A truncated object makes parsing the baseline fail; the exception class shows on screen and
    // no report is written.
    store.write(Store.BASELINE, "{");
    MainActivity a = start();
    Launch.tap(a, "COMPARE");
    assertTrue(Launch.screen(a).contains("COMPARE failed: org.json.JSONException"));
    assertFalse(store.exists(Store.REPORT));
  }

  @Test
  public void clearRemovesTheFiles() throws Exception {
    Launch.expect(payload());
    MainActivity a = start();
    Launch.tap(a, "BASELINE");
    Launch.tap(a, "CLEAR");
    assertFalse(store.exists(Store.BASELINE));
    // CLEAR removes the expectations file as well as the baseline.
    assertFalse(store.exists(Store.EXPECTED));
    assertTrue(Launch.screen(a).contains("baseline: none\nexpectations: none\n"));
  }

  @Test
  public void expectationsBroadcastIsStoredAndShown() throws Exception {
    MainActivity a = start();
    // The broadcast arrives while the activity is already showing, and the status line refreshes
    // with the profile name and its key count.
    Launch.expect(payload());
    assertEquals(payload(), store.read(Store.EXPECTED));
    assertTrue(Launch.screen(a).contains("expectations: profile 'Pixel 8', 4 keys\n"));
  }

  @Test
  public void receiverIgnoresOtherActionsMalformedAndForeignPayloads() throws Exception {
    // Three inputs are rejected in turn: a wrong action, a payload cut off mid-JSON, and one
    // naming another package. None of them may create the expectations file.
    new ExpectationReceiver().onReceive(RuntimeEnvironment.getApplication(),
        new Intent("other").putExtra(ExpectationReceiver.EXTRA_JSON, payload()));
    Launch.expect("{\"schema\":1,\"keys\":");
    Launch.expect(payload().replace("com.test.gmsprobe", "com.other.app"));
    assertFalse(store.exists(Store.EXPECTED));
  }
}

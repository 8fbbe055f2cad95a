/*
 * Unit tests drive Analyzer.analyze through small helpers: four synthetic routes, identifiers that
 * are managed, non-volatile and not boot-scoped, and expectations built from JSON with realSdkInt
 * 35 and rule "r". Each test puts baseline and current values on routes and checks route states,
 * verdicts, expected text, problem counts, coherence checks, and the text and JSON report.
 */
package com.test.gmsprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.test.gmsprobe.Analyzer.PathState;
import com.test.gmsprobe.Analyzer.Verdict;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class AnalyzerTest {

  /**
   * Only SHELL is real by nature; NATIVE is the route that nativeSurface decides.
   */
  private static final Catalog.Path JAVA = path("java", Catalog.Layer.JAVA, false);
  private static final Catalog.Path PROP = path("prop", Catalog.Layer.PROP, false);
  private static final Catalog.Path NATIVE = path("native", Catalog.Layer.NATIVE, false);
  private static final Catalog.Path SHELL = path("shell", Catalog.Layer.SHELL, true);

  private static Catalog.Path path(String label, Catalog.Layer layer, boolean inherentReal) {
    // The read supplier returns null, but analyze never calls it; these tests pass values in
    // directly.
    return new Catalog.Path(label, layer, inherentReal, () -> null);
  }

  private static Catalog.Ident ident(String key, Catalog.Path... paths) {
    // The three flags are managed, volatile and boot-scoped, in that order, as the later tests
    // with cpu_count, uptime and boot_id show.
    return new Catalog.Ident(key, "g", true, false, false, Arrays.asList(paths));
  }

  /** Expectations for the key: mode, values joined by ',' (empty for none), native flag. */
  private static Expectations expect(String key, String mode, String values, boolean nat) {
    // "Pixel 8,Pixel 9" becomes "\"Pixel 8\",\"Pixel 9\"" inside the JSON array; values containing
    // commas cannot be expressed.
    String vals = values.isEmpty() ? "" : "\"" + values.replace(",", "\",\"") + "\"";
    return Expectations.parse("{\"schema\":1,\"realSdkInt\":35,\"keys\":{\"" + key + "\":{\"mode\":\""
        + mode + "\",\"values\":[" + vals + "],\"rule\":\"r\",\"native\":" + nat + "}}}");
  }

  /** Route i of the ident gets base[i] and cur[i]; null leaves the route out. */
  private static Analyzer.Result analyze(Catalog.Ident id, Expectations e, boolean rebooted,
      String[] base, String[] cur) {
    return Analyzer.analyze(Collections.singletonList(id), snap(id, base), snap(id, cur), e, "here",
        rebooted);
  }

  private static Map<String, LinkedHashMap<String, String>> snap(Catalog.Ident id, String[] v) {
    LinkedHashMap<String, String> m = new LinkedHashMap<>();
    // A null leaves the label out of the map, so that side has no value rather than an empty one.
    for (int i = 0; i < v.length; i++) if (v[i] != null) m.put(id.paths.get(i).label, v[i]);
    Map<String, LinkedHashMap<String, String>> s = new LinkedHashMap<>();
    s.put(id.key, m);
    return s;
  }

  private static Analyzer.IdentResult one(Catalog.Ident id, Expectations e, String[] base,
      String[] cur) {
    return analyze(id, e, false, base, cur).idents.get(0);
  }

  private static String[] v(String... values) {
    return values;
  }

  @Test
  public void bareDiffGradesChangedAsSpoofedAndUnchangedAsLeak() {
    Catalog.Ident id = ident("build_model", JAVA, SHELL);
    // JAVA changes to fake and is OK; SHELL stays real but is inherently real, so it is INHERENT
    // and the verdict is SPOOFED.
    Analyzer.IdentResult changed = one(id, null, v("real", "real"), v("fake", "real"));
    assertEquals(Verdict.SPOOFED, changed.verdict);
    assertEquals(PathState.OK, changed.paths.get(0).state);
    assertEquals(PathState.INHERENT, changed.paths.get(1).state);
    assertNull(changed.expected);

    // JAVA unchanged is a LEAK and no route is good, so the identifier is a full LEAK.
    Analyzer.IdentResult same = one(id, null, v("real", "real"), v("real", "real"));
    assertEquals(Verdict.LEAK, same.verdict);
    assertEquals(PathState.LEAK, same.paths.get(0).state);
  }

  @Test
  public void modeRealMustStayReal() {
    Catalog.Ident id = ident("os_sdk_int", JAVA);
    Expectations e = expect("os_sdk_int", "REAL", "", false);
    Analyzer.IdentResult same = one(id, e, v("35"), v("35"));
    assertEquals(Verdict.REAL, same.verdict);
    assertEquals(PathState.REAL_OK, same.paths.get(0).state);
    assertEquals("real", same.expected);
    // Under REAL mode any change, here 35 to 34, is UNEXPECTED.
    assertEquals(Verdict.UNEXPECTED, one(id, e, v("35"), v("34")).verdict);
  }

  @Test
  public void valuesAcceptOnlyTheListedValues() {
    Catalog.Ident id = ident("build_model", JAVA);
    Expectations e = expect("build_model", "VALUES", "Pixel 8,Pixel 9", false);
    Analyzer.IdentResult ok = one(id, e, v("SM-1"), v("Pixel 9"));
    assertEquals(Verdict.SPOOFED, ok.verdict);
    assertEquals("Pixel 8 | Pixel 9 (r)", ok.expected);
    // The listed value equals the real one, so the route is OK_EQUALS_REAL.
    assertEquals(Verdict.EQUALS_REAL, one(id, e, v("Pixel 8"), v("Pixel 8")).verdict);
    // Changed, but to an unlisted value, so WRONG; 545 is unchanged and unlisted, so LEAK.
    assertEquals(Verdict.WRONG, one(id, e, v("SM-1"), v("SM-2")).verdict);
    assertEquals(Verdict.LEAK, one(id, e, v("SM-1"), v("SM-1")).verdict);

    // No values: any change is accepted.
    Expectations any = expect("build_model", "RANDOM", "", false);
    assertEquals(Verdict.SPOOFED, one(id, any, v("SM-1"), v("SM-2")).verdict);
    assertEquals("any value but the real one (r)", one(id, any, v("a"), v("b")).expected);

    // _mac keys compare ignoring case, both for the values and for "same".
    Catalog.Ident mac = ident("wifi_mac", JAVA);
    // accepts matches "aa:bb" against listed "AA:BB" because the key ends in _mac.
    assertEquals(Verdict.SPOOFED,
        one(mac, expect("wifi_mac", "VALUES", "AA:BB", false), v("11:22"), v("aa:bb")).verdict);
    // Bare diff also ignores case, so a case-only change is no change.
    assertEquals(Verdict.LEAK, one(mac, null, v("aa:bb"), v("AA:BB")).verdict);
  }

  @Test
  public void leaksBesideSpoofedRoutesAreGapsOrPartial() {
    Catalog.Ident id = ident("build_model", JAVA, PROP, NATIVE);
    // Only NATIVE unchanged gives NATIVE_GAP, only PROP unchanged gives PROP_GAP, and both
    // unchanged gives PARTIAL.
    assertEquals(Verdict.NATIVE_GAP, one(id, null, v("r", "r", "r"), v("f", "f", "r")).verdict);
    assertEquals(Verdict.PROP_GAP, one(id, null, v("r", "r", "r"), v("f", "r", "f")).verdict);
    assertEquals(Verdict.PARTIAL, one(id, null, v("r", "r", "r"), v("f", "r", "r")).verdict);

    // Without the native surface in the profile, an unchanged native route is inherent.
    Expectations notNative = expect("build_model", "VALUES", "f", false);
    // With native false the unchanged NATIVE route becomes INHERENT, so the JAVA and PROP OK
    // routes make it SPOOFED; with native true that route is a LEAK and a NATIVE_GAP.
    Analyzer.IdentResult r = one(id, notNative, v("r", "r", "r"), v("f", "f", "r"));
    assertEquals(Verdict.SPOOFED, r.verdict);
    assertEquals(PathState.INHERENT, r.paths.get(2).state);
    assertEquals(Verdict.NATIVE_GAP,
        one(id, expect("build_model", "VALUES", "f", true), v("r", "r", "r"), v("f", "f", "r")).verdict);
  }

  @Test
  public void appearedGoneAndAbsentRoutes() {
    Catalog.Ident id = ident("imei", JAVA, PROP, NATIVE);
    // Route 0 has a value only now, route 1 only at the baseline, route 2 never; GONE and NONE do
    // not grade, so APPEARED wins.
    Analyzer.IdentResult r = one(id, null, v(null, "r", null), v("new", null, null));
    assertEquals(PathState.APPEARED, r.paths.get(0).state);
    assertEquals(PathState.GONE, r.paths.get(1).state);
    assertEquals(PathState.NONE, r.paths.get(2).state);
    assertEquals(Verdict.APPEARED, r.verdict);
    // No values anywhere leaves nothing to grade, so INCONCLUSIVE.
    assertEquals(Verdict.INCONCLUSIVE, one(id, null, v(null, null, null), v(null, null, null)).verdict);
  }

  @Test
  public void unmanagedVolatileAndBootScopedIdentsAreNotGraded() {
    Catalog.Ident unmanaged = new Catalog.Ident("cpu_count", "g", false, false, false,
        Collections.singletonList(JAVA));
    // An unmanaged identifier with no entry is INFO even when its value is unchanged.
    Analyzer.IdentResult r = one(unmanaged, null, v("8"), v("8"));
    assertEquals(Verdict.INFO, r.verdict);
    assertEquals(PathState.INFO, r.paths.get(0).state);
    assertTrue(r.note.contains("not managed"));
    // Named by the expectations, it is graded.
    assertEquals(Verdict.LEAK,
        one(unmanaged, expect("cpu_count", "VALUES", "4", false), v("8"), v("8")).verdict);

    Catalog.Ident vol = new Catalog.Ident("uptime", "g", true, true, false,
        Collections.singletonList(JAVA));
    // Volatile with no listed values stays INFO although it changed; with a listed value 601
    // grades it.
    assertEquals(Verdict.INFO, one(vol, expect("uptime", "RANDOM", "", false), v("1"), v("2")).verdict);
    assertEquals(Verdict.SPOOFED, one(vol, expect("uptime", "VALUES", "2", false), v("1"), v("2")).verdict);

    Catalog.Ident boot = new Catalog.Ident("boot_id", "g", true, false, true,
        Collections.singletonList(NATIVE));
    // Boot-scoped with a reboot is INCONCLUSIVE; without one it is graded, and a bare diff change
    // is SPOOFED.
    Analyzer.IdentResult afterReboot = analyze(boot, null, true, v("a"), v("b")).idents.get(0);
    assertEquals(Verdict.INCONCLUSIVE, afterReboot.verdict);
    assertTrue(afterReboot.note.contains("rebooted"));
    assertEquals(Verdict.SPOOFED, analyze(boot, null, false, v("a"), v("b")).idents.get(0).verdict);
  }

  @Test
  public void problemsCountTheFirstSixVerdicts() {
    List<Catalog.Ident> catalog = new ArrayList<>();
    Map<String, LinkedHashMap<String, String>> base = new LinkedHashMap<>();
    Map<String, LinkedHashMap<String, String>> cur = new LinkedHashMap<>();
    // a and b stay real (LEAK each) and c changes (SPOOFED), so two problems.
    String[][] idents = {{"a", "r", "r"}, {"b", "r", "r"}, {"c", "r", "f"}};
    for (String[] i : idents) {
      Catalog.Ident id = ident(i[0], JAVA);
      catalog.add(id);
      base.putAll(snap(id, v(i[1])));
      cur.putAll(snap(id, v(i[2])));
    }
    // Null expectations and a null baselineWhere are accepted.
    Analyzer.Result r = Analyzer.analyze(catalog, base, cur, null, null, false);
    assertEquals(2, r.problems());
    assertEquals(2, r.count(Verdict.LEAK));
    assertEquals(1, r.count(Verdict.SPOOFED));
    assertEquals(0, r.count(Verdict.WRONG));
  }

  @Test
  public void coherenceFindsAnInconsistentIdentity() {
    List<Catalog.Ident> catalog = Arrays.asList(
        ident("build_fingerprint", JAVA), ident("build_brand", JAVA), ident("build_tags", JAVA),
        ident("supported_abis", path("Build.SUPPORTED_ABIS", Catalog.Layer.JAVA, false),
            path("uname().machine", Catalog.Layer.NATIVE, true)),
        ident("os_sdk_int", JAVA));
    Map<String, LinkedHashMap<String, String>> cur = new LinkedHashMap<>();
    // Fingerprint brand google disagrees with build_brand samsung, while the tags agree, so only
    // the brand shows in detail.
    cur.putAll(snap(catalog.get(0), v("google/oriole/oriole:14/UQ1A/123:user/release-keys")));
    cur.putAll(snap(catalog.get(1), v("samsung")));
    cur.putAll(snap(catalog.get(2), v("release-keys")));
    // Primary ABI arm64-v8a needs an aarch64 machine; x86_64 fails the ABI check.
    cur.putAll(snap(catalog.get(3), v("arm64-v8a,armeabi-v7a", "x86_64")));
    // 34 against the helper's realSdkInt 35 fails the SDK check.
    cur.putAll(snap(catalog.get(4), v("34")));
    List<Analyzer.Coherence> c =
        Analyzer.analyze(catalog, cur, cur, expect("x", "REAL", "", false), null, false).coherence;
    assertEquals(3, c.size());
    assertFalse(c.get(0).ok);
    assertTrue(c.get(0).detail, c.get(0).detail.contains("build_brand=samsung"));
    assertFalse(c.get(0).detail.contains("build_tags"));
    assertFalse(c.get(1).ok);
    assertFalse(c.get(2).ok);

    // putAll replaces the entries for these keys with consistent values.
    cur.putAll(snap(catalog.get(1), v("google")));
    cur.putAll(snap(catalog.get(3), v("arm64-v8a", "aarch64")));
    // Null expectations drop the SDK check, leaving two.
    c = Analyzer.analyze(catalog, cur, cur, null, null, false).coherence;
    assertEquals(2, c.size());
    assertTrue(c.get(0).detail, c.get(0).ok);
    assertTrue(c.get(1).ok);
  }

  @Test
  public void reportPrintsTheGradedSectionsAndCounts() throws Exception {
    Catalog.Ident id = ident("build_model", JAVA, PROP);
    // JAVA changed and PROP unchanged give PROP_GAP, with PROP as a LEAK at index 1 in the JSON.
    Analyzer.Result r = analyze(id, null, false, v("real", "real"), v("fake", "real"));
    String text = Report.text(r, "1.0");
    assertTrue(text, text.contains("⚠ 1 PROBLEM\n"));
    assertTrue(text, text.contains("== PROP GAP — "));
    assertTrue(text, text.contains("✗ [P] prop: real"));
    assertTrue(text, text.contains("✓ [J] java: real → fake"));
    JSONObject json = Report.json(r, "1.0");
    assertEquals(1, json.getInt("problems"));
    assertEquals(1, json.getJSONObject("counts").getInt("PROP_GAP"));
    assertEquals("LEAK",
        json.getJSONArray("identifiers").getJSONObject(0).getJSONArray("paths")
            .getJSONObject(1).getString("state"));
  }
}

/*
 * Grades each catalog identifier by comparing its baseline and current values route by route,
 * together with its expectations entry when there is one. analyze gives each route a PathState
 * through grade, then verdict folds those states into one Verdict, and expected renders what was
 * expected. Identifiers that are boot-scoped after a reboot, unmanaged without an entry, or
 * volatile without listed values get their verdict before grading, and their present routes are
 * marked INFO. coherence then checks the current snapshot alone: fingerprint against build fields,
 * primary ABI against kernel machine, and SDK against the host SDK. Verdict order matters:
 * problems() compares ordinals and verdict() returns the first case that holds.
 */
package com.test.gmsprobe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Grades the current capture against the baseline, route by route, then each identifier, and
 * checks that the current identity is self-consistent.
 */
final class Analyzer {

  /**
   * Only static members; no instance is made.
   */
  private Analyzer() {}

  /** Per-identifier grade. The first six are problems; the order is the report's order. */
  enum Verdict {
    /**
     * LEAK through UNEXPECTED must stay first and together, since Result.problems counts every
     * verdict whose ordinal is at most UNEXPECTED's; a constant inserted before UNEXPECTED would
     * become a problem.
     */
    LEAK("leak", "the real value shows on every route"),
    PARTIAL("partial", "spoofed on some routes, real on others"),
    NATIVE_GAP("native gap", "spoofed, but real at the kernel/libc layer"),
    PROP_GAP("prop gap", "spoofed, but real in system properties"),
    WRONG("wrong", "changed, but not to an expected value"),
    UNEXPECTED("unexpected", "changed although it should stay real"),
    SPOOFED("spoofed", "changed as expected"),
    EQUALS_REAL("equals real", "the expected value is the real one"),
    REAL("real", "stays real by design"),
    APPEARED("appeared", "readable now, not at the baseline"),
    INCONCLUSIVE("inconclusive", "cannot be graded on this run"),
    INFO("info", "shown, not graded");

    /**
     * Display text only; the grading logic in this class never reads label or hint.
     */
    final String label;
    final String hint;

    Verdict(String label, String hint) {
      this.label = label;
      this.hint = hint;
    }
  }

  /** Per-route grade. INFO is a shown but ungraded route. */
  enum PathState { NONE, OK, OK_EQUALS_REAL, REAL_OK, INHERENT, LEAK, WRONG, UNEXPECTED, APPEARED, GONE, INFO }

  /**
   * One route's grade. base or cur is null when that side had no value (NONE, APPEARED, GONE);
   * note is set only for INHERENT routes.
   */
  static final class PathResult {
    final Catalog.Path path;
    final PathState state;
    final String base, cur, note;

    PathResult(Catalog.Path path, PathState state, String base, String cur, String note) {
      this.path = path; this.state = state; this.base = base; this.cur = cur; this.note = note;
    }
  }

  /**
   * expected is null when the identifier has no expectations entry; note is set only when the
   * verdict was fixed before grading; paths follow the catalog's route order.
   */
  static final class IdentResult {
    final Catalog.Ident ident;
    final Verdict verdict;
    final String expected;
    final List<PathResult> paths;
    final String note;

    IdentResult(Catalog.Ident ident, Verdict verdict, String expected, List<PathResult> paths,
        String note) {
      this.ident = ident; this.verdict = verdict; this.expected = expected; this.paths = paths;
      this.note = note;
    }
  }

  /**
   * ok is false both for a mismatch and for a fingerprint that does not parse; detail says which.
   */
  static final class Coherence {
    final String title, detail;
    final boolean ok;

    Coherence(String title, String detail, boolean ok) {
      this.title = title; this.detail = detail; this.ok = ok;
    }
  }

  /**
   * expectations may be null; coherence is computed from the current snapshot only.
   */
  static final class Result {
    final Expectations expectations;
    final String baselineWhere;
    final boolean rebooted;
    final List<IdentResult> idents;
    final List<Coherence> coherence;

    Result(Expectations expectations, String baselineWhere, boolean rebooted,
        List<IdentResult> idents, List<Coherence> coherence) {
      this.expectations = expectations; this.baselineWhere = baselineWhere;
      this.rebooted = rebooted; this.idents = idents; this.coherence = coherence;
    }

    /** Identifiers whose verdict is LEAK, PARTIAL, NATIVE_GAP, PROP_GAP, WRONG or UNEXPECTED. */
    int problems() {
      int n = 0;
      // Ordinal comparison: LEAK is 0 and UNEXPECTED is 5, so exactly the first six constants
      // count.
      for (IdentResult ir : idents) if (ir.verdict.ordinal() <= Verdict.UNEXPECTED.ordinal()) n++;
      return n;
    }

    int count(Verdict v) {
      int n = 0;
      for (IdentResult ir : idents) if (ir.verdict == v) n++;
      return n;
    }
  }

  /**
   * base and cur map identifier key to route label to value; a key or label missing from a map
   * means that route had no value on that side. A null e grades every identifier by bare diff,
   * with each entry null.
   */
  static Result analyze(List<Catalog.Ident> catalog, Map<String, LinkedHashMap<String, String>> base,
      Map<String, LinkedHashMap<String, String>> cur, Expectations e, String baselineWhere,
      boolean rebooted) {
    List<IdentResult> idents = new ArrayList<>();
    for (Catalog.Ident id : catalog) {
      // With no entry, grade treats any change as spoofing and any unchanged value as a leak.
      Expectations.Entry en = e == null ? null : e.get(id.key);
      // Ungraded identifiers still show their routes, marked INFO.
      String note = null;
      Verdict verdict = null;
      // The boot-scoped test comes first, so after a reboot such an identifier is INCONCLUSIVE
      // even if it is also unmanaged or volatile.
      if (id.bootScoped && rebooted) {
        verdict = Verdict.INCONCLUSIVE;
        note = "boot-scoped: the device rebooted since the baseline";
      } else if (!id.managed && en == null) {
        verdict = Verdict.INFO;
        note = "not managed by a spoofing profile";
      } else if (id.volatile_ && (en == null || en.values.isEmpty())) {
        verdict = Verdict.INFO;
        note = "volatile: changes by nature";
      }
      List<PathResult> paths = new ArrayList<>();
      for (Catalog.Path p : id.paths) {
        String b = value(base, id.key, p.label), c = value(cur, id.key, p.label);
        // Both sides empty is NONE even for pre-graded identifiers; otherwise a pre-set verdict
        // turns the route to INFO; a value only in the current snapshot is APPEARED, only in the
        // baseline GONE; only values on both sides reach grade.
        PathState s = b == null && c == null ? PathState.NONE
            : verdict != null ? PathState.INFO
            : b == null ? PathState.APPEARED
            : c == null ? PathState.GONE
            : grade(id.key, p, en, b, c);
        paths.add(new PathResult(p, s, b, c, s == PathState.INHERENT ? inherentNote(p) : null));
      }
      // Only identifiers without a pre-set verdict are graded from their routes.
      if (verdict == null) verdict = verdict(paths);
      idents.add(new IdentResult(id, verdict, expected(en), paths, note));
    }
    // Coherence is only passed cur, so baseline values never affect it.
    return new Result(e, baselineWhere, rebooted, idents, coherence(cur, e));
  }

  /**
   * Returns null for a missing key or route; snap itself must be non-null.
   */
  private static String value(Map<String, LinkedHashMap<String, String>> snap, String key,
      String label) {
    LinkedHashMap<String, String> m = snap.get(key);
    return m == null ? null : m.get(label);
  }

  /** Rules 4 to 6 for a route that has a value on both sides. */
  private static PathState grade(String key, Catalog.Path p, Expectations.Entry en, String b,
      String c) {
    // MAC keys compare ignoring case: "aa:bb" against "AA:BB" counts as unchanged, so with no
    // entry that route is a LEAK.
    boolean same = key.endsWith("_mac") ? b.equalsIgnoreCase(c) : b.equals(c);
    // Bare diff: a changed value is OK; an unchanged one is a LEAK unless the route sees the real
    // value by nature.
    if (en == null) {
      if (!same) return PathState.OK;
      return p.inherentReal ? PathState.INHERENT : PathState.LEAK;
    }
    // REAL mode inverts the test: unchanged is good and any change is UNEXPECTED, whatever values
    // are listed.
    if ("REAL".equals(en.mode)) return same ? PathState.REAL_OK : PathState.UNEXPECTED;
    // An empty list accepts any change; otherwise Entry.accepts decides. With values "Pixel 8",
    // "Pixel 9": base SM-1, cur Pixel 9 gives OK; base and cur Pixel 8 gives OK_EQUALS_REAL.
    boolean accepted = en.values.isEmpty() ? !same : en.accepts(key, c);
    if (accepted) return same ? PathState.OK_EQUALS_REAL : PathState.OK;
    // Changed to a value not accepted, e.g. SM-1 to SM-2, is WRONG.
    if (!same) return PathState.WRONG;
    // Unchanged and not accepted is a leak, unless the route is real by nature or is a native
    // route whose surface the entry does not claim (nativeSurface false).
    boolean inherent = p.inherentReal || (p.layer == Catalog.Layer.NATIVE && !en.nativeSurface);
    return inherent ? PathState.INHERENT : PathState.LEAK;
  }

  private static String inherentNote(Catalog.Path p) {
    return p.inherentReal ? "this route sees the real value by nature"
        : "native surface not covered by the profile";
  }

  /** The first verdict in enum order whose condition holds. */
  private static Verdict verdict(List<PathResult> paths) {
    boolean good = false;
    int leaks = 0, nativeLeaks = 0, propLeaks = 0;
    // Indexed by PathState ordinal, so it sizes itself to the enum.
    boolean[] seen = new boolean[PathState.values().length];
    for (PathResult p : paths) {
      seen[p.state.ordinal()] = true;
      if (p.state == PathState.OK || p.state == PathState.OK_EQUALS_REAL) good = true;
      if (p.state == PathState.LEAK) {
        leaks++;
        if (p.path.layer == Catalog.Layer.NATIVE) nativeLeaks++;
        if (p.path.layer == Catalog.Layer.PROP) propLeaks++;
      }
    }
    // Every leak without a single spoofed route is a full LEAK.
    if (leaks > 0 && !good) return Verdict.LEAK;
    if (leaks > 0) {
      // A gap means all leaks sit in one layer; each leak has one layer, so native and prop cannot
      // both match.
      if (nativeLeaks == leaks) return Verdict.NATIVE_GAP;
      if (propLeaks == leaks) return Verdict.PROP_GAP;
      return Verdict.PARTIAL;
    }
    // Without leaks, the first state seen in this order decides: WRONG, UNEXPECTED, OK,
    // OK_EQUALS_REAL, REAL_OK, APPEARED.
    if (seen[PathState.WRONG.ordinal()]) return Verdict.WRONG;
    if (seen[PathState.UNEXPECTED.ordinal()]) return Verdict.UNEXPECTED;
    if (seen[PathState.OK.ordinal()]) return Verdict.SPOOFED;
    if (seen[PathState.OK_EQUALS_REAL.ordinal()]) return Verdict.EQUALS_REAL;
    if (seen[PathState.REAL_OK.ordinal()]) return Verdict.REAL;
    if (seen[PathState.APPEARED.ordinal()]) return Verdict.APPEARED;
    return Verdict.INCONCLUSIVE;
  }

  /**
   * Example: values "Pixel 8", "Pixel 9" with rule "r" give "Pixel 8 | Pixel 9 (r)"; an empty rule
   * adds no parentheses.
   */
  private static String expected(Expectations.Entry en) {
    if (en == null) return null;
    if ("REAL".equals(en.mode)) return "real";
    String s = en.values.isEmpty() ? "any value but the real one" : String.join(" | ", en.values);
    return en.rule.isEmpty() ? s : s + " (" + en.rule + ")";
  }

  // ---- coherence: is the current identity self-consistent? ----

  private static final String[] FINGERPRINT_FIELDS = {"build_brand", "build_product",
      "build_device", "os_version_release", "build_id", "os_incremental", "build_type",
      "build_tags"};
  /**
   * Eight capture groups in FINGERPRINT_FIELDS order, so group i + 1 pairs with field i:
   * "google/oriole/oriole:14/UQ1A/123:user/release-keys" gives brand google, product oriole,
   * device oriole, release 14, id UQ1A, incremental 123, type user, tags release-keys.
   */
  private static final Pattern FINGERPRINT =
      Pattern.compile("([^/]*)/([^/]*)/([^:/]*):([^/]*)/([^/]*)/([^:/]*):([^/]*)/([^/]*)");

  /**
   * Each check is added only when its inputs exist, so the list holds zero to three entries,
   * always in the order fingerprint, ABI, SDK.
   */
  private static List<Coherence> coherence(Map<String, LinkedHashMap<String, String>> cur,
      Expectations e) {
    List<Coherence> out = new ArrayList<>();
    String fp = first(cur, "build_fingerprint");
    if (fp != null) out.add(fingerprint(cur, fp));

    // These route labels must match the catalog's labels exactly, or the ABI check is skipped.
    String abis = value(cur, "supported_abis", "Build.SUPPORTED_ABIS");
    String machine = value(cur, "supported_abis", "uname().machine");
    if (abis != null && machine != null) {
      // The first listed ABI is taken as primary: "arm64-v8a,armeabi-v7a" gives arm64-v8a.
      String abi = abis.split(",")[0].trim();
      // kernel is a regex for the whole machine string: "arm.*" accepts armv7l, "i.86" accepts
      // i386 to i686; an unlisted ABI leaves it null and the check fails.
      String kernel = abi.equals("arm64-v8a") ? "aarch64"
          : abi.startsWith("armeabi") ? "arm.*"
          : abi.equals("x86_64") ? "x86_64"
          : abi.equals("x86") ? "i.86" : null;
      out.add(new Coherence("ABI vs kernel", abi + " on " + machine,
          kernel != null && machine.matches(kernel)));
    }

    String sdk = first(cur, "os_sdk_int");
    // Skipped with no expectations or a realSdkInt of zero or below; the comparison is on the
    // decimal string.
    if (e != null && e.realSdkInt > 0 && sdk != null) {
      out.add(new Coherence("SDK vs host", "SDK " + sdk + ", host SDK " + e.realSdkInt,
          sdk.equals(String.valueOf(e.realSdkInt))));
    }
    return out;
  }

  private static Coherence fingerprint(Map<String, LinkedHashMap<String, String>> cur, String fp) {
    String title = "fingerprint vs build fields";
    Matcher m = FINGERPRINT.matcher(fp);
    // A fingerprint without exactly eight parts fails outright, and no field is compared.
    if (!m.matches()) {
      return new Coherence(title,
          fp + " is not brand/product/device:release/id/incremental:type/tags", false);
    }
    StringBuilder bad = new StringBuilder();
    int agree = 0;
    for (int i = 0; i < FINGERPRINT_FIELDS.length; i++) {
      String v = first(cur, FINGERPRINT_FIELDS[i]);
      // A build field with no value neither agrees nor disagrees.
      if (v == null) continue;
      if (v.equals(m.group(i + 1))) {
        agree++;
      } else {
        if (bad.length() > 0) bad.append("; ");
        bad.append(FINGERPRINT_FIELDS[i]).append('=').append(v)
            .append(" but fingerprint has ").append(m.group(i + 1));
      }
    }
    // Passes when nothing disagreed, even with no fields present ("0 fields agree").
    return bad.length() > 0 ? new Coherence(title, bad.toString(), false)
        : new Coherence(title, agree + " fields agree", true);
  }

  /** An identifier's value: its first present route. */
  private static String first(Map<String, LinkedHashMap<String, String>> snap, String key) {
    // The first route in capture order that had a value, since the map keeps insertion order; null
    // when the key is missing or nothing was read.
    LinkedHashMap<String, String> m = snap.get(key);
    return m == null || m.isEmpty() ? null : m.values().iterator().next();
  }
}

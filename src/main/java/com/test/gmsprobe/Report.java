/*
 * Turns an Analyzer comparison result into a human-readable text report and a JSON object, and
 * turns a saved baseline snapshot into a readable dump. text writes a header and counts from
 * summaryLine, then one section per verdict, where each path line is built from mark, tag and
 * valueLine, and ends with the coherence checks and a legend. json carries the same data under
 * enum names. Both skip paths whose state is NONE. baselineText walks the catalog in order and
 * starts a new heading whenever the group changes.
 */
package com.test.gmsprobe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Report {

  /**
   * Only static formatters live here, and the private constructor prevents instances.
   */
  private Report() {}

  /**
   * Produces one space-separated key=value line with problems first. The verdicts are listed by
   * hand, so a new Verdict constant only shows here if it is added to this list, whereas json
   * loops over every value.
   */
  static String summaryLine(Analyzer.Result r) {
    return "problems=" + r.problems()
        + " leak=" + r.count(Analyzer.Verdict.LEAK)
        + " partial=" + r.count(Analyzer.Verdict.PARTIAL)
        + " native_gap=" + r.count(Analyzer.Verdict.NATIVE_GAP)
        + " prop_gap=" + r.count(Analyzer.Verdict.PROP_GAP)
        + " wrong=" + r.count(Analyzer.Verdict.WRONG)
        + " unexpected=" + r.count(Analyzer.Verdict.UNEXPECTED)
        + " spoofed=" + r.count(Analyzer.Verdict.SPOOFED)
        + " equals_real=" + r.count(Analyzer.Verdict.EQUALS_REAL)
        + " real=" + r.count(Analyzer.Verdict.REAL)
        + " appeared=" + r.count(Analyzer.Verdict.APPEARED)
        + " inconclusive=" + r.count(Analyzer.Verdict.INCONCLUSIVE)
        + " info=" + r.count(Analyzer.Verdict.INFO);
  }

  /** Full human report: summary line, then one section per verdict, then coherence checks. */
  static String text(Analyzer.Result r, String appVersion) {
    StringBuilder sb = new StringBuilder();
    // The timestamp is the time of formatting, not of the comparison, in the device's default time
    // zone. Locale.US keeps the digits ASCII.
    sb.append("PK Probe ").append(appVersion).append(" — ")
        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())).append('\n');
    // The plural follows the count: 1 gives "⚠ 1 PROBLEM" and 3 gives "⚠ 3 PROBLEMS".
    sb.append(r.problems() == 0 ? "✅ NO PROBLEMS" : "⚠ " + r.problems() + " PROBLEM" + (r.problems() == 1 ? "" : "S"))
        .append('\n');
    sb.append(summaryLine(r)).append('\n');
    if (r.expectations != null) {
      // An empty hostSoc drops the host part entirely instead of printing an empty value.
      sb.append("expectations: profile '").append(r.expectations.profileName)
          .append("' (id ").append(r.expectations.profileId).append(", ")
          .append(r.expectations.profileMode).append(") from Privacy Kit vc")
          .append(r.expectations.pkVersionCode)
          .append(r.expectations.hostSoc.isEmpty() ? "" : ", host SoC " + r.expectations.hostSoc)
          .append('\n');
    } else {
      sb.append("expectations: none — grading is a bare changed/unchanged diff "
          + "(host-matched values and REAL rules will show as leaks)\n");
    }
    if (r.baselineWhere != null) {
      sb.append("baseline: ").append(r.baselineWhere).append('\n');
    }
    if (r.rebooted) {
      sb.append("ℹ device rebooted since the baseline\n");
    }

    // one section per verdict that occurs, in enum order
    for (Analyzer.Verdict v : Analyzer.Verdict.values()) {
      // A first pass checks whether any identifier carries this verdict, so verdicts with no
      // members get no heading. The number in the heading comes from r.count(v), not from this
      // scan.
      boolean any = false;
      for (Analyzer.IdentResult ir : r.idents) if (ir.verdict == v) { any = true; break; }
      if (!any) continue;
      sb.append("\n== ").append(v.label.toUpperCase(Locale.US)).append(" — ").append(v.hint)
          .append(" (").append(r.count(v)).append(") ==\n");
      for (Analyzer.IdentResult ir : r.idents) {
        if (ir.verdict != v) continue;
        sb.append(ir.ident.key);
        if (ir.expected != null) sb.append("   expected: ").append(ir.expected);
        sb.append('\n');
        for (Analyzer.PathResult p : ir.paths) {
          // Paths in state NONE are left out, the same filter json applies.
          if (p.state == Analyzer.PathState.NONE) continue;
          sb.append("    ").append(mark(p.state)).append(' ')
              .append(tag(p.path.layer)).append(' ').append(p.path.label)
              .append(": ").append(valueLine(p));
          if (p.note != null) sb.append("   [").append(p.note).append(']');
          sb.append('\n');
        }
        if (ir.note != null) sb.append("    ↳ ").append(ir.note).append('\n');
      }
    }

    sb.append("\n== COHERENCE (hooked identity is self-consistent?) ==\n");
    for (Analyzer.Coherence c : r.coherence) {
      sb.append(c.ok ? "  ok   " : "  BAD  ").append(c.title).append(": ")
          .append(c.detail).append('\n');
    }
    sb.append("\nLegend: ✓ spoofed  = matches real by design  · real by design  "
        + "~ not coverable in-process  ✗ LEAK  ! wrong value  ? unexpected change\n");
    sb.append("Layers: [J] Java API  [P] system property  [N] kernel/libc "
        + "(/proc, /sys, uname, stat)  [S] child process\n");
    return sb.toString();
  }

  static String valueLine(Analyzer.PathResult p) {
    // Null on either side prints as "(none)". For example, base "A" and cur "A" gives "A", base
    // "A" and cur "B" gives "A → B", and base null with cur "B" gives "(none) → B".
    if (p.base == null && p.cur == null) return "(none)";
    if (p.base == null) return "(none) → " + p.cur;
    if (p.cur == null) return p.base + " → (none)";
    // When both values are non-null and equal, a single value is printed and no arrow.
    return p.base.equals(p.cur) ? p.cur : p.base + " → " + p.cur;
  }

  static String mark(Analyzer.PathState s) {
    // The default blank mark covers NONE and any state not listed here.
    switch (s) {
      case OK: return "✓";
      case OK_EQUALS_REAL: return "=";
      case REAL_OK: return "·";
      case INHERENT: return "~";
      case LEAK: return "✗";
      case WRONG: return "!";
      case UNEXPECTED: return "?";
      case APPEARED: return "+";
      case GONE: return "-";
      default: return " ";
    }
  }

  static String tag(Catalog.Layer l) {
    // Every layer other than JAVA, PROP and NATIVE falls into the default "[S]".
    switch (l) {
      case JAVA: return "[J]";
      case PROP: return "[P]";
      case NATIVE: return "[N]";
      default: return "[S]";
    }
  }

  /** Machine-readable form of the comparison result. */
  static JSONObject json(Analyzer.Result r, String appVersion) throws Exception {
    // generatedAt is epoch milliseconds at formatting time. The expectations object keeps its own
    // generatedAt separately.
    JSONObject o = new JSONObject();
    o.put("schema", 2);
    o.put("probeVersion", appVersion);
    o.put("generatedAt", System.currentTimeMillis());
    o.put("problems", r.problems());
    o.put("rebooted", r.rebooted);
    JSONObject counts = new JSONObject();
    // Every Verdict gets a count, including zero, so consumers can read any key without checking
    // for it.
    for (Analyzer.Verdict v : Analyzer.Verdict.values()) {
      counts.put(v.name(), r.count(v));
    }
    o.put("counts", counts);
    if (r.expectations != null) {
      JSONObject e = new JSONObject();
      e.put("profileId", r.expectations.profileId);
      e.put("profileName", r.expectations.profileName);
      e.put("profileMode", r.expectations.profileMode);
      e.put("pkVersionCode", r.expectations.pkVersionCode);
      e.put("hostSoc", r.expectations.hostSoc);
      e.put("generatedAt", r.expectations.generatedAt);
      o.put("expectations", e);
    }
    JSONArray ids = new JSONArray();
    for (Analyzer.IdentResult ir : r.idents) {
      JSONObject i = new JSONObject();
      i.put("key", ir.ident.key);
      i.put("group", ir.ident.group);
      i.put("verdict", ir.verdict.name());
      if (ir.expected != null) i.put("expected", ir.expected);
      if (ir.note != null) i.put("note", ir.note);
      JSONArray ps = new JSONArray();
      for (Analyzer.PathResult p : ir.paths) {
        if (p.state == Analyzer.PathState.NONE) continue;
        JSONObject pj = new JSONObject();
        pj.put("path", p.path.label);
        pj.put("layer", p.path.layer.name());
        pj.put("state", p.state.name());
        // The baseline value is stored as "real" and the current one as "observed". A null value
        // omits its key, so a missing key means no value.
        if (p.base != null) pj.put("real", p.base);
        if (p.cur != null) pj.put("observed", p.cur);
        if (p.note != null) pj.put("note", p.note);
        ps.put(pj);
      }
      i.put("paths", ps);
      ids.put(i);
    }
    o.put("identifiers", ids);
    JSONArray co = new JSONArray();
    for (Analyzer.Coherence c : r.coherence) {
      // JSONObject.put returns the same object, which lets one check be built in a single chained
      // expression.
      co.put(new JSONObject().put("check", c.title).put("detail", c.detail).put("ok", c.ok));
    }
    o.put("coherence", co);
    return o;
  }

  /** Human-readable baseline dump. */
  static String baselineText(Map<String, LinkedHashMap<String, String>> snap,
                             List<Catalog.Ident> catalog, String where) {
    // values sums entries across all identifiers. snap.size() also counts identifiers whose map is
    // empty.
    int values = 0;
    for (LinkedHashMap<String, String> m : snap.values()) values += m.size();
    StringBuilder sb = new StringBuilder();
    sb.append("✅ BASELINE SAVED — ").append(values).append(" values across ")
        .append(snap.size()).append(" identifiers\n→ ").append(where).append("\n\n");
    sb.append("Next: add this app to Privacy Kit's LSPosed scope with a spoofing "
        + "profile, relaunch, tap COMPARE.\n");
    // group starts as null, so the first catalog entry always opens a heading. Identifiers of one
    // group must be adjacent in the catalog, or the group heading is printed again.
    String group = null;
    for (Catalog.Ident id : catalog) {
      if (!id.group.equals(group)) {
        group = id.group;
        sb.append("\n## ").append(group).append('\n');
      }
      // Identifiers missing from snap, or with an empty map, are flagged. Snapshot keys that are
      // not in the catalog are never printed.
      LinkedHashMap<String, String> m = snap.get(id.key);
      sb.append(id.key).append(m == null || m.isEmpty() ? "   (no readable path)" : "")
          .append('\n');
      if (m != null) {
        for (Map.Entry<String, String> e : m.entrySet()) {
          sb.append("    ").append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        }
      }
    }
    return sb.toString();
  }
}

/*
 * Robolectric tests of Catalog.build with the test application: route order and layers for
 * build-field identifiers, groups in order and kept together, unique keys, the flags of selected
 * identifiers, and the format of the last_boot_time values.
 */
package com.test.gmsprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

  /**
   * JUnit makes a new instance per test method, so each test builds the catalog afresh.
   */
  private final List<Catalog.Ident> catalog = Catalog.build(RuntimeEnvironment.getApplication());

  private Catalog.Ident ident(String key) {
    for (Catalog.Ident id : catalog) if (id.key.equals(key)) return id;
    // Fails with the missing key as the message.
    throw new AssertionError(key);
  }

  private static List<String> labels(Catalog.Ident id) {
    List<String> l = new ArrayList<>();
    for (Catalog.Path p : id.paths) l.add(p.label);
    return l;
  }

  @Test
  public void buildFieldRoutesComeFieldFirstThenPropsThenOneShellMirror() {
    // For build_board the field route, one prop route and one getprop route, exactly in this
    // order.
    assertEquals(Arrays.asList("Build.BOARD", "prop ro.product.board", "getprop ro.product.board"),
        labels(ident("build_board")));
    List<String> model = labels(ident("build_model"));
    assertEquals("getprop ro.product.model", model.get(model.size() - 1));
    assertEquals(1, model.stream().filter(l -> l.startsWith("getprop")).count());
    Catalog.Ident hardware = ident("build_hardware");
    // build_hardware's prop route is marked real by nature, while build_model's is not.
    assertTrue(hardware.paths.get(1).inherentReal);
    assertFalse(ident("build_model").paths.get(1).inherentReal);
    assertEquals(Catalog.Layer.SHELL, hardware.paths.get(hardware.paths.size() - 1).layer);
  }

  @Test
  public void groupsComeInOrderEachKeptTogetherAndKeysAreUnique() {
    List<String> groups = new ArrayList<>();
    Set<String> keys = new HashSet<>();
    for (Catalog.Ident id : catalog) {
      // A group is recorded only when it differs from the previous one, so a group split across
      // the catalog appears twice and fails the list comparison.
      if (groups.isEmpty() || !groups.get(groups.size() - 1).equals(id.group)) groups.add(id.group);
      assertTrue(id.key, keys.add(id.key));
    }
    assertEquals(Arrays.asList("Unique IDs", "Device identity", "OS", "Telephony", "Network",
        "Hardware", "Display", "Locale & time", "Time-derived", "Settings"), groups);
    assertTrue(ident("boot_id").bootScoped);
    assertTrue(ident("uptime").volatile_);
    assertFalse(ident("cpu_count").managed);
  }

  @Test
  public void lastBootTimeRoutesBothGiveWholeSecondsInMilliseconds() throws Throwable {
    for (Catalog.Path p : ident("last_boot_time").paths) {
      // Calls the route directly; 13 digits ending in 000 means epoch milliseconds rounded to
      // whole seconds.
      String v = p.read.get();
      assertEquals(p.label, 13, v.length());
      assertTrue(p.label, v.endsWith("000"));
    }
  }
}

/*
 * Round-trips the report file through Store on a Robolectric application: reading an absent file
 * gives null, a write returns the path it used, and delete makes the file absent again.
 */
package com.test.gmsprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

  @Test
  public void writeReplacesReadsBackAndDeleteRemoves() throws Exception {
    Launch.device();
    Store store = new Store(RuntimeEnvironment.getApplication());
    assertNull(store.read(Store.REPORT));
    // The longer first text shows that the second write replaces the file instead of leaving old
    // bytes after the shorter text.
    store.write(Store.REPORT, "a much longer first text");
    String where = store.write(Store.REPORT, "short ✓");
    assertTrue(where, where.endsWith("Download/PKProbe/pkprobe_report.txt"));
    assertEquals(where, store.describe(Store.REPORT));
    // The non-ASCII check mark must survive the round trip unchanged.
    assertEquals("short ✓", store.read(Store.REPORT));
    store.delete(Store.REPORT);
    assertFalse(store.exists(Store.REPORT));
    assertNull(store.read(Store.REPORT));
  }
}

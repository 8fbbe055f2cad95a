/*
 * Checks the static text helpers in Readers against small proc-style samples, without starting an
 * Android runtime.
 */
package com.test.gmsprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReadersTest {

  /**
   * Two processors, where one CPU part value repeats, so distinct must drop the duplicate and keep
   * the values in first-seen order.
   */
  private static final String CPUINFO = "processor\t: 0\nHardware\t: Qualcomm\nCPU part\t: 0xd05\n"
      + "processor\t: 1\nCPU part\t: 0xd05\nCPU part\t: 0xd0d\n";

  @Test
  public void procFileLinesAreFoundAndCounted() {
    assertEquals("Qualcomm", Readers.grep(CPUINFO, "Hardware"));
    assertEquals("0xd05", Readers.grep(CPUINFO, "CPU part"));
    // A value also counts when a space, rather than a colon, separates it from the key.
    assertEquals("bar", Readers.grep("foo bar\n", "foo"));
    assertNull(Readers.grep(CPUINFO, "Serial"));
    assertEquals("0xd05,0xd0d", Readers.distinct(CPUINFO, "CPU part"));
    assertNull(Readers.distinct(CPUINFO, "Serial"));
    assertEquals(2, Readers.count(CPUINFO, "processor"));
    // grepContains returns the whole trimmed line that contains the text, not just the part after
    // a key.
    assertEquals("fe80 wlan0", Readers.grepContains("fe80 lo\n  fe80 wlan0 \n", "wlan0"));
    assertEquals("3882656", Readers.firstDigits("MemTotal: 3882656 kB"));
    assertEquals("6.1.25-android14", Readers.versionRelease("Linux version 6.1.25-android14 (b@h)"));
  }

  @Test
  public void rangesSentinelsAndHex() {
    assertEquals("8", Readers.countRange("0-7"));
    assertEquals("1", Readers.countRange("0"));
    // Only a single number or one a-b range is counted, so "0-7" gives 8, and a comma list gives
    // null.
    assertNull(Readers.countRange("0-3,5"));
    assertNull(Readers.countRange(null));
    assertNull(Readers.denull("02:00:00:00:00:00", Readers.MAC_PLACEHOLDER));
    // The placeholder match ignores case.
    assertNull(Readers.denull("UNKNOWN", "unknown"));
    assertEquals("aa:bb", Readers.denull("aa:bb", Readers.MAC_PLACEHOLDER));
    // Each byte becomes two lowercase hex digits, and -1 reads as unsigned ff.
    assertEquals("00ff7f", Readers.hex(new byte[] {0, -1, 127}));
  }
}

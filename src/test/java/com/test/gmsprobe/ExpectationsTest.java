/*
 * Tests Expectations.parse: the inputs it rejects with null, and the defaults and derived entries
 * it produces from a minimal payload.
 */
package com.test.gmsprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class ExpectationsTest {

  @Test
  public void parseRefusesWhatIsNotAPayload() {
    // Null, blank, truncated JSON, schema 0 and a missing keys object each give null.
    assertNull(Expectations.parse(null));
    assertNull(Expectations.parse(" "));
    assertNull(Expectations.parse("{\"schema\":1,\"keys\":"));
    assertNull(Expectations.parse("{\"schema\":0,\"keys\":{}}"));
    assertNull(Expectations.parse("{\"schema\":1}"));
  }

  @Test
  public void parseFillsDefaultsAndTurnsDerivedValuesIntoEntries() {
    // imei is an empty object and gets defaults; bad is not an object and is dropped; derived
    // build_brand becomes a VALUES entry.
    Expectations e = Expectations.parse("{\"schema\":1,\"keys\":{\"imei\":{},\"bad\":3,"
        + "\"wifi_mac\":{\"mode\":\"VALUES\",\"values\":[\"AA:BB\"],\"native\":true}},"
        + "\"derived\":{\"build_brand\":\"google\"}}");
    assertEquals(-1, e.profileId);
    assertEquals("", e.appId);
    Expectations.Entry imei = e.get("imei");
    assertEquals("REAL", imei.mode);
    assertEquals("", imei.rule);
    assertFalse(imei.nativeSurface);
    // A REAL entry with no values accepts nothing.
    assertFalse(imei.accepts("imei", "1"));
    assertNull(e.get("bad"));
    Expectations.Entry mac = e.get("wifi_mac");
    assertTrue(mac.nativeSurface);
    assertTrue(mac.accepts("wifi_mac", "aa:bb"));
    assertFalse(mac.accepts("wifi_mac", null));
    Expectations.Entry brand = e.get("build_brand");
    assertEquals("VALUES", brand.mode);
    assertEquals(Collections.singletonList("google"), brand.values);
    // Derived values compare case-sensitively when the key does not end in _mac.
    assertFalse(brand.accepts("build_brand", "Google"));
  }
}

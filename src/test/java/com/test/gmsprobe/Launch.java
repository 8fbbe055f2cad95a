package com.test.gmsprobe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: Robolectric is the host. This plays the device and the user only: it gives the
 * device external storage, optionally sends the expectations broadcast as
 * Privacy Kit would, starts MainActivity, taps the named buttons and prints the screen.
 *
 * <pre>mvn -q test -Dtest=Launch -Dtap=BASELINE,COMPARE -Dexpect=src/test/resources/payload.json</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void run() throws Exception {
    device();
    String expect = System.getProperty("expect", "");
    if (!expect.isEmpty()) {
      expect(new String(Files.readAllBytes(Paths.get(expect)), StandardCharsets.UTF_8));
    }
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println(screen(a));
    for (String button : System.getProperty("tap", "").split(",")) {
      if (button.trim().isEmpty()) continue;
      tap(a, button.trim());
      System.out.println("\n[" + button.trim() + "]\n" + screen(a));
    }
  }

  /** External storage: Robolectric sets up none. */
  static void device() {
    ShadowEnvironment.addExternalDir("sdcard");
  }

  /** The broadcast Privacy Kit sends, addressed to this package. */
  static void expect(String json) {
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(new Intent(ExpectationReceiver.ACTION)
        .setPackage(app.getPackageName()).putExtra(ExpectationReceiver.EXTRA_JSON, json));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Clicks the button with this text and idles the main looper until its job has shown. */
  static void tap(MainActivity a, String text) throws InterruptedException {
    find(a.getWindow().getDecorView(), text).performClick();
    long end = System.currentTimeMillis() + 120_000;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    } while (screen(a).contains(text + " …") && System.currentTimeMillis() < end);
  }

  private static Button find(View v, String text) {
    if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        Button b = find(((ViewGroup) v).getChildAt(i), text);
        if (b != null) return b;
      }
    }
    return null;
  }

  /** The title, then the text of every view below it that shows text, buttons aside. */
  static String screen(MainActivity a) {
    StringBuilder sb = new StringBuilder(a.getTitle()).append('\n');
    collect(a.findViewById(android.R.id.content), sb);
    return sb.toString();
  }

  private static void collect(View v, StringBuilder sb) {
    if (v instanceof TextView && !(v instanceof Button)) {
      sb.append(((TextView) v).getText()).append('\n');
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        collect(((ViewGroup) v).getChildAt(i), sb);
      }
    }
  }
}

/*
 * Reads, writes, describes and deletes named files by trying three locations in a fixed order: the
 * public Download folder through File, the same folder through MediaStore on API 29 and up, then
 * the app's external files directory. hasAllFiles decides only the write route. read, describe and
 * delete probe all three locations whatever the permission. mediaStoreUri finds an existing entry
 * by display name and relative path, and write uses it to remove the old copy before inserting a
 * new one.
 */
package com.test.gmsprobe;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File access in one folder: Download/PKProbe/. With All-files access it is plain File I/O;
 * without it, scoped storage (MediaStore, API 29+ — same location) with app-private
 * external files as the last fallback.
 */
final class Store {

  /**
   * Serves both as the File subdirectory under Downloads and inside the MediaStore RELATIVE_PATH,
   * so both routes address the same folder.
   */
  static final String DIR = "PKProbe";
  static final String BASELINE = "pkprobe_baseline.json";
  static final String EXPECTED = "pkprobe_expected.json";
  static final String REPORT = "pkprobe_report.txt";
  static final String RESULT = "pkprobe_result.json";

  private final Context ctx;

  Store(Context ctx) {
    this.ctx = ctx.getApplicationContext();
  }

  static boolean hasAllFiles(Context ctx) {
    // On API 30 and up, all-files access means external-storage-manager status. Below that, the
    // legacy write permission stands in for it.
    if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
    return ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }

  private File downloadDir() {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        DIR);
  }

  private File appExt(String name) {
    // getExternalFilesDir can return null when external storage is unavailable. Callers treat a
    // null File as no fallback.
    File ext = ctx.getExternalFilesDir(null);
    return ext != null ? new File(ext, name) : null;
  }

  /** Where the file actually lives, or null. */
  String describe(String name) {
    // Checks the locations in the same order as read and reports the first one that holds the
    // name.
    File f = new File(downloadDir(), name);
    if (f.exists()) return f.getAbsolutePath();
    if (Build.VERSION.SDK_INT >= 29 && mediaStoreUri(name) != null) {
      return "Download/" + DIR + "/" + name + " (MediaStore)";
    }
    f = appExt(name);
    if (f != null && f.exists()) return f.getAbsolutePath();
    return null;
  }

  boolean exists(String name) {
    return describe(name) != null;
  }

  /** Writes {@code text}; returns a human-readable destination on success. */
  String write(String name, String text) throws Exception {
    // Without all-files access, API 29+ takes the scoped path and below 29 goes straight to
    // app-private storage. With it, the file is written directly into the Download folder.
    if (!hasAllFiles(ctx)) {
      try {
        // Throwing here sends API 28 and below into the catch block, reusing its app-private
        // fallback.
        if (Build.VERSION.SDK_INT < 29) throw new Exception("no scoped storage below API 29");
        ContentResolver cr = ctx.getContentResolver();
        Uri old = mediaStoreUri(name);
        // Removes the previous entry so the new insert gets the exact display name that
        // mediaStoreUri and read look up.
        if (old != null) cr.delete(old, null, null);
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        cv.put(MediaStore.MediaColumns.MIME_TYPE,
            name.endsWith(".json") ? "application/json" : "text/plain");
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
            Environment.DIRECTORY_DOWNLOADS + "/" + DIR);
        Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        if (uri == null) throw new Exception("MediaStore insert failed");
        // Mode "wt" truncates any existing content before writing.
        try (OutputStream os = cr.openOutputStream(uri, "wt")) {
          os.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return "Download/" + DIR + "/" + name + " (MediaStore)";
      } catch (Throwable e) {
        // fall through to app-private storage
        File f = appExt(name);
        // The original failure is folded into the message when no fallback location exists.
        if (f == null) throw new Exception("no writable location: " + e);
        f.getParentFile().mkdirs();
        // FileWriter uses the platform default charset, which is UTF-8 on Android, matching
        // readAll.
        try (FileWriter w = new FileWriter(f, false)) {
          w.write(text);
        }
        return f.getAbsolutePath();
      }
    }
    // With all-files access, any failure here propagates; there is no fallback.
    File dir = downloadDir();
    dir.mkdirs();
    File f = new File(dir, name);
    try (FileWriter w = new FileWriter(f, false)) {
      w.write(text);
    }
    return f.getAbsolutePath();
  }

  String read(String name) {
    // Each location's failure is swallowed so the next one is tried. null means no location could
    // be read.
    try {
      File f = new File(downloadDir(), name);
      if (f.exists() && f.canRead()) {
        // readAll closes the stream through its try-with-resources.
        return readAll(new FileInputStream(f));
      }
    } catch (Throwable ignored) {
    }
    if (Build.VERSION.SDK_INT >= 29) {
      try {
        Uri uri = mediaStoreUri(name);
        if (uri != null) {
          try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
            if (is != null) return readAll(is);
          }
        }
      } catch (Throwable ignored) {
      }
    }
    try {
      File f = appExt(name);
      if (f != null && f.exists()) return readAll(new FileInputStream(f));
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Removes the name from all three locations, ignoring errors, so exists and read do not pick up
   * a stale copy elsewhere.
   */
  void delete(String name) {
    try {
      new File(downloadDir(), name).delete();
    } catch (Throwable ignored) {
    }
    if (Build.VERSION.SDK_INT >= 29) {
      try {
        Uri uri = mediaStoreUri(name);
        if (uri != null) ctx.getContentResolver().delete(uri, null, null);
      } catch (Throwable ignored) {
      }
    }
    try {
      File f = appExt(name);
      if (f != null) f.delete();
    } catch (Throwable ignored) {
    }
  }

  private Uri mediaStoreUri(String name) {
    if (Build.VERSION.SDK_INT < 29) return null;
    // The trailing slash matches the form MediaStore stores in RELATIVE_PATH.
    String rel = Environment.DIRECTORY_DOWNLOADS + "/" + DIR + "/";
    try {
      Cursor c = ctx.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
          new String[] {MediaStore.MediaColumns._ID},
          MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
              + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
          new String[] {name, rel}, null);
      if (c != null) {
        try {
          // Only the first matching row is used if several share the name.
          if (c.moveToFirst()) {
            return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                c.getLong(0));
          }
        } finally {
          c.close();
        }
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  private static String readAll(InputStream is) throws Exception {
    try (BufferedReader br = new BufferedReader(
        new InputStreamReader(is, StandardCharsets.UTF_8))) {
      StringBuilder sb = new StringBuilder();
      char[] buf = new char[8192];
      int n;
      while ((n = br.read(buf)) > 0) sb.append(buf, 0, n);
      return sb.toString();
    }
  }
}

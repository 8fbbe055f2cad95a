package com.test.gmsprobe;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaDrm;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Per-key value readers: system properties, files, stat/uname, framework and
 * GMS ids, Bluetooth/Wi-Fi info, WebView user agent and GL strings.
 * Absence sentinels such as the MAC "02:00:00:00:00:00" are mapped to null.
 */
final class Readers {
    private Readers() {}

    // ───────── low-level primitives ─────────

    /** Reflective SystemProperties.get(k); null when the value is empty. */
    static String sysprop(String k) throws Exception {
        Class<?> sp = Class.forName("android.os.SystemProperties");
        Method m = sp.getMethod("get", String.class);
        String r = (String) m.invoke(null, k);
        // An unset property and one set to "" both come back as null.
        return r == null ? null : (r.isEmpty() ? null : r);
    }

    /** Run argv, return trimmed first line of output or null. */
    static String exec(String... argv) throws Exception {
        // stderr is merged into stdout, so the first line may be an error message. Only one line
        // is read, and the process is destroyed without waiting for it to exit.
        java.lang.Process pr = new java.lang.ProcessBuilder(argv)
                .redirectErrorStream(true).start();
        BufferedReader br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
        String o = br.readLine();
        br.close();
        pr.destroy();
        return (o == null || o.trim().isEmpty()) ? null : o.trim();
    }

    /** Public static field read via reflection, as a string; null if the
     *  field holds null. */
    static String field(Class<?> cls, String name) throws Exception {
        // get(null) only works for static fields; an instance field throws.
        Object v = cls.getField(name).get(null);
        return v == null ? null : String.valueOf(v);
    }

    // ───────── file readers ─────────

    /** Whole-file read, each line terminated by '\n'. */
    static String readFile(String path) throws Exception {
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            StringBuilder sb = new StringBuilder(); String l;
            while ((l = br.readLine()) != null) sb.append(l).append('\n');
            return sb.toString();
        }
    }

    /** First line of the file, trimmed; null for an empty file. */
    static String firstLine(String path) throws Exception {
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String l = br.readLine();
            return l == null ? null : l.trim();
        }
    }

    /** First line in `content` starting with `prefix`; value after ':' (for
     *  key:value files) or the rest after the prefix. */
    static String grep(String content, String prefix) {
        for (String l : content.split("\n")) {
            String t = l.trim();
            if (t.startsWith(prefix)) {
                int c = t.indexOf(':');
                // The value starts after the first ':' anywhere on the line. With no ':', it is
                // the rest after the prefix: "foo bar" with prefix "foo" gives "bar".
                return t.substring(c >= 0 ? c + 1 : prefix.length()).trim();
            }
        }
        return null;
    }

    /** All distinct values after ':' for lines starting with `prefix`,
     *  joined with ",". */
    static String distinct(String content, String prefix) {
        // Insertion order is kept and repeats are dropped: values "a", "a", "b" give "a,b".
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String l : content.split("\n")) {
            String t = l.trim();
            if (t.startsWith(prefix)) {
                int c = t.indexOf(':');
                if (c >= 0) out.add(t.substring(c + 1).trim());
            }
        }
        return out.isEmpty() ? null : String.join(",", out);
    }

    /** First line containing `needle` (whole trimmed line). */
    static String grepContains(String content, String needle) {
        // The match is against the untrimmed line and may be anywhere in it; only the returned
        // line is trimmed.
        for (String l : content.split("\n")) if (l.contains(needle)) return l.trim();
        return null;
    }

    /** Count lines whose trimmed form starts with `prefix`. */
    static int count(String content, String prefix) {
        int n = 0;
        for (String l : content.split("\n")) if (l.trim().startsWith(prefix)) n++;
        return n;
    }

    /** "0-5" -> "6" for kernel range files; a single value counts as "1".
     *  null if absent or unparsable. */
    static String countRange(String present) {
        if (present == null) return null;
        // "0-5" gives 6. Text with no '-' counts as "1" without being parsed. "0-3,5" fails to
        // parse and gives null.
        String[] p = present.split("-");
        try {
            return p.length == 2
                    ? String.valueOf(Integer.parseInt(p[1].trim()) - Integer.parseInt(p[0].trim()) + 1)
                    : "1";
        } catch (Exception e) { return null; }
    }

    /** First run of digits in `s`. */
    static String firstDigits(String s) {
        Matcher m = Pattern.compile("\\d+").matcher(s);
        return m.find() ? m.group() : null;
    }

    /** The release token following "Linux version " in /proc/version. */
    static String versionRelease(String proc) {
        Matcher m = Pattern.compile("Linux version (\\S+)").matcher(proc);
        return m.find() ? m.group(1) : null;
    }

    // ───────── metrics + stat(2) ─────────

    /** Real metrics of the default display. */
    static DisplayMetrics realMetrics(Context ctx) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    /** Reflective android.system.Os.stat; times are converted from seconds to ms. */
    private static Object stat(String path) throws Exception {
        return Os.class.getMethod("stat", String.class).invoke(null, path);
    }
    static long statCtimeMs(String path) throws Exception {
        Object st = stat(path);
        // st_ctime is in whole seconds, so 12 s becomes 12000 ms and any sub-second part is lost.
        return st.getClass().getField("st_ctime").getLong(st) * 1000L;
    }
    static long statMtimeMs(String path) throws Exception {
        Object st = stat(path);
        return st.getClass().getField("st_mtime").getLong(st) * 1000L;
    }

    /** Total fs bytes via Os.statvfs -> f_blocks * f_frsize (decimal string). */
    static String statvfsTotal(String path) throws Exception {
        Object sv = Os.class.getMethod("statvfs", String.class).invoke(null, path);
        long blocks = sv.getClass().getField("f_blocks").getLong(sv);
        long frsize = sv.getClass().getField("f_frsize").getLong(sv);
        // For example, 1000 blocks of 4096 bytes gives "4096000".
        return String.valueOf(blocks * frsize);
    }

    // ───────── uname ─────────

    private static Object uname() throws Exception {
        return Os.class.getMethod("uname").invoke(null);
    }
    static String unameRelease() throws Exception {
        Object u = uname();
        // String.valueOf turns a null field into the text "null", never a Java null. The same
        // holds for the two methods below.
        return String.valueOf(u.getClass().getField("release").get(u));
    }
    static String unameMachine() throws Exception {
        Object u = uname();
        return String.valueOf(u.getClass().getField("machine").get(u));
    }
    static String unameNodename() throws Exception {
        Object u = uname();
        return String.valueOf(u.getClass().getField("nodename").get(u));
    }

    /** Hardware address of the named interface, lowercase colon-separated hex;
     *  null when the interface or its address is absent. */
    static String ifaceMac(String name) throws Exception {
        java.net.NetworkInterface ni = java.net.NetworkInterface.getByName(name);
        if (ni == null) return null;
        byte[] m = ni.getHardwareAddress();
        if (m == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < m.length; k++) {
            if (k > 0) sb.append(':');
            // With %02x a Byte is printed unsigned, so -1 becomes "ff".
            sb.append(String.format("%02x", m[k]));
        }
        return sb.toString();
    }

    // ───────── identity / framework ids ─────────

    /** Settings.Secure android_id read through the settings provider. */
    static String queryAndroidId(ContentResolver cr) {
        try (Cursor c = cr.query(Uri.parse("content://settings/secure"), null,
                "name=?", new String[]{"android_id"}, null)) {
            if (c != null && c.moveToFirst()) {
                int vi = c.getColumnIndex("value");
                // If there is no "value" column, the result is null rather than an exception.
                return vi >= 0 ? c.getString(vi) : null;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** Google Services Framework id: the decimal "android_id" value from the
     *  gservices provider (column 1), rendered as hex. null on absence or
     *  any failure. */
    static String gsfId(ContentResolver cr) {
        try (Cursor c = cr.query(Uri.parse("content://com.google.android.gsf.gservices"),
                null, null, new String[]{"android_id"}, null)) {
            if (c != null && c.moveToFirst() && c.getColumnCount() >= 2) {
                String v = c.getString(1);
                // The decimal text is parsed as a signed long. "255" gives "ff"; a negative value
                // gives its 16-digit two's-complement form, so "-1" gives "ffffffffffffffff". Text
                // that is not a number is caught and gives null.
                return v == null ? null : Long.toHexString(Long.parseLong(v));
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** Widevine deviceUniqueId as hex. */
    static String widevineId() throws Exception {
        UUID wv = new UUID(-1301668207276963122L, -6645017420763422227L);
        MediaDrm m = new MediaDrm(wv);
        // release() runs even when the property read throws, and its own errors are swallowed so
        // they don't hide the result or the first exception.
        try { return hex(m.getPropertyByteArray("deviceUniqueId")); }
        finally { try { m.release(); } catch (Throwable ignored) {} }
    }

    /** GMS advertising id; the id getter is called reflectively. */
    static String advertisingId(Context ctx) throws Exception {
        Object info = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
        return (String) info.getClass().getMethod("getId").invoke(info);
    }

    /** GMS app set id, waiting up to 4 seconds for the task. */
    static String appSetId(Context ctx) throws Exception {
        com.google.android.gms.tasks.Task<com.google.android.gms.appset.AppSetIdInfo> t =
                com.google.android.gms.appset.AppSet.getClient(ctx).getAppSetIdInfo();
        // Tasks.await throws on timeout or task failure, and it must not be called on the main
        // thread.
        com.google.android.gms.appset.AppSetIdInfo info = com.google.android.gms.tasks.Tasks.await(t, 4, TimeUnit.SECONDS);
        return info == null ? null : info.getId();
    }

    /** Firebase Installation id, initializing Firebase first if possible;
     *  waits up to 4 seconds. */
    static String firebaseId(Context ctx) throws Exception {
        // Initialization errors are ignored, for example when the app is already initialized. If
        // no default app exists, getInstance() below is where it fails.
        try { com.google.firebase.FirebaseApp.initializeApp(ctx); } catch (Throwable ignored) {}
        com.google.firebase.installations.FirebaseInstallations fi =
            com.google.firebase.installations.FirebaseInstallations.getInstance();
        return com.google.android.gms.tasks.Tasks.await(fi.getId(), 4, TimeUnit.SECONDS);
    }

    // ───────── sentinel-filter helper + BT/Wi-Fi ─────────

    /** Collapse a sentinel value (case-insensitive) to null. */
    static String denull(String v, String... sentinels) {
        if (v == null) return null;
        // The match ignores case, so an upper-case placeholder is also mapped to null.
        for (String s : sentinels) if (v.equalsIgnoreCase(s)) return null;
        return v;
    }

    /** Bluetooth adapter address; the 02:00:00:00:00:00 placeholder maps to null. */
    static String btAddress() {
        android.bluetooth.BluetoothAdapter a = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        return a == null ? null : denull(a.getAddress(), MAC_PLACEHOLDER);
    }
    static String btName() {
        android.bluetooth.BluetoothAdapter a = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        return a == null ? null : a.getName();
    }

    /** WifiInfo mac/bssid/ssid with per-field sentinels mapped to null. */
    static final String MAC_PLACEHOLDER = "02:00:00:00:00:00";
    static String wifiInfo(Context ctx, String what) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return null;
        WifiInfo wi = wm.getConnectionInfo();
        if (wi == null) return null;
        switch (what) {
            case "mac":   return denull(wi.getMacAddress(), MAC_PLACEHOLDER);
            case "bssid": return denull(wi.getBSSID(), MAC_PLACEHOLDER, "00:00:00:00:00:00");
            case "ssid": {
                String s = wi.getSSID();
                // Quoted SSIDs have their surrounding quotes removed: "\"home\"" becomes "home".
                if (s != null && s.length() >= 2 && s.charAt(0) == '"')
                    s = s.substring(1, s.length() - 1);
                // An SSID that is empty after stripping is also mapped to null.
                return denull(s, "<unknown ssid>", "");
            }
            default: return null;
        }
    }

    /** Default WebView user agent. Off the main thread the call is posted to
     *  the main Looper and awaited for up to 6 seconds. */
    static String webViewUserAgent(Context ctx) throws Exception {
        // On the main thread the call is made directly. Posting to the main Looper and then
        // waiting on it would block until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper())
            return android.webkit.WebSettings.getDefaultUserAgent(ctx);
        final java.util.concurrent.atomic.AtomicReference<String> out = new java.util.concurrent.atomic.AtomicReference<>();
        final java.util.concurrent.atomic.AtomicReference<Throwable> err = new java.util.concurrent.atomic.AtomicReference<>();
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try { out.set(android.webkit.WebSettings.getDefaultUserAgent(ctx)); }
            catch (Throwable t) { err.set(t); } finally { latch.countDown(); }
        });
        // On timeout the posted task may still run later, and its result is discarded.
        if (!latch.await(6, TimeUnit.SECONDS)) throw new Exception("webview timeout");
        // A failure on the main thread is rethrown here, wrapped, on the calling thread.
        if (err.get() != null) throw new Exception(err.get());
        return out.get();
    }

    /** GL string via a throwaway 1x1 Pbuffer context on the calling thread.
     *  Any EGL failure is thrown. name = GLES20.GL_VENDOR (0x1F00) /
     *  GL_RENDERER (0x1F01). */
    static String glString(int name) throws Exception {
        android.opengl.EGLDisplay dpy = android.opengl.EGL14.eglGetDisplay(android.opengl.EGL14.EGL_DEFAULT_DISPLAY);
        if (dpy == android.opengl.EGL14.EGL_NO_DISPLAY) throw new Exception("no display");
        int[] ver = new int[2];
        if (!android.opengl.EGL14.eglInitialize(dpy, ver, 0, ver, 1)) throw new Exception("eglInitialize");
        try {
            int[] attrs = {android.opengl.EGL14.EGL_RENDERABLE_TYPE, android.opengl.EGL14.EGL_OPENGL_ES2_BIT,
                    android.opengl.EGL14.EGL_SURFACE_TYPE, android.opengl.EGL14.EGL_PBUFFER_BIT, android.opengl.EGL14.EGL_NONE};
            android.opengl.EGLConfig[] cfg = new android.opengl.EGLConfig[1];
            int[] n = new int[1];
            // A successful call can still match no config; n[0] == 0 covers that case.
            if (!android.opengl.EGL14.eglChooseConfig(dpy, attrs, 0, cfg, 0, 1, n, 0) || n[0] == 0)
                throw new Exception("no config");
            int[] ctxAttrs = {android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, android.opengl.EGL14.EGL_NONE};
            android.opengl.EGLContext ctx = android.opengl.EGL14.eglCreateContext(dpy, cfg[0], android.opengl.EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
            int[] pbAttrs = {android.opengl.EGL14.EGL_WIDTH, 1, android.opengl.EGL14.EGL_HEIGHT, 1, android.opengl.EGL14.EGL_NONE};
            android.opengl.EGLSurface surf = android.opengl.EGL14.eglCreatePbufferSurface(dpy, cfg[0], pbAttrs, 0);
            try {
                // glGetString needs a current context on this thread, so makeCurrent must succeed
                // first.
                if (!android.opengl.EGL14.eglMakeCurrent(dpy, surf, surf, ctx)) throw new Exception("makeCurrent");
                return android.opengl.GLES20.glGetString(name);
            } finally {
                // The context is unbound before the surface and context are destroyed, so the
                // thread is not left holding them.
                android.opengl.EGL14.eglMakeCurrent(dpy, android.opengl.EGL14.EGL_NO_SURFACE,
                        android.opengl.EGL14.EGL_NO_SURFACE, android.opengl.EGL14.EGL_NO_CONTEXT);
                android.opengl.EGL14.eglDestroySurface(dpy, surf);
                android.opengl.EGL14.eglDestroyContext(dpy, ctx);
            }
        } finally {
            // The display is terminated even when choosing the config or creating the context
            // throws.
            android.opengl.EGL14.eglTerminate(dpy);
        }
    }

    static String hex(byte[] b) {
        if (b == null) return null;
        StringBuilder sb = new StringBuilder();
        // Two lowercase digits per byte. An empty array gives "".
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}

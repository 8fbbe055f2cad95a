/*
 * Builds, from an Android Context, an ordered list of Ident records, each pairing a key and a
 * group label with flags and an ordered list of Path routes. Each Path holds a Read lambda that
 * fetches the value only when a caller invokes read.get(). build(Context) captures the content
 * resolver, telephony and activity services and the apk path once, then feeds a Collector group by
 * group. Each setGroup call labels every Ident added after it until the next call. The SDK_INT
 * gates and the per-core file checks run while the list is built, so the set of keys can differ
 * between devices.
 */
package com.test.gmsprobe;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * The probe catalog: every identifier (observable value) we can acquire, and every
 * route we can acquire it by.  This is pure data -- a registry of what exists and
 * how to look it up, with no knowledge of any particular run.  Each identifier lists
 * its routes in order.
 */
final class Catalog {

    /** How a value was obtained.  SHELL routes run a child process, so they see what
     *  that process sees -- not what this process sees. */
    enum Layer { JAVA, PROP, NATIVE, SHELL }

    /** One way to obtain an identifier's value. */
    static final class Path {
        /**
         * Readable route name; the prop helpers prefix it with "prop " and the shell helper with
         * "getprop ", and both prop() and propReal() produce the same label.
         */
        final String label;
        final Layer layer;
        /**
         * Set true by shell(), propReal() and the explicit os.arch, uname().machine, settings and
         * child-process Paths; java(), prop() and nat() always set it false.
         */
        final boolean inherentReal;
        final Read read;
        Path(String label, Layer layer, boolean inherentReal, Read read) {
            this.label = label; this.layer = layer; this.inherentReal = inherentReal; this.read = read;
        }
    }

    /** Reads one value; may fail with any error. */
    interface Read {
        /**
         * May return null as well as throw: several lambdas below return null on purpose, such as
         * RELEASE_OR_CODENAME below SDK 30 or a missing MemTotal line.
         */
        String get() throws Throwable;
    }

    /** An identifier with every route we know to acquire it by. */
    static final class Ident {
        final String key;
        final String group;
        /**
         * Chosen per Ident by Collector.add and addVolatile; the build() helper and addBootScoped
         * always set it true.
         */
        final boolean managed;
        /** The value changes constantly by nature. */
        final boolean volatile_;
        /** Only valid within one boot. */
        final boolean bootScoped;
        /**
         * Routes in the order the catalog lists them; the first listed is the primary route for
         * that key.
         */
        final List<Path> paths;
        Ident(String key, String group, boolean managed, boolean volatile_, boolean bootScoped, List<Path> paths) {
            this.key = key; this.group = group;
            this.managed = managed; this.volatile_ = volatile_; this.bootScoped = bootScoped;
            this.paths = paths;
        }
    }

    // ---- Path sugar: each a one-liner in the catalog ----------------------------
    private static Path java(String label, Read r) { return new Path(label, Layer.JAVA, false, r); }
    /**
     * prop() and propReal() read the same way and carry the same label; only the inherentReal flag
     * tells them apart.
     */
    private static Path prop(String key) { return new Path("prop " + key, Layer.PROP, false, () -> Readers.sysprop(key)); }
    private static Path propReal(String key) { return new Path("prop " + key, Layer.PROP, true, () -> Readers.sysprop(key)); }
    private static Path nat(String label, Read r) { return new Path(label, Layer.NATIVE, false, r); }
    /**
     * Runs getprop for the key in a child process, so it sees that process's view of the property
     * rather than this process's.
     */
    private static Path shell(String key) { return new Path("getprop " + key, Layer.SHELL, true, () -> Readers.exec("getprop", key)); }

    /** Read the Build field, plus the given props in order, plus the shell mirror
     *  for the first prop. */
    private static void build(Collector c, String id, String field, String... props) {
        // Route order is the Build field, then each prop in order, then the getprop mirror of the
        // first prop. For example, build_board with one prop yields three Paths: Build.BOARD, prop
        // ro.product.board, getprop ro.product.board. With no props, only the Build field route is
        // added. The Ident is managed, neither volatile nor boot-scoped, and takes the collector's
        // current group.
        List<Path> p = new ArrayList<>();
        p.add(java("Build." + field, () -> Readers.field(Build.class, field)));
        for (String k : props) p.add(prop(k));
        if (props.length > 0) p.add(shell(props[0]));
        c.out.add(new Ident(id, c.group, true, false, false, p));
    }

    /**
     * Shares its name with the private helper above, which takes a Collector and writes into it;
     * this overload returns the finished list.
     */
    static List<Ident> build(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Captured once and shared by the two stat-based routes in the Time-derived group.
        final String apk = ctx.getApplicationInfo().sourceDir;
        // The collector starts with an empty group, so every add below comes after a setGroup to
        // give it a label.
        Collector c = new Collector();

        // ---- Unique IDs ----
        c.setGroup("Unique IDs");
        // Three routes: the Settings API, a direct provider query, and the settings command in a
        // child process, which is marked inherentReal.
        c.add("android_id", true,
            java("Settings.Secure.ANDROID_ID", () -> Settings.Secure.getString(cr, "android_id")),
            java("ContentResolver.query(settings/secure)", () -> Readers.queryAndroidId(cr)),
            new Path("settings get secure android_id", Layer.SHELL, true,
                    () -> Readers.exec("settings", "get", "secure", "android_id")));
        c.add("gsf_id", true, java("gservices query", () -> Readers.gsfId(cr)));
        c.add("advertising_id", true, java("AdvertisingIdClient", () -> Readers.advertisingId(ctx)));
        c.add("app_set_id", true, java("AppSet.getAppSetIdInfo", () -> Readers.appSetId(ctx)));
        c.add("media_drm_id", true, java("MediaDrm(widevine) deviceUniqueId", Readers::widevineId));
        // Two Java routes, then two props, then the getprop mirror of ro.serialno; any exception
        // from Build.getSerial() surfaces only when that route is read.
        c.add("build_serial", true,
            java("Build.getSerial()", () -> Build.getSerial()),
            java("Build.SERIAL", () -> Readers.denull(Readers.field(Build.class, "SERIAL"), Build.UNKNOWN)),
            prop("ro.serialno"), prop("ro.boot.serialno"), shell("ro.serialno"));
        // Boot-scoped entries are always managed and never volatile, since addBootScoped fixes
        // those flags.
        c.addBootScoped("boot_id", nat("/proc/sys/kernel/random/boot_id",
                () -> Readers.firstLine("/proc/sys/kernel/random/boot_id")));
        // Marked volatile, so its value is expected to change between reads.
        c.addVolatile("firebase_installation_id", true,
            java("FirebaseInstallations.getId", () -> Readers.firebaseId(ctx)));

        // ---- Device identity ----
        c.setGroup("Device identity");
        // Five props give seven routes: Build.MODEL, the five props in order, and getprop
        // ro.product.model.
        build(c, "build_model", "MODEL",
            "ro.product.model", "ro.product.vendor.model", "ro.product.system.model",
            "ro.product.odm.model", "ro.product.marketname");
        build(c, "build_brand", "BRAND",
            "ro.product.brand", "ro.product.vendor.brand", "ro.product.system.brand");
        build(c, "build_manufacturer", "MANUFACTURER",
            "ro.product.manufacturer", "ro.product.vendor.manufacturer");
        build(c, "build_device", "DEVICE",
            "ro.product.device", "ro.product.vendor.device", "ro.build.product");
        build(c, "build_product", "PRODUCT",
            "ro.product.name", "ro.product.vendor.name");
        build(c, "build_board", "BOARD", "ro.product.board");
        // Built by hand rather than with build() because its props are propReal routes and its
        // shell mirror is ro.hardware.
        c.add("build_hardware", true,
            java("Build.HARDWARE", () -> Readers.field(Build.class, "HARDWARE")),
            propReal("ro.hardware"), propReal("ro.board.platform"), propReal("ro.hardware.egl"), shell("ro.hardware"));
        build(c, "build_fingerprint", "FINGERPRINT",
            "ro.build.fingerprint", "ro.system.build.fingerprint",
            "ro.vendor.build.fingerprint", "ro.odm.build.fingerprint",
            "ro.product.build.fingerprint", "ro.bootimage.build.fingerprint");
        build(c, "build_id", "ID", "ro.build.id");
        build(c, "build_display", "DISPLAY", "ro.build.display.id");
        build(c, "build_bootloader", "BOOTLOADER", "ro.bootloader");
        build(c, "build_tags", "TAGS", "ro.build.tags");
        build(c, "build_type", "TYPE", "ro.build.type");
        // One unmanaged key holds both HOST and USER routes, so its routes do not all read the
        // same value.
        c.add("build_host_user", false,
            java("Build.HOST", () -> Readers.field(Build.class, "HOST")),
            java("Build.USER", () -> Readers.field(Build.class, "USER")),
            prop("ro.build.host"), prop("ro.build.user"));
        c.add("build_description", false,
            prop("ro.build.description"));
        c.add("build_time", true,
            java("Build.TIME", () -> String.valueOf(Build.TIME)),
            prop("ro.build.date.utc"));
        // SOC identity (Android 12+).
        if (Build.VERSION.SDK_INT >= 31) {
            c.add("build_soc_model", true,
                java("Build.SOC_MODEL", () -> Readers.field(Build.class, "SOC_MODEL")),
                prop("ro.soc.model"),
                nat("/sys/devices/soc0/soc_id", () -> Readers.firstLine("/sys/devices/soc0/soc_id")),
                nat("/sys/devices/soc0/machine", () -> Readers.firstLine("/sys/devices/soc0/machine")),
                nat("/sys/devices/soc0/family", () -> Readers.firstLine("/sys/devices/soc0/family")));
            c.add("build_soc_manufacturer", true,
                java("Build.SOC_MANUFACTURER", () -> Readers.field(Build.class, "SOC_MANUFACTURER")),
                prop("ro.soc.manufacturer"));
        }
        c.add("build_radio_version", true,
            java("Build.getRadioVersion()", () -> Build.getRadioVersion()),
            java("Build.RADIO", () -> Readers.field(Build.class, "RADIO")),
            prop("gsm.version.baseband"), prop("ro.baseband"), prop("ro.boot.baseband"));
        // Joined with commas, such as "arm64-v8a,armeabi-v7a". The os.arch and uname().machine
        // Paths are built directly because they need the JAVA or NATIVE layer with inherentReal
        // true, which no helper provides.
        c.add("supported_abis", true,
            java("Build.SUPPORTED_ABIS", () -> String.join(",", Build.SUPPORTED_ABIS)),
            new Path("System.getProperty(os.arch)", Layer.JAVA, true,
                    () -> System.getProperty("os.arch")),
            propReal("ro.product.cpu.abilist"),
            new Path("uname().machine", Layer.NATIVE, true, Readers::unameMachine));
        // Props only, one per instruction-set family, with no Java or shell route.
        c.add("dalvik_isa_variant", true,
            prop("dalvik.vm.isa.arm64.variant"), prop("dalvik.vm.isa.arm.variant"));

        // ---- OS ----
        c.setGroup("OS");
        // The RELEASE_OR_CODENAME field is read by name only on SDK 30 and above; below that the
        // lambda returns null.
        c.add("os_version_release", true,
            java("Build.VERSION.RELEASE", () -> Build.VERSION.RELEASE),
            java("Build.VERSION.RELEASE_OR_CODENAME",
                    () -> Build.VERSION.SDK_INT >= 30
                            ? Readers.field(Build.VERSION.class, "RELEASE_OR_CODENAME") : null),
            prop("ro.build.version.release"), prop("ro.build.version.release_or_codename"),
            shell("ro.build.version.release"));
        c.add("os_sdk_int", true,
            java("Build.VERSION.SDK_INT", () -> String.valueOf(Build.VERSION.SDK_INT)),
            prop("ro.build.version.sdk"), shell("ro.build.version.sdk"));
        c.add("os_security_patch", true,
            java("Build.VERSION.SECURITY_PATCH", () -> Build.VERSION.SECURITY_PATCH),
            prop("ro.build.version.security_patch"), prop("ro.vendor.build.security_patch"));
        c.add("os_incremental", true,
            java("Build.VERSION.INCREMENTAL", () -> Build.VERSION.INCREMENTAL),
            prop("ro.build.version.incremental"));
        c.add("os_base_os", false,
            java("Build.VERSION.BASE_OS", () -> Build.VERSION.BASE_OS),
            prop("ro.build.version.base_os"));
        // Five routes across three layers. The last runs uname -r in a child process and so
        // reports what that process sees.
        c.add("kernel_version", true,
            java("System.getProperty(os.version)", () -> System.getProperty("os.version")),
            nat("uname().release", Readers::unameRelease),
            nat("/proc/sys/kernel/osrelease", () -> Readers.firstLine("/proc/sys/kernel/osrelease")),
            nat("/proc/version (release)", () -> Readers.versionRelease(Readers.readFile("/proc/version"))),
            new Path("uname -r (child process)", Layer.SHELL, true, () -> Readers.exec("uname", "-r")));
        // Uses the same uname().nodename route that hostname lists second.
        c.add("kernel_nodename", false,
            nat("uname().nodename", Readers::unameNodename));

        // ---- Telephony ----
        c.setGroup("Telephony");
        // Three routes tried in listed order; each calls TelephonyManager only when its Read runs.
        c.add("imei", true,
            java("getImei()", tm::getImei),
            java("getImei(0)", () -> tm.getImei(0)),
            java("getDeviceId()", tm::getDeviceId));
        c.add("meid", true, java("getMeid()", tm::getMeid));
        c.add("subscriber_id", true, java("getSubscriberId()", tm::getSubscriberId));
        c.add("iccid", true, java("getSimSerialNumber()", tm::getSimSerialNumber));
        c.add("phone_number", true, java("getLine1Number()", tm::getLine1Number));
        c.add("network_operator", true,
            java("getNetworkOperator()", tm::getNetworkOperator), prop("gsm.operator.numeric"));
        c.add("network_operator_name", true,
            java("getNetworkOperatorName()", tm::getNetworkOperatorName), prop("gsm.operator.alpha"));
        c.add("sim_operator", true,
            java("getSimOperator()", tm::getSimOperator), prop("gsm.sim.operator.numeric"));
        c.add("sim_operator_name", true,
            java("getSimOperatorName()", tm::getSimOperatorName), prop("gsm.sim.operator.alpha"));
        c.add("network_country_iso", true,
            java("getNetworkCountryIso()", tm::getNetworkCountryIso), prop("gsm.operator.iso-country"));
        c.add("sim_country_iso", true,
            java("getSimCountryIso()", tm::getSimCountryIso), prop("gsm.sim.operator.iso-country"));
        // Added only on SDK 29 and above; the int carrier id is turned into text.
        if (Build.VERSION.SDK_INT >= 29)
            c.add("sim_carrier_id", true, java("getSimCarrierId()", () -> String.valueOf(tm.getSimCarrierId())));
        // The phone type int is kept as text, and the key is unmanaged.
        c.add("phone_type_network", false,
            java("getPhoneType()", () -> String.valueOf(tm.getPhoneType())));

        // ---- Network ----
        c.setGroup("Network");
        // Interface address first, then the sysfs file, then the WifiInfo route.
        c.add("wifi_mac", true,
            java("NetworkInterface(wlan0).hardwareAddress", () -> Readers.ifaceMac("wlan0")),
            nat("/sys/class/net/wlan0/address", () -> Readers.firstLine("/sys/class/net/wlan0/address")),
            java("WifiInfo.getMacAddress", () -> Readers.wifiInfo(ctx, "mac")));
        // BSSID and SSID are marked volatile because they follow the network the device is joined
        // to.
        c.addVolatile("wifi_bssid", true, java("WifiInfo.getBSSID", () -> Readers.wifiInfo(ctx, "bssid")));
        c.addVolatile("wifi_ssid", true, java("WifiInfo.getSSID", () -> Readers.wifiInfo(ctx, "ssid")));
        c.add("bluetooth_mac", true,
            java("BluetoothAdapter.getAddress", () -> Readers.btAddress()),
            java("Settings.Secure bluetooth_address", () -> Settings.Secure.getString(cr, "bluetooth_address")));
        c.add("bluetooth_name", true,
            java("BluetoothAdapter.getName", () -> Readers.btName()),
            java("Settings.Secure bluetooth_name", () -> Settings.Secure.getString(cr, "bluetooth_name")),
            java("Settings.Global device_name", () -> Settings.Global.getString(cr, "device_name")));
        // Built from lines of /proc/net/if_inet6 that mention wlan0.
        c.add("if_inet6_wlan0", true,
            nat("/proc/net/if_inet6 (wlan0)",
                    () -> Readers.grepContains(Readers.readFile("/proc/net/if_inet6"), "wlan0")));
        c.add("hostname", true, prop("net.hostname"), nat("uname().nodename", Readers::unameNodename));

        // ---- Hardware ----
        c.setGroup("Hardware");
        // The cpuinfo Hardware line comes first, backed by the same two propReal routes used for
        // build_hardware.
        c.add("cpuinfo_hardware", true,
            nat("/proc/cpuinfo Hardware", () -> Readers.grep(Readers.readFile("/proc/cpuinfo"), "Hardware")),
            propReal("ro.hardware"), propReal("ro.board.platform"));
        // "CPU part" can differ per core: the first line alone and the distinct set both surface.
        c.add("cpuinfo_part", true,
            nat("/proc/cpuinfo CPU part (first)", () -> Readers.grep(Readers.readFile("/proc/cpuinfo"), "CPU part")));
        // Lists distinct "CPU part" values across all cores, while cpuinfo_part above takes only
        // the first match.
        c.add("cpuinfo_parts_all", true,
            nat("/proc/cpuinfo CPU part (distinct)", () -> Readers.distinct(Readers.readFile("/proc/cpuinfo"), "CPU part")));
        // per-core max frequency, only for cores that expose it
        for (int i = 0; i < 8; i++) {
            // Copies i into ci so the lambda can capture a final value; core 3 yields the key
            // "cpu3_max_freq". Only cores 0 to 7 are checked.
            final int ci = i;
            final String base = "/sys/devices/system/cpu/cpu" + ci + "/cpufreq/";
            // The existence check runs while the catalog is built, so a core without the file gets
            // no Ident at all, not a failing route.
            if (new File(base + "cpuinfo_max_freq").exists())
                c.add("cpu" + ci + "_max_freq", true,
                    nat("cpuinfo_max_freq", () -> Readers.firstLine(base + "cpuinfo_max_freq")));
        }
        // Three counts that can disagree: the runtime's processor count, the size of the present
        // range, and the number of "processor" lines in cpuinfo.
        c.add("cpu_count", false,
            java("Runtime.availableProcessors", () -> String.valueOf(Runtime.getRuntime().availableProcessors())),
            nat("/sys/devices/system/cpu/present", () -> Readers.countRange(Readers.firstLine("/sys/devices/system/cpu/present"))),
            nat("/proc/cpuinfo processor lines", () -> String.valueOf(Readers.count(Readers.readFile("/proc/cpuinfo"), "processor"))));
        c.add("ram_total_bytes", true,
            java("ActivityManager.MemoryInfo.totalMem", () -> {
                // MemoryInfo is filled in place by getMemoryInfo before totalMem is read.
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                return String.valueOf(mi.totalMem);
            }),
            nat("/proc/meminfo MemTotal*1024", () -> {
                // MemTotal is given in kB, so "MemTotal: 3849216 kB" becomes 3849216 * 1024 =
                // 3941597184 bytes. A missing line returns null before any parse.
                String m = Readers.grep(Readers.readFile("/proc/meminfo"), "MemTotal");
                return m == null ? null : String.valueOf(Long.parseLong(Readers.firstDigits(m)) * 1024L);
            }));
        // Two StatFs totals, for data and external storage, then a statvfs total for data.
        c.add("storage_total_bytes", true,
            java("StatFs(/data).getTotalBytes",
                    () -> String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes())),
            java("StatFs(external).getTotalBytes",
                    () -> String.valueOf(new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes())),
            nat("Os.statvfs(/data) blocks*frsize", () -> Readers.statvfsTotal(Environment.getDataDirectory().getPath())));
        c.add("gl_renderer", false, java("EGL/GLES glGetString(GL_RENDERER)", () -> Readers.glString(GLES20.GL_RENDERER)));
        c.add("gl_vendor", false, java("EGL/GLES glGetString(GL_VENDOR)", () -> Readers.glString(GLES20.GL_VENDOR)));

        // ---- Display ----
        c.setGroup("Display");
        // Formats as width "x" height, such as "1080x2400"; the real metrics and the resource
        // metrics can differ when system bars are excluded.
        c.add("display_size_px", true,
            java("Display.getRealMetrics w×h", () -> { DisplayMetrics dm = Readers.realMetrics(ctx); return dm.widthPixels + "x" + dm.heightPixels; }),
            java("Resources.getDisplayMetrics w×h", () -> { DisplayMetrics dm = ctx.getResources().getDisplayMetrics(); return dm.widthPixels + "x" + dm.heightPixels; }));
        // The two metric sources come first, then the lcd_density prop.
        c.add("display_density_dpi", true,
            java("Resources.getDisplayMetrics.densityDpi", () -> String.valueOf(ctx.getResources().getDisplayMetrics().densityDpi)),
            java("Display.getRealMetrics.densityDpi", () -> String.valueOf(Readers.realMetrics(ctx).densityDpi)),
            prop("ro.sf.lcd_density"));
        c.add("display_xdpi_ydpi", true,
            java("Resources.getDisplayMetrics xdpi/ydpi", () -> { DisplayMetrics dm = ctx.getResources().getDisplayMetrics(); return dm.xdpi + "/" + dm.ydpi; }),
            java("Display.getRealMetrics xdpi/ydpi", () -> { DisplayMetrics dm = Readers.realMetrics(ctx); return dm.xdpi + "/" + dm.ydpi; }));

        // ---- Locale & time ----
        c.setGroup("Locale & time");
        // The runtime default zone id is listed before the persisted prop.
        c.add("device_timezone", true, java("TimeZone.getDefault().getID", () -> TimeZone.getDefault().getID()),
                prop("persist.sys.timezone"));
        // The JVM default locale comes first, then the first configured locale, then the persisted
        // prop.
        c.add("device_locale", true, java("Locale.getDefault", () -> Locale.getDefault().toString()),
                java("Resources.configuration.locales[0]", () -> ctx.getResources().getConfiguration().getLocales().get(0).toString()),
                prop("persist.sys.locale"));
        c.add("http_user_agent", true,
            java("System.getProperty(http.agent)", () -> System.getProperty("http.agent")),
            java("WebSettings.getDefaultUserAgent", () -> Readers.webViewUserAgent(ctx)));

        // ---- Time-derived ----
        c.setGroup("Time-derived");
        // The second route derives the time from the apk's mtime in milliseconds, using the apk
        // path captured at the start.
        c.add("first_install_time", true,
            java("PackageInfo.firstInstallTime", () -> String.valueOf(
                ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime)),
            nat("Os.stat(base.apk).st_mtime*1000", () -> String.valueOf(Readers.statMtimeMs(apk))));
        c.add("apk_update_time", false,
            java("PackageInfo.lastUpdateTime", () -> String.valueOf(
                ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime)),
            nat("Os.stat(base.apk).st_ctime*1000", () -> String.valueOf(Readers.statCtimeMs(apk))));
        // Both routes give milliseconds at whole-second precision. btime seconds are multiplied by
        // 1000. The clock route subtracts elapsed time from wall time, then divides and multiplies
        // by 1000 to drop the remainder, so 1234567 becomes 1234000.
        c.addBootScoped("last_boot_time",
            nat("/proc/stat btime*1000", () -> { String v = Readers.grep(Readers.readFile("/proc/stat"), "btime");
                return v == null ? null : String.valueOf(Long.parseLong(Readers.firstDigits(v)) * 1000L); }),
            java("currentTimeMillis-elapsedRealtime (÷1000*1000)",
                    () -> String.valueOf((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000 * 1000)));
        // Volatile because it grows with every read; the two routes report in different units and
        // formats.
        c.addVolatile("uptime", true,
            java("SystemClock.elapsedRealtime", () -> String.valueOf(SystemClock.elapsedRealtime())),
            nat("/proc/uptime", () -> Readers.firstLine("/proc/uptime")));

        // ---- Settings ----
        c.setGroup("Settings");
        // -1 is the default, so it stands for a missing setting rather than an enabled or disabled
        // one.
        c.add("adb_enabled", true, java("Settings.Global adb_enabled", () -> String.valueOf(Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, -1))));
        c.add("developer_options_enabled", true,
                java("Settings.Global development_settings_enabled",
                        () -> String.valueOf(Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1))));

        // Returns the collector's own list, not a copy.
        return c.out;
    }

    /** Collects idents with a current group label, so the catalog reads as grouped lists. */
    private static final class Collector {
        /**
         * Filled in call order, so the result order matches the catalog order above.
         */
        final List<Ident> out = new ArrayList<>();
        String group = "";
        void setGroup(String g) { group = g; }
        /**
         * Plain entries are neither volatile nor boot-scoped.
         */
        void add(String key, boolean managed, Path... paths) { out.add(new Ident(key, group, managed, false, false, list(paths))); }
        void addVolatile(String key, boolean managed, Path... paths) { out.add(new Ident(key, group, managed, true, false, list(paths))); }
        /**
         * Takes no managed argument and always passes true.
         */
        void addBootScoped(String key, Path... paths) { out.add(new Ident(key, group, true, false, true, list(paths))); }
        /**
         * Copies the varargs array into a new ArrayList, so each Ident holds its own growable
         * list.
         */
        private static List<Path> list(Path[] p) {
            List<Path> l = new ArrayList<>();
            for (Path x : p) l.add(x);
            return l;
        }
    }
}

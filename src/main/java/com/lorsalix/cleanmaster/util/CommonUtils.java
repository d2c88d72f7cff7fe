/*
 * Collects what the rest of the app shares: the garbage and scan enums, file paths under external
 * storage, process-wide flags, and static helpers for size text, uploads, update downloads, APK
 * inspection, device-id storage, path matching and file I/O. The network helpers all build their
 * URLs from getServerUrl, which waits until the application's base context exists before reading
 * the setting. They talk HTTP through HttpURLConnection, with openGet and copyStream doing the
 * reading and copying. checkAndUpdateAsync runs on its own thread and ends by broadcasting the
 * path of the downloaded APK.
 */
package com.lorsalix.cleanmaster.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Shared enums, storage paths, process-wide flags and static helpers. Never instantiated.
 */
public class CommonUtils
{
    /** Declaration order is the order of every category TreeMap; the names are persisted. */
    public enum GarbageType
    {
        /**
         * Adding a constant anywhere but the end changes the order of every category map, and
         * renaming one breaks names already persisted as well as the GarbageType_<NAME> string
         * lookup.
         */
        NOTGARBAGE, AD, CACHE, INSTALLED_APK, NOTINSTALLED_APK, UNINSTALL_REMAIN, PICTURE, PICTURE_PHOTO,
        PICTURE_SCREENSHOT, VIDEO, MUSIC, GIF, COMPRESSED, DOCUMENT, BIGFILE, APPCACHE, THUMBNAIL
    }

    public enum PictureType { NOTPICTURE, UNKNOWN, PHOTO, SCREENSHOT }

    public enum ScanAction { SCAN, CLEAN }

    /**
     * Filled by getApkInfo from an archive file rather than from an installed package.
     */
    public static class ApkInfo
    {
        public String   packageName;
        public String   versionName;
        public Drawable icon;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Paths. Directories end with "/". Only the external storage root is needed, so they are ready
    // when the Application constructor first touches this class.
    public static final String  externalRoot        = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    /**
     * PATH_PREFIX is the same string as externalRoot, and rootPathLength is its length with the
     * trailing slash counted.
     */
    public static final String  PATH_PREFIX         = externalRoot;
    public static final int     rootPathLength      = externalRoot.length();
    /**
     * All app files live under this directory; in this class only copyAsset and the update check
     * create missing directories.
     */
    public static final String  appDir              = externalRoot + "cleanmaster/";
    public static final String  crashDumpDir        = appDir + "crashdump/";
    public static final String  logDir              = appDir + "log/";
    public static final String  downloadDir         = appDir + "download/";
    public static final String  statDbPath          = appDir + "stat.sqlite";
    public static final String  thumbCacheDbPath    = appDir + "thumbcache.sqlite";
    public static final String  needCryptPath       = appDir + "crypt.dat";
    public static final String  supportPath         = appDir + "support.dat";
    public static final String  supportDbPath       = appDir + "support.db";
    /** Upper bound of the "REGEXP:" key block: ';' follows ':' */
    public static final String  regexpUpperBound    = "REGEXP;";

    /**
     * Used only when the ServerUrl setting is absent.
     */
    private static final String DEFAULT_SERVER_URL = "http://203.0.113.53:48011/";

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Flags
    public static boolean       debugEnabled        = false;
    public static boolean       newFeatureEnabled   = false;
    public static boolean       developModeEnabled  = false;
    /** Stats and crash uploads: while false every stat is dropped and nothing is uploaded. */
    public static boolean       reportingEnabled    = true;
    /** Distribution channel id */
    public static int           distributeChannel   = 0;
    /** Version code of the app */
    public static int           appVersionCode      = 0;

    /**
     * The index into this array is the number of times a size was divided by 1024, capped at TB.
     */
    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };


    /**
     * Returns the full trace, causes included, as printStackTrace would print it; this is the text
     * logged throughout the class.
     */
    public static String stackTraceToString(Throwable e)
    {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static int sizeUnitIndex(long bytes)
    {
        int index = 0;
        double value = bytes;
        // Divides while the magnitude is at least 1024, so negative sizes get units too. 1536
        // needs one division, giving index 1 (KB); 1023 stays in B, and anything past TB stays TB.
        while (Math.abs(value) >= 1024 && index < SIZE_UNITS.length - 1) {
            value /= 1024;
            index++;
        }
        return index;
    }

    public static String sizeUnit(long bytes)
    {
        return SIZE_UNITS[sizeUnitIndex(bytes)];
    }

    public static String formatSize(long bytes, boolean withUnit)
    {
        return formatSize(bytes, withUnit, false);
    }

    /** The number is '.'-decimal; clipInvalidPrecision drops trailing zero decimals. */
    public static String formatSize(long bytes, boolean withUnit, boolean clipInvalidPrecision)
    {
        int unit = sizeUnitIndex(bytes);
        // The number is bytes divided by 1024 to the power of the unit index. For 1536 bytes the
        // index is 1, so 1.5 is formatted, and KB is appended when withUnit is set.
        String text = (clipInvalidPrecision ? AsyncExecutor.createDecimalFormat(2, 0) : AsyncExecutor.createDecimalFormat(unit == 0 ? 0 : 2))
                .format(bytes / Math.pow(1024, unit));
        return withUnit ? text + SIZE_UNITS[unit] : text;
    }

    /** The name comes from the string resource "GarbageType_<NAME>", else the constant's name. */
    public static String garbageTypeName(Context context, GarbageType type)
    {
        // getIdentifier returns 0 when no such string resource exists, which selects the
        // constant's name as the fallback.
        int id = context.getResources().getIdentifier("GarbageType_" + type.name(), "string", context.getPackageName());
        return id != 0 ? context.getResources().getString(id) : type.name();
    }

    public static long bytesToMegabytes(long bytes)
    {
        // Integer division truncates, so 1.9 MB gives 1.
        return bytes / (1024L * 1024L);
    }

    public static long bytesToGigabytes(long bytes)
    {
        return bytes / (1024L * 1024L * 1024L);
    }

    /** True if the process exited within timeoutMs. */
    public static boolean waitForProcess(Process process, long timeoutMs) throws InterruptedException
    {
        // Polls rather than blocking: exitValue throws IllegalThreadStateException while the
        // process runs, and each throw means checking the deadline and then sleeping 10 ms. A
        // timeout of 0 or less still checks once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException e) {
                if (System.currentTimeMillis() >= end) {
                    return false;
                }
                Thread.sleep(10);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Server

    /** Base address of the app's server (setting "ServerUrl"), ending with "/". */
    public static String getServerUrl()
    {
        // The crash dump upload thread starts in AppMain's constructor, before the base context
        // (and so the settings) is attached; it waits for it.
        while (AppMain.getInstance().getBaseContext() == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the settings are read anyway.
                break;
            }
        }
        String url = AppMain.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE).getString("ServerUrl", DEFAULT_SERVER_URL);
        // Guarantees the trailing slash that callers append paths to, so a stored value without
        // one still yields base + "oss/".
        return url.endsWith("/") ? url : url + "/";
    }

    /** Stores the file on the server under objectKey. Synchronous; throws on any failure. */
    public static void uploadFileToUrl(String objectKey, boolean blocking, String localFile, Object callback) throws IOException
    {
        File file = new File(localFile);
        // The file is sent with PUT to the server base + "oss/" + objectKey.
        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + "oss/" + objectKey).openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(60 * 1000);
            // Fixed-length streaming sends the file without buffering it whole in memory; the
            // length is taken before the copy, so the file must not change size meanwhile.
            connection.setFixedLengthStreamingMode((int) file.length());
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = connection.getOutputStream();
                copyStream(in, out);
                // The request body is closed before getResponseCode, which sends the request and
                // waits for the reply.
                out.close();
            } finally {
                in.close();
            }
            // Any status outside 2xx becomes an IOException, so the method returns normally only
            // when the server accepted the file.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Upload of " + objectKey + " failed: HTTP " + code);
            }
        } finally {
            // Disconnect runs on every path, including after the status exception.
            connection.disconnect();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 64 KiB chunks until end of stream; neither stream is closed here.
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static InputStream openGet(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20 * 1000);
        connection.setReadTimeout(60 * 1000);
        // Only 200 is accepted: any other status, 204 or 206 included, disconnects and throws. On
        // success the caller owns the returned stream and must close it.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    /**
     * Reads files/update.properties from the server in the background; only a newer versionCode
     * downloads its APK into downloadDir and sends UPDATE_APP_ACTION.
     */
    public static void checkAndUpdateAsync(Context context)
    {
        // The application context is captured, so the thread holds no reference to the caller's
        // context.
        final Context app = context.getApplicationContext();
        new PriorityThread("CheckUpdateThread")
        {
            @Override
            public void run()
            {
                try {
                    String base = getServerUrl() + "files/";
                    Properties update = new Properties();
                    InputStream in = openGet(base + "update.properties");
                    try {
                        update.load(in);
                    } finally {
                        in.close();
                    }
                    // A missing versionCode reads as 0, which is never newer while appVersionCode
                    // is 0 or more.
                    int versionCode = Integer.parseInt(update.getProperty("versionCode", "0").trim());
                    // Goes on only when the server's number is strictly greater: 42 against an
                    // installed 41 proceeds, while 41 returns.
                    if (versionCode <= appVersionCode) {
                        return;
                    }
                    // Once an update is offered, the apk key is required; if it is missing, this
                    // line throws and the error is logged below.
                    String apk = update.getProperty("apk").trim();
                    File dir = new File(downloadDir);
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("Can't create " + downloadDir);
                    }
                    // Only the file name of apk is kept locally, so "builds/app.apk" is fetched
                    // from base + "builds/app.apk" but saved as downloadDir + "app.apk".
                    File apkFile = new File(dir, new File(apk).getName());
                    // saveStream closes the download stream whether or not the copy succeeds.
                    saveStream(openGet(base + apk), apkFile.getPath());
                    Intent intent = new Intent("com.lorsalix.cleanmaster.UPDATE_APP_ACTION");
                    // Restricted to this package, so only this app's receivers get the broadcast.
                    intent.setPackage(app.getPackageName());
                    intent.putExtra("apkPath", apkFile.getAbsolutePath());
                    intent.putExtra("apkLog", update.getProperty("log", ""));
                    // Any value other than "true", ignoring case, means the update is not forced.
                    intent.putExtra("apkForceUpdate", Boolean.parseBoolean(update.getProperty("force", "false").trim()));
                    app.sendBroadcast(intent);
                } catch (Exception e) {
                    Log.e("CleanMaster.Exception", stackTraceToString(e));
                }
            }
        }.start();
    }

    public static void installApk(Context context, String apkPath) throws FileNotFoundException
    {
        File apk = new File(apkPath);
        if (!apk.isFile()) {
            throw new FileNotFoundException(apkPath);
        }
        // Started here, not on AppMgr's root thread, so an exit right after cannot cut it off.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(Uri.fromFile(apk));
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        // Needed because context may be the application rather than an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getVersionName(Context context)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CleanMaster.Exception", stackTraceToString(e));
            // An empty string, not null, tells callers the lookup failed.
            return "";
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Device id, kept in the settings

    public static UUID loadDeviceId()
    {
        String id = PrefsManager.getInstance().getString("DeviceId", null);
        // Returns null when no id was ever saved; a malformed stored value makes UUID.fromString
        // throw IllegalArgumentException.
        return id == null ? null : UUID.fromString(id);
    }

    public static void saveDeviceId(UUID id)
    {
        // Overwrites any previously stored id.
        PrefsManager.getInstance().setString("DeviceId", id.toString());
    }

    public static void encryptFile(String path, byte[] key)
    {
        FileCrypt.encryptFile(path, key);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Files and paths

    /** Text after the last '.' of the file name, or "" */
    public static String getFileExtension(String path)
    {
        int dot = path.lastIndexOf('.');
        // The dot counts only after the last '/', so a dot in a directory name is ignored: "a.b/c"
        // gives "" and "c.tar.gz" gives "gz".
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
    }

    /**
     * Compiled patterns keyed by the full rule key and shared across threads. Two threads may both
     * compile the same key, in which case the later put just replaces an equal pattern.
     */
    private static final ConcurrentHashMap<String, Pattern> patterns = new ConcurrentHashMap<>();

    /**
     * regexpKey is a rule key "REGEXP:<pattern>"; like a path-prefix rule, the pattern must match
     * the start of the path, ignoring case.
     */
    public static boolean matchesPathPattern(String path, String regexpKey)
    {
        Pattern pattern = patterns.get(regexpKey);
        if (pattern == null) {
            pattern = Pattern.compile(regexpKey.startsWith("REGEXP:") ? regexpKey.substring("REGEXP:".length()) : regexpKey, Pattern.CASE_INSENSITIVE);
            patterns.put(regexpKey, pattern);
        }
        // lookingAt anchors at the start but not at the end, so the pattern "DCIM/" matches
        // "dcim/Camera/x.jpg".
        return pattern.matcher(path).lookingAt();
    }

    /** Adds every integer of a list like "1,2, 3" to out. */
    public static void parseIntList(String list, List<Integer> out)
    {
        if (list == null) {
            return;
        }
        // Any run of non-digits separates items, so "1,-2 x3" adds 1, 2 and 3 (the sign is
        // dropped). Empty pieces from leading separators are skipped, and an item beyond int range
        // throws NumberFormatException.
        for (String item : list.split("[^0-9]+")) {
            if (!item.isEmpty()) {
                out.add(Integer.parseInt(item));
            }
        }
    }

    public static int countSlashes(String path)
    {
        int count = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                count++;
            }
        }
        return count;
    }

    /** The path up to and including its last '/', or "" when it has none. */
    public static String parentPath(String path)
    {
        // lastIndexOf gives -1 when there is no slash, and the +1 turns that into substring(0, 0);
        // "a/b/c" gives "a/b/".
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    public static void copyAsset(Context context, String asset, String dest) throws IOException
    {
        File parent = new File(dest).getParentFile();
        // Missing parent directories are created, and a failure to create them throws here instead
        // of surfacing later when the file is opened.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Can't create " + parent);
        }
        saveStream(context.getAssets().open(asset), dest);
    }

    /** Copies the stream into the file and closes both. */
    private static void saveStream(InputStream in, String dest) throws IOException
    {
        try {
            // If the output file cannot be opened, the outer finally still closes the input
            // stream.
            OutputStream out = new FileOutputStream(dest);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Total size of the data partition in bytes. */
    @SuppressWarnings("deprecation")
    public static long getTotalStorage()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Cast to long before multiplying, so the product of two ints cannot overflow on large
        // partitions.
        return (long) stat.getBlockCount() * stat.getBlockSize();
    }

    public static ApkInfo getApkInfo(Context context, String apkPath) throws IOException
    {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            // A file that cannot be parsed as a package becomes an IOException rather than a null
            // result.
            throw new IOException("Not a readable package: " + apkPath);
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // Icons and labels of an uninstalled package resolve through its own file
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        ApkInfo apkInfo = new ApkInfo();
        apkInfo.packageName = info.packageName;
        apkInfo.versionName = info.versionName;
        apkInfo.icon = appInfo.loadIcon(pm);
        return apkInfo;
    }

    /** Null-safe string record: length (-1 for null) then UTF-8 bytes. Inverse of readString. */
    public static void writeString(DataOutputStream out, String text) throws IOException
    {
        // -1 marks null, so readString can tell null from an empty string, which is written as
        // length 0.
        if (text == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = text.getBytes("UTF-8");
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public static String readString(DataInputStream in) throws IOException
    {
        // Any negative length reads back as null. The length counts UTF-8 bytes, not characters:
        // "é" is written as 2.
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        // readFully throws EOFException if the stream ends before length bytes have been read.
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    public static void writeFile(String path, String text)
    {
        writeFile(path, text, false);
    }

    /** UTF-8 with byte order mark */
    public static void writeFileWithBom(String path, String text)
    {
        writeFile(path, text, true);
    }

    private static void writeFile(String path, String text, boolean bom)
    {
        try {
            // Creates or truncates the file; the parent directory must already exist.
            OutputStream out = new FileOutputStream(path);
            try {
                if (bom) {
                    out.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
                }
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Write failures are only logged, and callers get no signal of them.
            Log.e("CleanMaster.Exception", stackTraceToString(e));
        }
    }
}

/*
 * Records each uncaught exception's stack trace as a text dump in the crash directory, then
 * uploads and removes the dumps. Constructing a CrashHandler makes it the process-wide default
 * handler and keeps the handler it displaced. uncaughtException calls saveCrashReport, which
 * writes the dump, records an analytics event and calls sendCrashFiles. The process is then killed
 * in every case, and the previous handler runs only when the report could not be written.
 */
package com.lorsalix.cleanmaster.common.thread;

import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.stat.StatStore;
import com.lorsalix.cleanmaster.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.TreeSet;
import java.util.UUID;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * The default handler in place when this instance was built. If several instances are created
     * in turn, this may be an earlier CrashHandler, so the fallbacks form a chain.
     */
    private Thread.UncaughtExceptionHandler    previousHandler     =   null;

    public CrashHandler()
    {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The most recently constructed instance becomes the one that handles exceptions on
        // threads with no handler of their own.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Uploads every dump in the crash directory, then deletes each one, whether it was uploaded,
     * skipped as a duplicate or empty. Does nothing unless reportingEnabled.
     */
    public static void sendCrashFiles()
    {
        if (CommonUtils.reportingEnabled) {
            File[] crashFiles = (new File(CommonUtils.crashDumpDir)).listFiles();
            if (crashFiles != null) {
                try {
                    // Digests are collected per call, so files with identical contents are
                    // uploaded once per call, yet every file is still deleted below.
                    TreeSet<String> md5Set = new TreeSet<String>();

                    for (File file : crashFiles) {

                        FileInputStream fileInputStream = new FileInputStream(file);
                        // An empty file skips hashing and upload but still falls through to the
                        // delete.
                        if (fileInputStream.available() > 0) {

                            MessageDigest md5 = MessageDigest.getInstance("MD5");
                            if (md5 == null)
                                continue;
                            byte[] data = new byte[1024 * 100];
                            int count;
                            while ((count = fileInputStream.read(data)) != -1) {
                                md5.update(data, 0, count);
                            }

                            byte[] hashValue = md5.digest();
                            if (hashValue == null)
                                continue;

                            String 	md5Hex = "";
                            for ( int i = 0; i < hashValue.length; i++ )
                            {
                                // Each digest byte becomes two uppercase hex digits, high nibble
                                // first, and the 0x0f mask drops the sign bits that a negative
                                // byte carries after the shift. For the byte 0xA7 (-89), -89>>4 is
                                // -6 and -6&0x0f is 10, giving 'A'; the low nibble 7 gives '7', so
                                // the pair is "A7". The 16-byte MD5 digest yields 32 characters.
                                int v = hashValue[i]>>4;
                                int d = v & 0x0f;
                                if (d >= 10) {
                                    md5Hex = md5Hex + (char)(d-10+'A');
                                } else {
                                    md5Hex = md5Hex + (char)(d+'0');
                                }
                                d = hashValue[i] & 0x0f;
                                if (d >= 10) {
                                    md5Hex = md5Hex + (char)(d-10+'A');
                                } else {
                                    md5Hex = md5Hex + (char)(d+'0');
                                }
                            }

                            if (!md5Set.contains(md5Hex)) {

                                // The remote name combines appVersionCode and the digest, so
                                // identical dumps from one version map to the same name.
                                CommonUtils.uploadFileToUrl("crashdump/v" + CommonUtils.appVersionCode + "_" + md5Hex + ".txt", true, file.getAbsolutePath(), null);
                                md5Set.add(md5Hex);
                            }
                        }
                        fileInputStream.close();

                        // The delete runs whether or not the file was uploaded. An exception for
                        // any file ends the whole loop, leaving that file and all later ones on
                        // disk for the next call.
                        if( !file.delete() ) {
                            Log.e("CrashHandlerException", "Can't delete local crash file");
                        }
                    }
                } catch (Exception e) {
                    Log.e("CrashHandlerException", CommonUtils.stackTraceToString(e));
                }
            }
        }
    }

    public boolean saveCrashReport(Throwable e)
    {
        if (e == null) {
            return false;
        }

        // Capturing the trace in memory lets the same text be logged and written to both files.
        ByteArrayOutputStream	byteArrayOutputStream	=	new ByteArrayOutputStream();
        PrintStream				printStream				=	new PrintStream(byteArrayOutputStream);

        e.printStackTrace(printStream);

        String 					text					=	new String(byteArrayOutputStream.toByteArray());
        Log.e("CrashDump", text);

        File file = new File(CommonUtils.crashDumpDir);
        // Returning false when the directory can't be created makes uncaughtException pass the
        // exception to the previous handler.
        if( file.exists() || file.mkdirs() ) {
            // The UUID keeps each dump file distinct, while last.txt is overwritten on every
            // crash. Both files get the same text through the same writer, so their digests match
            // in sendCrashFiles. When reporting is enabled, only one of them is uploaded, yet
            // both, including last.txt, are deleted.
            CommonUtils.writeFileWithBom(CommonUtils.crashDumpDir + "v" + CommonUtils.appVersionCode + "_" + UUID.randomUUID().toString() + ".txt", text);
            CommonUtils.writeFileWithBom(CommonUtils.crashDumpDir + "last.txt", text);

            AppMain appMain = AppMain.getInstance();
            if (appMain != null) {
                StatStore analytics = appMain.getAnalytics();
                if (analytics != null) {
                    analytics.recordEvent("App.Crash");
                    // The flush happens here because uncaughtException kills the process as soon
                    // as this method returns.
                    analytics.flushPending();
                }
            }

            // The upload runs synchronously on the crashing thread, before the process is killed.
            sendCrashFiles();

            return true;
        }

        return false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        // A successful save means the previous handler is never called for this exception.
        if (!saveCrashReport(e)) {
            if (this.previousHandler != null) {
                this.previousHandler.uncaughtException(thread, e);
            }
        }

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
}

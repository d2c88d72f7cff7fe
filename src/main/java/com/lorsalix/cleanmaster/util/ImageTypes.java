/*
 * Tests whether a file starts with the JPEG or the PNG signature. Each check reads the header once
 * and returns false on a short read, a missing file or any exception, which is logged.
 */
package com.lorsalix.cleanmaster.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class ImageTypes
{
    public static boolean isJpeg(String filePath)
    {
        boolean matches = false;
        try {
            File file = new File(filePath);

            FileInputStream f = new FileInputStream(file);
            byte[] header = new byte[3];
            // A single read returning fewer than three bytes, as with a two-byte file, counts as
            // no match.
            if (f.read(header) == header.length) {
                // FF D8 is the JPEG start-of-image marker, and the next FF begins the following
                // marker.
                matches =  header[0] == (byte)0xFF && header[1] == (byte)0xD8 && header[2] == (byte)0xFF;
            }
            f.close();
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        }
        return matches;
    }

    public static boolean isPng(String filePath)
    {
        boolean matches = false;
        try {
            File file = new File(filePath);

            FileInputStream f = new FileInputStream(file);
            byte[] header = new byte[4];
            if (f.read(header) == header.length) {
                // Only the first four of the eight PNG signature bytes are compared.
                matches =  header[0] == (byte)0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G';
            }
            f.close();
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        }
        return matches;
    }
}

package com.lorsalix.cleanmaster.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class ImageTypes
{
    /**
     * Checks the JPEG start-of-image marker FF D8 followed by the FF that begins the next segment.
     */
    public static boolean isJpeg(String szPath)
    {
        boolean bResult = false;
        try {
            File file = new File(szPath);

            FileInputStream f = new FileInputStream(file);
            byte[] ucBuffer = new byte[3];
            // A file shorter than the header, or a short read, gives false. A missing or
            // unreadable file is logged and also gives false.
            if (f.read(ucBuffer) == ucBuffer.length) {
                bResult =  ucBuffer[0] == (byte)0xFF && ucBuffer[1] == (byte)0xD8 && ucBuffer[2] == (byte)0xFF;
            }
            f.close();
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        }
        return bResult;
    }

    public static boolean isPng(String szPath)
    {
        boolean bResult = false;
        try {
            File file = new File(szPath);

            FileInputStream f = new FileInputStream(file);
            byte[] ucBuffer = new byte[4];
            if (f.read(ucBuffer) == ucBuffer.length) {
                // The PNG signature begins with 0x89 followed by ASCII "PNG".
                bResult =  ucBuffer[0] == (byte)0x89 && ucBuffer[1] == 'P' && ucBuffer[2] == 'N' && ucBuffer[3] == 'G';
            }
            f.close();
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        }
        return bResult;
    }
}

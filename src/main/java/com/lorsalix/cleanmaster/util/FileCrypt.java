package com.lorsalix.cleanmaster.util;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;

public class FileCrypt
{
    /**
     * XORs the input into a separate output file. The key byte for each position depends only on
     * the key and the position, never on the data, so running this again with the same key
     * restores the original. Returns false when the output was not completely written.
     */
    public static boolean xorFile(String inputPath, String outputPath, byte[] keyBytes)
    {
        File    output      = new File(outputPath);
        // An existing output that cannot be deleted aborts silently, with nothing written.
        if (output.exists()) {
            if (!output.delete()) {
                return false;
            }
        }

        RandomAccessFile in   = null;
        RandomAccessFile out  = null;
        boolean          written    = false;

        try {
            in  = new RandomAccessFile(inputPath, "r");
            out = new RandomAccessFile(outputPath,"rw");

            byte    buffer[] = new byte[1024*1024];
            int     count;
            // offset is the running sum of the key bytes used so far and is not reset between 1
            // MiB chunks. For example, with key {1,2}, byte 0 uses index 0 and offset becomes 1,
            // then byte 1 uses index (1+1)%2 = 0. It is kept modulo the key length, so a long
            // file or a key byte of 128 or more (negative in Java) cannot make the index negative.
            int     offset = 0;

            while( (count = in.read(buffer)) != -1 ) {
                for( int i = 0; i < count; ++i ) {
                    // An empty key throws here; the exception is caught and logged, leaving the
                    // output empty.
                    byte key   = keyBytes[(i+offset)%keyBytes.length];
                    buffer[i] ^= key;
                    offset     = Math.floorMod(offset + key, keyBytes.length);
                }
                out.write(buffer, 0, count);
            }
            written = true;
        }
        catch(Exception e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch( Exception e ) {
                    Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch( Exception e ) {
                    Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                }
            }
        }
        return written;
    }

    public static boolean encryptFile(String filePath, byte[] keyBytes)
    {
        // A failed pass leaves the original in place.
        if (!xorFile(filePath, filePath+".crypted", keyBytes)) {
            return false;
        }
        File in = new File(filePath);
        File out= new File(filePath+".crypted");
        try {
            // The original is deleted before the rename, and the rename is attempted only once it
            // is gone. If the delete fails, nothing is logged and the .crypted file is left beside
            // it.
            if (    (!in.exists() || in.delete())
                && !out.renameTo(in))
            {
                Log.e("CleanMaster.Exception", "Can't rename crypted file to destination");
            }
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        }
        // The .crypted file is gone only when it was renamed onto the original.
        return !out.exists();
    }
}

/*
 * loadBitmap first looks the file up by path, size and modification time and, on a hit, decodes
 * the stored JPEG. On a miss or a lookup error it builds a thumbnail with createThumbnail and
 * writes it back, replacing any row with the same path. All database access goes through open(),
 * which creates the database and table on first need, and every use of the handle is made while
 * holding the instance's lock.
 */
package com.lorsalix.cleanmaster.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.cleanmaster.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Thumbnails of pictures and videos, kept in an SQLite database keyed by the file's path, size and
 * modification time. Built in the Application constructor, so the database is opened on first use.
 * Safe to call from several threads.
 */
public class ThumbCache
{
    private final Context       context;
    private final String        dbPath;
    /**
     * Opened by open() on first need and then kept for the object's life.
     */
    private SQLiteDatabase      db          = null;

    public ThumbCache(Context context, String dbPath)
    {
        this.context = context;
        this.dbPath = dbPath;
    }

    private synchronized SQLiteDatabase open()
    {
        if (db == null) {
            db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            // path is the primary key, so each file has at most one row; size and modified make a
            // stale row miss in the query instead of being returned.
            db.execSQL("CREATE TABLE IF NOT EXISTS thumb (path TEXT PRIMARY KEY, size INTEGER, modified INTEGER, data BLOB)");
        }
        return db;
    }

    /** The thumbnail of a picture or video file, or null when it has none. */
    public Bitmap loadBitmap(String path)
    {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        // Size and time are passed as strings because rawQuery takes only string arguments;
        // SQLite's numeric affinity on the INTEGER columns lets them still match.
        String size = String.valueOf(file.length());
        String modified = String.valueOf(file.lastModified());
        try {
            synchronized (this) {
                Cursor cursor = open().rawQuery("SELECT data FROM thumb WHERE path = ? AND size = ? AND modified = ?", new String[] { path, size, modified });
                try {
                    if (cursor.moveToFirst()) {
                        byte[] data = cursor.getBlob(0);
                        return BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        }

        // The thumbnail is built outside the lock, so slow decoding does not keep other threads
        // off the database.
        Bitmap bitmap = createThumbnail(path);
        if (bitmap != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Stored as JPEG at quality 85, so the cached copy is lossy and smaller than the
                // bitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                ContentValues values = new ContentValues();
                values.put("path", path);
                values.put("size", file.length());
                values.put("modified", file.lastModified());
                values.put("data", out.toByteArray());
                synchronized (this) {
                    // CONFLICT_REPLACE overwrites the row left by an older version of the same
                    // path.
                    open().insertWithOnConflict("thumb", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        }
        return bitmap;
    }

    @SuppressWarnings("deprecation")
    private Bitmap createThumbnail(String path)
    {
        // The thumbnail side in pixels: 64 dp on this device.
        int side = AsyncExecutor.dpToPx(context, 64);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This decode reads bounds only, filling outWidth and outHeight without allocating pixels;
        // a file that is not an image leaves them non-positive.
        BitmapFactory.decodeFile(path, options);
        Bitmap source;
        if (options.outWidth > 0 && options.outHeight > 0) {
            // A picture: decode it scaled down by a power of two to no less than the thumbnail side
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // For example, a 4000x3000 picture with side 192 gives 3000/2=1500, 3000/4=750 and
            // 3000/8=375, then 3000/16=187 falls below 192. inSampleSize therefore stops at 8 and
            // the decode yields 500x375.
            while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= side) {
                options.inSampleSize *= 2;
            }
            source = BitmapFactory.decodeFile(path, options);
        } else {
            // Otherwise a video: a frame of it
            source = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        if (source == null) {
            return null;
        }
        // The result is centre-cropped to a square of side pixels, and OPTIONS_RECYCLE_INPUT frees
        // the larger source bitmap.
        return ThumbnailUtils.extractThumbnail(source, side, side, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}

package com.lorsalix.cleanmaster.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import com.lorsalix.cleanmaster.util.garbage.GarbageFile;
import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.util.registry.RegisteredItem;
import com.lorsalix.cleanmaster.result.BaseResult;
import com.lorsalix.cleanmaster.result.CleanResult;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileSystem
{
	private static class CompressResult
	{
		public String path;
		public long originSize;
		public long finalSize;
		public int originWidth;
		public int originHeight;
		public int finalWidth;
		public int finalHeight;

		public void reset()
		{
			path = null;
			// -1 marks a value that has not been measured.
			originSize = -1;
			finalSize = -1;
			originWidth = -1;
			originHeight = -1;
			finalWidth = -1;
			finalHeight = -1;
		}
	}

	private boolean running;
	private boolean paused;
	private boolean debugMode;

	private ReadWriteLock callbackLock = new ReentrantReadWriteLock();
	private TreeMap<Integer, ScanCallback> callbacks = new TreeMap<>();

	private ReadWriteLock statsLock = new ReentrantReadWriteLock();
	private ScanStats stats = new ScanStats();

	private ReadWriteLock resultLock = new ReentrantReadWriteLock();
	private FileIndex fileIndex = new FileIndex();

	private ReadWriteLock cacheLock = new ReentrantReadWriteLock();
	private ScanConfig rules = new ScanConfig();

	private ReadWriteLock cacheLock2 = new ReentrantReadWriteLock();
	private IconCache iconCache = new IconCache();

	private ReadWriteLock taskLock = new ReentrantReadWriteLock();
	private TreeMap<Integer, ScanTask> tasks = new TreeMap<>();
	private AtomicInteger taskIdCounter = new AtomicInteger();

	private ReadWriteLock registryLock = new ReentrantReadWriteLock();
	private TreeSet<RegisteredItem> registeredItems = new TreeSet<>();

	private ReadWriteLock statsLock2 = new ReentrantReadWriteLock();
	private CategoryItems results = new CategoryItems();

	private Context context;
	private PathRules listener = new PathRules();

	public FileSystem(Context context)
	{
		// The context is needed later to send media scanner broadcasts.
		if (context == null)
		{
			throw new InvalidParameterException("CleanMaster.Engine's construct a engine object with a null android context");
		}
		this.context = context;
	}

	// Deducts the reserved share configured for the media category from the size.
	private long applyReserve(CommonUtils.GarbageType type, long size)
	{
		// A threshold of 10 deducts a tenth, so 1000 becomes 900; types not listed pass through
		// unchanged.
		if (type == CommonUtils.GarbageType.PICTURE)
			size -= size / rules.lowThreshold;
		else if (type == CommonUtils.GarbageType.PICTURE_PHOTO)
			size -= size / rules.lowThreshold;
		else if (type == CommonUtils.GarbageType.PICTURE_SCREENSHOT)
			size -= size / rules.midThreshold;
		else if (type == CommonUtils.GarbageType.VIDEO)
			size -= size / rules.highThreshold;
		return size;
	}

	// Recompresses a picture and, unless in debug mode, replaces the source with the result
	// and asks the media scanner to pick up the change.
	private CompressResult compressImage(String src, float widthInc, float heightInc, int quality, Bitmap.CompressFormat format)
	{
		// Only JPEG and PNG have an extension mapped below, so any other format is refused before
		// touching the file.
		if (format != Bitmap.CompressFormat.JPEG && format != Bitmap.CompressFormat.PNG)
		{
			return null;
		}

		// The extension position is needed to build both the temporary source name and the new
		// name, so a path without a dot is refused.
		int lastDot = src.lastIndexOf('.');
		if (lastDot < 0)
		{
			return null;
		}

		File srcPic = new File(src);
		if (!srcPic.exists())
		{
			return null;
		}

		// The compressed output goes to a sibling file first; a leftover one from an earlier run
		// must be removable or the method gives up.
		File dstPic = new File(src + ".imgcompress");
		if (dstPic.exists() && !dstPic.delete())
		{
			return null;
		}

		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, option);
		// A bounds-only decode leaves -1 in the sizes when the file can't be read as an image.
		if (option.outHeight == -1 || option.outWidth == -1)
		{
			return null;
		}

		BitmapFactory.Options scaledOption = new BitmapFactory.Options();
		scaledOption.outHeight = (int)(option.outHeight * heightInc);
		scaledOption.outWidth = (int)(option.outWidth * widthInc);
		// Subsampling follows the stronger shrink factor, e.g. widthInc 0.5 and heightInc 0.25
		// give max(2, 4) = 4.
		scaledOption.inSampleSize = (int)Math.max(1f / heightInc, 1f / widthInc);
		scaledOption.inJustDecodeBounds = false;
		Bitmap img = BitmapFactory.decodeFile(src, scaledOption);
		if (img == null)
		{
			return null;
		}

		FileOutputStream fs;
		try
		{
			fs = new FileOutputStream(dstPic);
		}
		catch(Exception e)
		{
			return null;
		}

		if (!img.compress(format, quality, fs))
		{
			if (!dstPic.delete())
			{
				Log.e("CleanMaster.Exception", "Can't delete compressed file");
			}
			return null;
		}

		if (debugMode)
		{
			if (!dstPic.delete())
			{
				Log.e("CleanMaster.Exception", "Can't delete compressed file");
			}
		}
		else
		{
			File tempSrcPic;
			try
			{
				// The source is moved aside first, e.g. "/a/b.jpg" to "/a/b_imgsrctemp.jpg", so
				// the new file can take its name and the source can be put back if that step
				// fails.
				String tempSrc = src.substring(0, lastDot) + "_imgsrctemp" + src.substring(lastDot);
				tempSrcPic = new File(tempSrc);
				if (tempSrcPic.exists() && !tempSrcPic.delete())
				{
					throw new IOException();
				}

				if (!srcPic.renameTo(tempSrcPic))
				{
					throw new IOException();
				}
			}
			catch(Exception e)
			{
				if (!dstPic.delete())
				{
					Log.e("CleanMaster.Exception", "Can't delete compressed file");
				}
				return null;
			}

			// The new name keeps the base name but takes the format's extension, so PNG output
			// from "/a/b.jpg" becomes "/a/b.png".
			String newPicName = src.substring(0, lastDot);
			switch(format)
			{
				case JPEG:
					newPicName += ".jpg";
					break;
				case PNG:
					newPicName += ".png";
					break;
			}

			File newPic;
			try
			{
				newPic = new File(newPicName);
				if (newPic.exists() && !newPic.delete())
				{
					throw new IOException();
				}

				if (!dstPic.renameTo(newPic))
				{
					throw new IOException();
				}
			}
			catch(Exception e)
			{
				// Restores the moved source so a failed rename leaves the original picture in
				// place.
				if (!tempSrcPic.renameTo(srcPic))
				{
					Log.e("CleanMaster.Exception", "Can't rename source temp file to source file");
				}

				if (!dstPic.delete())
				{
					Log.e("CleanMaster.Exception", "Can't delete compressed file");
				}

				return null;
			}

			if (!tempSrcPic.delete())
			{
				Log.e("CleanMaster.Exception", "Can't delete temp source picture!");
			}

			Uri uri = Uri.fromFile(newPic);
			Intent iNew = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			context.sendBroadcast(iNew);

			// When the extension changed, the old path no longer holds a file, and scanning it
			// lets the media store see that.
			if (newPicName.compareTo(src) != 0)
			{
				uri = Uri.fromFile(srcPic);
				iNew = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				context.sendBroadcast(iNew);
			}
		}

		CompressResult cr = new CompressResult();
		cr.reset();
		cr.path = src;
		cr.finalSize = dstPic.length();
		cr.originSize = srcPic.length();
		cr.originHeight = option.outHeight;
		cr.originWidth = option.outWidth;
		cr.finalHeight = scaledOption.outHeight;
		cr.finalWidth = scaledOption.outWidth;

		return cr;
	}

	static private class ThumbnailRequest
	{
		public enum MediaType
		{
			INVALID,
			PICTURE,
			PHOTO,
			SCREENSHOT,
			VIDEO
		}
		
		public MediaType type;
		public String path;
		public long size;

		public float width;
		public float height;
		public int quality;
		public Bitmap.CompressFormat format;

		public ThumbnailRequest()
		{
			// A new request starts as INVALID with JPEG output until the caller fills it in.
			type = MediaType.INVALID;
			format = Bitmap.CompressFormat.JPEG;
		}
	}

	static private class TaskQueue
	{
		/**
		 * Permits count the queued items; the queue itself is guarded by the lock.
		 */
		final Semaphore semaphore = new Semaphore(0);
		final Queue<ThumbnailRequest> queue = new LinkedList<>();
		final Lock lock = new ReentrantLock();
	}

	// Hands the request to a randomly chosen queue and wakes its worker.
	private void enqueue(ThumbnailRequest tskItem, TaskQueue[] queues)
	{
		// The index is 0..65534 modulo the array length, so the array must not be empty.
		TaskQueue tQueue = queues[(int)(Math.random() * 0xFFFF) % queues.length];
		try
		{
			tQueue.lock.lock();
			tQueue.queue.add(tskItem);
		}
		finally
		{
			tQueue.lock.unlock();
		}
		// One permit per queued item, released after the lock is dropped, so a worker that
		// acquires a permit finds an item waiting.
		tQueue.semaphore.release();
	}

	static private class ItemQueue
	{
		final Semaphore semaphore = new Semaphore(0);
		final Queue<GarbageFile> queue = new LinkedList<>();
		final Lock lock = new ReentrantLock();
	}

	static private class IconCache
	{
		public long size;
		public Drawable appIcon;
		public Drawable cacheIcon;
		public Drawable apkIcon;
		public Drawable documentIcon;
		public Drawable apkIcon2;
		public Drawable icon6;
		public Drawable cacheIcon2;
		public Drawable icon8;
		public Drawable icon9;
		public Drawable adIcon;
		public Drawable compressedIcon;
		public Drawable emptyIcon;
		public Drawable bigFileIcon;
		public Drawable checkIcon;

		public IconCache()
		{
			reset();
		}

		public void reset()
		{
			this.size = 0;
			this.appIcon = null;
			this.cacheIcon = null;
			this.apkIcon = null;
			this.documentIcon = null;
			this.apkIcon2 = null;
			this.icon6 = null;
			this.cacheIcon2 = null;
			this.icon8 = null;
			this.icon9 = null;
			this.adIcon = null;
			this.compressedIcon = null;
			this.emptyIcon = null;
			this.bigFileIcon = null;
			this.checkIcon = null;
		}
	}

	static private class FileIndex
	{
		public static class FileRecord implements Comparable 
        {
            public String path;
            public long size;
            public boolean isDirectory;

            @Override
            public int compareTo(Object o) 
            {
                // Comparing with null or another type throws, and since the comparison ignores
                // case, the set keeps only one record for paths differing only in case.
                if(o==null || !(o instanceof FileRecord))
                    throw new ClassCastException("FileRecord clone can't convert parameter src to current class");
                FileRecord file=(FileRecord)o;
                return this.path.compareToIgnoreCase(file.path);
            }
        }
        
		public long totalSize;
		public TreeSet<FileRecord> files;

		public FileIndex()
		{
			files = new TreeSet<>();
		}

		/**
		 * Only the total is cleared; the file set is kept.
		 */
		public void reset()
		{
			totalSize = 0;
		}
	}

	static private class ScanStats
	{
		public static class AppInfo
		{
			public String packageName;
			public int count;
			public String label;
			public String label2;
			public Drawable icon;
		}

		public long totalFiles;
		public long totalSize;
		public long apkBytes;

		public long photoCount;
		public long videoCount;
		public long doneSizeB;
		public long adSize;
		public long compressedCount;
		public long documentCount;
		public long bigFileCount;
		public long otherSize;

		public TreeMap<String, AppInfo> entries = new TreeMap<>();


		public void reset()
		{
			entries.clear();
			totalFiles = 0;
			totalSize = 0;
			apkBytes = 0;
			photoCount = 0;
			videoCount = 0;
			doneSizeB = 0;
			adSize = 0;
			compressedCount = 0;
			documentCount = 0;
			bigFileCount = 0;
			otherSize = 0;
		}
	}

	static private class ScanTask
	{
		public ScanTask()
		{
			state = new AtomicInteger(0);
			lock = new ReentrantLock();
			available = new Semaphore(0);
			stats = new StatsHolder();
		}
		
		public BaseParam scanner;
		public FileSystem engine;
		public StatsHolder stats;
		public BaseResult result;
		public int attempts;

		public AtomicInteger state;
		public Lock lock;
		public Semaphore available;
	}

	public static class StatsHolder
	{
		public ResultBuffer holder = new ResultBuffer();

	}

	public static class CategoryItems
	{
		public TreeMap<CommonUtils.GarbageType, CleanResult.CategoryStat> entries = new TreeMap<>();
	}
}

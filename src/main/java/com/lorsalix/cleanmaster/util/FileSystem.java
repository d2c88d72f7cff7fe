/*
 * Runs a storage cleaning engine for Android external storage. prepare builds four pieces of
 * shared state, each behind its own read-write lock and built only while its marker is 0: a rule
 * table read from an encrypted binary cache or else from a bundled SQLite asset, the installed
 * package list, decoded category icons, and a shallow index of storage paths. startTask runs each
 * SCAN or CLEAN request on its own thread under a numeric id. A scan spreads a directory walk over
 * a pool of walker threads that feed classifier threads, which group garbage into a ScanResult; a
 * clean walks that ScanResult, deleting or recompressing the entries listeners accept. Task state
 * moves among 0 (created), 1 (running), 2 (paused) and 3 (stopped) through pauseTask, resumeTask
 * and cancelTask, and work loops check it between items, while registered ScanCallback listeners
 * hear every begin, item, path, progress, check and end.
 */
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
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.stat.StatStore;
import com.lorsalix.cleanmaster.util.garbage.GarbageGroup;
import com.lorsalix.cleanmaster.param.ScanParam;
import com.lorsalix.cleanmaster.result.ScanResult;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.ucc.R;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import com.lorsalix.cleanmaster.util.CommonUtils.GarbageType;
import com.lorsalix.cleanmaster.util.garbage.AppGarbage;
import java.util.ArrayList;
import android.util.Pair;
import com.lorsalix.cleanmaster.util.media.VideoProbe;
import java.util.concurrent.TimeUnit;
import android.content.pm.IPackageDataObserver;
import com.lorsalix.cleanmaster.util.media.VideoCompressor;
import com.lorsalix.cleanmaster.param.CleanParam;
import java.util.Map.Entry;
import com.lorsalix.cleanmaster.PrefsManager;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import java.util.List;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Each shared structure below has its own ReentrantReadWriteLock. Notification methods copy the
 * listener map under the read lock and call listeners only after releasing it. Prepare rebuilds
 * rules, stats and the file index under their write locks while scans read them under read locks.
 */
public class FileSystem
{
	/**
	 * Outcome of one compressImage call: the path passed in, byte sizes before and after, and
	 * pixel sizes before and after. compressImage returns null instead of an instance whenever a
	 * step fails, so a returned instance has every field filled.
	 */
	private static class CompressResult
	{
		public String path;
		public long originSize;
		public long finalSize;
		public int originWidth;
		public int originHeight;
		public int finalWidth;
		public int finalHeight;

		/**
		 * Marks every numeric field with -1 and clears the path. compressImage calls this and then
		 * overwrites every field.
		 */
		public void reset()
		{
			path = null;
			originSize = -1;
			finalSize = -1;
			originWidth = -1;
			originHeight = -1;
			finalWidth = -1;
			finalHeight = -1;
		}
	}

	/**
	 * Set at the end of load and cleared by release. isInitialized reports it, and load refuses to
	 * run while it is true.
	 */
	private boolean loaded;
	/**
	 * Set by start and cleared at the end of stop. start throws while it is set and stop throws
	 * while it is clear; the task methods do not read it.
	 */
	private boolean started;
	/**
	 * Set by init. When true, nothing on disk is replaced or deleted: compressImage throws away
	 * its output, clean counts files as removed without deleting them, videos keep their source,
	 * and app caches are not trimmed. End-of-task stage text carries the elapsed time, and
	 * runClean writes its result to last_clean.txt.
	 */
	private boolean debugMode;

	/**
	 * Guards callbacks. addListener and removeListener take the write lock; every notify method
	 * and applyRules take the read lock only long enough to copy the values.
	 */
	private ReadWriteLock callbackLock = new ReentrantReadWriteLock();
	/**
	 * Listeners keyed by hashCode, so two distinct listeners with equal hash codes cannot both be
	 * registered, and calls go out in ascending hash order.
	 */
	private TreeMap<Integer, ScanCallback> callbacks = new TreeMap<>();

	/** 扫描统计读写锁。 */
	private ReadWriteLock statsLock = new ReentrantReadWriteLock();
	/** 扫描统计信息。 */
	private ScanStats stats = new ScanStats();

	/**
	 * Taken for writing by prepare's file walk for the whole walk, and for reading by scan walkers
	 * when they look up progress.
	 */
	private ReadWriteLock fileIndexLock = new ReentrantReadWriteLock();
	/**
	 * Shallow index of storage paths that gives the scan its progress total.
	 */
	private FileIndex fileIndex = new FileIndex();

	/** 扫描规则读写锁。 */
	private ReadWriteLock rulesLock = new ReentrantReadWriteLock();
	/** 垃圾扫描规则配置。 */
	// 扫描设置
	private ScanConfig rules = new ScanConfig();

	/**
	 * Write-locked by prepare while it decodes the icons.
	 */
	private ReadWriteLock iconLock = new ReentrantReadWriteLock();
	/** 图标缓存。 */
	private IconCache iconCache = new IconCache();

	/**
	 * Guards tasks: createTask and task-thread cleanup write, while getTask and stop read.
	 */
	private ReadWriteLock taskLock = new ReentrantReadWriteLock();
	/**
	 * Live tasks by id. A task is inserted before its thread starts and removed by that thread
	 * after its run returns, so getTask finds nothing for a finished id, and pauseTask and
	 * getTaskState throw for it.
	 */
	private TreeMap<Integer, ScanTask> tasks = new TreeMap<>();
	/**
	 * Source of task ids. getAndIncrement hands out 0, 1, 2 and so on, never reusing one.
	 */
	private AtomicInteger taskIdCounter = new AtomicInteger();

	/**
	 * Guards threads. startTask holds the write lock while it starts and registers a thread, so
	 * the thread's own removal at its end cannot run before it is added.
	 */
	private ReadWriteLock threadLock = new ReentrantReadWriteLock();
	/**
	 * Scan and clean threads that have not yet finished. isBusy reports whether it is non-empty,
	 * and stop joins a copy of it.
	 */
	private TreeSet<PriorityThread> threads = new TreeSet<>();

	// 历史记录
	private ReadWriteLock historyLock = new ReentrantReadWriteLock();
	// 各分类的清理历史统计
	private CleanSummary history = new CleanSummary();

	/** 上下文（用于读取资源）。 */
	private Context context;
	/**
	 * Running totals of time and call counts for each prepare step, kept for the engine's whole
	 * life.
	 */
	private PrepareStats prepareStats = new PrepareStats();
	private boolean initialized;
	private ReadWriteLock thumbnailLock = new ReentrantReadWriteLock();
	private ReadWriteLock devicesLock = new ReentrantReadWriteLock();
	private ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Stores the context only; nothing is read from disk here. load, start and prepare are
	 * separate calls, and the context is later used for resources, the package manager, the
	 * content resolver and media-scanner broadcasts.
	 */
	public FileSystem(Context context)
	{
		if (context == null)
		{
			throw new InvalidParameterException("CleanMaster.Engine's construct a engine object with a null android context");
		}
		this.context = context;
	}

	// Deducts the reserved share configured for the media category from the size.
	private long applyReserve(CommonUtils.GarbageType type, long size)
	{
		// A ratio of 10 deducts a tenth, so 1000 becomes 900; types not listed pass through
		// unchanged.
		if (type == CommonUtils.GarbageType.PICTURE)
			size -= size / rules.photoCompressRatio;
		else if (type == CommonUtils.GarbageType.PICTURE_PHOTO)
			size -= size / rules.photoCompressRatio;
		else if (type == CommonUtils.GarbageType.PICTURE_SCREENSHOT)
			size -= size / rules.screenshotCompressRatio;
		else if (type == CommonUtils.GarbageType.VIDEO)
			size -= size / rules.videoCompressRatio;
		// The subtraction mixes long and float, and the compound assignment narrows back to long,
		// cutting off any fraction. With the default photo ratio 6.0, size 1000 loses 166.67 and
		// becomes 833.
		return size;
	}

	// Recompresses a picture and, unless in debug mode, replaces the source with the result
	// and asks the media scanner to pick up the change.
	private CompressResult compressImage(String src, float widthScale, float heightScale, int quality, Bitmap.CompressFormat format)
	{
		// Only the two formats that have an extension mapped below are accepted; any other format
		// returns null before touching the disk. The clean worker always passes JPEG.
		if (format != Bitmap.CompressFormat.JPEG && format != Bitmap.CompressFormat.PNG)
		{
			return null;
		}

		// The last dot is where the temporary and final names are spliced, so a path with no dot
		// is rejected.
		int lastDot = src.lastIndexOf('.');
		if (lastDot < 0)
		{
			return null;
		}

		File srcPic = new File(src);
		// A missing source returns null without creating anything.
		if (!srcPic.exists())
		{
			return null;
		}
		// Both sizes are read before the files are moved, renamed or deleted below.
		long originSize = srcPic.length();

		// The compressed bitmap is written beside the source under an added suffix. A leftover
		// file of that name is removed first, and if it cannot be removed the call gives up.
		File dstPic = new File(src + ".imgcompress");
		if (dstPic.exists() && !dstPic.delete())
		{
			return null;
		}

		BitmapFactory.Options option = new BitmapFactory.Options();
		// First pass decodes only the header. The decoder leaves outWidth and outHeight at -1 when
		// it cannot read the file as an image, which is the test just below.
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, option);
		if (option.outHeight == -1 || option.outWidth == -1)
		{
			return null;
		}

		BitmapFactory.Options scaledOption = new BitmapFactory.Options();
		// The decoder does not read these preset sizes. A full decode overwrites outWidth and
		// outHeight with the size of the bitmap it produced, so finalWidth and finalHeight end up
		// reporting the subsampled bitmap. The decoder also rounds inSampleSize down to a power of
		// two.
		scaledOption.outHeight = (int)(option.outHeight * heightScale);
		scaledOption.outWidth = (int)(option.outWidth * widthScale);
		// Subsampling follows the stronger shrink factor, e.g. widthScale 0.5 and heightScale 0.25
		// give max(2, 4) = 4.
		scaledOption.inSampleSize = (int)Math.max(1f / heightScale, 1f / widthScale);
		scaledOption.inJustDecodeBounds = false;
		// Full decode, subsampled by the factor above. A photo request uses scale 0.5, giving
		// factor 2, so a 4000 by 3000 photo decodes to 2000 by 1500; scale 1.0 decodes at full
		// size. Null means the file could not be decoded.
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

		// Quality runs from 0 to 100 and matters for JPEG; PNG output is lossless and ignores it.
		boolean compressed = img.compress(format, quality, fs);
		// A failed close counts as a failed compression, since buffered bytes may not have reached
		// the file. The partial output is then deleted below.
		try
		{
			fs.close();
		}
		catch(Exception e)
		{
			compressed = false;
		}
		// Measured after the stream is closed, so it is the complete output, and before any
		// delete, so debug mode still reports the compressed size.
		long finalSize = dstPic.length();
		if (!compressed)
		{
			if (!dstPic.delete())
			{
				Log.e("CleanMaster.Exception", "Can't delete compressed file");
			}
			return null;
		}

		// Debug mode measures and discards: the source is left untouched and no broadcast is sent,
		// but a full result is still returned.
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
				// The source is moved aside rather than deleted, so it can be restored if the
				// final rename fails. For '/d/a.jpg' the temporary name is '/d/a_imgsrctemp.jpg',
				// and a stale temporary of that name is removed first.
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

			// The final name keeps the base name and takes the extension of the output format.
			// Compressing 'a.png' to JPEG produces 'a.jpg', while 'a.jpg' keeps its name. The
			// switch has no default because the check at the top admits only these two formats.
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
				// When the name is unchanged the source has already been moved away, so this only
				// finds a file when the extension changes, e.g. an existing 'a.jpg' beside
				// 'a.png'. That file is deleted before the rename.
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
				// Rollback: the moved-aside source goes back to its original name and the
				// compressed copy is dropped, so the source path holds the original file again
				// when both steps succeed.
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

			// The original is deleted only after the compressed file is in place under its final
			// name. If this delete fails, the original lingers under the temporary name and only a
			// log line marks it.
			if (!tempSrcPic.delete())
			{
				Log.e("CleanMaster.Exception", "Can't delete temp source picture!");
			}

			Uri uri = Uri.fromFile(newPic);
			// The media-scanner broadcast asks the system to index the new file.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			context.sendBroadcast(intent);

			// When the extension changed, the old path is scanned too, so the media index notices
			// that the original file is gone.
			if (newPicName.compareTo(src) != 0)
			{
				uri = Uri.fromFile(srcPic);
				intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				context.sendBroadcast(intent);
			}
		}

		// path reports src, the name passed in, even when the picture now lives under a name with
		// a different extension.
		CompressResult cr = new CompressResult();
		cr.reset();
		cr.path = src;
		cr.finalSize = finalSize;
		cr.originSize = originSize;
		cr.originHeight = option.outHeight;
		cr.originWidth = option.outWidth;
		cr.finalHeight = scaledOption.outHeight;
		cr.finalWidth = scaledOption.outWidth;

		return cr;
	}

	/**
	 * One picture or video handed from the clean loop to a clean worker thread. width and height
	 * are scale factors applied to each side, not pixel counts, and quality is the 0 to 100
	 * compression quality.
	 */
	static private class ThumbnailRequest
	{
		/**
		 * INVALID is the constructor default. The clean loop only creates PICTURE requests. The
		 * worker compresses PICTURE, PHOTO and SCREENSHOT alike, logs VIDEO as unsupported, and
		 * takes any other type off the queue without work.
		 */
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
		/**
		 * The original byte size, which goes to analytics when compression fails.
		 */
		public long size;

		public float width;
		public float height;
		public int quality;
		/**
		 * The worker passes JPEG to compressImage without reading this field.
		 */
		public Bitmap.CompressFormat format;

		public ThumbnailRequest()
		{
			type = MediaType.INVALID;
			format = Bitmap.CompressFormat.JPEG;
		}
	}

	/**
	 * Queue feeding one clean worker. signal holds one permit per queued request plus the one
	 * final permit from wakeWorkersToEnd, and items is only touched under lock.
	 */
	static private class TaskQueue
	{
		final Semaphore signal = new Semaphore(0);
		final Queue<ThumbnailRequest> items = new LinkedList<>();
		final Lock lock = new ReentrantLock();
	}

	// Hands the request to a randomly chosen queue and wakes its worker.
	private void enqueue(ThumbnailRequest request, TaskQueue[] queues)
	{
		// Picks a queue at random. Math.random() times 0xFFFF lies in [0, 65535), and the cast
		// then modulo spread it over the queues: with three queues, 40000.7 casts to 40000, and
		// 40000 % 3 picks queue 1.
		TaskQueue tQueue = queues[(int)(Math.random() * 0xFFFF) % queues.length];
		try
		{
			tQueue.lock.lock();
			tQueue.items.add(request);
		}
		finally
		{
			tQueue.lock.unlock();
		}
		// Released after the add and after the lock is dropped, so the worker that takes this
		// permit finds the request in the queue.
		tQueue.signal.release();
	}

	// One extra permit per queue, with nothing enqueued, makes each worker poll null and exit once
	// its earlier requests are done.
	private static void wakeWorkersToEnd(TaskQueue[] queues)
	{
		for (TaskQueue queue : queues)
		{
			// Permits and items are counted together. A worker with n requests still queued takes
			// n + 1 permits, handles all n, and only then polls null and ends.
			queue.signal.release();
		}
	}

	/**
	 * Queue feeding one scan dispatch thread. It uses the same permit-per-item scheme as
	 * TaskQueue, and runScan adds one extra permit per queue to end the thread.
	 */
	static private class ItemQueue
	{
		final Semaphore signal = new Semaphore(0);
		final Queue<GarbageFile> items = new LinkedList<>();
		final Lock lock = new ReentrantLock();
	}

	/**
	 * Category icons decoded once by prepare. preparedTime 0 means not loaded yet; until then
	 * every icon is null, and classify passes that null on as the file's icon.
	 */
	static private class IconCache
	{
		public long preparedTime;
		public Drawable adIcon;
		public Drawable installedApkIcon;
		public Drawable notInstalledApkIcon;
		public Drawable pictureIcon;
		public Drawable photoIcon;
		public Drawable screenshotIcon;
		public Drawable uninstallRemainIcon;
		public Drawable videoIcon;
		public Drawable musicIcon;
		public Drawable gifIcon;
		public Drawable compressedIcon;
		public Drawable documentIcon;
		public Drawable bigFileIcon;
		public Drawable defaultIcon;

		public IconCache()
		{
			reset();
		}

		public void reset()
		{
			this.preparedTime = 0;
			this.adIcon = null;
			this.installedApkIcon = null;
			this.notInstalledApkIcon = null;
			this.pictureIcon = null;
			this.photoIcon = null;
			this.screenshotIcon = null;
			this.uninstallRemainIcon = null;
			this.videoIcon = null;
			this.musicIcon = null;
			this.gifIcon = null;
			this.compressedIcon = null;
			this.documentIcon = null;
			this.bigFileIcon = null;
			this.defaultIcon = null;
		}
	}

	/**
	 * Shallow index of storage built by prepare, recording paths down to three levels below the
	 * external root. Scan walkers count how many indexed paths they pass and report that as
	 * TotalItemCount against the index size.
	 */
	static private class FileIndex
	{
		/**
		 * Ordered by path ignoring case, so a TreeSet of these holds at most one record for paths
		 * that differ only in case.
		 */
		public static class FileRecord implements Comparable 
        {
            public String path;
            public long size;
            public boolean isDirectory;

            @Override
            public int compareTo(Object o) 
            {
                // Comparing with null or with another type throws ClassCastException rather than
                // returning an order.
                if(o==null || !(o instanceof FileRecord))
                    throw new ClassCastException("FileRecord clone can't convert parameter src to current class");
                FileRecord file=(FileRecord)o;
                return this.path.compareToIgnoreCase(file.path);
            }
        }
        
		public long preparedTime;
		public TreeSet<FileRecord> files;

		public FileIndex()
		{
			files = new TreeSet<>();
		}

		/**
		 * Only the marker is zeroed; files keeps its records. A later walk adds into the same set,
		 * and TreeSet.add keeps an existing equal record, so a path already present keeps its old
		 * size.
		 */
		public void reset()
		{
			preparedTime = 0;
		}
	}

	/**
	 * Installed packages read by prepare's device step, keyed by lower-case package name. Scans
	 * look up packages here to tell installed apps from uninstalled ones and to borrow app icons.
	 */
	static private class ScanStats
	{
		/**
		 * Details of one installed package; icon is the application icon that related garbage
		 * entries borrow.
		 */
		public static class AppInfo
		{
			public String packageName;
			public int versionCode;
			public String label;
			public String versionName;
			public Drawable icon;
		}

		public long preparedTime;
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

		/**
		 * Keyed by lower-case package name, so lookups here need lower-case keys; getStats lowers
		 * its argument, and rule package names are lowered when loaded.
		 */
		public TreeMap<String, AppInfo> entries = new TreeMap<>();


		/**
		 * Clearing entries and zeroing preparedTime makes the next prepare reload the package
		 * list.
		 */
		public void reset()
		{
			entries.clear();
			preparedTime = 0;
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

	/**
	 * Per-task record shared by the caller's thread and the task's threads. param and result are
	 * assigned on the task thread at the start of its run, after startTask has returned the id.
	 */
	static private class ScanTask
	{
		public ScanTask()
		{
			state = new AtomicInteger(0);
			lock = new ReentrantLock();
			available = new Semaphore(0);
			stats = new StatsHolder();
		}
		
		public BaseParam param;
		public FileSystem engine;
		public StatsHolder stats;
		public BaseResult result;
		public int taskId;

		/**
		 * 0 until acquireTask claims the task and sets 1. pauseTask sets 2, resumeTask sets 1 and
		 * cancelTask sets 3; work loops read it through acquireTask and awaitTask.
		 */
		public AtomicInteger state;
		/**
		 * Held by pauseTask, resumeTask, cancelTask and getTaskState around their state access.
		 * The work loops read state without it.
		 */
		public Lock lock;
		/**
		 * Starts with no permits. resumeTask releases one, and a thread blocked in acquireTask or
		 * awaitTask while the state is 2 takes it.
		 */
		public Semaphore available;
	}

	/**
	 * Wrapper holding the task's callback timing counters.
	 */
	public static class StatsHolder
	{
		public ResultBuffer holder = new ResultBuffer();

	}

	/**
	 * Cleaned file count and byte total per garbage category, summed over every clean run.
	 * loadHistory and saveHistory move it to and from preferences.
	 */
	public static class CleanSummary
	{
		public TreeMap<CommonUtils.GarbageType, CleanResult.CategoryStat> categoryStats = new TreeMap<>();
	}

	/**
	 * Count of scanned paths found in the file index, shared by all walker threads of one scan.
	 */
	private static class Counter
	{
		AtomicLong counter = new AtomicLong();
	}

	// Runs one scan task: app caches, system thumbnails, then the file walk with its dispatch threads.
	private void runScan( ScanTask task )
	{
		try
		{
			// This item notification goes out before acquireTask, so listeners get one onScanItem
			// call even for a task that is already stopped.
			notifyProgress( task );
			// startTask routes only SCAN actions here, and the cast expects the param to be a
			// ScanParam.
			ScanParam that = ( ScanParam )task.param;
			
			// Returning here skips the finally below, so no analytics are recorded and
			// notifyFinished is not called.
			if( 3 == acquireTask( task ) )
			{
				return;
			}
			
			try
			{
				// These flags keep rules and the file index if already prepared, always reload the
				// installed package list, and wait for prepare to finish, so classification below
				// sees current packages. A failure is logged and the scan runs on with whatever
				// state exists.
				prepare( false, true, false, true );
			}
			catch( Exception ex )
			{
				Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( ex ) );
			}

			StatStore statStore = AppMain.getInstance().getAnalytics();
			
			try
			{
				statStore.record( "Engine.Scan" );
				notifyBegan( task );
				notifyProgress( task );
				// Both keyed totals start at 0 out of a placeholder maximum of 10000. Walkers
				// later report TotalItemCount against the file index size.
				notifyProgress( task, "TotalItemCount", 0, 10000 );
				notifyProgress( task, "TotalSize", 0, 10000 );
				notifyStage( task, context.getResources().getString( R.string.Engine_BeginScan ) );

				// Each package size query releases this once from its callback, whatever the
				// outcome. After the file walk, the scan takes as many permits as the number of
				// queries it issued.
				final Semaphore doneSignal = new Semaphore( 0 );
				int appCacheCount = 0;

				if( that.includeAppCache )
				{
					long timeCost = System.currentTimeMillis();
					
					PackageManager pm = context.getPackageManager();
	
					Method getPackageSizeInfoMethod;
					try
					{
						// getPackageSizeInfo is looked up by reflection. When it cannot be found,
						// the app cache step is skipped and the scan goes on.
						getPackageSizeInfoMethod = pm.getClass().getMethod( "getPackageSizeInfo", new Class[]{ String.class, IPackageStatsObserver.class } );
					}
					catch( Exception ex )
					{
						getPackageSizeInfoMethod = null;
						Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( ex ) );
					}
	
					if( getPackageSizeInfoMethod != null )
					{
						try
						{
							ScanStats stats = this.stats;
							
							try
							{
								// The stats read lock covers the loop, so prepare cannot replace
								// the package list while queries are issued. Callbacks may arrive
								// on other threads after it is released.
								statsLock.readLock().lock();
								
								for( Map.Entry<String, ScanStats.AppInfo> entry : stats.entries.entrySet() )
								{
									// Asynchronous: the observer runs later on another thread, so
									// it takes the result's write lock before touching the result.
									getPackageSizeInfoMethod.invoke( pm, entry.getValue().packageName, new IPackageStatsObserver.Stub()
									{
										@Override
										public void onGetStatsCompleted( PackageStats stats, boolean succeeded )
										{
											// Only successful queries reporting a nonzero cache
											// are added; the others just release doneSignal.
											if( succeeded && stats.cacheSize > 0 )
											{
												try
												{
													ScanResult	result = ( ScanResult )task.result;
													
													try
													{
														result.lock.writeLock().lock();

														// A package removed since prepare throws
														// NameNotFoundException here. It is logged and
														// skipped, and doneSignal is still released.
														ApplicationInfo appinfo = pm.getApplicationInfo( stats.packageName, 0 );
													
														if( ( appinfo.flags & ApplicationInfo.FLAG_SYSTEM ) == 0 )// 用户APP
														{
															GarbageFile garbageFile = new GarbageFile();
	
															garbageFile.name = stats.packageName;
															garbageFile.size = stats.cacheSize;
	
															// Each cache gets a fresh random key, so every app
															// becomes its own AppGarbage entry under APPCACHE,
															// with an empty display name and critical false. The
															// package name travels as the file name.
															addFile( task, result, CommonUtils.GarbageType.APPCACHE, UUID.randomUUID().toString(), "", false, garbageFile );
														}
													}
													finally
													{
														result.lock.writeLock().unlock();
													}
												}
												catch( PackageManager.NameNotFoundException ex )
												{
													Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( ex ) );
												}
											}
											
											doneSignal.release();
										}
									} );
	
									// Counted only after invoke returns, so a query that throws is
									// not waited for. The exception leaves the loop, and the catch
									// below logs it.
									appCacheCount++;
								}
							}
							finally
							{
								statsLock.readLock().unlock();
							}
						}
						catch( Exception ex )
						{
							Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( ex ) );
						}
	
					}
	
					Log.d( "CleanMaster.Workflow", "ScanAppCache:" + String.valueOf( System.currentTimeMillis() - timeCost ) + "(ms)" );
				}
				
				if( that.includeSystemThumbnail )
				{
					long timeCost = System.currentTimeMillis();
					{
						String[] proj = { MediaStore.Files.FileColumns.DATA };
						// Asks the media provider for the DATA path of every image thumbnail on
						// external storage; a null cursor skips the step.
						Cursor cursor = MediaStore.Images.Thumbnails.query( context.getContentResolver(), MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, proj );
						if( cursor != null )
						{
							// A sorted set both removes duplicate directories and orders them for
							// the nesting pass below.
							TreeSet<String> dirs = new TreeSet<String>();
		
							for( ; cursor.moveToNext(); )
							{
								String path = cursor.getString( 0 );
								if( path != null && !path.isEmpty() )
								{
									int index;
									if( ( index = path.lastIndexOf( '/' ) ) != -1 )
									{
										// Keeps the parent directory, e.g.
										// "/sdcard/DCIM/.thumbnails/1.jpg" becomes
										// "/sdcard/DCIM/.thumbnails". Paths no longer than
										// rootPathLength are dropped; the rest keep their case, as
										// the walk below opens them.
										path = path.substring( 0, index );
										if( path.length() > CommonUtils.rootPathLength )
											dirs.add( path );
									}
								}
							}
		
							cursor.close();
		
							// Sorted order puts a directory ahead of those nested under it.
							// Entries starting with the last kept directory are removed so that
							// subtree is scanned once.
							Iterator<String> iter = dirs.iterator();
							String lastDir = "";
							while( iter.hasNext() )
							{
								String dir = iter.next();
								if( dir.isEmpty() )
									continue;
								if( lastDir.isEmpty() )
								{
									lastDir = dir;
									continue;
								}
								if( dir.startsWith( lastDir ) )// del sub dir
									iter.remove();
								else
									lastDir = dir;
							}
		
							ScanResult result = ( ScanResult )task.result;
		
							// Each remaining directory is walked recursively, and every regular
							// file under it is added as a thumbnail.
							for( String dir : dirs )
								scanThumbnailDir( task, new File( dir ), result );
						}
					}
					Log.d( "CleanMaster.Workflow", "ScanThumbnail:" + String.valueOf( System.currentTimeMillis() - timeCost ) + "(ms)" );
				}

				// The external storage root. The walk starts here; thumbnails and app caches above
				// were gathered separately.
				File fileRoot = Environment.getExternalStorageDirectory();
				if( fileRoot == null )
					throw new RuntimeException( "CleanMaster.Engine.execute can't open SDCARD root dir" );

				// One item queue per dispatch thread; walkers put each visited path on a random
				// queue.
				ItemQueue[] itemQueues = new ItemQueue[that.threadCount];

				// Takes queued files, classifies them by their group and adds the garbage ones to the result.
				class ScanDispatchThread extends PriorityThread
				{
					private ItemQueue queue = null;

					public ScanDispatchThread( ItemQueue queue )
					{
						super( "ScanDispatchThread" );
						this.queue = queue;
					}

					@Override
					public void run()
					{
						// Read inside run from the task rather than captured, which gives the same
						// objects runScan uses.
						ScanParam that = ( ScanParam )task.param;
						ScanResult result = ( ScanResult )task.result;

						FileGroup currentGroup = null;
						String currentPath = "";
						for( ;; )
						{
							try
							{
								// Blocks until a walker has queued an item or runScan has released
								// the final permit.
								queue.signal.acquire();

								GarbageFile file = null;
								try
								{
									queue.lock.lock();

									// Each permit matches one item, except the final one.
									if( !queue.items.isEmpty() )
										file = queue.items.poll();
								}
								finally
								{
									queue.lock.unlock();
								}

								// an empty queue after a release means the walk is done
								if( file == null )
									break;

								FileGroup fileGroup = null;
								// The group of the previous file is reused without locking while
								// names keep starting with the previous file's name, unless it is no
								// garbage (as a folder always is). Only a miss looks up the shared map.
								if( currentGroup == null || currentGroup.category == CommonUtils.GarbageType.NOTGARBAGE || !file.name.startsWith( currentPath ) )
								{
									try
									{
										result.lock.writeLock().lock();

										// floor finds the greatest stored name not after this one,
										// and its group is reused only if that name is a prefix.
										// Example: with '/sdcard/x/a.log' stored,
										// '/sdcard/x/a.log.1' floors to it and takes its group.
										String key = result.nodes.navigableKeySet().floor( file.name );
										if( key != null && file.name.startsWith( key ) )
											fileGroup = result.nodes.get( key );
									}
									finally
									{
										result.lock.writeLock().unlock();
									}
								}
								else
									fileGroup = currentGroup;

								if( fileGroup == null )
								{
									// A miss classifies from scratch. Only garbage groups are
									// stored, so a non-garbage file never short-cuts a later
									// lookup.
									FileGroup newFileGroup = new FileGroup();
									classify( that, file, newFileGroup );

									try
									{
										result.lock.writeLock().lock();

										if( newFileGroup.category != CommonUtils.GarbageType.NOTGARBAGE )
											result.nodes.put( file.name, newFileGroup );
									}
									finally
									{
										result.lock.writeLock().unlock();
									}

									fileGroup = newFileGroup;
								}

								currentGroup = fileGroup;
								currentPath = file.name;

								if( fileGroup.category != CommonUtils.GarbageType.NOTGARBAGE )
								{
									try
									{
										result.lock.writeLock().lock();

										// The group's icon is copied onto the file before addFile
										// stores a copy of it.
										file.icon = fileGroup.icon;

										addFile( task, result, fileGroup.category, fileGroup.path, fileGroup.summary, fileGroup.selected, file );
									}
									finally
									{
										result.lock.writeLock().unlock();
									}
								}
								else
								{
									try
									{
										result.lock.writeLock().lock();

										// Non-garbage files only raise the total file count.
										result.fileCount++;
									}
									finally
									{
										result.lock.writeLock().unlock();
									}
								}
							}
							catch( Exception ex )
							{
								Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( ex ) );
							}
							finally
							{
								// Checked after every item, success or not. It blocks while the
								// task is paused, and it ends this thread once the task is
								// stopped, even with items still queued.
								if( 3 == awaitTask( task ) )
									break;
							}
						}

						Log.d( "CleanMaster.Workflow", "ScanDispatchThreadComplete!" );
					}
				}

				// Queues are built before any thread starts, so each thread receives its own
				// queue.
				for( int i = 0; i < itemQueues.length; i++ )
					itemQueues[i] = new ItemQueue();

				ScanDispatchThread[] dispatchThreads = new ScanDispatchThread[that.threadCount];
				for( int i = 0; i < dispatchThreads.length; i++ )
					dispatchThreads[i] = new ScanDispatchThread( itemQueues[i] );

				for( int i = 0; i < dispatchThreads.length; i++ )
					dispatchThreads[i].start();

				long timeCost = System.currentTimeMillis();
				// Blocks until the walker pool has gone idle; only then are dispatchers told to
				// end.
				scanFiles( fileRoot, task, itemQueues, true, new Counter() );

				Log.d( "CleanMaster.Workflow", "ScanFiles:" + String.valueOf( System.currentTimeMillis() - timeCost ) + "(ms)" );

				// release
				for( int i = 0; i < itemQueues.length; i++ )
					itemQueues[i].signal.release();

				// Joining ensures every queued file has been classified and added before the scan
				// reports completion.
				for( ScanDispatchThread thread : dispatchThreads )
				{
					try
					{
						thread.join();
					}
					catch( Exception ex )
					{
						Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( ex ) );
					}
				}

				// Waits for the size-query callbacks issued earlier, one permit each, so APPCACHE
				// entries are in the result before onScanDone. This blocks until every issued
				// query has called back.
				if( 0 != appCacheCount )
				{
					for( int i = 0; i < appCacheCount; i++ )
					{
						try
						{
							doneSignal.acquire();
						}
						catch( Exception ex )
						{
							Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( ex ) );
						}
					}
				}
				
				// Stage and done notifications are sent only when the scan body completes; an
				// exception skips them and goes to the finally below.
				String stage = context.getResources().getString( R.string.Engine_EndScan );
				if( debugMode )
					stage += "(TimeCost:" + String.valueOf( System.currentTimeMillis() - task.stats.holder.startTime ) + "ms)";
				notifyStage( task, stage );
				notifyFinished( task );
			}
			finally
			{
				// Analytics run even when the scan threw. notifyFinished sits in the inner finally
				// so it still runs if recording fails.
				try
				{
					// analytics
					ScanResult result = ( ScanResult )task.result;
					// Per-category totals are recorded under keys built from the garbage type
					// name.
					for( Map.Entry<CommonUtils.GarbageType, GarbageGroup> entry : result.categoryMap.entrySet() )
					{
						if( entry == null )
							continue;

						GarbageGroup group = entry.getValue();
						if( group == null )
							continue;

						statStore.record( "Engine.Scan.GarbageGroup." + group.type.toString() + ".FileCount", group.fileCount );
						statStore.record( "Engine.Scan.GarbageGroup." + group.type.toString() + ".Size", group.size );
						statStore.record( "Engine.Scan.GarbageGroup." + group.type.toString() + ".ExpectCleanSize", group.expectCleanSize );
					}

					// Elapsed time since notifyBegan set startTime.
					statStore.record( "Engine.Scan.Time", System.currentTimeMillis() - task.stats.holder.startTime );
					statStore.record( "Engine.Scan.Result.FileCount", result.fileCount );
					statStore.record( "Engine.Scan.Result.CleanFileCount", result.cleanFileCount );
					statStore.record( "Engine.Scan.Result.Size", result.size );
					statStore.record( "Engine.Scan.Result.ExpectCleanSize", result.expectCleanSize );
					statStore.record( "Engine.Scan.Complete" );
				}
				finally
				{
					notifyFinished( task, false );
				}
			}
		}
		catch( Throwable ex )
		{
			// Checked exceptions from the scan, such as those from reflection, leave the thread
			// wrapped in a RuntimeException.
			throw rethrowUnchecked( ex );
		}
	}

	// Hands a caught throwable on unchanged when unchecked, or wrapped in a RuntimeException.
	private static RuntimeException rethrowUnchecked( Throwable ex )
	{
		// Error subclasses are thrown as they are. Returning the exception lets a caller write
		// throw rethrowUnchecked(ex), so no return is needed after the call.
		if( ex instanceof Error )
			throw ( Error )ex;
		return ex instanceof RuntimeException ? ( RuntimeException )ex : new RuntimeException( ex );
	}

    /**
     * Files one garbage item into the result's three-level tree: category by type, then AppGarbage
     * by key, then a copy of the file by name. Each new node is appended to res.pending and
     * announced with onScanItem, and the totals of result, category and app grow together. Every
     * caller holds res.lock's write lock. key picks the entry within the category, and name only
     * labels an entry when it is created.
     */
    private void addFile(ScanTask task, ScanResult res, GarbageType type, String key, String name, boolean critical, GarbageFile file) {

        GarbageGroup    category    = res.categoryMap.get(type);

        if(category==null){

            category                = new GarbageGroup();
            category.type           = type;
            res.categoryMap.put(type,category);
            res.pending.add(new BaseResult.Wrapper(category));
            notifyProgress(task);
        }

        // For ad and cache rules the key is the rule's name, for residue the package name, for
        // picture and extension groups the file's own root-relative path, and for thumbnails one
        // fixed localized string, so all thumbnails share a single entry.
        AppGarbage   app             = category.items.get(key);

        if(app==null){

            app                     = new AppGarbage();
            app.group               = category;
            app.key                 = key;
            app.showName            = name;
            category.items.put(app.key, app);
            res.pending.add(new BaseResult.Wrapper(app));
            notifyProgress(task);
        }

        file.owner = app;

        // critical only moves from false to true. Once any file of the entry is critical, the flag
        // stays set.
        if(critical)
            app.critical                = critical;

        res.size                += file.size;
        res.fileCount           += 1;
        res.cleanFileCount      += 1;

        category.size           += file.size;
        category.fileCount      += 1;

        app.size                += file.size;
        app.fileCount           += 1;

        // Media that are recompressed rather than deleted count only the share applyReserve
        // returns. With the default photo ratio 6.0, a 6,000,000-byte photo adds 5,000,000 to the
        // expected cleanup, while size grows by the full 6,000,000.
        if(category.type == GarbageType.PICTURE       || category.type == GarbageType.PICTURE_PHOTO
        || category.type == GarbageType.PICTURE_SCREENSHOT || category.type == GarbageType.VIDEO){

            long    expectCleanSizePreRes   = applyReserve(category.type, file.size);

            res.expectCleanSize             += expectCleanSizePreRes;
            category.expectCleanSize        += expectCleanSizePreRes;
            app.expectCleanSize             += expectCleanSizePreRes;
        }else{
            res.expectCleanSize             += file.size;
            category.expectCleanSize        += file.size;
            app.expectCleanSize             += file.size;
        }

        try {
            // A copy is stored and announced, keyed by the lower-case path, so the caller's object
            // is not shared with the result; a failure to copy is logged.
            GarbageFile copy = file.copy();
            app.items.put(file.name, copy);

            res.pending.add(new BaseResult.Wrapper(copy));
            notifyProgress(task);

        } catch (Exception except) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(except));
        }

        // Stage text goes out for every added file, after the pending notifications.
        notifyStage(task, context.getResources().getString(R.string.Engine_AnalyzeFile) + file.url);

        // Logs once every 100 garbage files.
        if(res.cleanFileCount % 100 == 0) {
            Log.d("CleanMaster.Workflow", "GarbageFileCount:" + String.valueOf(res.cleanFileCount)
                + " GarbageFileSize:" + CommonUtils.formatSize(res.expectCleanSize, true));
        }
    }

    /**
     * Adds every regular file under dir, at any depth, to the THUMBNAIL category, all under one
     * entry keyed by the localized thumbnail string. A path that does not exist adds nothing, and
     * an unreadable directory is logged and skipped.
     */
    private void scanThumbnailDir(ScanTask task, File dir, ScanResult res) {

        if (dir.exists()) {
            if (dir.isDirectory()) {

                File    files[] = dir.listFiles();

                if (files != null) {
                    for (File e : files) {
                        scanThumbnailDir(task, e, res);
                    }
                } else {
                    Log.e("CleanMaster.Exception", "Can't scan files when scan thumbnails, Path=" + dir.getAbsolutePath());
                }
            } else {

                GarbageFile thumbnail     = new GarbageFile();

                thumbnail.size            = dir.length();
                thumbnail.url             = dir.getAbsolutePath();
                // The lower-case url is the file's name, matching the naming the walkers use.
                thumbnail.name            = thumbnail.url.toLowerCase();

                notifyStage(task, context.getResources().getString(R.string.Engine_ScanFile) + thumbnail.url);

                try {
                    // The write lock is taken per file, so other writers such as app-cache
                    // callbacks can run between files.
                    res.lock.writeLock().lock();
                    addFile(task,res, CommonUtils.GarbageType.THUMBNAIL, context.getResources().getString(R.string.Engine_Thumbnail), "", false, thumbnail);
                }finally {
                    res.lock.writeLock().unlock();
                }
            }
        }
    }

    /**
     * Sends a path or status line to each listener's onScanPath with the external root cut out,
     * and counts the call and its time in the textNotify counters. replaceAll reads the root as a
     * regular expression and removes every occurrence.
     */
    private void notifyStage(ScanTask task, String url){

        if(url.contains(CommonUtils.externalRoot))
            url = url.replaceAll(CommonUtils.externalRoot,"");

        long        ts  = System.currentTimeMillis();
        ArrayList<ScanCallback> list = new ArrayList<>();

        try{
            callbackLock.readLock().lock();

            for(Map.Entry<Integer, ScanCallback> entry: callbacks.entrySet()){
                list.add(entry.getValue());
            }

        }finally{
            callbackLock.readLock().unlock();
        }

        for(int i=0;i<list.size();i++) {
            list.get(i).onScanPath(this, task.taskId, task.param, url);
        }

        task.stats.holder.textNotifyCount    += 1;
        task.stats.holder.textNotifyTime     += System.currentTimeMillis()-ts;
    }

    /**
     * Sends one named progress value and its maximum, such as TotalItemCount or TotalSize, to each
     * listener's onScanProgress and adds to the progress counters.
     */
    private void notifyProgress(ScanTask task, String key, long value, long maximum){

        long        t1  = System.currentTimeMillis();
        ArrayList<ScanCallback> list = new ArrayList<>();

        try{
            callbackLock.readLock().lock();

            for(Map.Entry<Integer, ScanCallback> entry: callbacks.entrySet()){
                list.add(entry.getValue());
            }

        }finally{
            callbackLock.readLock().unlock();
        }

        for(int i=0;i<list.size();i++) {
            list.get(i).onScanProgress(this, task.taskId, task.param, key, value, maximum);
        }

        task.stats.holder.progressCount  += 1;
        task.stats.holder.progressTime   += System.currentTimeMillis()-t1;
    }

    /**
     * Sends onScanEnded with the canceled flag after tracking an Ended or Canceled event.
     * cancelTask calls it with true on the caller's thread. A task thread that got past
     * acquireTask calls it with false from its finally block.
     */
    private void notifyFinished(ScanTask task, boolean canceled){

        if(canceled) {
            // The event name carries the param's action type.
            AppMain.getInstance().getAnalytics().track("Engine.Canceled." + task.param.type.toString());
        } else {
            AppMain.getInstance().getAnalytics().track("Engine.Ended." + task.param.type.toString());
        }

        long        ts  = System.currentTimeMillis();
        ArrayList<ScanCallback> list = new ArrayList<>();

        try{
            callbackLock.readLock().lock();

            for(Map.Entry<Integer, ScanCallback> entry: callbacks.entrySet()){
                list.add(entry.getValue());
            }

        }finally{
            callbackLock.readLock().unlock();
        }

        for(int i=0;i<list.size();i++) {
            list.get(i).onScanEnded(this, task.taskId, task.param, canceled);
        }

        task.stats.holder.endCount   += 1;
        task.stats.holder.endTime    += System.currentTimeMillis()-ts;

        Log.d("CleanMaster.Perf", task.stats.holder.toString());
    }

    /** 文件分组，即文件分类后的结果。 */
    public static class FileGroup {
        /** 文件分类。 */
        public CommonUtils.GarbageType category = CommonUtils.GarbageType.NOTGARBAGE;
        // 详细说明请看classify方法
        public String path = "";
        /** 文件摘要。 */
        public String summary = "";
        /** 文件图标。 */
        public Drawable icon = null;
        /** 是否默认选中。 */
        public boolean selected = false;
    }

    /**
     * 根据文件信息和扫描规则分类文件，并写入 FileGroup 的 category/path/summary/icon/selected。
     */
    private void classify(ScanParam param, GarbageFile file, FileGroup fileGroup) {
        // 只处理路径长于公共根路径的非目录文件
        if (file.name.length() > CommonUtils.rootPathLength && !file.isDir) {
            // file.name was already lower-cased by the walker, so this root-relative path compares
            // directly with the lower-cased rule keys.
            String path = file.name.substring(CommonUtils.rootPathLength); // 去掉公共根路径
            String extension = CommonUtils.getFileExtension(path).toLowerCase(); // 获取文件扩展名，并且统一用小写

            // Default icon first; a matching rule below may replace it.
            fileGroup.icon = iconCache.defaultIcon;
            try {
                // The read lock spans the whole classification and is released once in the
                // finally. Branches that must read stats drop it and take it again before
                // continuing, which keeps the finally's single unlock balanced.
                rulesLock.readLock().lock();
                String prefix; // 共用变量

                // 规则表中以 "REGEXP:" 开头的键是正则规则，位于 "REGEXP:" 与 ceilingKey 的结果之间；其余键是路径前缀规则

                //region 白名单规则
                if (param.includeWhiteListTest && !rules.whitelistRules.isEmpty()) {
                    // Regex keys carry the 'REGEXP:' prefix, so they sit together in the sorted
                    // map, and ceilingKey on the upper bound finds where that run ends. When no
                    // key sorts at or after the bound, it returns null and the regex loop is not
                    // run.
                    String regexpEnd = rules.whitelistRules.ceilingKey(CommonUtils.regexpUpperBound);
                    // The order check keeps subMap's from-key at or before its to-key, which
                    // TreeMap requires.
                    if (regexpEnd != null && "REGEXP:".compareTo(regexpEnd) <= 0) {
                        for (String regexp : rules.whitelistRules.subMap("REGEXP:", true, regexpEnd, false).navigableKeySet())
                            if (CommonUtils.matchesPathPattern(path, regexp)) {
                                // 命中白名单，文件不是垃圾
                                fileGroup.category = CommonUtils.GarbageType.NOTGARBAGE;
                                return;
                            }
                    }
                    // 向下取整，查找作为该路径前缀的表项
                    prefix = rules.whitelistRules.navigableKeySet().floor(path);
                    if (prefix != null && path.startsWith(prefix)) {
                        // 命中白名单，文件不是垃圾
                        fileGroup.category = CommonUtils.GarbageType.NOTGARBAGE;
                        return;
                    }
                }
                //endregion

                //region 广告规则
                if (param.includeAd && !rules.adRules.isEmpty()) {
                    String regexpEnd = rules.adRules.ceilingKey(CommonUtils.regexpUpperBound);
                    if (regexpEnd != null && "REGEXP:".compareTo(regexpEnd) <= 0) {
                        for (String regexp : rules.adRules.subMap("REGEXP:", true, regexpEnd, false).navigableKeySet())
                            if (CommonUtils.matchesPathPattern(path, regexp)) {
                                // The matched regex key itself fetches the rule. Its name becomes
                                // both the entry key and the summary, so all files of one rule
                                // share an entry.
                                ScanConfig.AdRule adData = rules.adRules.get(regexp);
                                fileGroup.path = adData.name;
                                fileGroup.summary = adData.name;
                                fileGroup.category = CommonUtils.GarbageType.AD;
                                fileGroup.selected = adData.critical;
                                // 用第一个关联应用的图标作为文件图标
                                if (!adData.appIds.isEmpty()) {
                                    // appInfoRules is keyed by numeric id. Only the first listed
                                    // app supplies the icon, and only if that package is
                                    // installed.
                                    ScanConfig.AppInfoRule userAppInfo = rules.appInfoRules.get(adData.appIds.get(0).intValue());
                                    if (userAppInfo != null) {
                                        ScanStats.AppInfo appInfo = stats.entries.get(userAppInfo.packageName);
                                        if (appInfo != null) fileGroup.icon = appInfo.icon;
                                    }
                                }
                                return;
                            }
                    }
                    prefix = rules.adRules.navigableKeySet().floor(path);
                    if (prefix != null && path.startsWith(prefix)) {
                        ScanConfig.AdRule adData = rules.adRules.get(prefix);
                        fileGroup.path = adData.name;
                        fileGroup.summary = adData.name;
                        fileGroup.category = CommonUtils.GarbageType.AD;
                        fileGroup.selected = adData.critical;
                        if (!adData.appIds.isEmpty()) {
                            ScanConfig.AppInfoRule userAppInfo = rules.appInfoRules.get(adData.appIds.get(0).intValue());
                            if (userAppInfo != null) {
                                ScanStats.AppInfo info = stats.entries.get(userAppInfo.packageName);
                                if (info != null) fileGroup.icon = info.icon;
                            }
                        }
                        return;
                    }
                }
                //endregion

                //region 卸载残留规则
                if (param.includeUninstalledRemain && !rules.remainRules.isEmpty()) {
                    // Holds the key of the matched rule, regex or prefix; empty means no rule
                    // matched.
                    String regexp = "";
                    String regexpEnd = rules.remainRules.ceilingKey(CommonUtils.regexpUpperBound);
                    if (regexpEnd != null && "REGEXP:".compareTo(regexpEnd) <= 0)
                        for (String val : rules.remainRules.subMap("REGEXP:", true, regexpEnd, false).navigableKeySet())
                            if (CommonUtils.matchesPathPattern(path, val)) {
                                regexp = val;
                                break;
                            }
                    // 前缀规则优先于正则规则
                    prefix = rules.remainRules.navigableKeySet().floor(path);
                    if (prefix != null && path.startsWith(prefix)) regexp = prefix;

                    if (!regexp.isEmpty()) {
                        ArrayList<Pair<String, String>> apps = new ArrayList<>();

                        // 收集规则关联的应用
                        ScanConfig.DataRule adData = rules.remainRules.get(regexp);
                        if (adData != null) {
                            for (Integer appId : adData.appIds) {
                                ScanConfig.AppInfoRule userAppInfo = rules.appInfoRules.get(appId);
                                if (userAppInfo != null) apps.add(new Pair<>(userAppInfo.packageName, userAppInfo.label));
                            }
                        }
                        // The rules lock is let go before the stats lock is taken, so this thread
                        // never holds both at once. It is taken again before rules are read
                        // further.
                        rulesLock.readLock().unlock();

                        // 查询关联的应用中是否有已存在的
                        boolean foundRelated = false;
                        try {
                            statsLock.readLock().lock();
                            for (int i = 0; i < apps.size(); i++) {
                                ScanStats.AppInfo userAppInfo = stats.entries.get(apps.get(i).first);
                                if (userAppInfo != null) {
                                    foundRelated = true;
                                    break;
                                }
                            }
                        } finally {
                            statsLock.readLock().unlock();
                        }

                        rulesLock.readLock().lock();

                        // 关联的应用都不存在时才算卸载残留
                        if (!foundRelated && !apps.isEmpty()) {
                            Pair<String, String> info = apps.get(0);
                            // The first listed app's package name becomes the entry key, and its
                            // label the summary.
                            fileGroup.path = info.first;
                            fileGroup.summary = info.second;
                            fileGroup.category = CommonUtils.GarbageType.UNINSTALL_REMAIN;
                            fileGroup.selected = adData.critical;

                            ScanStats.AppInfo userAppInfo = stats.entries.get(fileGroup.path);
                            if (userAppInfo != null) fileGroup.icon = userAppInfo.icon;
                            return;
                        }
                    }
                }
                //endregion

                //region 缓存垃圾规则
                if (param.includeCache && !rules.cacheRules.isEmpty()) {
                    String regexpEnd = rules.cacheRules.ceilingKey(CommonUtils.regexpUpperBound);
                    if (regexpEnd != null && "REGEXP:".compareTo(regexpEnd) <= 0) {
                        for (String regexp : rules.cacheRules.subMap("REGEXP:", true, regexpEnd, false).navigableKeySet())
                            if (CommonUtils.matchesPathPattern(path, regexp)) {
                                ScanConfig.CacheRule cacheData = rules.cacheRules.get(regexp);
                                fileGroup.path = cacheData.name;
                                fileGroup.summary = cacheData.name;
                                fileGroup.category = CommonUtils.GarbageType.CACHE;
                                fileGroup.selected = cacheData.critical;
                                // 用第一个关联应用的图标作为文件图标
                                if (!cacheData.appIds.isEmpty()) {
                                    ScanConfig.AppInfoRule appRule = rules.appInfoRules.get(cacheData.appIds.get(0).intValue());
                                    if (appRule != null) {
                                        ScanStats.AppInfo appInfo = stats.entries.get(appRule.packageName);
                                        if (appInfo != null) fileGroup.icon = appInfo.icon;
                                    }
                                }
                                return;
                            }
                    }
                    prefix = rules.cacheRules.navigableKeySet().floor(path);
                    if (prefix != null && path.startsWith(prefix)) {
                        ScanConfig.CacheRule cacheData = rules.cacheRules.get(prefix);
                        fileGroup.path = cacheData.name;
                        fileGroup.summary = cacheData.name;
                        fileGroup.category = CommonUtils.GarbageType.CACHE;
                        fileGroup.selected = cacheData.critical;
                        // 用第一个关联应用的图标作为文件图标
                        if (!cacheData.appIds.isEmpty()) {
                            ScanConfig.AppInfoRule appRule = rules.appInfoRules.get(cacheData.appIds.get(0).intValue());
                            if (appRule != null) {
                                ScanStats.AppInfo appInfo = stats.entries.get(appRule.packageName);
                                if (appInfo != null) fileGroup.icon = appInfo.icon;
                            }
                        }
                        return;
                    }
                }
                //endregion

                //region 安装包
                if (extension.equals("apk")) {
                    try {
                        // Reads the package name, version and icon from the archive. An
                        // IOException marks the file as broken below.
                        final CommonUtils.ApkInfo apkInfo = CommonUtils.getApkInfo(context, file.url);

                        // 查询统计信息前先释放规则锁
                        rulesLock.readLock().unlock();

                        ScanStats.AppInfo userAppInfo = null;
                        try {
                            statsLock.readLock().lock();
                            userAppInfo = stats.entries.get(apkInfo.packageName);
                        } finally {
                            statsLock.readLock().unlock();
                        }

                        // Taken back before rules are read again, so the finally releases a lock
                        // this thread holds.
                        rulesLock.readLock().lock();

                        // 安装包对应的应用已经安装
                        if (param.includeInstalledApk && userAppInfo != null) {
                            fileGroup.path = path;
                            fileGroup.summary = apkInfo.versionName;
                            fileGroup.category = CommonUtils.GarbageType.INSTALLED_APK;
                            fileGroup.icon = apkInfo.icon;
                            return;
                        }

                        // 安装包对应的应用未安装
                        if (param.includeNotInstalledApk && userAppInfo == null) {
                            fileGroup.path = path;
                            fileGroup.summary = apkInfo.versionName;
                            fileGroup.category = CommonUtils.GarbageType.NOTINSTALLED_APK;
                            fileGroup.icon = apkInfo.icon;
                            return;
                        }
                    } catch (IOException e) {
                        // 读取失败时当作损坏的安装包
                        fileGroup.path = path;
                        // A broken archive is always reported as NOTINSTALLED_APK, even when
                        // includeNotInstalledApk is off.
                        fileGroup.summary = context.getResources().getString(R.string.Engine_BrokenPackageFile);
                        fileGroup.category = CommonUtils.GarbageType.NOTINSTALLED_APK;
                        return;
                    } catch (Exception e) {
                        // Other failures are logged, and the file continues to the extension
                        // checks.
                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                    }
                }
                //endregion

                //region 按扩展名和大小分类，均未命中则不是垃圾
                // 图片文件
                if (param.includePicture && rules.pictureExtensions.contains(extension)) {
                    // getPictureType takes the rules read lock again, which a thread already
                    // holding the read lock can do.
                    CommonUtils.PictureType pictureType = getPictureType(file.url);
                    if (pictureType == CommonUtils.PictureType.PHOTO) {
                        // A photo must also have JPEG content and a screenshot PNG content; a
                        // keyword match alone is not enough.
                        if (ImageTypes.isJpeg(file.url)) {
                            fileGroup.path = path;
                            fileGroup.summary = path;
                            fileGroup.category = CommonUtils.GarbageType.PICTURE_PHOTO;
                            fileGroup.icon = iconCache.photoIcon;
                            return;
                        }
                    } else if (pictureType == CommonUtils.PictureType.SCREENSHOT) {
                        if (ImageTypes.isPng(file.url)) {
                            fileGroup.path = path;
                            fileGroup.summary = path;
                            fileGroup.category = CommonUtils.GarbageType.PICTURE_SCREENSHOT;
                            fileGroup.icon = iconCache.screenshotIcon;
                            return;
                        }
                    }
                    // Any file with a picture extension stops here. When it is not collected, the
                    // category is left as the caller passed it, which is NOTGARBAGE for a new
                    // FileGroup. This is why a gif listed in pictureExtensions never reaches the
                    // gif check while includePicture is on.
                    return;
                }

                // 视频
                if (param.includeVideo && rules.videoExtensions.contains(extension)) {
                    // The probe must succeed on the file's contents. A file with a video extension
                    // that fails it is not garbage, and the remaining checks are skipped.
                    VideoProbe.VideoInfo videoInfo = new VideoProbe.VideoInfo();
                    videoInfo.reset();

                    if (VideoProbe.probe(file.url, videoInfo)) {
                        // 找到合法视频
                        fileGroup.path = path;
                        fileGroup.summary = path;
                        fileGroup.category = CommonUtils.GarbageType.VIDEO;
                        fileGroup.icon = iconCache.videoIcon;
                        fileGroup.selected = false;
                        return;
                    }
                    fileGroup.category = CommonUtils.GarbageType.NOTGARBAGE;
                    return;
                }

                // 音乐
                if (param.includeMusic && rules.musicExtensions.contains(extension)) {
                    fileGroup.path = path;
                    fileGroup.summary = path;
                    fileGroup.category = CommonUtils.GarbageType.MUSIC;
                    fileGroup.icon = iconCache.musicIcon;
                    fileGroup.selected = true;
                    return;
                }

                // GIF动画
                if (param.includeGif && extension.compareTo("gif") == 0) {
                    fileGroup.path = path;
                    fileGroup.summary = path;
                    fileGroup.category = CommonUtils.GarbageType.GIF;
                    fileGroup.icon = iconCache.gifIcon;
                    fileGroup.selected = true;
                    return;
                }

                // 压缩文件
                if (param.includeCompressed && rules.compressedExtensions.contains(extension)) {
                    fileGroup.path = path;
                    fileGroup.summary = path;
                    fileGroup.category = CommonUtils.GarbageType.COMPRESSED;
                    fileGroup.icon = iconCache.compressedIcon;
                    fileGroup.selected = true;
                    return;
                }

                // 文档文件
                if (param.includeDocument && rules.documentExtensions.contains(extension)) {
                    fileGroup.path = path;
                    fileGroup.summary = path;
                    fileGroup.category = CommonUtils.GarbageType.DOCUMENT;
                    fileGroup.icon = iconCache.documentIcon;
                    fileGroup.selected = true;
                    return;
                }

                // 大文件：大于10M的文件
                if (param.includeBigFile && file.size > 10 * 1024 * 1024) {
                    fileGroup.path = path;
                    fileGroup.summary = context.getResources().getString(R.string.Engine_BigFile);
                    fileGroup.category = CommonUtils.GarbageType.BIGFILE;
                    fileGroup.icon = iconCache.bigFileIcon;
                    fileGroup.selected = true;
                    return;
                }

                // Nothing matched, so the file is not garbage.
                fileGroup.category = CommonUtils.GarbageType.NOTGARBAGE;
                //endregion
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                // Any exception in the rule checks classifies the file as not garbage.
                fileGroup.category = CommonUtils.GarbageType.NOTGARBAGE;
            } finally {
                rulesLock.readLock().unlock();
            }
        }
        // 目录或过短的路径都不是垃圾
        else
            fileGroup.category = CommonUtils.GarbageType.NOTGARBAGE;
    }

    /**
     * Walks the tree below path with twice as many walker threads as dispatchers, each walker
     * owning a queue of (file, inRoot) pairs. A walker reports progress, filters directories near
     * the root by rules.flagNames, and queues a GarbageFile onto a random dispatch queue. It then
     * spreads a directory's children over random walkers. The call blocks until every walker has
     * gone idle and ended.
     */
    private void scanFiles(File path, ScanTask task, ItemQueue[] queues, boolean isInRoot, Counter counter) {
        // Items queued to any worker and not yet walked, children dispatched included.
        final AtomicInteger pending = new AtomicInteger();
        // Thread for recurse tree.
        class ScanFileThread extends PriorityThread {
            /**
             * The whole pool, shared so a walker can hand children to any walker, itself included.
             */
            public ScanFileThread[] threads;
            public Semaphore signal = new Semaphore(0);
            public Lock lock = new ReentrantLock();
            /**
             * Pending work for this walker. The Boolean says whether the flagNames filter still
             * applies to directories at that level.
             */
            public Queue<Pair<File, Boolean>> files = new LinkedList<>();

            public ScanFileThread() {
                super("ScanFileThread");
            }

            @Override
            public void run() {
                // Each pass handles one (file, inRoot) pair taken from this walker's own queue.
                while (true) {
                    try {
                        // A worker ends once a whole second passes with no item released to it
                        // and no item pending anywhere in the pool, or the task is stopped.
                        // This idle timeout is the only way the pool stops normally, and the join
                        // loop below waits for it.
                        if (!signal.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                            // Idle, but other walkers still hold pending items: keep waiting,
                            // since children may still be dispatched here.
                            if (pending.get() > 0 && awaitTask(task) != 3) {
                                continue;
                            }
                            break;
                        }

                        // Extract work items
                        Pair<File, Boolean> scanItem = null;

                        try {
                            lock.lock();
                            if (!files.isEmpty()) {
                                scanItem = files.poll();
                            }
                        } finally {
                            lock.unlock();
                        }

                        // A permit with nothing queued ends this walker.
                        if (scanItem == null) {
                            break;
                        }

                        File file = scanItem.first;
                        boolean inRoot = scanItem.second;
                        String path = file.getAbsolutePath();

                        // Report progress
                        if (path.length() > CommonUtils.rootPathLength) {
                            // Progress counts visited paths that appear in the file index and
                            // reports them against the index size. Visiting 500 of 2000 indexed
                            // paths gives TotalItemCount 500 with maximum 2000.
                            long indexedCount = 0;

                            try {
                                // Check if found file
                                fileIndexLock.readLock().lock();
                                indexedCount = fileIndex.files.size();
                                FileIndex.FileRecord target = new FileIndex.FileRecord();
                                target.path = path;
                                // Search covered tree nodes.
                                FileIndex.FileRecord container = fileIndex.files.floor(target);
                                // floor gives the record at or before this path ignoring case.
                                // Only an exact match counts, so paths below the index depth add
                                // nothing.
                                if (container != null) {
                                    // Zero means the same path, ignoring case
                                    int comparison = container.path.compareToIgnoreCase(target.path);
                                    if (comparison == 0) {
                                        counter.counter.incrementAndGet();
                                    }
                                }
                            } finally {
                                fileIndexLock.readLock().unlock();
                            }

                            // Sent for every visited path that passes the length check, which
                            // means many callbacks on large trees.
                            notifyProgress(task, "TotalItemCount", counter.counter.get(), indexedCount);
                        }

                        // Asked once; the answer decides filtering, size and whether children are
                        // listed.
                        boolean isDir = file.isDirectory();

                        // Directories get a trailing slash, so their names line up with rule keys
                        // and flagNames entries that end in one.
                        if (isDir && !path.endsWith("/")) {
                            path += "/";
                        }

                        // Report current scanning stage
                        notifyStage(task, context.getResources().getString(R.string.Engine_ScanFile) + path);

                        // Filter this by rules
                        try {
                            rulesLock.readLock().lock();

                            // The filter applies only to directories still marked inRoot, using
                            // the root-relative lower-case path compared with its nearest
                            // neighbours in flagNames. Example: with 'tencent/micromsg/' in
                            // flagNames, 'tencent/' is a prefix of its ceiling, so endCond holds
                            // and it is walked. When 'tencent/micromsg/' itself is reached, the
                            // exact match clears inRoot for its children.
                            if (inRoot && isDir && path.length() > CommonUtils.rootPathLength) {
                                String key = path.substring(CommonUtils.rootPathLength).toLowerCase();
                                String beginKey = rules.flagNames.floor(key);
                                String endKey = rules.flagNames.ceiling(key);
                                boolean beginCond = false;
                                boolean endCond = false;

                                // Match begin key case
                                if (beginKey != null) {
                                    // Everything from '/|' on is cut off a key before comparing.
                                    int index = beginKey.indexOf("/|");
                                    if (index != -1) {
                                        beginKey = beginKey.substring(0, index);
                                    }

                                    // A key shorter than the rule is kept only if the rule extends
                                    // it, so ancestors of a ruled folder are walked. An exact
                                    // match keeps the folder and sets inRoot false, so its
                                    // children are not filtered again. A longer key is kept.
                                    if (key.length() < beginKey.length()) {
                                        beginCond = beginKey.startsWith(key);
                                    } else if (key.length() == beginKey.length() && key.compareTo(beginKey) == 0) {
                                        inRoot = false;
                                        beginCond = true;
                                    } else {
                                        beginCond = true;
                                    }
                                } else {
                                    beginCond = true;
                                }

                                // Match end key case
                                if (endKey != null) {
                                    int index = endKey.indexOf("/|");
                                    if (index != -1) {
                                        endKey = endKey.substring(0, index);
                                    }

                                    // The ceiling key gets the same three-way test as the floor
                                    // key.
                                    if (key.length() < endKey.length()) {
                                        endCond = endKey.startsWith(key);
                                    } else if (key.length() == endKey.length() && key.compareTo(endKey) == 0) {
                                        inRoot = false;
                                        endCond = true;
                                    } else {
                                        endCond = true;
                                    }
                                } else {
                                    endCond = true;
                                }

                                // Skip this file because it don't match by rules
                                if (!(beginCond || endCond)) {
                                    // continue skips the decrement at the end of the loop, so the
                                    // skipped item is taken out of the count here.
                                    pending.decrementAndGet();
                                    continue;
                                }
                            }
                        } finally {
                            rulesLock.readLock().unlock();
                        }

                        // That equal to random
                        int qIndex = (int) (Math.random() * 65535) % queues.length;
                        // A random dispatcher; classification does not depend on which one
                        // receives a file.
                        ItemQueue q = queues[qIndex];

                        // Build the scanned item
                        GarbageFile item = new GarbageFile();
                        item.url = path;
                        // The lower-case url is the name used as the group cache key and for rule
                        // matching.
                        item.name = item.url.toLowerCase();
                        item.isDir = isDir;

                        if (item.isDir) {
                            // Directories carry size 0, and classify treats them as not garbage.
                            item.size = 0;
                        } else {
                            // Files carry their byte length, which classify uses for the big-file
                            // test and addFile for totals.
                            item.size = file.length();
                        }

                        // depth holds the slash count of the URL below the root, the depth that is
                        // checked against rules.maxDepth (counted on root-relative rule paths).
                        item.depth = CommonUtils.countSlashes(item.url) - CommonUtils.countSlashes(CommonUtils.externalRoot);

                        // Add item to queue
                        try {
                            q.lock.lock();
                            q.items.add(item);
                        } finally {
                            q.lock.unlock();
                        }

                        // Alert queue has new item
                        q.signal.release();

                        // Break recurse if it reach max depth of rules
                        if (item.isDir && item.depth <= rules.maxDepth) {
                            // Directories deeper than rules.maxDepth are queued themselves, but
                            // their children are never listed. addPath raises maxDepth for deeper
                            // rule paths from its default of 4.
                            File[] children = file.listFiles();
                            if (children != null) {
                                // Dispatch sub-files to other threads
                                for (File child : children) {
                                    if (child != null) {
                                        // threads here is this walker's field, the pool array, not
                                        // the engine's set of task threads.
                                        int tIndex = (int) (Math.random() * 65535) % threads.length;

                                        if (threads[tIndex] != null) {
                                            ScanFileThread t = threads[tIndex];

                                            try {
                                                t.lock.lock();
                                                Pair<File, Boolean> pendingItem = new Pair<>(child,
                                                        inRoot);
                                                t.files.add(pendingItem);
                                            } finally {
                                                t.lock.unlock();
                                            }
                                            // Counted before the release, so pending never drops
                                            // below the work actually queued, and idle walkers
                                            // keep waiting.
                                            pending.incrementAndGet();
                                            t.signal.release();
                                        }

                                        // This task is stopped (state 3).
                                        if (awaitTask(task) == 3) {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                Log.e("CleanMaster.Exception", "Can't scan files for garbage, "
                                        + "Path=" + path);
                            }
                        }
                    } catch (InterruptedException ie) {
                        break;
                    } catch (Exception e) {
                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                    }
                    // The item taken above is walked.
                    pending.decrementAndGet();

                    // Task is stopped (state 3)
                    if (awaitTask(task) == 3) {
                        break;
                    }
                }
            }
        }

        ScanParam sp = (ScanParam) task.param;

        // The walker count is twice threadCount: threadCount 4 gives 8 walkers feeding 4
        // dispatchers.
        ScanFileThread[] threads = new ScanFileThread[sp.threadCount * 2];

        for (int i = 0; i < threads.length; i++) {
            threads[i] = new ScanFileThread();
        }

        // Every walker gets the pool array before any starts, so none can dispatch into an unset
        // slot.
        for (ScanFileThread t : threads) {
            t.threads = threads;
        }

        for (ScanFileThread t : threads) {
            t.start();
        }

        // That equal to random
        int tIndex = (int) (Math.random() * 65535) % threads.length;
        ScanFileThread t = threads[tIndex];

        try {
            t.lock.lock();
            // The root goes to one random walker, marked inRoot as the caller passes.
            Pair<File, Boolean> pendingItem = new Pair<>(path, isInRoot);
            t.files.add(pendingItem);
        } finally {
            t.lock.unlock();
        }

        // Alert queue has new item
        pending.incrementAndGet();
        t.signal.release();

        // Wait all thread finish
        for (ScanFileThread thread : threads) {
            // Each walker ends on its own after a second idle with nothing pending, so these joins
            // return once the whole tree is walked or the task is stopped.
            try {
                thread.join();
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * Apply rules of callback function to use-case
     *
     * @param item
     * @return true is matched rule
     */
    private boolean applyRules(ScanTask task, Object item) {
        // Asks each listener's onScanCheck whether the item, a group, an app entry or a file,
        // should be cleaned; the first true wins. With no listeners it returns false, so nothing
        // is cleaned.
        long tBegin = System.currentTimeMillis();

        ArrayList<ScanCallback> callbacks = new ArrayList<>();

        try {
            callbackLock.readLock().lock();
            for (Map.Entry<Integer, ScanCallback> entry : this.callbacks.entrySet()) {
                callbacks.add(entry.getValue());
            }
        } finally {
            callbackLock.readLock().unlock();
        }

        boolean matched=false;

        for (int i = 0; i < callbacks.size(); i++) {
            if (callbacks.get(i).onScanCheck(this, task.taskId, item)) {
                matched = true;
                break;
            }
        }

        // Every check, matched or not, counts in the dispatch counters.
        task.stats.holder.dispatchCount++;
        task.stats.holder.dispatchTime +=  System.currentTimeMillis() - tBegin;

        return matched;
    }

    /**
     * Cleans what listeners accept in a finished scan's result, in two passes. The first pass
     * counts files and bytes for progress. The second deletes files, recompresses pictures through
     * worker threads, compresses videos or trims app caches, taking cleaned entries out of the
     * ScanResult as it goes. Totals go into the CleanResult and, on exit, into the history and
     * analytics.
     */
    private void runClean(ScanTask task) {
        final CleanParam param = (CleanParam) task.param;
        final CleanResult result = (CleanResult) task.result;
        // The scan's own result is changed in place: cleaned files, entries and groups are removed
        // and its totals lowered, so afterwards it describes what is left.
        final ScanResult scanResult = param.scanResult;
        // State 3 means the task has been stopped
        int state = acquireTask(task);
        if(state == 3) {
            return;
        }
        Log.d("CleanMaster.Workflow", "Clean begin");
        try {
            AppMain.getInstance().getAnalytics().logEvent("Engine.Clean");
            notifyBegan(task);
            notifyProgress(task);
            notifyProgress(task, "TotalItemCount", 0, 10000);
            notifyProgress(task, "TotalSize", 0, 10000);
            long filesToClean = 0;
            long totalSize = 0;
            // The scan result's read lock is held for the whole clean and released in the finally
            // below.
            scanResult.lock.readLock().lock();
            try {
                notifyStage(task, context.getResources().getString(R.string.Engine_PrepareCleanProgress));
                long calculateProgressTimeStart = System.currentTimeMillis();
                {
                    Iterator<Entry<GarbageType, GarbageGroup>> iterator = scanResult.categoryMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        GarbageGroup group = iterator.next().getValue();
                        // An item counts only if its group, its app entry and the item itself each
                        // pass applyRules.
                        if (group != null && applyRules(task, group)) {
                            for (Entry<String, AppGarbage> appEntry : group.items.entrySet()) {
                                AppGarbage appGarbage = appEntry.getValue();
                                if (appGarbage != null && applyRules(task, appGarbage)) {
                                    Iterator<Entry<String, GarbageFile>> fileIterator = appGarbage.items.entrySet().iterator();
                                    while (fileIterator.hasNext()) {
                                        GarbageFile item = fileIterator.next().getValue();
                                        if (item != null && applyRules(task, item)) {
                                            filesToClean++;
                                            totalSize += item.size;
                                            // A stop during counting returns at once. The read
                                            // lock is released, the finally records history, and
                                            // no workers have been started yet.
                                            state = awaitTask(task);
                                            if (state == 3) {
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Log.d("CleanMaster.Workflow", "CalculateProgressInfo:" + String.valueOf(System.currentTimeMillis() - calculateProgressTimeStart) + "(ms)");

                // Real totals replace the placeholder 10000 before cleaning starts.
                notifyProgress(task, "TotalItemCount", 0, filesToClean);
                notifyProgress(task, "TotalSize", 0, totalSize);

                // Limits queued picture work. The loop acquires one permit after each enqueue, and
                // each worker releases one per request. With threadCount 2, the third picture is
                // enqueued and then blocks the loop until a request finishes, unless one already
                // has.
                final Semaphore semaphore = new Semaphore(param.threadCount);
                // One queue and one worker per thread count.
                final TaskQueue[] queues = new TaskQueue[param.threadCount];
                for (int t = 0; t < queues.length; ++t) {
                    queues[t] = new TaskQueue();
                }

                // Worker that takes picture requests from its own queue and recompresses them in
                // place. It ends on the first poll that finds the queue empty.
                class DispatchThread extends PriorityThread {
                    private TaskQueue queue;

                    public DispatchThread(TaskQueue queue) {
                        super("CleanDispatchThread");
                        this.queue = queue;
                    }
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                // Blocks until a request or the final wake-up permit arrives.
                                queue.signal.acquire();
                                ThumbnailRequest request = null;
                                try {
                                    queue.lock.lock();
                                    if (!queue.items.isEmpty()) {
                                        request = queue.items.poll();
                                    }
                                } finally {
                                    queue.lock.unlock();
                                }
                                // An empty queue after a permit is the end signal from
                                // wakeWorkersToEnd.
                                if (request == null)
                                    break;
                                // All picture kinds go through compressImage as JPEG with the
                                // request's scale and quality; the outcome only goes to analytics
                                // and the log.
                                if (request.type == ThumbnailRequest.MediaType.PICTURE
                                        || request.type == ThumbnailRequest.MediaType.SCREENSHOT
                                        || request.type == ThumbnailRequest.MediaType.PHOTO) {
                                    final CompressResult compressResult = compressImage(request.path,
                                            request.width, request.height, request.quality, Bitmap.CompressFormat.JPEG);
                                    if (compressResult == null) {
                                        AppMain.getInstance().getAnalytics().logValue("Engine.CompressImage.Failed", request.size);
                                        Log.e("CleanMaster.Exception", "Optimize picture failed!" + request.path);
                                    } else {
                                        AppMain.getInstance().getAnalytics().logValue("Engine.CompressImage", compressResult.finalSize);
                                    }
                                } else if (request.type == ThumbnailRequest.MediaType.VIDEO) {
                                    Log.e("CleanMaster.Exception", "Can't compress video, because not implement");
                                }
                                // Released after each handled request, letting the clean loop
                                // enqueue the next picture.
                                semaphore.release();
                            } catch (Exception e) {
                                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                            }
                        }
                        Log.d("CleanMaster.Workflow", "CleanDispatchThreadComplete!");
                    }
                }

                DispatchThread[] threads = new DispatchThread[param.threadCount];
                for (int t = 0; t < threads.length; ++t) {
                    threads[t] = new DispatchThread(queues[t]);
                    threads[t].start();
                }

                notifyStage(task, context.getResources().getString(R.string.Engine_BeginCleanup));
                long cleanedSize = 0;
                long filesCleaned = 0;
                // Ensures the system-wide cache trim runs at most once per clean.
                boolean cleanedAppCache = false;
                Iterator<Entry<GarbageType, GarbageGroup>> iterator = scanResult.categoryMap
                        .entrySet().iterator();
                // Second pass over categories. Groups that listeners reject stay in the scan
                // result and are logged as a cancelled clean for that type.
                while (iterator.hasNext()) {
                    GarbageGroup group = iterator.next().getValue();
                    if (group != null) {
                        if (!applyRules(task, group)){
                            AppMain.getInstance().getAnalytics().logEvent("Engine.CancelClean." + group.type.toString());
                            continue;
                        }
                        AppMain.getInstance().getAnalytics().logEvent("Engine.Clean." + group.type.toString());
                        Log.d("CleanMaster.Workflow", "Clean Garbage Group : " + group.type.toString());
                        long cleanBeginTimeStart = System.currentTimeMillis();
                        if (group.type == GarbageType.APPCACHE) {
                            notifyStage(task, context.getResources().getString(R.string.Engine_CleanupAppCacheBegin));
                            if (!cleanedAppCache) {
                                cleanedAppCache = true;
                                long cleanAppCacheTimeStart = System.currentTimeMillis();
                                PackageManager pm = context.getPackageManager();
                                try {
                                    // Skipped in debug mode; the group is still counted as
                                    // cleaned.
                                    if (!debugMode) {
                                        // Hidden system API that trims app caches to free the requested space
                                        Method method = pm.getClass().getMethod(
                                                "freeStorageAndNotify", long.class,
                                                IPackageDataObserver.class);
                                        // The requested amount is the total storage size, asking
                                        // the system to free as much as it can, and the observer
                                        // ignores the outcome. If the call throws, the catch logs
                                        // it and the group stays in the scan result uncounted.
                                        method.invoke(pm, CommonUtils.getTotalStorage(),
                                                new IPackageDataObserver.Stub() {
                                                    @Override
                                                    public void onRemoveCompleted(String packageName, boolean succeeded) {
                                                    }
                                                });
                                    }
                                    // The whole APPCACHE group counts as one cleaned file carrying
                                    // its expected size, however many app entries it holds.
                                    long skipped = group.expectCleanSize;
                                    long skipCount = group.fileCount;
                                    long cleanedCount = 1;
                                    scanResult.expectCleanSize -= skipped;
                                    scanResult.cleanFileCount -= skipCount;
                                    result.cleanedSize += skipped;
                                    result.cleanedFileCount += cleanedCount;
                                    result.accumulate(group.type, skipped, cleanedCount);
                                    // Removes the group from the scan result's categoryMap.
                                    iterator.remove();
                                    result.pending.add(new BaseResult.Wrapper(group));
                                    notifyProgress(task);
                                } catch (Exception e) {
                                    Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                                }
                                // Checked once after the trim. A stop wakes the workers to end and
                                // returns without waiting for them.
                                state = awaitTask(task);
                                if (state == 3) {
                                    // The workers are woken to end, as after the cleanup loop.
                                    wakeWorkersToEnd(queues);
                                    return;
                                }
                                Log.d("CleanMaster.Workflow", "CleanAppCache:" + String.valueOf(System.currentTimeMillis() - cleanAppCacheTimeStart) + "(ms)");
                            }
                            notifyStage(task, context.getResources().getString(R.string.Engine_CleanupAppCacheEnd));
                        } else if (group.type == GarbageType.THUMBNAIL) {
                            notifyStage(task, context.getResources().getString(R.string.Engine_CleanupThumbnailBegin));
                            long cleanStartTime = System.currentTimeMillis();
                            Iterator<Entry<String, AppGarbage>> appIterator = group.items
                                    .entrySet().iterator();
                            while (appIterator.hasNext()) {
                                AppGarbage garbage = appIterator.next().getValue();
                                // Like the other groups, an app entry that fails the rules stays.
                                if (garbage == null || !applyRules(task, garbage)) {
                                    continue;
                                }
                                Iterator<Entry<String, GarbageFile>> fileIterator = garbage.items.entrySet().iterator();
                                while (fileIterator.hasNext()) {
                                    GarbageFile item = fileIterator.next().getValue();
                                    if (item != null && applyRules(task, item)) {
                                        notifyStage(task, context.getResources().getString(R.string.Engine_CleanupFile) + item.url);
                                        // Thumbnail files are deleted by item.url, like the
                                        // other groups below.
                                        File itemFile = new File(item.url);
                                        // In debug mode the file is treated as deleted without
                                        // touching it. A failed delete changes no totals, and the
                                        // file stays listed in its app entry.
                                        if (debugMode || itemFile.delete()) {
                                            long skipped = item.size;
                                            long skipCount = 1;
                                            garbage.expectCleanSize -= skipped;
                                            garbage.fileCount -= skipCount;
                                            group.expectCleanSize -= skipped;
                                            group.fileCount -= skipCount;
                                            scanResult.expectCleanSize -= skipped;
                                            scanResult.cleanFileCount -= skipCount;
                                            result.cleanedSize += skipped;
                                            result.cleanedFileCount += skipCount;
                                            result.accumulate(group.type, skipped, skipCount);
                                            fileIterator.remove();
                                            result.pending.add(new BaseResult.Wrapper(item));
                                            notifyProgress(task);
                                        }
                                        state = awaitTask(task);
                                        if (state == 3) {
                                            wakeWorkersToEnd(queues);
                                            return;
                                        }
                                    }
                                }
                                // The app entry is removed once its files are processed, together
                                // with any file that failed to delete or that listeners rejected.
                                appIterator.remove();
                                result.pending.add(new BaseResult.Wrapper(garbage));
                                notifyProgress(task);
                            }
                            Log.d("CleanMaster.Workflow", "CleanThumbnail:" + String.valueOf(System.currentTimeMillis() - cleanStartTime) + "(ms)");
                            // The whole thumbnail group leaves the scan result at the end,
                            // including app entries that listeners rejected above.
                            iterator.remove();
                            result.pending.add(new BaseResult.Wrapper(group));
                            notifyProgress(task);
                            notifyStage(task, context.getResources().getString(R.string.Engine_CleanupThumbnailEnd));
                        } else {
                            Iterator<Entry<String, AppGarbage>> appIterator = group.items
                                    .entrySet().iterator();
                            while (appIterator.hasNext()) {
                                AppGarbage garbage = appIterator.next().getValue();
                                if (garbage != null && applyRules(task, garbage)) {
                                    Iterator<Entry<String, GarbageFile>> fileIterator = garbage.items.entrySet().iterator();
                                    while (fileIterator.hasNext()) {
                                        GarbageFile item = fileIterator.next().getValue();
                                        if (item != null && applyRules(task, item)) {
                                            boolean cleaned = true;
                                            // Plain deletion categories. The totals below move by
                                            // the full size once the file is handled; cleaned
                                            // records whether the delete itself worked and gates
                                            // only the progress counters further down.
                                            if (group.type == GarbageType.AD
                                                    || group.type == GarbageType.CACHE
                                                    || group.type == GarbageType.INSTALLED_APK
                                                    || group.type == GarbageType.NOTINSTALLED_APK
                                                    || group.type == GarbageType.UNINSTALL_REMAIN
                                                    || group.type == GarbageType.BIGFILE
                                                    || group.type == GarbageType.MUSIC
                                                    || group.type == GarbageType.GIF
                                                    || group.type == GarbageType.COMPRESSED
                                                    || group.type == GarbageType.DOCUMENT) {
                                                notifyStage(task, context.getResources().getString(R.string.Engine_CleanupFile) + item.url);
                                                File file = new File(item.url);
                                                if (!debugMode && !file.delete()) {
                                                    cleaned = false;
                                                }
                                                long skipped = item.size;
                                                long skipCount = 1;
                                                garbage.expectCleanSize -= skipped;
                                                garbage.fileCount -= skipCount;
                                                group.expectCleanSize -= skipped;
                                                group.fileCount -= skipCount;
                                                scanResult.expectCleanSize -= skipped;
                                                scanResult.cleanFileCount -= skipCount;
                                                result.cleanedSize += skipped;
                                                result.cleanedFileCount += skipCount;
                                                result.accumulate(group.type, skipped, skipCount);
                                            } else if (group.type == GarbageType.PICTURE
                                                    || group.type == GarbageType.PICTURE_PHOTO
                                                    || group.type == GarbageType.PICTURE_SCREENSHOT) {
                                                notifyStage(task, context.getResources().getString(R.string.Engine_OptimizeFile) + item.url);
                                                ThumbnailRequest request = null;
                                                // Plain pictures keep full size at quality 100,
                                                // photos halve each side at quality 58, and
                                                // screenshots keep full size at quality 80. All are
                                                // queued as PICTURE requests, and a worker
                                                // compresses them in the background.
                                                switch (group.type) {
                                                    case PICTURE:
                                                        request = new ThumbnailRequest();
                                                        request.type = ThumbnailRequest.MediaType.PICTURE;
                                                        request.path = item.url;
                                                        request.size = item.size;
                                                        request.width = 1.0f;
                                                        request.height = 1.0f;
                                                        request.quality = 100;
                                                        request.format = Bitmap.CompressFormat.JPEG;
                                                        enqueue(request, queues);
                                                        break;
                                                    case PICTURE_PHOTO:
                                                        request = new ThumbnailRequest();
                                                        request.type = ThumbnailRequest.MediaType.PICTURE;
                                                        request.path = item.url;
                                                        request.size = item.size;
                                                        request.width = 0.5f;
                                                        request.height = 0.5f;
                                                        request.quality = 58;
                                                        request.format = Bitmap.CompressFormat.JPEG;
                                                        enqueue(request, queues);
                                                        break;
                                                    case PICTURE_SCREENSHOT:
                                                        request = new ThumbnailRequest();
                                                        request.type = ThumbnailRequest.MediaType.PICTURE;
                                                        request.path = item.url;
                                                        request.size = item.size;
                                                        request.width = 1.0f;
                                                        request.height = 1.0f;
                                                        request.quality = 80;
                                                        request.format = Bitmap.CompressFormat.JPEG;
                                                        enqueue(request, queues);
                                                        break;
                                                    default:
                                                }
                                                // The expected saving is counted when the request is
                                                // queued, before the worker knows whether
                                                // compression succeeds.
                                                long skipped = applyReserve(group.type, item.size);
                                                long skipCount = 1;
                                                garbage.expectCleanSize -= skipped;
                                                garbage.fileCount -= skipCount;
                                                group.expectCleanSize -= skipped;
                                                group.fileCount -= skipCount;
                                                scanResult.expectCleanSize -= skipped;
                                                scanResult.cleanFileCount -= skipCount;
                                                result.cleanedSize += skipped;
                                                result.cleanedFileCount += skipCount;
                                                result.accumulate(group.type, skipped, skipCount);
                                                try {
                                                    // Taken after the enqueue, so this blocks only once
                                                    // threadCount requests are outstanding.
                                                    semaphore.acquire();
                                                } catch (Exception e) {
                                                    Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                                                }
                                            } else if (group.type == GarbageType.VIDEO) {
                                                notifyStage(task, context.getResources().getString(R.string.Engine_OptimizeFile) + item.url);
                                                // itemSize is the expected saving, used to scale
                                                // progress. With the default video ratio 8.0, a size
                                                // of 800 gives 700; halfway through, with dstSize
                                                // 300 of srcSize 600, inProgressSize becomes 700 *
                                                // 300 / 600 = 350.
                                                long itemSize = applyReserve(GarbageType.VIDEO, item.size);
                                                VideoCompressor.ProbeOptions probeOptions = new VideoCompressor.ProbeOptions();
                                                probeOptions.setDefaults();
                                                VideoCompressor.MediaInfo mediaInfo = VideoCompressor.probe(item.url, probeOptions);
                                                if (mediaInfo != null) {
                                                    String srcPath = item.url;
                                                    String dstPath = item.url + ".tempvideo";
                                                    VideoCompressor.CancelChecker cancelChecker = new VideoCompressor.CancelChecker() {
                                                        @Override
                                                        public boolean isEnabled() {
                                                            return true;
                                                        }
                                                        @Override
                                                        public boolean shouldContinue() {
                                                            // The compressor asks this between steps. awaitTask
                                                            // blocks while the task is paused, and a stop ends
                                                            // the compression.
                                                            return awaitTask(task) != 3;
                                                        }
                                                    };
                                                    VideoCompressor.ProgressListener progressListener = new VideoCompressor.ProgressListener() {
                                                        @Override
                                                        public void onProgress(long dstSize, long srcSize) {
                                                            // Sizes out of range, such as output larger than the
                                                            // source, are ignored.
                                                            if (dstSize > srcSize || dstSize < 0 || srcSize < 0) {
                                                                return;
                                                            }
                                                            result.inProgressSize = itemSize * dstSize / srcSize;
                                                            notifyProgress(task);
                                                        }
                                                    };
                                                    notifyStage(task, context.getResources().getString(R.string.Engine_VideoCompressing));
                                                    boolean compressed = VideoCompressor.compress(srcPath, dstPath, mediaInfo, cancelChecker, progressListener);
                                                    // Cleared after each video whatever the outcome, so
                                                    // the next item's progress starts from zero.
                                                    result.inProgressSize = 0;
                                                    if (compressed) {
                                                        if (debugMode) {
                                                            File dstFile = new File(dstPath);
                                                            if (!dstFile.delete()) {
                                                                Log.e("CleanMaster.Exception", "CleanMaster.Engine can't delete dst video file in debug mode");
                                                            }
                                                        } else {
                                                            File srcFile = new File(srcPath);
                                                            File dstFile = new File(dstPath);
                                                            // The source is deleted first and the output renamed
                                                            // onto its path; cleaned stays false unless both
                                                            // succeed.
                                                            cleaned = false;
                                                            if (srcFile.delete()) {
                                                                cleaned = dstFile.renameTo(srcFile);
                                                            }
                                                        }
                                                    } else {
                                                        // A failed compression removes any partial output
                                                        // and leaves the source as it was.
                                                        File dstFile = new File(dstPath);
                                                        if (dstFile.exists() && !dstFile.delete()) {
                                                            Log.e("CleanMaster.Exception", "CleanMaster.Engine can't delete dst video file when compress failed!");
                                                        }
                                                        cleaned = false;
                                                    }
                                                }
                                                // As with pictures, the expected saving is counted
                                                // whether or not compression succeeded.
                                                long skipped = applyReserve(group.type, item.size);
                                                long skipCount = 1;
                                                garbage.expectCleanSize -= skipped;
                                                garbage.fileCount -= skipCount;
                                                group.expectCleanSize -= skipped;
                                                group.fileCount -= skipCount;
                                                scanResult.expectCleanSize -= skipped;
                                                scanResult.cleanFileCount -= skipCount;
                                                result.cleanedSize += skipped;
                                                result.cleanedFileCount += skipCount;
                                                result.accumulate(group.type, skipped, skipCount);
                                            } else {
                                                Log.e("CleanMaster.Exception", "Not dispatchable garbage type:"
                                                        + group.type.toString() + " File:" + item.url);
                                            }
                                            // Only successfully cleaned files advance the keyed
                                            // progress counters.
                                            if (cleaned) {
                                                filesCleaned++;
                                                cleanedSize += item.size;
                                                notifyProgress(task, "TotalItemCount", filesCleaned, filesToClean);
                                                notifyProgress(task, "TotalSize", cleanedSize, totalSize);
                                            }
                                            // The file leaves the app entry whatever the outcome.
                                            fileIterator.remove();
                                            result.pending.add(new BaseResult.Wrapper(item));
                                            notifyProgress(task);
                                            state = awaitTask(task);
                                            if (state == 3) {
                                                wakeWorkersToEnd(queues);
                                                return;
                                            }
                                            if (filesCleaned % 100 == 0) {
                                                Log.d("CleanMaster.Workflow", "Clean File Count:" + String.valueOf(result.cleanedFileCount)
                                                        + " Clean File Size:" + CommonUtils.formatSize(result.cleanedSize, true));
                                            }
                                        }
                                    }
                                    // Unlike thumbnails, an app entry leaves the scan result only
                                    // when it passed applyRules.
                                    appIterator.remove();
                                    result.pending.add(new BaseResult.Wrapper(garbage));
                                    notifyProgress(task);
                                }
                            }
                            // The group is removed even when some app entries inside it were
                            // rejected.
                            iterator.remove();
                            result.pending.add(new BaseResult.Wrapper(group));
                            notifyProgress(task);
                            AppMain.getInstance().getAnalytics().logEvent("Engine.Clean.Complete" + group.type.toString());
                            Log.d("CleanMaster.Workflow", "Clean." + group.type.toString() + ":"
                                    + String.valueOf(System.currentTimeMillis() - cleanBeginTimeStart) + "(ms)");
                        }
                    }
                }

                // This has to come after the cleanup loop so no request is queued after the stop
                // signal.
                wakeWorkersToEnd(queues);
                // Joining waits until every queued picture has been compressed.
                for (PriorityThread thread : threads) {
                    try {
                        thread.join();
                    } catch (Exception e) {
                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                    }
                }

                {
                    String stage = context.getResources().getString(R.string.Engine_EndCleanup);
                    if (debugMode) {
                        stage += "(TimeCost:" + (System.currentTimeMillis() - task.stats.holder.startTime) + "ms)";
                    }
                    notifyStage(task, stage);
                }
            } finally {
                scanResult.lock.readLock().unlock();
            }
            // onScanDone is sent only when the whole clean ran. An early return for a stop skips
            // it, though the finally still sends onScanEnded.
            notifyFinished(task);
        } finally {
            try {
                try {
                    // Adds this run's per-category counts and sizes to the history and saves it.
                    // saveHistory takes the read lock, which the holder of the write lock may
                    // acquire.
                    historyLock.writeLock().lock();
                    // A category seen for the first time gets a new history entry starting from
                    // zero.
                    for (Entry<GarbageType, CleanResult.CategoryStat> entry : result.categoryResults.entrySet()) {
                        CleanResult.CategoryStat stat = entry.getValue();
                        CleanResult.CategoryStat other = history.categoryStats.get(stat.type);
                        if (other == null) {
                            other = new CleanResult.CategoryStat();
                            other.type = stat.type;
                            history.categoryStats.put(other.type, other);
                        }
                        other.fileCount += stat.fileCount;
                        other.size += stat.size;
                    }
                    saveHistory();
                } finally {
                    historyLock.writeLock().unlock();
                }
                StatStore statStore = AppMain.getInstance().getAnalytics();
                statStore.logValue("Engine.Clean.Time", System.currentTimeMillis() - task.stats.holder.startTime);
                statStore.logValue("Engine.Clean.Result.CleanSize", result.cleanedSize);
                statStore.logValue("Engine.Clean.Result.CleanCount", result.cleanedFileCount);
                statStore.logValue("Engine.Clean.Result.SuccessCleanSize", result.cleanedSize);
                statStore.logValue("Engine.Clean.Result.SuccessCleanCount", result.cleanedFileCount);
                statStore.logValue("Engine.Clean.Result.FailedCleanSize", result.failedSize);
                statStore.logValue("Engine.Clean.Result.FailedCleanCount", result.failedFileCount);
                // Per-category results of this run alone, not the merged history.
                for (Entry<GarbageType, CleanResult.CategoryStat> entry : result.categoryResults.entrySet()) {
                    CleanResult.CategoryStat stat = entry.getValue();
                    statStore.logValue("Engine.Clean.Result.GarbageGroup." + stat.type.toString() + ".Size", stat.size);
                    statStore.logValue("Engine.Clean.Result.GarbageGroup." + stat.type.toString() + ".Count", stat.fileCount);
                }
                statStore.logEvent("Engine.Clean.Complete");
            } finally {
                notifyFinished(task, false);
            }
        }
        // Debug mode also writes the result text to last_clean.txt. This runs only when the clean
        // reached its end, not after an early return.
        if (debugMode) {
            try {
                result.lock.readLock().lock();
                String resultInfo = result.toString();
                Log.d("CleanMaster.Result", resultInfo);
                CommonUtils.writeFile(CommonUtils.appDir + "last_clean.txt", resultInfo);
            } finally {
                result.lock.readLock().unlock();
            }
        }
        Log.d("CleanMaster.Workflow", "Clean End");
    }

	/**
	 * Registers a rule path for the walk filter: its parent goes into flagNames, and maxDepth
	 * rises to the path's countSlashes depth when that is larger. Paths whose parent is empty are
	 * ignored entirely.
	 */
	private void addPath( String path )
	{
		String parent = CommonUtils.parentPath( path );
		if( parent.isEmpty() )
		{
			return;
		}
		int depth = CommonUtils.countSlashes( path );
		if( depth > rules.maxDepth )
		{
			rules.maxDepth = depth;
		}
		rules.flagNames.add( parent );
	}

	// 返回 1 表示可以执行，返回 3 表示不能执行
	private int acquireTask( ScanTask taskData )
	{
		// Only state 0 is claimed, with a compare-and-set so two callers cannot both claim it. In
		// state 2 the thread blocks for a permit from resumeTask and checks again. Any other
		// state, 1 or 3, returns 3, and the caller does no work.
		do
		{
			if( taskData.state.compareAndSet(0,1) )
			{
				break;
			}
			else if( taskData.state.get() == 2 )
			{
				try
				{
					taskData.available.acquire();
				}
				catch( Exception e )
				{
					Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString(e) );
				}
			}
			else
			{
				return 3;
			}
		}
		while( true );
		return 1;
	}

	/**
	 * Names a picture PHOTO or SCREENSHOT when its lower-case path contains a photo keyword
	 * (checked first) or a screenshot keyword, and it also passes three tests read from
	 * preferences. The file must be at least 1,048,576 bytes, both sides at least 1600 pixels, and
	 * the long-to-short side ratio at most 10. Anything else gives UNKNOWN; an empty name gives
	 * NOTPICTURE and null throws.
	 */
	private CommonUtils.PictureType getPictureType( String name )
	{
		if( name == null )
		{
			throw new NullPointerException( "CleanMaster.Engine.getPictureType the picture file name is null" );
		}
		if( name.isEmpty() )
		{
			return CommonUtils.PictureType.NOTPICTURE;
		}
		CommonUtils.PictureType type = CommonUtils.PictureType.UNKNOWN;
		try
		{
			rulesLock.readLock().lock();
			for( String key:rules.photoKeys )
			{
				if( name.toLowerCase().contains(key) )
				{
					type = CommonUtils.PictureType.PHOTO;
					break;
				}
			}
			if( type == CommonUtils.PictureType.UNKNOWN )
			{
				for( String key:rules.screenshotKeys )
				{
					if( name.toLowerCase().contains(key) )
					{
						type = CommonUtils.PictureType.SCREENSHOT;
						break;
					}
				}
			}
		}
		finally
		{
			rulesLock.readLock().unlock();
		}
		if( type != CommonUtils.PictureType.UNKNOWN )
		{
			// A missing file has length 0 and so fails this test.
			if( (new File(name)).length() < PrefsManager.getInstance().getLong("ImageCompress.MinPictureSize",1048576L) )
			{
				type = CommonUtils.PictureType.UNKNOWN;
			}
			else
			{
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds = true;
				// Header-only decode; unreadable images leave non-positive sizes and are rejected.
				BitmapFactory.decodeFile( name, option );
				if(  option.outWidth <= 0 || option.outHeight <= 0 )
				{
					type = CommonUtils.PictureType.UNKNOWN;
				}
				else if( option.outWidth < PrefsManager.getInstance().getLong("ImageCompress.MinPictureSide",1600L) ||
						option.outHeight < PrefsManager.getInstance().getLong("ImageCompress.MinPictureSide",1600L) )
				{
					type = CommonUtils.PictureType.UNKNOWN;
				}
				else
				{
					// 判断宽高比例
					float ratio = 1.0f;
					// Ratio example: 16000 by 1600 gives exactly 10.0 and stays, while 17600 by
					// 1600 gives 11.0 and is rejected. A square image keeps ratio 1.0.
					if( 0 != option.outHeight && option.outWidth > option.outHeight )
					{
						ratio = (float)option.outWidth / (float)option.outHeight;
					}
					if( 0 != option.outWidth && option.outHeight > option.outWidth )
					{
						ratio = (float)option.outHeight / (float)option.outWidth;
					}
					if( ratio > PrefsManager.getInstance().getFloat("ImageCompress.MaxPictureWidthHeightRatio",10.0F) )
					{
						type = CommonUtils.PictureType.UNKNOWN;
					}
				}
			}
		}
		return type;
	}

	/**
	 * Called between work items, and returns 3 for a stopped task. For a paused task it blocks
	 * until resumeTask releases a permit, then returns 1 without reading the state again, so a
	 * stop that came with the resume is seen at the next call.
	 */
	private int awaitTask( ScanTask taskData )
	{
		int nState = taskData.state.get();
		if( nState == 2 )
		{
			try
			{
				taskData.available.acquire();
			}
			catch( Exception e )
			{
				Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString(e) );
			}
		}
		else if( nState == 3 )
		{
			return 3;
		}
		return 1;
	}

	/**
	 * Null for an id never issued, or for one whose task thread has already removed it.
	 */
	private ScanTask getTask( int nTaskID )
	{
		try
		{
			taskLock.readLock().lock();
			return tasks.get( nTaskID );
		}
		finally
		{
			taskLock.readLock().unlock();
		}
	}

	private void notifyBegan( ScanTask taskData )
	{
		long start = System.currentTimeMillis();
		// beginTime adds up only the time spent in callbacks.
		taskData.stats.holder.startTime = start;
		// Callbacks are copied under the read lock and called after it is released. A callback
		// that calls addListener would otherwise block forever, because a read lock cannot be
		// upgraded to the write lock.
		ArrayList<ScanCallback>	list = new ArrayList<>();
		try
		{
			callbackLock.readLock().lock();
			for( Map.Entry<Integer,ScanCallback> entry:callbacks.entrySet() )
			{
				list.add( entry.getValue() );
			}
		}
		finally
		{
			callbackLock.readLock().unlock();
		}
		for( int i=0; i<list.size(); i++ )
		{
			list.get( i ).onScanBegin( this, taskData.taskId, taskData.param );
		}
		taskData.stats.holder.beginCount ++;
		taskData.stats.holder.beginTime += System.currentTimeMillis() - start;
		AppMain.getInstance().getAnalytics().track( "Engine.Began." + taskData.param.type.toString() );
	}

	/**
	 * Called on the thread that invoked pauseTask, after the state is already 2.
	 */
	private void notifyPaused( ScanTask taskData )
	{
		long start = System.currentTimeMillis();
		ArrayList<ScanCallback>	list = new ArrayList<>();

		try
		{
			callbackLock.readLock().lock();
			for( Map.Entry<Integer,ScanCallback> entry:callbacks.entrySet() )
			{
				list.add( entry.getValue() );
			}
		}
		finally
		{
			callbackLock.readLock().unlock();
		}
		for( int i=0; i<list.size(); i++ )
		{
			list.get( i ).onScanPaused( this, taskData.taskId, taskData.param );
		}
		taskData.stats.holder.pauseCount ++;
		taskData.stats.holder.pauseTime += System.currentTimeMillis() - start;
		AppMain.getInstance().getAnalytics().track( "Engine.Paused." + taskData.param.type.toString() );
	}

	/**
	 * Called on the thread that invoked resumeTask, after the permit is released.
	 */
	private void notifyResumed( ScanTask taskData )
	{
		long start = System.currentTimeMillis();
		ArrayList<ScanCallback>	list = new ArrayList<>();

		try
		{
			callbackLock.readLock().lock();
			for( Map.Entry<Integer,ScanCallback> entry:callbacks.entrySet() )
			{
				list.add( entry.getValue() );
			}
		}
		finally
		{
			callbackLock.readLock().unlock();
		}
		for( int i=0; i<list.size(); i++ )
		{
			list.get( i ).onScanResumed( this, taskData.taskId, taskData.param );
		}
		taskData.stats.holder.resumeCount ++;
		taskData.stats.holder.resumeTime += System.currentTimeMillis() - start;
		AppMain.getInstance().getAnalytics().track( "Engine.Resumed." + taskData.param.type.toString() );
	}

	/**
	 * Hands the whole live result to each listener's onScanItem, and counts it as a result change.
	 * The calls follow additions to result.pending in addFile and the clean loop.
	 */
	private void notifyProgress( ScanTask taskData )
	{
		long start = System.currentTimeMillis();
		ArrayList<ScanCallback>	list = new ArrayList<>();

		try
		{
			callbackLock.readLock().lock();
			for( Map.Entry<Integer,ScanCallback> entry:callbacks.entrySet() )
			{
				list.add( entry.getValue() );
			}
		}
		finally
		{
			callbackLock.readLock().unlock();
		}
		for( int i=0; i<list.size(); i++ )
		{
			list.get( i ).onScanItem( this, taskData.taskId, taskData.param, taskData.result );
		}
		taskData.stats.holder.resultChangeCount ++;
		taskData.stats.holder.resultChangeTime += System.currentTimeMillis() - start;
	}

	/**
	 * Sends onScanDone with the final result when the task's work completes normally.
	 */
	private void notifyFinished( ScanTask taskData )
	{
		AppMain.getInstance().getAnalytics().track( "Engine.Finished." + taskData.param.type.toString() );
		long start = System.currentTimeMillis();
		ArrayList<ScanCallback>	list = new ArrayList<>();

		try
		{
			callbackLock.readLock().lock();
			for( Map.Entry<Integer,ScanCallback> entry:callbacks.entrySet() )
			{
				list.add( entry.getValue() );
			}
		}
		finally
		{
			callbackLock.readLock().unlock();
		}
		for( int i=0; i<list.size(); i++ )
		{
			list.get( i ).onScanDone( this, taskData.taskId, taskData.param, taskData.result );
		}
		taskData.stats.holder.finishCount ++;
		taskData.stats.holder.finishTime += System.currentTimeMillis() - start;
	}

	/**
	 * IDs come from an atomic counter, start at 0 and are never reused. The task is put in the map
	 * before any thread starts, so getTask and cancelTask can find it as soon as startTask returns.
	 */
	private ScanTask createTask()
	{
		ScanTask taskData = new ScanTask();
		taskData.engine = this;
		taskData.taskId = taskIdCounter.getAndIncrement();
		try
		{
			taskLock.writeLock().lock();
			tasks.put( taskData.taskId, taskData );
		}
		finally
		{
			taskLock.writeLock().unlock();
		}
		return taskData;
	}

	/**
	 * Creates and registers a task, starts its thread and returns its id at once. The thread runs
	 * runScan or runClean and then removes the task and itself from the engine's collections. A
	 * param whose type is neither SCAN nor CLEAN starts nothing and returns -1.
	 */
	public int startTask( BaseParam param )
	{
		if( param == null )
		{
			throw new NullPointerException( "CleanMaster.Engine.execute param is null" );
		}
		int nTaskID = -1;

		if( param.type == CommonUtils.ScanAction.SCAN )
		{
			ScanTask taskData = createTask();
			nTaskID = taskData.taskId;
			try
			{
				threadLock.writeLock().lock();
				PriorityThread thread = new PriorityThread("ScanThread") {
					@Override
					public void run()
					{
						// param and result are set on the new thread, so they are unset for a
						// short time after startTask returns.
						taskData.param = param;
						taskData.result = new ScanResult();
						runScan( taskData );

						try
						{
							taskLock.writeLock().lock();
							try
							{
								// Removal comes after the run, so getTask stops finding the task
								// only once its work and notifications are over.
								tasks.remove( taskData.taskId );
							}
							catch( Exception e )
							{
								Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString(e) );
							}
						}
						finally
						{
							taskLock.writeLock().unlock();
						}
						try
						{
							threadLock.writeLock().lock();
							try
							{
								threads.remove( this );
							}
							catch( Exception e )
							{
								Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString(e) );
							}
						}
						finally
						{
							threadLock.writeLock().unlock();
						}
						Log.d( "CleanMaster.Workflow", "ScanThreadComplete!" );
					}
				};
				// Started and added while threadLock's write lock is held. The thread's own
				// removal waits for that lock, so it can never remove itself before being added.
				thread.start();
				threads.add( thread );
			}
			finally
			{
				threadLock.writeLock().unlock();
			}
		}
		else if( param.type == CommonUtils.ScanAction.CLEAN )
		{
			ScanTask taskData = createTask();
			nTaskID = taskData.taskId;

			try
			{
				threadLock.writeLock().lock();
				PriorityThread thread = new PriorityThread("CleanThread") {
					@Override
					public void run() {
						taskData.param = param;
						taskData.result = new CleanResult();
						runClean(taskData);

						try
						{
							taskLock.writeLock().lock();
							try
							{
								tasks.remove( taskData.taskId );
							}
							catch( Exception e )
							{
								Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString(e) );
							}
						}
						finally
						{
							taskLock.writeLock().unlock();
						}
						try
						{
							threadLock.writeLock().lock();
							try
							{
								threads.remove( this );
							}
							catch( Exception e )
							{
								Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString(e) );
							}
						}
						finally
						{
							threadLock.writeLock().unlock();
						}
						Log.d( "CleanMaster.Workflow", "CleanThreadComplete!" );
					}
				};
				thread.start();
				threads.add( thread );
			}
			finally
			{
				threadLock.writeLock().unlock();
			}
		}
		return nTaskID;
	}

	/**
	 * Makes sure the app directory exists, replacing a plain file of that name, then loads clean
	 * history and marks the engine initialized. A second call while initialized throws.
	 */
	public void load() throws IOException
	{
		if( isInitialized() )
		{
			throw new UnsupportedOperationException( "CleanMaster.Engine.initialize has initialized" );
		}
		File appDir = new File(CommonUtils.appDir);
		if( !appDir.exists() )
		{
			if( !appDir.mkdirs() )
			{
				throw new IOException( "CleanMaster.Engine.initialize can't create db path" );
			}
		}
		else if( !appDir.isDirectory() )
		{
			// A file occupying the directory's name is deleted. If that fails, the mkdirs below
			// fails and IOException is thrown.
			if( !appDir.delete() )
			{
				Log.e( "CleanMaster.Exception", "Can't delete the same name file about APP_PATH" );
			}
			if( !appDir.mkdirs() )
			{
				throw new IOException( "CleanMaster.Engine.initialize can't create db path" );
			}
		}
		loadHistory();

		loaded = true;
	}

	public void cancelTask( int nTaskID )
	{
		if( nTaskID < 0 )
		{
			throw new InvalidParameterException( "CleanMaster.Engine.cancel nTaskID is below zero" );
		}
		// A paused task is resumed first, so threads blocked on available wake up and can see the
		// stop.
		if( getTaskState(nTaskID) == 2 )
		{
			resumeTask( nTaskID );
		}
		ScanTask  taskData = getTask( nTaskID );
		// getTaskState already threw for an unknown id, so this only catches a task that finished
		// in between.
		if( taskData == null )
		{
			throw new InvalidParameterException( "CleanMaster.Engine.cancel the task is not exist" );
		}
		try
		{
			taskData.lock.lock();
			AppMain.getInstance().getAnalytics().track( "Engine.Cancel." + taskData.param.type.toString() );
			taskData.state.set( 3 );
		}
		finally
		{
			taskData.lock.unlock();
		}
		// Listeners hear onScanEnded with canceled true here, on the caller's thread, without
		// waiting for the task's threads to end.
		notifyFinished( taskData, true );
	}

	public void addListener( ScanCallback callback )
	{
		if( callback == null )
		{
			throw new NullPointerException( "CleanMaster.Engine.registCallBack param is null" );
		}
		try
		{
			callbackLock.writeLock().lock();
			// Keyed by hashCode, so adding the same listener twice, or another with an equal hash,
			// changes nothing.
			if( !callbacks.containsKey(callback.hashCode()) )
			{
				callbacks.put( callback.hashCode(), callback );
			}
		}
		finally
		{
			callbackLock.writeLock().unlock();
		}
	}

	/**
	 * Can be called at any time; running tasks read debugMode as they reach each check.
	 */
	public void init( boolean debug )
	{
		debugMode = debug;
	}

    /*************************************************************************
     **
     ** 接口函数实现
     **
     **************************************************************************/

    public void prepare(final boolean rulesReset, final boolean statsReset, final boolean filesReset, final boolean synchronous) {
        // Rebuilds the shared state on a background thread. The file index walk runs on a thread
        // of its own while rules, installed packages and icons are prepared in turn, and the
        // background thread waits for the walk before it ends. Each step runs only when its marker
        // is 0, and the three reset flags zero a marker first; icons have no flag and load once.
        // With synchronous true the call returns after everything is prepared, otherwise at once.
        PriorityThread thread = new PriorityThread("PrepareThread") { public void run() {try {

            // 准备文件系统
            PriorityThread thread = new PriorityThread("FS") {
            // Records this path, then recurses into directories until level 3. The root is level
            // 0, so records reach three levels below it, and level-3 directories are recorded but
            // not opened.
            public void scanFile(File dir, int level) {
                FileIndex.FileRecord record = new FileIndex.FileRecord();

                record.path = dir.getAbsolutePath();
                record.size = dir.length();
                record.isDirectory = dir.isDirectory();

                fileIndex.files.add(record);

                if (level == 3 || !record.isDirectory)
                    return;
                File[] list = dir.listFiles();
                if (list != null) {
                    for (File child : list) {
                        scanFile(child, level + 1);
                    }
                } else {
                    Log.e("CleanMaster.Exception", "Can't scan files when prepare, Path=" + dir.getAbsolutePath());
                }
            }
            // The walk holds the file index write lock for its whole length, so readers of fileIndex
            // wait until it ends.
            public void run() {
                long start = System.currentTimeMillis();

                try {

                    fileIndexLock.writeLock().lock();

                    if (filesReset) fileIndex.reset();

                    if (fileIndex.preparedTime == 0) {
                        AppMain.getInstance().getAnalytics().logEvent("Engine.Prepare.FS");

                        // The scan's start time doubles as the "already scanned" marker. Any
                        // nonzero preparedTime skips the walk, and only filesReset zeroes it. It is
                        // stored before the walk, so a walk that throws partway is not retried
                        // until a call passes filesReset.
                        fileIndex.preparedTime = System.currentTimeMillis();
                        // Walks from the external root at level 0.
                        scanFile(new File(CommonUtils.externalRoot), 0);
                    }

                } finally {
                    fileIndexLock.writeLock().unlock();
                }

                long time = System.currentTimeMillis() - start;
                // The timing and count grow even when the marker skipped the walk.
                prepareStats.fsTime.addAndGet(time);
                prepareStats.fsCount.incrementAndGet();

                AppMain.getInstance().getAnalytics().logTiming("Engine.Prepare.FS.Time", time);

                Log.d("CleanMaster.Workflow", "PreparedFS:" + String.valueOf(time) + "(ms)");
            }
            };
            thread.start();


            // 准备support.db
            {
                long start = System.currentTimeMillis();
                try {
                    rulesLock.writeLock().lock();

                    if (rulesReset) rules.reset();

                    if (rules.lastUpdate == 0) {
                        AppMain.getInstance().getAnalytics().logEvent("Engine.Prepare.Support");

                        // The same marker scheme applies here. The timestamp is set before
                        // anything loads, so a load that fails partway leaves lastUpdate nonzero,
                        // and the rules stay as they are until a call passes rulesReset.
                        rules.lastUpdate = System.currentTimeMillis();

                        // The binary cache is tried first. The bundled SQLite asset is read only
                        // when the cache is missing or fails to load.
                        boolean supportLoaded = loadSupportFile();
                        if (!supportLoaded) {
                            SQLiteDatabase db = null;
                            try {
                                // The asset is copied out, transformed by FileCrypt.xorFile into a
                                // temporary file, and swapped into place before SQLite opens it.
                                CommonUtils.copyAsset(context, "support.db", CommonUtils.supportDbPath);

                                FileCrypt.xorFile(CommonUtils.supportDbPath, CommonUtils.supportDbPath + ".temp", "Hello World!".getBytes("UTF-8"));

                                File dbFile = new File(CommonUtils.supportDbPath);
                                File tempFile = new File(CommonUtils.supportDbPath + ".temp");

                                // 删除原文件，将处理后的文件重命名为support.db
                                if (dbFile.exists() && !dbFile.delete()) {
                                    Log.e("CleanMaster.Exception", "Can't delete old support.db");
                                }
                                if (!tempFile.renameTo(dbFile)) {
                                    Log.e("CleanMaster.Exception", "Can't rename support.db.temp to support.db");
                                }
                            } catch (Exception e) {
                                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                            }

                            try {
                                db = SQLiteDatabase.openDatabase(CommonUtils.supportDbPath, null, SQLiteDatabase.OPEN_READWRITE);
                                if (db == null || !db.isOpen()) {
                                    throw new IOException("CleanMaster.Engine.prepare can't open database");
                                }

                                // 关闭同步写入
                                db.execSQL("PRAGMA synchronous = OFF;");

                                // 设置1K页
                                db.execSQL("PRAGMA page_size = 1024;");

                                // 设置缓存页数
                                db.execSQL("PRAGMA cache_size = 10000;");

                                // The queries only read; each table fills its rules map in memory.
                                db.beginTransaction();
                                try {
                                    // Any exception in this block abandons every table after the
                                    // failing one. Examples are a NULL column reaching
                                    // toLowerCase, or a SETTING value that Float.valueOf cannot
                                    // parse. Tables read before the failure stay in rules.
                                    try {
                                        Cursor cursor;

                                        // Every text column is lower-cased. Regex rules are keyed
                                        // with the 'REGEXP:' prefix, while addPath gets the bare
                                        // pattern, and rows with equal keys replace each other.
                                        cursor = db.rawQuery("SELECT path, desc, app_info_id_list, exist_regular, critical FROM AD;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.AdRule rule = new ScanConfig.AdRule();
                                            rule.name = cursor.getString(1).toLowerCase();
                                            CommonUtils.parseIntList(cursor.getString(2).toLowerCase(), rule.appIds);
                                            rule.isRegex = cursor.getInt(3) != 0;
                                            if (rule.isRegex) {
                                                String path = cursor.getString(0).toLowerCase();
                                                rule.path = "REGEXP:" + path;
                                                addPath(path);
                                            } else {
                                                rule.path = cursor.getString(0).toLowerCase();
                                                addPath(rule.path);
                                            }
                                            rule.critical = cursor.getInt(4) != 0;
                                            rules.adRules.put(rule.path, rule);
                                        }
                                        cursor.close();

                                        // APK_PATH rows only feed apkPaths and the walk filter.
                                        cursor = db.rawQuery("SELECT content FROM APK_PATH;", null);
                                        while (cursor.moveToNext()) {
                                            String path = cursor.getString(0).toLowerCase();
                                            rules.apkPaths.add(path);
                                            addPath(path);
                                        }
                                        cursor.close();

                                        // APP_INFO rows are keyed by id, which the app id lists of
                                        // the other rules refer to.
                                        cursor = db.rawQuery("SELECT id, pak_name, app_name FROM APP_INFO;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.AppInfoRule rule = new ScanConfig.AppInfoRule();
                                            rule.id = cursor.getInt(0);
                                            rule.packageName = cursor.getString(1).toLowerCase();
                                            rule.label = cursor.getString(2).toLowerCase();
                                            rules.appInfoRules.put(rule.id, rule);
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT content, app_info_id_list FROM APP_PATH;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.AppPathRule rule = new ScanConfig.AppPathRule();
                                            rule.path = cursor.getString(0).toLowerCase();
                                            CommonUtils.parseIntList(cursor.getString(1).toLowerCase(), rule.appIds);
                                            rules.appPathRules.put(rule.path, rule);
                                            addPath(rule.path);
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT path, desc, app_info_id_list, exist_regular, critical FROM CACHE;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.CacheRule rule = new ScanConfig.CacheRule();
                                            rule.name = cursor.getString(1).toLowerCase();
                                            CommonUtils.parseIntList(cursor.getString(2).toLowerCase(), rule.appIds);
                                            rule.isRegex = cursor.getInt(3) != 0;
                                            if (rule.isRegex) {
                                                String path = cursor.getString(0).toLowerCase();
                                                rule.path = "REGEXP:" + path;
                                                addPath(path);
                                            } else {
                                                rule.path = cursor.getString(0).toLowerCase();
                                                addPath(rule.path);
                                            }
                                            rule.critical = cursor.getInt(4) != 0;
                                            rules.cacheRules.put(rule.path, rule);
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT path, desc, app_info_id_list, exist_regular, critical FROM DATA;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.DataRule rule = new ScanConfig.DataRule();
                                            rule.name = cursor.getString(1).toLowerCase();
                                            CommonUtils.parseIntList(cursor.getString(2).toLowerCase(), rule.appIds);
                                            rule.isRegex = cursor.getInt(3) != 0;
                                            if (rule.isRegex) {
                                                String path = cursor.getString(0).toLowerCase();
                                                rule.path = "REGEXP:" + path;
                                                addPath(path);
                                            } else {
                                                rule.path = cursor.getString(0).toLowerCase();
                                                addPath(rule.path);
                                            }
                                            rule.critical = cursor.getInt(4) != 0;
                                            rules.remainRules.put(rule.path, rule);
                                        }
                                        cursor.close();

                                        // Whitelist rows are not added to the walk filter. A
                                        // whitelisted path that equals an entry already in
                                        // flagNames removes that entry.
                                        cursor = db.rawQuery("SELECT path, exist_regular FROM WHITE_LIST;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.FlagRule rule = new ScanConfig.FlagRule();
                                            rule.isRegex = cursor.getInt(1) != 0;
                                            if (rule.isRegex) {
                                                rule.path = "REGEXP:" + cursor.getString(0).toLowerCase();
                                            } else {
                                                rule.path = cursor.getString(0).toLowerCase();
                                            }

                                            rules.whitelistRules.put(rule.path, rule);
                                            rules.flagNames.remove(rule.path);
                                        }
                                        cursor.close();

                                        // FILE_EXT types go to these sets: picture to pictureExtensions,
                                        // video to videoExtensions, music to musicExtensions, compressed
                                        // to compressedExtensions, document to documentExtensions. Code reading
                                        // these sets must follow this mapping.
                                        cursor = db.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'picture';", null);
                                        while (cursor.moveToNext()) {
                                            rules.pictureExtensions.add(cursor.getString(0).toLowerCase());
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'video';", null);
                                        while (cursor.moveToNext()) {
                                            rules.videoExtensions.add(cursor.getString(0).toLowerCase());
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'music';", null);
                                        while (cursor.moveToNext()) {
                                            rules.musicExtensions.add(cursor.getString(0).toLowerCase());
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'compressed';", null);
                                        while (cursor.moveToNext()) {
                                            rules.compressedExtensions.add(cursor.getString(0).toLowerCase());
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'document';", null);
                                        while (cursor.moveToNext()) {
                                            rules.documentExtensions.add(cursor.getString(0).toLowerCase());
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT name, value FROM SETTING;", null);
                                        while (cursor.moveToNext()) {
                                            String name = cursor.getString(0);
                                            String value = cursor.getString(1);

                                            // Only these three settings are read, and other names
                                            // are ignored. Float.valueOf throws on a value it
                                            // cannot parse.
                                            if (name.compareTo("PhotoExpectCompressRatio") == 0) {
                                                rules.photoCompressRatio = Float.valueOf(value);
                                            } else if (name.compareTo("ScreenshotExpectCompressRatio") == 0) {
                                                rules.screenshotCompressRatio = Float.valueOf(value);
                                            } else if (name.compareTo("VideoRecordExpectCompressRatio") == 0) {
                                                rules.videoCompressRatio = Float.valueOf(value);
                                            }
                                        }
                                        cursor.close();

                                        // Photo keywords go to photoKeys and Screenshot
                                        // keywords to screenshotKeys. The album filter below
                                        // keeps a directory if it contains either kind.
                                        cursor = db.rawQuery("SELECT keyword FROM PATH_KEYWORD WHERE type = 'Photo';", null);
                                        while (cursor.moveToNext()) {
                                            String path = cursor.getString(0).toLowerCase();
                                            rules.photoKeys.add(path);
                                        }
                                        cursor.close();


                                        cursor = db.rawQuery("SELECT keyword FROM PATH_KEYWORD WHERE type = 'Screenshot';", null);
                                        while (cursor.moveToNext()) {
                                            String path = cursor.getString(0).toLowerCase();
                                            rules.screenshotKeys.add(path);
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT pak_name, app_name, machine_name FROM CRITICAL_ANDROID_APP;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.CriticalAppRule rule = new ScanConfig.CriticalAppRule();
                                            rule.packageName = cursor.getString(0).toLowerCase();
                                            rule.label = cursor.getString(1);
                                            rule.machineName = cursor.getString(2);
                                            rules.criticalAppRules.put(rule.packageName, rule);
                                        }

                                    } catch (Exception e) {
                                        Log.e("CleanMaster.Engine", "Load database failed!");
                                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                                    }
                                    // Marked successful whether or not the inner block failed; the
                                    // queries made no changes to commit.
                                    db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                }
                            } catch (Exception e) {
                                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                            }

                            // The rules now in memory, complete or partial, are written to the
                            // binary cache for the next start.
                            saveSupportData();
                        }

                        // This runs whether or not loadSupportFile succeeded. With no file on
                        // disk, delete returns false and only a log line results. The rules
                        // themselves live on in rules.
                        try {
                            File file = new File(CommonUtils.supportDbPath);
                            if (!file.delete()) {
                                Log.e("CleanMaster.Exception", "Can't delete support database");
                            }
                        } catch (Exception e) {
                            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                        }

                        // 准备相册
                        {
                            // 获取外部存储中所有图片
                            String []columns = new String[] { MediaStore.Images.ImageColumns.DATA };
                            // Image paths from the media provider give the album directories that
                            // are added to the walk filter.
                            Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns);
                            if( cursor != null ) {
                                TreeSet<String> paths = new TreeSet<>();

                                while (cursor.moveToNext()) {
                                    String path = cursor.getString(0);
                                    if (path == null || path.isEmpty()) continue;

                                    int index = path.lastIndexOf('/');
                                    if (index != -1) {
                                        // The directory keeps its trailing slash and is
                                        // lower-cased before it goes into the sorted set.
                                        String dir = path.substring(0, index + 1);
                                        if (dir.length() > CommonUtils.rootPathLength) {
                                            paths.add(dir.toLowerCase());
                                        }
                                    }
                                }

                                cursor.close();

                                // 去重复
                                String root = "";
                                // The first directory in sorted order becomes root and stays
                                // without a keyword test. Later ones starting with it are dropped,
                                // and the rest stay only when a photo or screenshot keyword sets
                                // discard. root never changes after the first directory.
                                for (Iterator<String> it = paths.iterator(); it.hasNext();) {
                                    String path = it.next();
                                    if (path.isEmpty()) continue;

                                    if (root.isEmpty()) {
                                        root = path;
                                        continue;
                                    }
                                    if (path.startsWith(root)) {
                                        it.remove();
                                        continue;
                                    }

                                    // 匹配照片关键字
                                    boolean discard = false;
                                    for (String exclude : rules.photoKeys) {
                                        if (path.contains(exclude)) {
                                            discard = true;
                                            break;
                                        }
                                    }

                                    // 匹配截图关键字
                                    for (String include : rules.screenshotKeys) {
                                        if (path.contains(include)) {
                                            discard = true;
                                            break;
                                        }
                                    }

                                    // 只处理包含关键字的目录
                                    if (!discard) it.remove();
                                }

                                // 将结果加入系统
                                for (String path : paths) {
                                    // Kept directories go in root-relative, as rule paths do.
                                    if (path.length() > CommonUtils.rootPathLength) {
                                        path = path.substring(CommonUtils.rootPathLength);
                                        addPath(path);
                                    }
                                }
                            }
                        }
                    }

                } finally {

                    rulesLock.writeLock().unlock();
                }

                long time = System.currentTimeMillis() - start;
                prepareStats.supportTime.addAndGet(time);
                prepareStats.supportCount.incrementAndGet();

                AppMain.getInstance().getAnalytics().logTiming("Engine.Prepare.Support.Time", time);

                Log.d("CleanMaster.Workflow", "PreparedSupport:" + String.valueOf(time) + "(ms)");
            }

            // 准备设备上应用信息
            {
                long start = System.currentTimeMillis();

                try {
                    statsLock.writeLock().lock();

                    if (statsReset) stats.reset();

                    if (stats.preparedTime == 0) {
                        AppMain.getInstance().getAnalytics().logEvent("Engine.Prepare.Device");

                        // preparedTime is the device-step marker; statsReset zeroes it and clears
                        // entries, forcing a reload.
                        stats.preparedTime = System.currentTimeMillis();
                        PackageManager pm = context.getPackageManager();

                        // Includes packages removed with their data kept, so residue of such apps
                        // counts as belonging to an installed app.
                        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
                        for(PackageInfo info : packages) {
                            ScanStats.AppInfo app = new ScanStats.AppInfo();

                            app.packageName = info.packageName.toLowerCase();
                            app.versionCode = info.versionCode;
                            app.versionName = info.versionName;
                            // Icons are loaded for every package up front, under the stats write
                            // lock.
                            app.icon = info.applicationInfo.loadIcon(pm);

                            try {
                                ApplicationInfo applicationInfo = pm.getApplicationInfo(info.packageName, 0);
                                CharSequence label = pm.getApplicationLabel(applicationInfo);
                                if (label != null) {
                                    app.label = label.toString();
                                } else {
                                    // Falls back to the ApplicationInfo name when no label is
                                    // returned; a lookup failure uses a localized unknown-name
                                    // string.
                                    app.label = applicationInfo.name;
                                }
                            } catch (Exception e) {
                                app.label = context.getResources().getString(R.string.Engine_UnknowAppName);
                                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                            }

                            stats.entries.put(app.packageName, app);
                        }
                    }
                } finally {

                    statsLock.writeLock().unlock();
                }

                long time = System.currentTimeMillis() - start;
                prepareStats.deviceTime.addAndGet(time);
                prepareStats.deviceCount.incrementAndGet();

                AppMain.getInstance().getAnalytics().logTiming("Engine.Prepare.Device.Time", time);

                Log.d("CleanMaster.Workflow", "PreparedDevice:" + String.valueOf(time) + "(ms)");
            }

            // 准备图标资源
            {
                long start = System.currentTimeMillis();

                try {
                    iconLock.writeLock().lock();

                    // Icons have no reset flag, so they are decoded once for the engine's life.
                    if (iconCache.preparedTime == 0) {

                        AppMain.getInstance().getAnalytics().logEvent("Engine.Prepare.Resource");

                        iconCache.preparedTime = System.currentTimeMillis();

                        // Each field takes the resource decoded just above it.
                        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_ad);
                        iconCache.adIcon      = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_apk_installed);
                        iconCache.installedApkIcon   = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_apk_notinstalled);
                        iconCache.notInstalledApkIcon   = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_picture);
                        iconCache.pictureIcon = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_picture_photo);
                        iconCache.photoIcon  = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_picture_screenshot);
                        iconCache.screenshotIcon  = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_uninstall_remain);
                        iconCache.uninstallRemainIcon = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_video);
                        iconCache.videoIcon  = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_music);
                        iconCache.musicIcon  = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_gif);
                        iconCache.gifIcon = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_compressed);
                        iconCache.compressedIcon = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_document);
                        iconCache.documentIcon = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_big_file);
                        iconCache.bigFileIcon = new BitmapDrawable(context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_default);
                        iconCache.defaultIcon = new BitmapDrawable(context.getResources(), bitmap);
                    }
                } finally {

                    iconLock.writeLock().unlock();
                }

                long time = System.currentTimeMillis() - start;
                prepareStats.resourceTime.addAndGet(time);
                prepareStats.resourceCount.incrementAndGet();

                AppMain.getInstance().getAnalytics().logTiming("Engine.Prepare.Resource.Time", time);

                Log.d("CleanMaster.Workflow", "PreparedDevice:" + String.valueOf(time) + "(ms)");
            }

            try {
                // Waiting here makes a synchronous prepare include the file index walk.
                thread.join();
            } catch (InterruptedException e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }

        } catch(Exception e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        }}};
        thread.start();

        // With synchronous false the caller goes on while preparation continues; runScan calls
        // prepare synchronously itself.
        if (synchronous) {
            try {
                thread.join();
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * Keys are looked up in lower case, so criticalAppRules only matches entries stored lower-cased.
     * Null or empty names return false without taking the lock.
     */
    public boolean isCriticalApp(String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        try {
            rulesLock.readLock().lock();
            return rules.criticalAppRules.containsKey(pkgName.toLowerCase());
        } finally {
            rulesLock.readLock().unlock();
        }
    }

    
    /**
     * If the engine is started, stops it, cancelling and joining tasks. It then clears rules,
     * stats, the task map and the thread set and marks the engine unloaded, so load may run again.
     * The file index, icons and history are kept. It throws when load has not run, but only after
     * stopping.
     */
    public void release() {
        if (isStarted()) {
            stop(true);
        }
        if (!isInitialized()) {
            throw new UnsupportedOperationException("CleanMaster.Engine.release has not initialized");
        }
        try {
            rulesLock.writeLock().lock();
            rules.reset();
        } finally {
            rulesLock.writeLock().unlock();
        }
        try {
            statsLock.writeLock().lock();
            stats.reset();
        } finally {
            statsLock.writeLock().unlock();
        }
        try {
            taskLock.writeLock().lock();
            tasks.clear();
        } finally {
            taskLock.writeLock().unlock();
        }
        try {
            threadLock.writeLock().lock();
            threads.clear();
        } finally {
            threadLock.writeLock().unlock();
        }
        loaded = false;
    }
    
    /**
     * Sets state 2, so the task's threads block at their next acquireTask or awaitTask until
     * resumeTask. Throws for a negative or unknown id.
     */
    public void pauseTask(int nTaskID) {
        if (nTaskID < 0) {
            throw new InvalidParameterException("CleanMaster.Engine.pause nTaskID is below zero");
        }
        ScanTask task = getTask(nTaskID);
        if (task == null) {
            throw new InvalidParameterException("CleanMaster.Engine.pause the task is not exist");
        }
        try {
            task.lock.lock();
            AppMain.getInstance().getAnalytics().onEvent("Engine.Pause." + task.param.type.toString());
            task.state.set(2);
        } finally {
            task.lock.unlock();
        }
        notifyPaused(task);
    }

    /**
     * Removal is by hashCode, so it removes whichever registered listener has this listener's
     * hash; an unknown hash returns quietly.
     */
    public void removeListener(ScanCallback listener) {
        if (listener == null) {
            throw new NullPointerException("CleanMaster.Engine.unregistCallBack param is null");
        }
        try {
            callbackLock.writeLock().lock();
            if (!callbacks.containsKey(listener.hashCode())) {
                return;
            }
            try {
                callbacks.remove(listener.hashCode());
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        } finally {
            callbackLock.writeLock().unlock();
        }
    }

    /**
     * Optionally cancels every live task, then waits for all registered task threads to end before
     * clearing started. Throws when the engine is not started.
     */
    public void stop(boolean cancel) {
        if (!isStarted()) {
            throw new UnsupportedOperationException("CleanMaster.Engine.release has not startuped");
        }
        if (cancel) {
            ArrayList<Integer> taskIds = new ArrayList<>();
            try {
                taskLock.readLock().lock();
                for (Integer id : tasks.navigableKeySet()) {
                    taskIds.add(id);
                }
            } finally {
                taskLock.readLock().unlock();
            }
            try {
                for (int i = 0; i < taskIds.size(); i++) {
                    cancelTask(taskIds.get(i));
                }
            } catch (InvalidParameterException exception) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(exception));
            }
        }
        // Threads are copied and joined without holding threadLock. This blocks until every copied
        // thread has ended, and only then is `started` cleared.
        TreeSet<PriorityThread> tempThreads = new TreeSet<>();
        try {
            threadLock.readLock().lock();
            tempThreads.addAll(threads);
        } finally {
            threadLock.readLock().unlock();
        }
        for (PriorityThread t : tempThreads) {
            try {
                t.join();
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        }
        started = false;
    }

    /**
     * Sets state 1 and releases one permit of available, which a thread blocked while paused
     * takes. cancelTask also calls this before it sets state 3.
     */
    public void resumeTask(int nTaskID) {
        if (nTaskID < 0) {
            throw new InvalidParameterException("CleanMaster.Engine.resume nTaskID is below zero");
        }
        ScanTask task = getTask(nTaskID);
        if (task == null) {
            throw new InvalidParameterException("CleanMaster.Engine.resume the task is not exist");
        }
        try {
            task.lock.lock();
            AppMain.getInstance().getAnalytics().onEvent("Engine.Resume." + task.param.type.toString());
            task.state.set(1);
        } finally {
            task.lock.unlock();
        }
        task.available.release();
        notifyResumed(task);
    }

    public boolean isInitialized() {
        return loaded;
    }

    /**
     * Reads the state under the task lock. An id whose task has finished throws rather than
     * reporting a final state.
     */
    public int getTaskState(int nTaskID) {
        if (nTaskID < 0) {
            throw new InvalidParameterException("CleanMaster.Engine.getTaskState nTaskID is below zero");
        }
        ScanTask task = getTask(nTaskID);
        if (task == null) {
            throw new InvalidParameterException("CleanMaster.Engine.getTaskState the task is not exist");
        }
        try {
            task.lock.lock();
            return task.state.get();
        } finally {
            task.lock.unlock();
        }
    }
    
    /**
     * Writes the rule tables to a temporary binary file, encrypts it and renames it onto the
     * support path; returns true only when the final file reaches the minimum size. Sections go in
     * the fixed order loadSupportFile reads, each list as an int count followed by its entries,
     * with strings written by CommonUtils.writeString.
     */
    public boolean saveSupportData() {
        // Format version. loadSupportFile accepts only this value, so both must change together.
        final int binversion = 7;
        DataOutputStream out = null;
        BufferedOutputStream buffered = null;
        FileOutputStream output = null;
        boolean written = false;
        try {
            // Old files are removed first. A missing file also makes delete return false, which is
            // only logged.
            if (!new File(CommonUtils.supportPath).delete()) {
                Log.e("CleanMaster.Exception", "Can't delete old binary support file");
            }
            if (!new File(CommonUtils.supportPath + ".temp").delete()) {
                Log.e("CleanMaster.Exception", "Can't delete old temp binary support file");
            }
            output = new FileOutputStream(CommonUtils.supportPath + ".temp");
            // A 1 MiB buffer sits between the data stream and the file.
            buffered = new BufferedOutputStream(output, 1024 * 1024);
            out = new DataOutputStream(buffered);

            // header: magic number and format version
            out.writeInt(115);
            out.writeInt(binversion);
            // Ad rules: path, name, app id count and ids, regex flag, critical flag.
            out.writeInt(rules.adRules.size());
            for (Map.Entry<String, ScanConfig.AdRule> entry : rules.adRules.entrySet()) {
                ScanConfig.AdRule rule = entry.getValue();
                CommonUtils.writeString(out, rule.path);
                CommonUtils.writeString(out, rule.name);
                out.writeInt(rule.appIds.size());
                for (int j = 0; j < rule.appIds.size(); j++) {
                    out.writeInt(rule.appIds.get(j));
                }
                out.writeBoolean(rule.isRegex);
                out.writeBoolean(rule.critical);
            }
            out.writeInt(rules.apkPaths.size());
            for (String s : rules.apkPaths) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.appInfoRules.size());
            for (Map.Entry<Integer, ScanConfig.AppInfoRule> entry : rules.appInfoRules.entrySet()) {
                ScanConfig.AppInfoRule rule = entry.getValue();
                out.writeInt(rule.id);
                CommonUtils.writeString(out, rule.packageName);
                CommonUtils.writeString(out, rule.label);
            }
            out.writeInt(rules.appPathRules.size());
            for (Map.Entry<String, ScanConfig.AppPathRule> entry : rules.appPathRules.entrySet()) {
                ScanConfig.AppPathRule rule = entry.getValue();
                CommonUtils.writeString(out, rule.path);
                out.writeInt(rule.appIds.size());
                for (int j = 0; j < rule.appIds.size(); j++) {
                    out.writeInt(rule.appIds.get(j));
                }
            }
            out.writeInt(rules.cacheRules.size());
            for (Map.Entry<String, ScanConfig.CacheRule> entry : rules.cacheRules.entrySet()) {
                ScanConfig.CacheRule rule = entry.getValue();
                CommonUtils.writeString(out, rule.path);
                CommonUtils.writeString(out, rule.name);
                out.writeInt(rule.appIds.size());
                for (int j = 0; j < rule.appIds.size(); j++) {
                    out.writeInt(rule.appIds.get(j));
                }
                out.writeBoolean(rule.isRegex);
                out.writeBoolean(rule.critical);
            }
            out.writeInt(rules.remainRules.size());
            for (Map.Entry<String, ScanConfig.DataRule> entry : rules.remainRules.entrySet()) {
                ScanConfig.DataRule rule = entry.getValue();
                CommonUtils.writeString(out, rule.path);
                CommonUtils.writeString(out, rule.name);
                out.writeInt(rule.appIds.size());
                for (int j = 0; j < rule.appIds.size(); j++) {
                    out.writeInt(rule.appIds.get(j));
                }
                out.writeBoolean(rule.isRegex);
                out.writeBoolean(rule.critical);
            }
            // Whitelist rules: path and regex flag only.
            out.writeInt(rules.whitelistRules.size());
            for (Map.Entry<String, ScanConfig.FlagRule> entry : rules.whitelistRules.entrySet()) {
                ScanConfig.FlagRule rule = entry.getValue();
                CommonUtils.writeString(out, rule.path);
                out.writeBoolean(rule.isRegex);
            }
            out.writeInt(rules.pictureExtensions.size());
            for (String s : rules.pictureExtensions) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.videoExtensions.size());
            for (String s : rules.videoExtensions) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.musicExtensions.size());
            for (String s : rules.musicExtensions) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.compressedExtensions.size());
            for (String s : rules.compressedExtensions) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.documentExtensions.size());
            for (String s : rules.documentExtensions) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.photoKeys.size());
            for (String s : rules.photoKeys) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.screenshotKeys.size());
            for (String s : rules.screenshotKeys) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.criticalAppRules.size());
            for (Map.Entry<String, ScanConfig.CriticalAppRule> entry : rules.criticalAppRules.entrySet()) {
                ScanConfig.CriticalAppRule rule = entry.getValue();
                CommonUtils.writeString(out, rule.packageName);
                CommonUtils.writeString(out, rule.label);
                CommonUtils.writeString(out, rule.machineName);
            }
            // The three ratios come last, in the order loadSupportFile reads them.
            out.writeFloat(rules.photoCompressRatio);
            out.writeFloat(rules.screenshotCompressRatio);
            out.writeFloat(rules.videoCompressRatio);
            written = true;
        } catch (Exception exception) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(exception));
            // The finally still runs, but written is false, so the partial temp file is neither
            // encrypted nor renamed.
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    written = false;
                    String stackTrace = CommonUtils.stackTraceToString(e);
                    Log.e("CleanMaster.Exception", stackTrace + e.getMessage());
                }
            }
            if (buffered != null) {
                try {
                    buffered.close();
                } catch (Exception e) {
                    String stackTrace = CommonUtils.stackTraceToString(e);
                    Log.e("CleanMaster.Exception", stackTrace + e.getMessage());
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    String stackTrace = CommonUtils.stackTraceToString(e);
                    Log.e("CleanMaster.Exception", stackTrace + e.getMessage());
                }
            }
            // This block runs whether or not writing succeeded. The three streams are closed
            // first, so the buffered bytes reach disk before the temp file is encrypted. Only then
            // is it renamed onto the final name.
            // A file that was not completely written is not encrypted, and one that was not
            // encrypted is not renamed.
            try {
                written = written && FileCrypt.encryptFile(CommonUtils.supportPath + ".temp", "Hello World!".getBytes("UTF-8"));
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
            try {
                if (written && !new File(CommonUtils.supportPath + ".temp").renameTo(new File(CommonUtils.supportPath))) {
                    Log.e("CleanMaster.Exception", "Can't rename binary support from temp to nottemp");
                }
            } catch (Exception e) {
                String stackTrace = CommonUtils.stackTraceToString(e);
                Log.e("CleanMaster.Exception", stackTrace + e.getMessage());
            }
        }
        File checkFile = new File(CommonUtils.supportPath);
        // 543 * 1024 is 556,032 bytes, the same floor loadSupportFile applies. A smaller file,
        // including one never renamed into place, is deleted and false is returned.
        if (checkFile.length() < 543 * 1024) {
            Log.e("CleanMaster.Exception", "The support binary file is too small, maybe broken!");
            if (!checkFile.delete()) {
                Log.e("CleanMaster.Exception", "Delete broken binary file failed!");
            }
            return false;
        }
        return true;
    }

    /**
     * 合并support文件内容到内存中
     *
     * @return true:载入成功
     */
    public boolean loadSupportFile() {
        // Adds the rules in the binary support file to the current tables, and returns true once
        // every section has been read.
        File file = new File(CommonUtils.supportPath);
        // A file under 556,032 bytes, or one that is absent and so has length 0, is deleted and
        // treated as unusable.
        if (file.length() < 556032) {
            Log.e("CleanMaster.Exception", "The support binary file is too small, maybe broken!");
            if (!file.delete())
                Log.e("CleanMaster.Exception", "Delete broken binary file failed!");
            return false;
        }

        // 解码
        try {
            // The file is transformed into a temporary copy by FileCrypt.xorFile and read from
            // there. If that fails, the open below throws FileNotFoundException and false is
            // returned.
            FileCrypt.xorFile(CommonUtils.supportPath, CommonUtils.supportPath + ".temp", "Hello World!".getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        }


        FileInputStream fis = null;
        BufferedInputStream bis = null;
        DataInputStream dis = null;
        try {
            fis = new FileInputStream(CommonUtils.supportPath + ".temp");
            bis = new BufferedInputStream(fis, 1024 * 1024);
            dis = new DataInputStream(bis);

            // 版本识别
            if (dis.readInt() != 's')
                return false;
            // A header mismatch returns false before any rule is read, and the finally still
            // closes streams and deletes the temporary copy.
            if (dis.readInt() != 7)
                return false;

            // AdRule
            int count = dis.readInt();
            // The sections must be read in this exact order: ad, apk paths, app info, app path,
            // cache, data, flag, seven param lists, critical apps, three floats. Each list starts
            // with an int count, and a count of 0 skips the section.
            for (int i = 0; i < count; i++) {
                ScanConfig.AdRule rule = new ScanConfig.AdRule();
                rule.path = CommonUtils.readString(dis);
                rule.name = CommonUtils.readString(dis);

                int idCount = dis.readInt();
                for (int j = 0; j < idCount; j++)
                    rule.appIds.add(dis.readInt());

                rule.isRegex = dis.readBoolean();
                rule.critical = dis.readBoolean();
                rules.adRules.put(rule.path, rule);
                // Regex keys keep their 'REGEXP:' prefix, and its seven characters are cut off for
                // addPath, giving the bare pattern the database path passes.
                addPath(rule.isRegex ? rule.path.substring("REGEXP:".length()) : rule.path);
            }

            // Apk paths
            count = dis.readInt();
            String str;
            for (int i = 0; i < count; i++) {
                str = CommonUtils.readString(dis);
                rules.apkPaths.add(str);
                addPath(str);
            }

            // AppInfoRule
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                ScanConfig.AppInfoRule rule = new ScanConfig.AppInfoRule();
                rule.id = dis.readInt();
                // Package names are lower-cased on read; most other strings are stored as the file
                // has them.
                rule.packageName = CommonUtils.readString(dis).toLowerCase();
                rule.label = CommonUtils.readString(dis);
                rules.appInfoRules.put(rule.id, rule);
            }

            // AppPathRule
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                ScanConfig.AppPathRule rule = new ScanConfig.AppPathRule();
                rule.path = CommonUtils.readString(dis);

                int idCount = dis.readInt();
                for (int j = 0; j < idCount; j++)
                    rule.appIds.add(dis.readInt());

                rules.appPathRules.put(rule.path, rule);
                addPath(rule.path);
            }

            // CacheRule
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                ScanConfig.CacheRule rule = new ScanConfig.CacheRule();
                rule.path = CommonUtils.readString(dis);
                rule.name = CommonUtils.readString(dis);

                int idCount = dis.readInt();
                for (int j = 0; j < idCount; j++)
                    rule.appIds.add(dis.readInt());

                rule.isRegex = dis.readBoolean();
                rule.critical = dis.readBoolean();
                rules.cacheRules.put(rule.path, rule);
                addPath(rule.isRegex ? rule.path.substring("REGEXP:".length()) : rule.path);
            }

            // DataRule
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                ScanConfig.DataRule rule = new ScanConfig.DataRule();
                rule.path = CommonUtils.readString(dis);
                rule.name = CommonUtils.readString(dis);

                int idCount = dis.readInt();
                for (int j = 0; j < idCount; j++)
                    rule.appIds.add(dis.readInt());

                rule.isRegex = dis.readBoolean();
                rule.critical = dis.readBoolean();
                rules.remainRules.put(rule.path, rule);

                addPath(rule.isRegex ? rule.path.substring("REGEXP:".length()) : rule.path);
            }

            // FlagRule
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                ScanConfig.FlagRule rule = new ScanConfig.FlagRule();
                rule.path = CommonUtils.readString(dis);
                rule.isRegex = dis.readBoolean();
                // Whitelist rules are not added to the walk filter; each removes an equal
                // flagNames entry, as when reading the database.
                rules.whitelistRules.put(rule.path, rule);

                rules.flagNames.remove(rule.path);
            }

            // 读配置参数
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.pictureExtensions.add(CommonUtils.readString(dis));
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.videoExtensions.add(CommonUtils.readString(dis));
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.musicExtensions.add(CommonUtils.readString(dis));
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.compressedExtensions.add(CommonUtils.readString(dis));
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.documentExtensions.add(CommonUtils.readString(dis));
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.photoKeys.add(CommonUtils.readString(dis));
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.screenshotKeys.add(CommonUtils.readString(dis));

            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                ScanConfig.CriticalAppRule rule = new ScanConfig.CriticalAppRule();
                rule.packageName = CommonUtils.readString(dis).toLowerCase();
                rule.label = CommonUtils.readString(dis);
                rule.machineName = CommonUtils.readString(dis);
                rules.criticalAppRules.put(rule.packageName, rule);
            }

            // The ratios overwrite the constructor defaults.
            rules.photoCompressRatio = dis.readFloat();
            rules.screenshotCompressRatio = dis.readFloat();
            rules.videoCompressRatio = dis.readFloat();
        } catch (final FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            return false;
        } finally {
            try {
                if (dis != null)
                    dis.close();
            } catch (final Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e) + e.getMessage());
            }

            try {
                if (bis != null)
                    bis.close();
            } catch (final Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e) + e.getMessage());
            }

            try {
                if (fis != null)
                    fis.close();
            } catch (final Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e) + e.getMessage());
            }


            // The decoded copy is deleted on every path out, including the early header returns.
            if (!new File(CommonUtils.supportPath + ".temp").delete())
                Log.e("CleanMaster.Exception", "Can't delete uncrypted temp binary support file");
        }

        return true;
    }

    /**
     * 加载清理历史
     */
    public void loadHistory() {

        // Rebuilds history from preferences. Each category reads a count and a size with -1 as the
        // default, and only a category with both stored is loaded; count 12 with size -1 leaves
        // the category out.
        try {
            historyLock.writeLock().lock();
            history.categoryStats.clear();

            CommonUtils.GarbageType[] categories = new CommonUtils.GarbageType[]{
                    CommonUtils.GarbageType.NOTGARBAGE, CommonUtils.GarbageType.AD, CommonUtils.GarbageType.CACHE,
                    CommonUtils.GarbageType.INSTALLED_APK, CommonUtils.GarbageType.NOTINSTALLED_APK,
                    CommonUtils.GarbageType.UNINSTALL_REMAIN,
                    CommonUtils.GarbageType.PICTURE, CommonUtils.GarbageType.PICTURE_PHOTO,
                    CommonUtils.GarbageType.PICTURE_SCREENSHOT,
                    CommonUtils.GarbageType.VIDEO, CommonUtils.GarbageType.MUSIC, CommonUtils.GarbageType.GIF,
                    CommonUtils.GarbageType.COMPRESSED, CommonUtils.GarbageType.DOCUMENT, CommonUtils.GarbageType.BIGFILE,
                    CommonUtils.GarbageType.APPCACHE, CommonUtils.GarbageType.THUMBNAIL
            };
            for (CommonUtils.GarbageType category : categories) {
                long count = PrefsManager.getInstance()
                        .getLong("Engine.History.Clean.Count." + category.toString(), -1);
                long size = PrefsManager.getInstance()
                        .getLong("Engine.History.Clean.Size." + category.toString(), -1);

                if (!(count == -1 || size == -1)) {
                    CleanResult.CategoryStat stat = new CleanResult.CategoryStat();
                    stat.type = category;
                    stat.fileCount = count;
                    stat.size = size;

                    history.categoryStats.put(category, stat);
                }
            }
        }
        finally {
            historyLock.writeLock().unlock();
        }

    }

    /**
     * 将清理历史写入存储
     */
    public void saveHistory() {
        try{
            // The read lock is enough because history is only read here. Two saves may run
            // together, but neither runs during loadHistory.
            historyLock.readLock().lock();

            for (Map.Entry<CommonUtils.GarbageType, CleanResult.CategoryStat> stat : history.categoryStats.entrySet()) {
                CleanResult.CategoryStat item = stat.getValue();
                PrefsManager.getInstance().setLong("Engine.History.Clean.Count." + item.type.toString(), item.fileCount);
                PrefsManager.getInstance().setLong("Engine.History.Clean.Size." + item.type.toString(), item.size);
            }
        }
        finally {
            historyLock.readLock().unlock();
        }
    }

    //##########################################################################
    public void start() {
        // start only sets the flag. Tasks, prepare and load do not check it, but stop and release
        // do.
        if (isStarted()) {
            throw new UnsupportedOperationException("CleanMaster.Engine.release has startuped");
        } else {
            this.started = true;
        }
    }
    /**
     * Reports the started flag, the same field start sets, so after one call to start any later
     * call throws. The loaded field is not read here.
     */
    public boolean isStarted() {
        return started;
    }


    // 判断有未处理任务
    public boolean isBusy() {
        // True while any scan or clean thread is registered; each thread removes itself at the end
        // of its run.
        try {
            threadLock.readLock().lock();

            return (threads.isEmpty() == false);
        } finally {
            threadLock.readLock().unlock();
        }
    }

    //##########################################################################

    public CleanSummary getHistory() {
        // Returns the shared instance itself without taking historyLock, so callers see and share
        // any later changes to categoryStats.
        return this.history;
    }

	/**
	 * Same shared instance as getHistory.
	 */
	public CleanSummary getCleanSummary()
	{
		return getHistory();
	}

	// The installed app recorded under the package name by the last prepare, or null.
	public ScanStats.AppInfo getStats(String packageName)
	{
		// Lower-cases the name to match the stored keys, so a null name throws
		// NullPointerException.
		try
		{
			statsLock.readLock().lock();
			return stats.entries.get(packageName.toLowerCase());
		}
		finally
		{
			statsLock.readLock().unlock();
		}
	}

    //##########################################################################
    static public class PrepareStats
    {
        /**
         * Each pair holds total milliseconds and run count for one prepare step. Counts rise on
         * every prepare, even when a step found its marker set and did no work.
         */
        public AtomicLong                   supportTime     = new AtomicLong();
        public AtomicLong                   supportCount    = new AtomicLong();

        public AtomicLong                   deviceTime      = new AtomicLong();
        public AtomicLong                   deviceCount     = new AtomicLong();

        public AtomicLong                   resourceTime    = new AtomicLong();
        public AtomicLong                   resourceCount   = new AtomicLong();

        public AtomicLong                   fsTime          = new AtomicLong();
        public AtomicLong                   fsCount         = new AtomicLong();

        public PrepareStats() {
            reset();
        }

        /**
         * Zeroes all eight counters; the constructor uses it, and prepare only adds.
         */
        public void reset() {
            supportTime.set(0);
            supportCount.set(0);
            deviceTime.set(0);
            deviceCount.set(0);
            resourceTime.set(0);
            resourceCount.set(0);
            fsTime.set(0);
            fsCount.set(0);
        }

        /**
         * One name=value line per counter, in the order support, device, resource, file system.
         */
        @Override
        public String toString() {
            return "PrepareSupportTime="    + supportTime.get()         + "\n" +
                   "PrepareSupportCount="   + supportCount.get()        + "\n" +
                   "PrepareDeviceTime="     + deviceTime.get()          + "\n" +
                   "PrepareDeviceCount="    + deviceCount.get()         + "\n" +
                   "PrepareResourceTime="   + resourceTime.get()        + "\n" +
                   "PrepareResourceCount="  + resourceCount.get()       + "\n" +
                   "PrepareFSTime="         + fsTime.get()              + "\n" +
                   "PrepareFSCount="        + fsCount.get()             + "\n";
        }
    }

    //##########################################################################
    static public class ResultBuffer
    {
        /**
         * startTime is set by notifyBegan and used for the elapsed time in end-of-task stage text
         * and analytics.
         */
        public long                         startTime;
        public long                         setupTime;

        public long                         prepareCount;
        public long                         prepareTime;

        /**
         * Each count pairs with the time field of the same prefix below. The method that raises a
         * count adds the milliseconds its listener calls took to the matching time, e.g.
         * notifyStage to textNotify and applyRules to dispatch.
         */
        public long                         beginCount;
        public long                         endCount;

        public long                         pauseCount;
        public long                         resumeCount;
        public long                         progressCount;
        public long                         textNotifyCount;
        public long                         dispatchCount;

        public long                         resultChangeCount;
        public long                         finishCount;

        public long                         beginTime;
        public long                         endTime;
        public long                         pauseTime;
        public long                         resumeTime;
        public long                         progressTime;
        public long                         textNotifyTime;
        public long                         dispatchTime;
        public long                         resultChangeTime;
        public long                         finishTime;

        public ResultBuffer() {
            reset();
        }

        public void reset() {
            startTime       = 0;
            setupTime       = 0;

            prepareCount    = 0;
            prepareTime     = 0;

            beginCount      = 0;
            endCount        = 0;

            pauseCount      = 0;
            resumeCount     = 0;
            progressCount   = 0;
            textNotifyCount = 0;
            dispatchCount   = 0;

            resultChangeCount = 0;
            finishCount     = 0;

            beginTime       = 0;
            endTime         = 0;
            pauseTime       = 0;
            resumeTime      = 0;
            progressTime    = 0;
            textNotifyTime  = 0;
            dispatchTime    = 0;
            resultChangeTime = 0;
            finishTime      = 0;
        }

        @Override
        public String toString() {
            String result = "";

            // Each average casts to double before dividing, so fractions survive: time 10 over
            // count 4 gives 2.5, not 2. A zero count is replaced by 1, so time 500 with count 0
            // prints Avg = 500.0 rather than dividing by zero. The ResultChange line takes its
            // time from resultChangeTime.
            result +=   "BeginCount = " + beginCount + " BeginTime = " + beginTime + " Avg = " + ((double)beginTime / (beginCount  == 0 ? 1 : beginCount )) + "\n"+
                        "EndCount = "   + endCount   + " EndTime = "   + endTime   + " Avg = " + ((double)endTime   / (endCount    == 0 ? 1 : endCount   )) + "\n"+
                        "PauseCount = " + pauseCount + " PauseTime = " + pauseTime + " Avg = " + ((double)pauseTime / (pauseCount  == 0 ? 1 : pauseCount )) + "\n"+
                        "ResumeCount = "+ resumeCount+ " ResumeTime = "+ resumeTime+ " Avg = " + ((double)resumeTime/ (resumeCount == 0 ? 1 : resumeCount)) + "\n"+

                        "ProgressCount = "  + progressCount     + " ProgressTime = "    + progressTime    + " Avg = " + ((double)progressTime     / (progressCount      == 0 ? 1 : progressCount     )) + "\n"+
                        "TextNotifyCount = "+ textNotifyCount   + " TextNotifyTime = "  + textNotifyTime  + " Avg = " + ((double)textNotifyTime   / (textNotifyCount    == 0 ? 1 : textNotifyCount   )) + "\n"+
                        "DispatchAbleCount = "+ dispatchCount   + " DispatchAbleTime = "+ dispatchTime    + " Avg = " + ((double)dispatchTime     / (dispatchCount      == 0 ? 1 : dispatchCount     )) + "\n"+
                        "ResultChangeCount = "+ resultChangeCount+" ResultChangeTime = "+ resultChangeTime+ " Avg = " + ((double)resultChangeTime / (resultChangeCount  == 0 ? 1 : resultChangeCount )) + "\n"+
                        "FinishCount = "    + finishCount       + " FinishTime = "      + finishTime      + " Avg = " + ((double)finishTime       / (finishCount        == 0 ? 1 : finishCount       )) + "\n";

            return result;
        }
    }

    /**
     * Rule tables and settings loaded by prepare and guarded by rulesLock. String keys are
     * lower-case paths relative to the external root, and regex rules are keyed by 'REGEXP:'
     * followed by the pattern.
     */
    private static class ScanConfig
    {
        /**
         * Ad rule. name labels the entry, appIds point into appInfoRules, and critical becomes the
         * group's selected flag.
         */
        public static class AdRule
        {
            public ArrayList<Integer>           appIds;
            public String                       path;
            public String                       name;
            public boolean                      isRegex;
            public boolean                      critical;

            public AdRule() {
                this.appIds    = new ArrayList<>();
            }
        }

        /**
         * Maps an id used in rule app lists to a package name and label.
         */
        public static class AppInfoRule
        {
            public int                          id;
            public String                       packageName;
            public String                       label;
        }

        /**
         * Path rule tied to apps. It is loaded, saved and fed to the walk filter.
         */
        public static class AppPathRule
        {
            public ArrayList<Integer>           appIds;
            public String                       path;

            public AppPathRule() {
                this.appIds    = new ArrayList<>();
            }
        }

        /**
         * Cache rule with the same fields and use as AdRule, classified as CACHE.
         */
        public static class CacheRule
        {
            public ArrayList<Integer>           appIds;
            public String                       name;
            public String                       path;
            public boolean                      isRegex;
            public boolean                      critical;

            public CacheRule() {
                this.appIds    = new ArrayList<>();
            }
        }

        /**
         * Residue rule. A match is UNINSTALL_REMAIN only when none of its listed apps is
         * installed.
         */
        public static class DataRule
        {
            public ArrayList<Integer>           appIds;
            public String                       path;
            public String                       name;
            public boolean                      isRegex;
            public boolean                      critical;

            public DataRule() {
                this.appIds    = new ArrayList<>();
            }
        }

        /**
         * Whitelist entry. A match marks the file as not garbage before any other rule is tried.
         */
        public static class FlagRule
        {
            public String                       path;
            public boolean                      isRegex;
        }

        /**
         * Package recognized by isCriticalApp, which tests only the lower-case key.
         */
        public static class CriticalAppRule
        {
            public String                       packageName;
            public String                       label;
            public String                       machineName;
        }

        /**
         * 0 means the rules are not loaded; prepare sets it to the load time before loading.
         */
        public long                             lastUpdate;
        public TreeMap<String, AdRule>          adRules;
        public TreeSet<String>                  apkPaths;

        public TreeMap<Integer, AppInfoRule>    appInfoRules;
        public TreeMap<String, AppPathRule>     appPathRules;
        public TreeMap<String, CacheRule>       cacheRules;
        public TreeMap<String, DataRule>        remainRules;
        public TreeMap<String, FlagRule>        whitelistRules;

        public TreeSet<String>                  pictureExtensions;
        public TreeSet<String>                  videoExtensions;
        public TreeSet<String>                  musicExtensions;
        public TreeSet<String>                  compressedExtensions;
        public TreeSet<String>                  documentExtensions;
        public TreeSet<String>                  photoKeys;
        public TreeSet<String>                  screenshotKeys;

        public TreeMap<String, CriticalAppRule> criticalAppRules;
        /**
         * Parent directories of rule paths, root-relative. scanFiles compares each top-level
         * directory with its neighbours here to decide whether to walk it.
         */
        public TreeSet<String>                  flagNames;

        /**
         * Divisors for applyReserve: a ratio of 6 reserves one sixth of a file's size, so five
         * sixths of it counts as expected cleanup.
         */
        public float                            photoCompressRatio;
        public float                            screenshotCompressRatio;
        public float                            videoCompressRatio;
        /**
         * Deepest directory level whose children the walkers list; addPath only ever raises it.
         */
        public int                              maxDepth;

        public ScanConfig() {
            lastUpdate      = 0;
            adRules         = new TreeMap<>();
            apkPaths        = new TreeSet<>();

            appInfoRules    = new TreeMap<>();
            appPathRules    = new TreeMap<>();
            cacheRules      = new TreeMap<>();
            remainRules     = new TreeMap<>();
            whitelistRules  = new TreeMap<>();

            pictureExtensions    = new TreeSet<>();
            videoExtensions      = new TreeSet<>();
            musicExtensions      = new TreeSet<>();
            compressedExtensions = new TreeSet<>();
            documentExtensions   = new TreeSet<>();
            photoKeys            = new TreeSet<>();
            screenshotKeys       = new TreeSet<>();

            criticalAppRules = new TreeMap<>();
            flagNames        = new TreeSet<>();

            // photoCompressRatio and screenshotCompressRatio start out equal. These defaults are repeated in
            // reset(), so change both places together or a reset config will differ from a new
            // one.
            photoCompressRatio      = 6.0F;
            screenshotCompressRatio = 6.0F;
            videoCompressRatio      = 8.0F;

            maxDepth        = 4;
        }

        /**
         * Empties every table and restores the defaults, so the next prepare reloads the rules.
         */
        public void reset() {
            this.lastUpdate     = 0;
            this.adRules.clear();
            this.apkPaths.clear();

            this.appInfoRules.clear();
            this.appPathRules.clear();
            this.cacheRules.clear();
            this.remainRules.clear();
            this.whitelistRules.clear();

            this.pictureExtensions.clear();
            this.videoExtensions.clear();
            this.musicExtensions.clear();
            this.compressedExtensions.clear();
            this.documentExtensions.clear();
            this.photoKeys.clear();
            this.screenshotKeys.clear();

            this.criticalAppRules.clear();
            this.flagNames.clear();

            this.photoCompressRatio      = 6.0F;
            this.screenshotCompressRatio = 6.0F;
            this.videoCompressRatio      = 8.0F;

            this.maxDepth       = 4;
        }
    }
}

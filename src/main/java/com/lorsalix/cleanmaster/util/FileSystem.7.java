package com.lorsalix.cleanmaster.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.util.garbage.GarbageFile;
import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.result.BaseResult;
import com.lorsalix.cleanmaster.result.CleanResult;
import com.lorsalix.cleanmaster.result.ScanResult;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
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
	private boolean									mbRunning;
	private boolean									mbDebug		= false;

	private ReadWriteLock							mCBLock		= new ReentrantReadWriteLock();
	private TreeMap<Integer, ScanCallback>	mCBMap		= new TreeMap<>();

	private ReadWriteLock							mStatsLock	= new ReentrantReadWriteLock();

	private ReadWriteLock							mRstLock	= new ReentrantReadWriteLock();

	private ReadWriteLock							mCacheLock	= new ReentrantReadWriteLock();
	private ScanConfig								mConfig	= new ScanConfig();

	private ReadWriteLock							mTasksLock	= new ReentrantReadWriteLock();
	private TreeMap<Integer, ScanTask>			mTasks		= new TreeMap<>();
	private AtomicInteger							mTaskIDs	= new AtomicInteger();

	private ReadWriteLock							mThreadsLock	= new ReentrantReadWriteLock();
	private TreeSet<PriorityThread>				mThreads = new TreeSet<>();

	private ReadWriteLock							mLock = new ReentrantReadWriteLock();

	private static class CompressResult
	{
		public String	path;
		public long		size;
		public long		modified;
		public int		width, height;
		public int		quality;
		public int		sampleSize;

		/**
		 * -1 marks every numeric field as unset.
		 */
		public void reset()
		{
			path		= null;
			size		= -1;
			modified	= -1;
			width		= -1;
			height		= -1;
			quality		= -1;
			sampleSize	= -1;
		}
	}

	private static class TaskQueue
	{
		/**
		 * Starts with no permits, so an acquire blocks until a producer releases one. The
		 * LinkedList is not thread-safe and is guarded by the lock.
		 */
		final Semaphore	signal	= new Semaphore( 0 );
		final Queue<ThumbnailRequest>	items	= new LinkedList<>();
		final Lock		lock	= new ReentrantLock();
	}

	private static class ItemQueue
	{
		/**
		 * Same scheme as TaskQueue: the semaphore counts waiting items, and the lock guards the
		 * list.
		 */
		final Semaphore			signal	= new Semaphore( 0 );
		final Queue<GarbageFile>	items	= new LinkedList<>();
		final Lock				lock	= new ReentrantLock();
	}

	private static class ThumbnailRequest
	{
		public enum MediaType {INVALID,PICTURE,PHOTO,SCREENSHOT,VIDEO}
		public String						path;
		public MediaType					type				= MediaType.INVALID;
		public long							size;
		public int							quality;
		public float						width, height;
		public Bitmap.CompressFormat		format			= Bitmap.CompressFormat.JPEG;
	}

	private static class ScanStats
	{
		public TreeMap<String, AppInfo> entries = new TreeMap<String, AppInfo>();

		public long totalFiles      = 0;
		public long totalSize       = 0;
		public long apkBytes        = 0;
		public long photoCount      = 0;
		public long videoCount      = 0;
		public long documentCount   = 0;
		public long bigFileCount    = 0;
		public long adSize          = 0;
		public long compressedCount = 0;
		public long doneSizeB       = 0;
		public long otherSize       = 0;

		public void reset()
		{
			entries.clear();
			totalFiles      = 0;
			totalSize       = 0;
			apkBytes        = 0;
			photoCount      = 0;
			videoCount      = 0;
			documentCount   = 0;
			bigFileCount    = 0;
			doneSizeB       = 0;
			adSize          = 0;
			compressedCount = 0;
			otherSize       = 0;
		}

		public static class AppInfo
		{
			public String packageName;
			public int count;
			public String label;
			public String label2;
			public Drawable icon;
		}
	}

	private static class IconCache
	{
		public long size;
		public Drawable
				appIcon, cacheIcon, apkIcon, documentIcon, obsoleteApkIcon,
				residualIcon, systemCacheIcon,
				logIcon, thumbnailIcon, adIcon, compressedIcon, emptyIcon, bigFileIcon,
				checkIcon;

		public IconCache()
		{
			reset();
		}

		public void reset()
		{
			size = 0;
			appIcon = cacheIcon = apkIcon = documentIcon = obsoleteApkIcon = null;
			residualIcon = systemCacheIcon = logIcon = thumbnailIcon = adIcon = compressedIcon = emptyIcon = bigFileIcon = null;
			checkIcon = null;
		}
	}

	private static class ScanTask
	{
		public AtomicInteger	state		= new AtomicInteger( 0 );	// 0 空闲、1 执行中、2 暂停、3 取消
		public Lock				lock		= new ReentrantLock();
		public Semaphore		available	= new Semaphore( 0 );
		public FileSystem		engine;
		public int				taskId;
		public StatsHolder		stats		= new StatsHolder();
		public BaseResult		result;
		public BaseParam		param;
	}

	public static class FileGroup
	{
		public CommonUtils.GarbageCategory	category		= CommonUtils.GarbageCategory.NOTGARBAGE;
		public String			path			= "";
		public String			summary		= "";
		public Drawable		icon			= null;
		public boolean			selected		= false;
	}

	public static class StatsHolder
	{
		public TaskStats holder = new TaskStats();
	}

	/**
	 * Paths with no parent are ignored. maxDepth, counted in slashes, only ever grows.
	 */
	private void addPath( String strPath )
	{
		String strParent = CommonUtils.parentPath( strPath );
		if( strParent.isEmpty() )
		{
			return;
		}
		int nDepth = CommonUtils.countSlashes( strPath );
		if( nDepth > mConfig.maxDepth )
		{
			mConfig.maxDepth = nDepth;
		}
		mConfig.flagNames.add( strParent );
	}

	// 返回 1 表示可以执行，返回 3 表示不能执行
	private int acquireTask( ScanTask taskData )
	{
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
	 * Throws on a null name and returns NOTPICTURE for an empty one. The name is matched against
	 * photo keys before screenshot keys, so a name matching both counts as PHOTO. A match is then
	 * dropped to UNKNOWN if the file is under the size threshold (default 1048576 bytes), if
	 * either side is under the minimum (default 1600), or if the long side over the short side
	 * exceeds the ratio limit (default 10).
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
		CommonUtils.PictureType pt = CommonUtils.PictureType.UNKNOWN;
		try
		{
			mCacheLock.readLock().lock();
			for( String iter:mConfig.photoKeys )
			{
				if( name.contains(iter) )
				{
					pt = CommonUtils.PictureType.PHOTO;
					break;
				}
			}
			if( pt == CommonUtils.PictureType.UNKNOWN )
			{
				for( String iter:mConfig.screenshotKeys )
				{
					if( name.contains(iter) )
					{
						pt = CommonUtils.PictureType.SCREENSHOT;
						break;
					}
				}
			}
		}
		finally
		{
			mCacheLock.readLock().unlock();
		}
		if( pt != CommonUtils.PictureType.UNKNOWN )
		{
			// File.length() gives 0 for a missing file, so a missing file always falls under the
			// threshold.
			if( (new File(name)).length() < PrefsManager.getInstance().getLong("ImageCompress.MinPictureSize",1048576L) )
			{
				pt = CommonUtils.PictureType.UNKNOWN;
			}
			else
			{
				BitmapFactory.Options option = new BitmapFactory.Options();
				// Reads only the header dimensions, so no pixel memory is allocated for large
				// images.
				option.inJustDecodeBounds = true;
				BitmapFactory.decodeFile( name, option );
				// A file that cannot be decoded leaves a non-positive width or height and is
				// rejected here.
				if(  option.outWidth <= 0 || option.outHeight <= 0 )
				{
					pt = CommonUtils.PictureType.UNKNOWN;
				}
				else if( option.outWidth < PrefsManager.getInstance().getLong("ImageCompress.MinPictureSide",1600L) ||
						option.outHeight < PrefsManager.getInstance().getLong("ImageCompress.MinPictureSide",1600L) )
				{
					pt = CommonUtils.PictureType.UNKNOWN;
				}
				else
				{
					// 判断宽高比例
					float fWHRatio = 1.0f;
					if( 0 != option.outHeight && option.outWidth > option.outHeight )
					{
						fWHRatio = (float)option.outWidth / (float)option.outHeight;
					}
					if( 0 != option.outWidth && option.outHeight > option.outWidth )
					{
						fWHRatio = (float)option.outHeight / (float)option.outWidth;
					}
					if( fWHRatio > PrefsManager.getInstance().getFloat("ImageCompress.MaxPictureWidthHeightRatio",10.0F) )
					{
						pt = CommonUtils.PictureType.UNKNOWN;
					}
				}
			}
		}
		return pt;
	}

	/**
	 * Blocks while the task is paused. After the wait it returns 1 without reading the state
	 * again; only a state already at 3 gives 3.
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
	 * Returns null for an unknown ID or a task that has already finished.
	 */
	private ScanTask getTask( int nTaskID )
	{
		try
		{
			mTasksLock.readLock().lock();
			return mTasks.get( nTaskID );
		}
		finally
		{
			mTasksLock.readLock().unlock();
		}
	}

	private void notifyBegan( ScanTask taskData )
	{
		long lCounter = System.currentTimeMillis();
		// setupCount holds the start timestamp, not a count. beginTime adds up only the time spent
		// in callbacks.
		taskData.stats.holder.setupCount = lCounter;
		// Callbacks are copied under the read lock and called after it is released. A callback
		// that calls registerCallback would otherwise block forever, because a read lock cannot be
		// upgraded to the write lock.
		ArrayList<ScanCallback>	arrCallbacks = new ArrayList<>();
		try
		{
			mCBLock.readLock().lock();
			for( Map.Entry<Integer,ScanCallback> iter:mCBMap.entrySet() )
			{
				arrCallbacks.add( iter.getValue() );
			}
		}
		finally
		{
			mCBLock.readLock().unlock();
		}
		for( int i=0; i<arrCallbacks.size(); i++ )
		{
			arrCallbacks.get( i ).onScanBegin( this, taskData.taskId, taskData.param );
		}
		taskData.stats.holder.beginCount ++;
		taskData.stats.holder.beginTime += System.currentTimeMillis() - lCounter;
		AppMain.getInstance().getAnalytics().track( "Engine.Began." + taskData.param.type.toString() );
	}

	private void notifyPaused( ScanTask taskData )
	{
		long lCounter = System.currentTimeMillis();
		ArrayList<ScanCallback>	arrCallbacks = new ArrayList<>();

		try
		{
			mCBLock.readLock().lock();
			for( Map.Entry<Integer,ScanCallback> iter:mCBMap.entrySet() )
			{
				arrCallbacks.add( iter.getValue() );
			}
		}
		finally
		{
			mCBLock.readLock().unlock();
		}
		for( int i=0; i<arrCallbacks.size(); i++ )
		{
			arrCallbacks.get( i ).onScanEnd( this, taskData.taskId, taskData.param );
		}
		taskData.stats.holder.pauseCount ++;
		taskData.stats.holder.pauseTime += System.currentTimeMillis() - lCounter;
		AppMain.getInstance().getAnalytics().track( "Engine.Paused." + taskData.param.type.toString() );
	}

	private void notifyResumed( ScanTask taskData )
	{
		long lCounter = System.currentTimeMillis();
		ArrayList<ScanCallback>	arrCallbacks = new ArrayList<>();

		try
		{
			mCBLock.readLock().lock();
			for( Map.Entry<Integer,ScanCallback> iter:mCBMap.entrySet() )
			{
				arrCallbacks.add( iter.getValue() );
			}
		}
		finally
		{
			mCBLock.readLock().unlock();
		}
		for( int i=0; i<arrCallbacks.size(); i++ )
		{
			arrCallbacks.get( i ).onScanCancel( this, taskData.taskId, taskData.param );
		}
		taskData.stats.holder.resumeCount ++;
		taskData.stats.holder.resumeTime += System.currentTimeMillis() - lCounter;
		AppMain.getInstance().getAnalytics().track( "Engine.Resumed." + taskData.param.type.toString() );
	}

	private void notifyProgress( ScanTask taskData )
	{
		long lCounter = System.currentTimeMillis();
		ArrayList<ScanCallback>	arrCallbacks = new ArrayList<>();

		try
		{
			mCBLock.readLock().lock();
			for( Map.Entry<Integer,ScanCallback> iter:mCBMap.entrySet() )
			{
				arrCallbacks.add( iter.getValue() );
			}
		}
		finally
		{
			mCBLock.readLock().unlock();
		}
		for( int i=0; i<arrCallbacks.size(); i++ )
		{
			arrCallbacks.get( i ).onScanItem( this, taskData.taskId, taskData.param, taskData.result );
		}
		taskData.stats.holder.resultChangeCount ++;
		taskData.stats.holder.progressTime += System.currentTimeMillis() - lCounter;
	}

	private void notifyFinished( ScanTask taskData )
	{
		// Tracking runs before the timer starts, so finishTime excludes it.
		AppMain.getInstance().getAnalytics().track( "Engine.Finished." + taskData.param.type.toString() );
		long lCounter = System.currentTimeMillis();
		ArrayList<ScanCallback>	arrCallbacks = new ArrayList<>();

		try
		{
			mCBLock.readLock().lock();
			for( Map.Entry<Integer,ScanCallback> iter:mCBMap.entrySet() )
			{
				arrCallbacks.add( iter.getValue() );
			}
		}
		finally
		{
			mCBLock.readLock().unlock();
		}
		for( int i=0; i<arrCallbacks.size(); i++ )
		{
			arrCallbacks.get( i ).onScanDone( this, taskData.taskId, taskData.param, taskData.result );
		}
		taskData.stats.holder.finishCount ++;
		taskData.stats.holder.finishTime += System.currentTimeMillis() - lCounter;
	}

	/**
	 * IDs come from an atomic counter, start at 0 and are never reused. The task is put in the map
	 * before any thread starts, so getTask and cancel can find it as soon as execute returns.
	 */
	private ScanTask createTask()
	{
		ScanTask taskData = new ScanTask();
		taskData.engine = this;
		taskData.taskId = mTaskIDs.getAndIncrement();
		try
		{
			mTasksLock.writeLock().lock();
			mTasks.put( taskData.taskId, taskData );
		}
		finally
		{
			mTasksLock.writeLock().unlock();
		}
		return taskData;
	}

	/**
	 * Returns -1 and starts nothing for any action other than SCAN or CLEAN.
	 */
	public int execute( BaseParam param )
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
				// The write lock is held across start() and add(). The new thread's cleanup needs
				// the same lock, so it cannot remove itself from the set before it has been added.
				mThreadsLock.writeLock().lock();
				PriorityThread thread = new PriorityThread("ScanThread") {
					@Override
					public void run()
					{
						// param and result are set on the worker thread, so they stay null until
						// this thread runs.
						taskData.param = param;
						taskData.result = new ScanResult();
						runScan( taskData );

						// The task leaves the map before the thread leaves the set. After that,
						// getTask returns null for this ID.
						try
						{
							mTasksLock.writeLock().lock();
							try
							{
								mTasks.remove( taskData.taskId );
							}
							catch( Exception e )
							{
								Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString(e) );
							}
						}
						finally
						{
							mTasksLock.writeLock().unlock();
						}
						try
						{
							mThreadsLock.writeLock().lock();
							try
							{
								mThreads.remove( this );
							}
							catch( Exception e )
							{
								Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString(e) );
							}
						}
						finally
						{
							mThreadsLock.writeLock().unlock();
						}
						Log.d( "CleanMaster.Workflow", "ScanThreadComplete!" );
					}
				};
				thread.start();
				mThreads.add( thread );
			}
			finally
			{
				mThreadsLock.writeLock().unlock();
			}
		}
		else if( param.type == CommonUtils.ScanAction.CLEAN )
		{
			ScanTask taskData = createTask();
			nTaskID = taskData.taskId;

			try
			{
				mThreadsLock.writeLock().lock();
				PriorityThread thread = new PriorityThread("CleanThread") {
					@Override
					public void run() {
						taskData.param = param;
						taskData.result = new CleanResult();
						runClean(taskData);

						try
						{
							mTasksLock.writeLock().lock();
							try
							{
								mTasks.remove( taskData.taskId );
							}
							catch( Exception e )
							{
								Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString(e) );
							}
						}
						finally
						{
							mTasksLock.writeLock().unlock();
						}
						try
						{
							mThreadsLock.writeLock().lock();
							try
							{
								mThreads.remove( this );
							}
							catch( Exception e )
							{
								Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString(e) );
							}
						}
						finally
						{
							mThreadsLock.writeLock().unlock();
						}
						Log.d( "CleanMaster.Workflow", "CleanThreadComplete!" );
					}
				};
				thread.start();
				mThreads.add( thread );
			}
			finally
			{
				mThreadsLock.writeLock().unlock();
			}
		}
		return nTaskID;
	}

	public void initialize() throws IOException
	{
		if( isInitialized() )
		{
			throw new UnsupportedOperationException( "CleanMaster.Engine.initialize has initialized" );
		}
		// If a plain file sits at the app directory path, it is deleted and replaced by a
		// directory. If the delete fails, it is only logged, and the mkdirs that follows fails and
		// throws.
		File fileAPPDir = new File(CommonUtils.appDir);
		if( !fileAPPDir.exists() )
		{
			if( !fileAPPDir.mkdirs() )
			{
				throw new IOException( "CleanMaster.Engine.initialize can't create db path" );
			}
		}
		else if( !fileAPPDir.isDirectory() )
		{
			if( !fileAPPDir.delete() )
			{
				Log.e( "CleanMaster.Exception", "Can't delete the same name file about APP_PATH" );
			}
			if( !fileAPPDir.mkdirs() )
			{
				throw new IOException( "CleanMaster.Engine.initialize can't create db path" );
			}
		}
		loadHistory();

		// Set only after the directory and history load have succeeded. A throw leaves it
		// unchanged.
		mbRunning = true;
	}

	public void cancel( int nTaskID )
	{
		if( nTaskID < 0 )
		{
			throw new InvalidParameterException( "CleanMaster.Engine.cancel nTaskID is below zero" );
		}
		// A paused task is resumed first so that a thread blocked on its semaphore wakes up and
		// can see the cancelled state.
		if( getTaskState(nTaskID) == 2 )
		{
			resumeTask( nTaskID );
		}
		ScanTask  taskData = getTask( nTaskID );
		// Also reached for a task that has already finished, since finished tasks are removed from
		// the map.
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
		endTask( taskData, true );
	}

	public void registerCallback( ScanCallback reg )
	{
		if( reg == null )
		{
			throw new NullPointerException( "CleanMaster.Engine.registCallBack param is null" );
		}
		try
		{
			mCBLock.writeLock().lock();
			// Callbacks are keyed by hashCode. Registering the same callback twice has no effect,
			// and a different callback with an equal hashCode is silently ignored.
			if( !mCBMap.containsKey(reg.hashCode()) )
			{
				mCBMap.put( reg.hashCode(), reg );
			}
		}
		finally
		{
			mCBLock.writeLock().unlock();
		}
	}

	public void setDebugMode( boolean bDebug )
	{
		mbDebug = bDebug;
	}
}

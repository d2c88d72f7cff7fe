package com.lorsalix.cleanmaster.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.stat.StatStore;
import com.lorsalix.cleanmaster.util.garbage.GarbageFile;
import com.lorsalix.cleanmaster.util.garbage.GarbageGroup;
import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.param.ScanParam;
import com.lorsalix.cleanmaster.result.BaseResult;
import com.lorsalix.cleanmaster.result.ScanResult;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.ucc.R;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileSystem
{
	/**
	 * One scan run: its parameters, its result, state, and timing stats.
	 */
	private static class ScanTask
	{
		public BaseParam				scanner;
		public BaseResult				result;
		public int						attempts;
		public FileSystem				engine;
		public AtomicInteger			state		= new AtomicInteger( 0 );
		public Lock						lock		= new ReentrantLock();
		public Semaphore				available	= new Semaphore( 0 );
		public FileSystem.StatsHolder	stats		= new FileSystem.StatsHolder();
	}

	private static class ScanStats
	{
		public static class AppInfo
		{
			public String				packageName;
			public int					count;
			public String				label;
			public String				label2;
			public Drawable				icon;
		}

		public long						totalFiles;
		public long						totalSize;
		public long						apkBytes;
		public long						photoCount;
		public long						videoCount;
		public long						doneSizeB;
		public long						adSize;
		public long						compressedCount;
		public long						documentCount;
		public long						bigFileCount;
		public long						otherSize;
		public TreeMap<String, AppInfo>	entries	= new TreeMap<>();

		/**
		 * Clears the per-app entries together with the totals.
		 */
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

	/**
	 * Work queue of one dispatch thread. signal holds one permit per queued file, plus one to end
	 * the thread.
	 */
	private static class ItemQueue
	{
		final Semaphore		signal	= new Semaphore( 0 );
		final Queue<GarbageFile>
							items	= new LinkedList<>();
		final Lock			lock	= new ReentrantLock();

	}

	private static class CompressResult
	{
		public String	path;
		public long		size;
		public long		modified;
		public int		width;
		public int		height;
		public int		quality;
		public int		sampleSize;

		/**
		 * -1 marks every numeric field as unset.
		 */
		public void reset()
		{
			path = null;
			size = -1;
			modified = -1;
			width = -1;
			height = -1;
			quality = -1;
			sampleSize = -1;
		}
	}

	/**
	 * Thumbnail request queue; signal counts queued requests guarded by lock.
	 */
	private static class TaskQueue
	{
		final Semaphore					signal	= new Semaphore( 0 );
		final Queue<ThumbnailRequest>
										items	= new LinkedList<>();
		final Lock						lock	= new ReentrantLock();
	}

	private static class ThumbnailRequest
	{
		public enum MediaType
		{
			INVALID, PICTURE, PHOTO, SCREENSHOT, VIDEO,
		}

		public MediaType		type		= MediaType.INVALID;
		public String			path;
		public long				size;
		public float			width;
		public float			height;
		public Bitmap.CompressFormat
								format		= Bitmap.CompressFormat.JPEG;
		public int				quality;
	}

	public static class FileGroup
	{
		public CommonUtils.GarbageType
				category	= CommonUtils.GarbageType.NOTGARBAGE;
		public String	path	= "";
		public String	summary	= "";
		public Drawable	icon	= null;
		public boolean	selected = false;
	}

	private static class Counter
	{
		AtomicLong counter = new AtomicLong();
	}

	// Runs one scan task: app caches, system thumbnails, then the file walk with its dispatch threads.
	private void notifyBegan( ScanTask task )
	{
		try
		{
			notifyProgress( task );
			ScanParam that = ( ScanParam )task.scanner;
			
			// Returning here skips the finally below, so no analytics are recorded and
			// setTaskRunning is not called.
			if( 3 == acquireTask( task ) )
			{
				return;
			}
			
			try
			{
				// A failed prepare is only logged and the scan goes on.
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
				notifyBegan2( task );
				notifyProgress( task );
				// Both progress totals restart at 0 of 10000.
				notifyProgress( task, "TotalItemCount", 0, 10000 );
				notifyProgress( task, "TotalSize", 0, 10000 );
				notifyStage( task, context.getResources().getString( R.string.Engine_BeginScan ) );

				// Every observer callback releases this once, and the wait after the file walk
				// acquires it appCacheCount times. The count must rise only for calls that were
				// actually invoked.
				final Semaphore doneSignal = new Semaphore( 0 );
				int appCacheCount = 0;

				if( that.includeAppCache )
				{
					long timeCost = System.currentTimeMillis();
					
					PackageManager pm = context.getPackageManager();
	
					Method getPackageSizeInfoMethod;
					try
					{
						// Looked up by reflection. When the lookup fails, app caches are skipped
						// and appCacheCount stays 0.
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
								// The read lock is held only while the calls are issued. The
								// callbacks may still arrive after it is released.
								statsLock.readLock().lock();
								
								for( Map.Entry<String, ScanStats.AppInfo> entry : stats.entries.entrySet() )
								{
									final PackageManager
														packageManager= pm;
									
									getPackageSizeInfoMethod.invoke( pm, entry.getValue().packageName, new IPackageStatsObserver.Stub()
									{
										@Override
										public void onGetStatsCompleted( PackageStats stats, boolean isSuccessed )
										{
											if( isSuccessed && stats.cacheSize > 0 )
											{
												try
												{
													ScanResult	result = ( ScanResult )task.result;
													
													try
													{
														// The observer runs on another thread alongside the
														// dispatch threads, so result changes go under its
														// write lock.
														result.lock.writeLock().lock();

														ApplicationInfo appinfo = packageManager.getApplicationInfo( stats.packageName, 0 );
													
														// Only caches of non-system packages are added.
														if( ( appinfo.flags & ApplicationInfo.FLAG_SYSTEM ) == 0 )// 用户APP
														{
															GarbageFile garbageFile = new GarbageFile();
	
															garbageFile.name = stats.packageName;
															garbageFile.size = stats.cacheSize;
	
															// Each package gets a fresh random UUID string as
															// its path argument.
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
											
											// Released outside the lock and the success check, so
											// failed or empty reports still count toward the wait.
											doneSignal.release();
										}
									} );
	
									// Counted after invoke returns, so a call that throws adds no
									// permit to wait for.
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
						Cursor cursor = MediaStore.Images.Thumbnails.query( context.getContentResolver(), MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, proj );
						if( cursor != null )
						{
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
										// rootPathLength are dropped and the rest are lowercased
										// before de-duplication.
										path = path.substring( 0, index );
										if( path.length() > CommonUtils.rootPathLength )
											dirs.add( path.toLowerCase() );
									}
								}
							}
		
							cursor.close();
		
							// Sorted order puts a directory ahead of those nested under it.
							// Entries starting with the first kept directory are removed so that
							// subtree is scanned once.
							Iterator<String> iter = dirs.iterator();
							String lastdir = "";
							while( iter.hasNext() )
							{
								String dir = iter.next();
								if( dir.isEmpty() )
									continue;
								if( lastdir.isEmpty() )
								{
									lastdir = dir;
									continue;
								}
								if( dir.startsWith( lastdir ) )// del sub dir
									iter.remove();
							}
		
							ScanResult result = ( ScanResult )task.result;
		
							for( String dir : dirs )
								scanThumbnailDir( task, new File( dir ), result );
						}
					}
					Log.d( "CleanMaster.Workflow", "ScanThumbnail:" + String.valueOf( System.currentTimeMillis() - timeCost ) + "(ms)" );
				}

				File fileRoot = Environment.getExternalStorageDirectory();
				// Thrown inside the try, so the finally still records analytics and clears the
				// running flag.
				if( fileRoot == null )
					throw new RuntimeException( "CleanMaster.Engine.execute can't open SDCARD root dir" );

				// One queue per dispatch thread, index for index.
				ItemQueue[] itemQues = new ItemQueue[that.threadCount];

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
						ScanParam that = ( ScanParam )task.scanner;
						ScanResult result = ( ScanResult )task.result;

						FileGroup currentGroup = null;
						String currentPath = "";
						for( ;; )
						{
							try
							{
								queue.signal.acquire();

								GarbageFile file = null;
								try
								{
									queue.lock.lock();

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
								// names keep starting with the previous file's name. Only a miss
								// looks up the shared map.
								if( currentGroup == null || !file.name.startsWith( currentPath ) )
								{
									try
									{
										result.lock.writeLock().lock();

										// floor gives the greatest group key not above the name,
										// taken only when it is a prefix. Keys "/a/b" and name
										// "/a/b/c.log" give "/a/b", while "/a/c" would match
										// nothing.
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
									FileGroup newFileGroup = new FileGroup();
									classify( that, file, newFileGroup );

									try
									{
										result.lock.writeLock().lock();

										// Only garbage groups are stored, so a NOTGARBAGE file is
										// classified again unless the cached group covers it.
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
								// Checked after every item, even one that threw. A result of 3
								// stops this thread.
								if( 3 == awaitTask( task ) )
									break;
							}
						}

						Log.d( "CleanMaster.Workflow", "ScanDispatchThreadComplete!" );
					}
				}

				for( int i = 0; i < itemQues.length; i++ )
					itemQues[i] = new ItemQueue();

				ScanDispatchThread[] anaThreads = new ScanDispatchThread[that.threadCount];
				for( int i = 0; i < anaThreads.length; i++ )
					anaThreads[i] = new ScanDispatchThread( itemQues[i] );

				for( int i = 0; i < anaThreads.length; i++ )
					anaThreads[i].start();

				long timeCost = System.currentTimeMillis();
				scanFiles( fileRoot, task, itemQues, true, new Counter() );

				Log.d( "CleanMaster.Workflow", "ScanFiles:" + String.valueOf( System.currentTimeMillis() - timeCost ) + "(ms)" );

				// release
				for( int i = 0; i < itemQues.length; i++ )
					itemQues[i].signal.release();

				// All dispatch threads finish before waiting on the app cache callbacks.
				for( ScanDispatchThread thread : anaThreads )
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

				// Blocks until every issued size query has reported, so notifyFinished sees all
				// app caches.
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
				
				String stage = context.getResources().getString( R.string.Engine_EndScan );
				if( debugMode )
					stage += "(TimeCost:" + String.valueOf( System.currentTimeMillis() - task.stats.clock.startTime ) + "ms)";
				notifyStage( task, stage );
				notifyFinished( task );
			}
			finally
			{
				// Analytics run even when the scan threw. setTaskRunning sits in the inner finally
				// so it still runs if recording fails.
				try
				{
					// analytics
					ScanResult result = ( ScanResult )task.result;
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

					statStore.record( "Engine.Scan.Time", System.currentTimeMillis() - task.stats.clock.startTime );
					statStore.record( "Engine.Scan.Result.FileCount", result.fileCount );
					statStore.record( "Engine.Scan.Result.CleanFileCount", result.cleanFileCount );
					statStore.record( "Engine.Scan.Result.Size", result.size );
					statStore.record( "Engine.Scan.Result.ExpectCleanSize", result.expectCleanSize );
					statStore.record( "Engine.Scan.Complete" );
				}
				finally
				{
					setTaskRunning( task, false );
				}
			}
		}
		catch( Throwable ex )
		{
			throw rethrowUnchecked( ex );
		}
	}

	
	
	private Context				context;
	private boolean				debugMode;
	private boolean				running;
	private boolean				paused;

	private TreeMap<Integer, ScanCallback>
								callbacks	= new TreeMap<Integer, ScanCallback>();

	private ReadWriteLock statsLock = new ReentrantReadWriteLock();
	private ScanStats stats = new ScanStats();

	private ReadWriteLock resultLock = new ReentrantReadWriteLock();
	private ReadWriteLock cacheLock = new ReentrantReadWriteLock();
	
	private IconCache iconCache = new IconCache();

	private TreeMap<Integer, ScanTask>	tasks = new TreeMap<Integer, ScanTask>();
	private ReadWriteLock threadLock = new ReentrantReadWriteLock();
}

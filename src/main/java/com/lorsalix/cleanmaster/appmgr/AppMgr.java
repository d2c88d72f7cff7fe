/*
 * Kills running app processes, uninstalls user apps, installs APK files, deletes system app files,
 * and measures package sizes. Every root-dependent operation first calls checkRootAccess, which
 * runs su once and caches the outcome in two static flags shared by all methods. Most work runs on
 * a new PriorityThread. Root paths pipe shell commands into an su process, wait up to 16 seconds,
 * then inspect its output. User-app uninstall and APK install open the system installer screens
 * when root is absent or the su command printed nothing, while getPackageSize blocks its caller
 * until a hidden PackageManager method reports back.
 */
package com.lorsalix.cleanmaster.appmgr;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AppMgr
{
	/**
	 * Result of the last root check. It means something only once rootChecked is true, and
	 * checkRootAccess sets both together at its end.
	 */
	public static boolean rootGranted	= false;
	public static boolean rootChecked	= false;

	/* Quotes a single argument for the root shell */
	private static String shellQuote(String arg)
	{
		// Wraps the argument in single quotes and turns each embedded quote into '\'' (close,
		// escaped quote, reopen), so a'b becomes 'a'\''b' and the shell reads it as one word.
		// String.valueOf turns null into the text null.
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}

	/**
	 * Runs on a worker thread. It ends every listed process except this app's own and those whose
	 * first package name contains launcher, then reports how many background-level processes were
	 * among them.
	 */
	public static void boostRam(final Context context)
	{
		new PriorityThread("doRAMBoost")
		{
			public void run()
			{
				super.run();
				int killCount=0;
				ActivityManager am= (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> appProcs=am.getRunningAppProcesses();
				for(RunningAppProcessInfo appProc:appProcs)
				{
					// Comparing with myPid keeps this app alive. pkgList[0] is the process's first
					// package, which is both tested and restarted.
					if(appProc.pid!=android.os.Process.myPid() && !appProc.pkgList[0].contains("launcher"))
					{
						am.restartPackage(appProc.pkgList[0]);
						android.os.Process.killProcess(appProc.pid);
						// Only importance values at or above IMPORTANCE_BACKGROUND are counted, so
						// visible or foreground processes that were killed do not raise the number
						// in the toast.
						if(appProc.importance >= RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
						{
							killCount++;
						}
					}
				}
				// The count is copied into a final local so the anonymous AsyncTask below can
				// capture it.
				final int finalCount = killCount;

				// The task does no background work. It exists so that finish runs from
				// onPostExecute, which is where the toast is shown, rather than on this worker
				// thread.
				new AsyncTask<Void, Void, Void>()
				{
					protected Void background(Void... params)
					{
						return null;
					};

					protected void finish(Void result)
					{
						super.onPostExecute(result);
						// With zero counted kills the already-optimal message is shown. Otherwise
						// String.format places the count into the resource text, so 3 kills yields
						// that text filled with 3.
						if(finalCount == 0)
						{
							Toast.makeText(context, context.getResources().getString(R.string.app_process_optimize_tobest), Toast.LENGTH_SHORT).show();
						}
						else
						{
							String text = context.getResources().getString(R.string.app_process_optimize);
							Toast.makeText(context, String.format(text, finalCount), Toast.LENGTH_SHORT).show();
						}
					};

					@Override
					protected Void doInBackground(Void... params)
					{
						return background(params);
					};

					@Override
				    protected void onPostExecute(Void result)
					{
						finish(result);
					};

				}.execute();
			}
		}.start();
	}

	/**
	 * Works on a worker thread. With root it runs pm uninstall through su. Without root, or when
	 * su printed nothing, it opens the system uninstall screen for package:pkgName.
	 */
	public static void uninstallUserApp(final Context context, final String pkgName)
	{
		new PriorityThread("uninstallUserAppAsync thread")
		{
			public void run()
			{
				super.run();
				Log.e("CleanMaster.Exception", "uninstallUserAppAsync");
				if(AppMgr.checkRootAccess())
				{
					Log.e("CleanMaster.Exception", "Root uninstall");
					Process 		process = null;
					OutputStream	out		= null;
					PrintWriter		pw		= null;
					DataInputStream in      = null;
					try
					{
						// Sets the library path, runs pm uninstall with the quoted name, then
						// sends exit so the shell ends and waitForProcess can return within its 16
						// second limit.
						process  = Runtime.getRuntime().exec("su");
						out      = process.getOutputStream();
						in 		 = new DataInputStream(process.getInputStream());
						pw		 = new PrintWriter(out);
						pw.println("LD_LIBRARY_PATH=/vendor/lib:/system/lib");
						pw.println("pm uninstall " + shellQuote(pkgName));
						pw.println("exit");
						pw.flush();
						CommonUtils.waitForProcess(process, 16000L);

						// Reads stdout in 12-byte chunks until end of stream. An empty result
						// means pm reported nothing, and that case falls through to the
						// user-facing uninstall dialog.
						byte[] bytes = new byte[12];
						String str = "";
						while(in.read(bytes) != -1)
							str += new String(bytes);
						if(TextUtils.isEmpty(str))
						{
							Log.e("CleanMaster.Exception", "Normal uninstall");
							Uri packageURI = Uri.parse("package:" + pkgName);
							Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
							// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
							// from a worker thread with a context that need not be an Activity.
							uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(uninstallIntent);
						}
					}
					catch(Exception e)
					{
						Log.e("CleanMaster.Exception", "AppMgr.uninstall(): Failed to uninstall user app in root mode");
					}
					finally
					{
						// Streams are closed and the process destroyed. Any exception during
						// cleanup is ignored so that it cannot escape the thread.
						try
						{
							if (out != null)
								out.close();
							if (in != null)
								in.close();
							if (pw != null)
								pw.close();
							if (process != null)
								process.destroy();
						}
						catch	(Exception e){}
					}
				}
				else
				{
					Log.e("CleanMaster.Exception", "Normal uninstall");
					Uri packageURI = Uri.parse("package:" + pkgName);
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
					uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(uninstallIntent);
				}
			}
		}.start();
	}


	/**
	 * Checks root once for the whole list. Each package then gets its own su process, and a
	 * failure on one is logged while the loop continues. Without root, one uninstall screen is
	 * started per package.
	 */
	public static void uninstallUserAppBatch(final Context context, final List<String> pkgList)
	{
		new PriorityThread("uninstallUserAppAsyncBatch thread.")
		{
			public void run()
			{
				super.run();
				Log.e("CleanMaster.Exception", "uninstallUserAppAsyncBatch");
				boolean rootMode = AppMgr.checkRootAccess();
				for(String pkgName:pkgList)
				{
					if(rootMode)
					{
						Process 		process = null;
						OutputStream	out		= null;
						PrintWriter		pw		= null;
						DataInputStream in      = null;
						try
						{
							process  = Runtime.getRuntime().exec("su");
							out      = process.getOutputStream();
							in 		 = new DataInputStream(process.getInputStream());
							pw		 = new PrintWriter(out);
							pw.println("LD_LIBRARY_PATH=/vendor/lib:/system/lib");
							pw.println("pm uninstall " + shellQuote(pkgName));
							pw.println("exit");
							pw.flush();
							CommonUtils.waitForProcess(process, 16000L);
							byte[] bytes = new byte[12];
							String str = "";
							while(in.read(bytes) != -1)
								str += new String(bytes);
							if(TextUtils.isEmpty(str))
							{
								Uri packageURI = Uri.parse("package:" + pkgName);
								Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
								uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(uninstallIntent);
							}
						}
						catch(Exception e)
						{
							Log.e("CleanMaster.Exception", "AppMgr.uninstall(): Failed to uninstall user app in root mode");
						}
						finally
						{
							try
							{
								if (out != null)
									out.close();
								if (in != null)
									in.close();
								if (pw != null)
									pw.close();
								if (process != null)
									process.destroy();
							}
							catch	(Exception e){}
						}
					}
					else
					{
						Uri packageURI = Uri.parse("package:" + pkgName);
						Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
						uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(uninstallIntent);
					}
				}
			}
		}.start();
	}

	/**
	 * The root check runs on the calling thread, so a first call can wait up to 3 seconds for su.
	 * Without root, Ice Cream Sandwich and later use INSTALL_PACKAGE with the not-unknown-source
	 * extra, and older versions use ACTION_VIEW with the APK MIME type. Both are started from the
	 * application instance, hence NEW_TASK.
	 */
	@SuppressWarnings("deprecation")
	public static void installApp(final File apkFile)
	{
		if(!AppMgr.checkRootAccess())
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
				intent.setData(Uri.fromFile(apkFile));
				intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppMain.getInstance().startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				AppMain.getInstance().startActivity(intent);
			}
		}
		else
		{
			new PriorityThread("installAppInRootMode thread")
			{
				public void run()
				{
					super.run();
					Process 			process = null;
					DataOutputStream    out		= null;
					DataInputStream		in		= null;
					try {
						// The -r flag lets pm replace an already installed package with the same
						// name.
						String cmd = "pm install -r " + shellQuote(apkFile.getAbsolutePath());
						process = Runtime.getRuntime().exec("su");
						out = new DataOutputStream(process.getOutputStream());
						in = new DataInputStream(process.getInputStream());
						out.writeBytes("export LD_LIBRARY_PATH=/vendor/lib:/system/lib\n");
						out.writeBytes(cmd + "\n");
						out.flush();
						// exit goes out after the install command has been flushed, so the shell
						// reads both in order and then terminates.
						out.writeBytes("exit\n");
						out.flush();
						CommonUtils.waitForProcess(process, 16000L);
						byte[] bytes = new byte[12];
						String str = "";
						while(in.read(bytes) != -1)
							str += new String(bytes);
						// If su printed nothing, the same installer intents as the non-root branch
						// are used.
						if(TextUtils.isEmpty(str))
						{
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							{
								Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
								intent.setData(Uri.fromFile(apkFile));
								intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								AppMain.getInstance().startActivity(intent);
							}
							else
							{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
								AppMain.getInstance().startActivity(intent);
							}
						}
					}
					catch(Exception e)
					{
						Log.e("CleanMaster.Exception", "AppMgr.install(): Failed to install indicated app in root mode");
					}
					finally
					{
						try
						{
							if (out != null)
								out.close();
							if (in != null)
								in.close();
							if (process != null)
								process.destroy();
						}
						catch	(IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * The first call starts su, changes into /data/data and exits. Root counts as granted only if
	 * the process finishes within 3 seconds and nothing is waiting on stderr at that moment. If
	 * exec throws, the result stays false. Either way the outcome is cached and later calls return
	 * it without starting su again.
	 */
	public static boolean checkRootAccess()
	{
		if(rootChecked)
			return rootGranted;

		boolean result = false;
		OutputStream		out		= null;
		DataOutputStream	dout	= null;
		InputStream			is 		= null;
		Process				p		= null;

		try
		{
			p			= Runtime.getRuntime().exec("su");
			out			= p.getOutputStream();
			dout		= new DataOutputStream(out);
			dout.writeBytes("cd /data/data\n");
			dout.writeBytes("exit\n");
			dout.flush();
			if(CommonUtils.waitForProcess(p, 3000L))
			{
				is = p.getErrorStream();
				// available() of zero means no error text is buffered, which is read as su having
				// accepted the commands.
				if(is.available() == 0)
					result = true;
			}
		}
		catch(Exception e)
		{
			Log.e("CleanMaster.Exception", "AppMgr.getRootAccessRight(): Failed to grant root access");
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
				if (dout != null)
					dout.close();
				if (is != null)
					is.close();
				if (p != null)
					p.destroy();
			}
			catch (IOException e){}
		}

		// A false result is cached as well, so later calls reuse a denial or timeout instead of
		// asking again.
		rootGranted = result;
		rootChecked = true;
		return result;
	}

	/**
	 * Takes a file path rather than a package name and deletes that file with rm. /system is
	 * remounted read-write only for the delete, then back to read-only. Without root it does
	 * nothing, and success shows no message.
	 */
	public static void uninstallSystemApp(final Context context, final String sysAppPath)
	{
		new PriorityThread("uninstallSystemAppAsync thread")
		{
			public void run()
			{
				super.run();
				Log.e("CleanMaster.Exception", "uninstallSystemAppAsync");
				if(AppMgr.checkRootAccess())
				{
					Process 	 	 process = null;
					PrintWriter 	 pw		 = null;
					OutputStream	 out	 = null;
					InputStream		 stream  = null;
					try 												 		{
						Log.e("CleanMaster.Exception", "Root granted, begin uninstall sys app");
						process = Runtime.getRuntime().exec("su");
						out = process.getOutputStream();
						pw = new PrintWriter(out);
						// Commands run in order in one shell, so the read-only remount follows the
						// rm whether or not it succeeded.
						pw.println("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system");
						pw.println("rm " + shellQuote(sysAppPath));
						pw.println("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system");
						pw.println("exit");
						pw.flush();
						CommonUtils.waitForProcess(process, 16000L);

						stream = process.getErrorStream();
						// Any stderr output is taken as failure. The Toast is posted to the main thread,
						// whose looper shows it, so this worker thread goes on to clean up.
						if(stream.available() > 0)
						{
							new Handler(Looper.getMainLooper()).post(new Runnable()
							{
								public void run()
								{
									Toast.makeText(context, context.getResources().getString(R.string.app_uninstall_sysapp_failed), Toast.LENGTH_SHORT).show();
								}
							});
						}

					}
					catch (Exception e)
					{
						Log.e("CleanMaster.Exception", "AppMgr.uninstallSystemApp(): Failed to uninstall system app");
					}
					finally
					{
						try
						{
							if(out != null)
								out.close();
							if(pw != null)
								pw.close();
							if (stream != null)
								stream.close();
							if(process != null)
								process.destroy();
						}
						catch	(Exception e) {}
					}
				}
			}
		}.start();
	}

	/**
	 * Checks root once. Without it nothing happens. Otherwise each path runs in its own su
	 * session, and each session with stderr output posts its own failure toast.
	 */
	public static void uninstallSystemAppBatch(final Context context, final List<String> sysAppList)
	{
		new PriorityThread("uninstallSystemAppAsyncBatch thread")
		{
			public void run()
			{
				super.run();
				Log.e("CleanMaster.Exception", "uninstallSystemAppAsyncBatch");
				if(AppMgr.checkRootAccess())
				{
					for(String sysAppPath:sysAppList)
					{
						Process 	 	 process = null;
						PrintWriter 	 pw		 = null;
						OutputStream	 out	 = null;
						InputStream		 stream  = null;
						try {
							process = Runtime.getRuntime().exec("su");
							out = process.getOutputStream();
							pw = new PrintWriter(out);
							pw.println("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system");
							pw.println("rm " + shellQuote(sysAppPath));
							pw.println("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system");
							pw.println("exit");
							pw.flush();
							CommonUtils.waitForProcess(process, 16000L);

							stream = process.getErrorStream();
							// As in the single version, stderr output is read as failure and the
							// toast is posted to the main looper.
							if (stream.available() > 0) {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										Toast.makeText(context, context.getResources().getString(R.string.app_uninstall_sysapp_failed), Toast.LENGTH_SHORT).show();
									}
								});
							}

						} catch (Exception e) {
							Log.e("CleanMaster.Exception", "AppMgr.uninstallSystemApp(): Failed to uninstall system app");
						} finally
						{
							try
							{
								if (out != null)
									out.close();
								if (pw != null)
									pw.close();
								if (stream != null)
									stream.close();
								if (process != null)
									process.destroy();
							}
							catch	(Exception e) {}
						}
					}
				}
			}
		}.start();
	}

	/*保证同步*/
	public static long getPackageSize(Context context, String pkgName)
	{
		// The observer is called back separately from this method, so the result and the done flag
		// are atomics shared with it. The caller spins until the flag is set, then reads the size.
		final AtomicLong 	size 	= new AtomicLong(0);
		final AtomicBoolean reply 	= new AtomicBoolean(false);

		final PackageManager  		pm 			  		= context.getPackageManager();
		final int				  	sdkVer 		  		= android.os.Build.VERSION.SDK_INT;
		final IPackageStatsObserver	pkgStatsObserver	= new IPackageStatsObserver.Stub()
		{
			public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
			{
				// The size is cache plus code plus data, so 1024, 2048 and 512 bytes give 3584. On
				// failure the size stays 0 but the reply is still marked.
				if(succeeded && pStats != null)
					size.set(pStats.cacheSize + pStats.codeSize + pStats.dataSize);
				reply.set(true);
			}
		};

		try
		{
			// Above API 16 the hidden method takes the user id as well: this process's uid divided
			// by the per-user uid range, 100000. Older versions use the two-argument form.
			// From API 24 that three-argument method is named getPackageSizeInfoAsUser.
			if(sdkVer > Build.VERSION_CODES.JELLY_BEAN)
				PackageManager.class.getDeclaredMethod(sdkVer > Build.VERSION_CODES.M ? "getPackageSizeInfoAsUser" : "getPackageSizeInfo", new Class[] {
						String.class, int.class, IPackageStatsObserver.class
		        }).invoke(pm, pkgName, android.os.Process.myUid() / 100000, pkgStatsObserver);
			else
		        PackageManager.class.getMethod("getPackageSizeInfo", new Class[] {
		                String.class, IPackageStatsObserver.class
		        }).invoke(pm, pkgName, pkgStatsObserver);
		}
		catch(Exception e)
		{
			Log.e("CleanMaster.Exception", "AppMgr.getPackageSize() exception");
			// Marking the reply here lets the wait loop below finish when reflection fails, and
			// the method then returns 0.
			reply.set(true);
		}

		while(!reply.get());

		Log.e("CleanMaster.Exception", "VERSION=" + sdkVer + "size=" + size.get());

		// Returns 0 whenever no successful stats arrived.
		return size.get();
	}
}

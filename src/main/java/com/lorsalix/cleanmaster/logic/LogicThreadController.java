/*
 * Runs one background thread that, about once a second, flushes the log writer, adds 1000 to the
 * App.UsageTime statistic and writes queued statistics to the store. startLogic creates and starts
 * that thread, and stopLogic asks it to end and waits until it does; the stop request is polled
 * between 100 ms sleeps. An upload of the statistics runs once when the thread begins unless the
 * stored startup count is 1. During the first three startups an upload also runs at passes 3, 10,
 * 30 and 60.
 */
package com.lorsalix.cleanmaster.logic;

import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.cleanmaster.common.thread.LogWriter;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.cleanmaster.stat.StatStore;

/**
 * Description:逻辑线程控制器
 *
 */
public class LogicThreadController {

    private LogicThread logicThread;
    private boolean running = false;

    /**
     *  启动逻辑线程
     */
    public void startLogic() {
        // A second call while running does nothing, so only one LogicThread exists at a time.
        if (!isRunning()) {
            logicThread = new LogicThread();
            logicThread.start();
            running = true;
        }
    }

    /**
     *  停止逻辑线程
     */
    public void stopLogic() {
        if (isRunning()) {
            logicThread.requestStop();
            try {
                // Blocks the caller until run() returns, which happens after the current 100 ms
                // sleep slice or after the work of the current pass completes.
                logicThread.join();
            } catch (Exception a_e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(a_e));
            }
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /***************************************************************************
     * 
     *      Private
     *
     **************************************************************************/
    private class LogicThread extends PriorityThread {

        /**
         * Volatile because it is written by the thread calling stopLogic and read by the loop.
         */
        private volatile boolean stopRequested = false;

        public LogicThread() {
            super("LogicThread");
        }

        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            int count = 0;
            PrefsManager prefs = AppMain.getInstance().getPrefs();
            LogWriter logWriter = LogWriter.getInstance();
            StatStore statStore = AppMain.getInstance().getAnalytics();

            if (prefs.getInt("App.Startup.Times", 1) != 1) {
                statStore.compactAndUpload();
            }
            mainLoop:
            while (!stopRequested) {
                logWriter.flush();
                statStore.record("App.UsageTime", "", 1000);
                statStore.flushPending();

                // count is the number of completed passes of about one second each; e.g. on the
                // fourth pass count is 3, so the first early upload runs about three seconds after
                // start.
                if (prefs.getInt("App.Startup.Times", 1) <= 3) {
                    int uploadPasses[] = {3,10,30,60};
                    for (int pass : uploadPasses) {
                        if (pass == count) {
                            statStore.compactAndUpload();
                        }
                    }
                }
                for (int i = 0; i < 10; ++i) {
                    try {
                        currentThread().sleep(100);
                        if (stopRequested) {
                            break;
                        }
                    } catch (InterruptedException a_e) {
                        Log.d("CleanMaster.Workflow", "Logic thread interrupted");
                        // a broken wait does not advance the counter
                        continue mainLoop;
                    } catch (Exception a_e) {
                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(a_e));
                        continue mainLoop;
                    }
                }
                ++count;
            }
        }
    }
}

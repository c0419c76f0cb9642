/*
 * Runs a background thread that sends a rising counter to the device API about once per second and
 * acts on each reply. A non-empty reply refreshes the shared MirrorConstants activity time, resets
 * its timeout count, and is split into lines that are each parsed as a JSON object. A
 * "replyCarbeat" line may carry a new carPicMode, which is stored and announced through
 * BelneNexUtil, and a "reportInfo" line makes the device report info. The service listens on
 * EventBus, stops itself on the finish event, and on destroy unregisters and stops the thread.
 * Binding is not supported, so it works only as a started service.
 */
package com.belnenex.hwcar.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.hwcar.tool.BelneNexUtil;
import com.belnenex.hwcar.tool.EventCollections;
import com.belnenex.mirror.MirrorConstants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HostHeartbeatService extends Service {
    private IDevice mDeviceManager;
    public static final int OFFLINE_COUNT = 10;
    private static final long MARK_BACKGROUND_TIMETHRESHOLD = 10000; // backgroud mark
    private MsgThread msgThread;


    public HostHeartbeatService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initVar();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("miao", "host service onDestroy!!!!");
        EventBus.getDefault().unregister(this);
        stopMsgThread();
    }

    private void initVar() {
        mDeviceManager = BelneNexAPI.init(this).device();
        EventBus.getDefault().register(this);
        // Starts the shared activity clock at creation, before any heartbeat reply arrives.
        MirrorConstants.lastActiveTime = System.currentTimeMillis();
        startMsgThread();
    }

    /**
     * 订阅事件
     *
     * @param eventCollections
     */
    @Subscribe
    public void hostServiceEventSubscribe(EventCollections eventCollections) {
        int eventMark = eventCollections.getEventMark();
        switch (eventMark) {
            case EventCollections.EVENT_FINISH_HOST_SERVICE:
                stopSelf();
                break;
        }
    }


    private void startMsgThread() {
        // Stopping any earlier thread first means at most one heartbeat loop is asked to run.
        stopMsgThread();
        msgThread = new MsgThread();
        msgThread.start();
    }

    /**
     * This does not wait for the thread to end, so an old loop may still finish a heartbeat call
     * already in progress.
     */
    private void stopMsgThread() {
        if (msgThread != null) {
            try {
                msgThread.stopThread();
            } catch (Exception e) {
                // ignore
            }
            msgThread = null;
        }
    }

    public class MsgThread extends Thread {
        public static final long HEART_BEAT_PERIOD = 1000;
        private volatile boolean isRunning;

        private int hostHeartbeatCount = 0;
        public long THRESHOLD = 350;

        /**
         * The interrupt wakes the loop from its sleep. The catch below swallows it, the loop then
         * sees isRunning is false, and it exits.
         */
        private void stopThread() {
            isRunning = false;
            this.interrupt();
        }

        /**
         * The flag is set before the thread starts. If run set it instead, a stopThread right
         * after start could be undone.
         */
        @Override
        public synchronized void start() {
            isRunning = true;
            super.start();
        }

        @Override
        public void run() {
            //处理命令
            long lastActiveTime = 0;
            while (isRunning) {
                // The loop checks every 100 ms and beats once at least 1000 ms have passed since
                // the last beat started. For example, after a beat at t=0, the checks at 100 to
                // 900 only sleep and the check at about 1000 sends.
                if (System.currentTimeMillis() - lastActiveTime >= HEART_BEAT_PERIOD) {
                    lastActiveTime = System.currentTimeMillis();
                    // The counter sent starts at 1 and wraps to 0 after Integer.MAX_VALUE instead
                    // of overflowing to a negative number.
                    if (hostHeartbeatCount < Integer.MAX_VALUE) {
                        hostHeartbeatCount++;
                    } else {
                        hostHeartbeatCount = 0;
                    }
                    String result = mDeviceManager.hostHeartBeat(hostHeartbeatCount);
                    if (!TextUtils.isEmpty(result)) {
                        MirrorConstants.lastActiveTime = System.currentTimeMillis();
                        MirrorConstants.timeoutCount = 0;
                        // A line that is no JSON object, or a mode that is no number, ends only the
                        // handling of this reply; the beats go on.
                        try {
                            dealResult(result);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JsonSyntaxException | IllegalStateException | UnsupportedOperationException
                                | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // 休眠
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private void dealResult(String source) throws UnsupportedEncodingException, JsonSyntaxException {
            String reply = new String(source.getBytes("UTF-8"), "UTF-8");
            // If a line does not parse to an object, the exception goes up to run, and the rest of
            // that reply's lines are skipped.
            String[] lines = reply.split(System.lineSeparator());
            for (String line : lines) {
                line = line.trim();
                JsonObject jsonObject = JsonParser.parseString(line).getAsJsonObject();
                // A line that has both keys is handled only as a heartbeat reply.
                if (jsonObject.has("replyCarbeat")) {
                    heartBeatResolve(jsonObject);
                } else if (jsonObject.has("reportInfo")) {
                    mDeviceManager.reportInfo();
                }
            }
        }

        private void heartBeatResolve(JsonObject jsonObject) {
            if (jsonObject.has("carPicMode")) {
                int mode = jsonObject.get("carPicMode").getAsInt();
                // Only a real change is stored and announced, so the same mode repeated each
                // second triggers nothing.
                if (MirrorConstants.carPicMode != mode) {
                    Log.d("miao", "car mode changed from " + MirrorConstants.carPicMode + " ==> " + mode);
                    MirrorConstants.carPicMode = mode;
                    BelneNexUtil.carPicModeChanged();
                }
            }
        }

    }
}

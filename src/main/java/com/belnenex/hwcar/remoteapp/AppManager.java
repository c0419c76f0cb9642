/*
 * Fetches the list of installed apps from the device API as one byte blob, keeps the last good
 * blob in memory and in a cache file, and parses it into AppItem objects. The parsed list goes to
 * a single registered Callback on the main thread. listApps first parses any bytes already held,
 * then on a background thread asks the device up to three times and stores, writes and parses the
 * reply. loadFromFile reads the cache file on that same thread and runs it through the same
 * parser. Both background jobs share one single-thread executor, so they run one at a time in the
 * order they were submitted.
 */
package com.belnenex.hwcar.remoteapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.hwcar.tool.CompatibleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppManager {
    private Callback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Being single-threaded, this executor never runs a fetch and a file load at the same time.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Holds the latest raw blob, from setData or from a successful fetch, so listApps can report
     * cached results before the fetch finishes.
     */
    byte[] data = null;
    private IDevice mDeviceManager;

    /**
     * The holder class is initialized only on the first getSingleton call, and the JVM runs that
     * initialization once even when several threads call at the same time.
     */
    private static class Holder {
        private static AppManager sAppManager = new AppManager();
    }

    private AppManager() {
    }

    /**
     * 获得本类的实例
     */
    public static AppManager getSingleton() {
        return AppManager.Holder.sAppManager;
    }

    public void setData(byte[] data){
        this.data = data;
    }

    public byte[] getData(){
        return data;
    }

    public void listApps(Context context) {
        if(data != null) {
            parseApps(data);
        }
        // The device handle is fetched again with the given context on every call.
        mDeviceManager = BelneNexAPI.init(context).device();

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // 三次重试
                byte[] reply = null;
                // The three attempts run back to back with no delay. If all three return null,
                // reply stays null and parseApps reports failure.
                for (int i = 0; i < 3; i++) {
                    reply = mDeviceManager.getAppList();
                    if (reply != null) {
                        break;
                    }
                }
                // Only a non-null reply is kept and written, so a failed fetch leaves the previous
                // bytes and cache file in place.
                if (reply != null) {
                    data = reply;
                    saveToFile(data);
                }
                parseApps(reply);
            }
        });
    }


    /**
     * The blob starts with a 4-byte little-endian length counted from the start of the buffer,
     * followed by records of five length-prefixed fields. A header of 4 gives an empty list
     * reported as success. A header larger than the buffer runs until a bounds check fails, and
     * the whole result is then a failure.
     */
    private void parseApps(byte[] data) {
        if (data == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onAppList(false, null);
                    }
                }
            });
            return;
        }
        // Each parse fills its own list, so a list handed to the callback never changes later.
        List<AppItem> appItems = new ArrayList<>();

        // A buffer shorter than 4 bytes is marked invalid at once and reported as a failure.
        boolean valid = hasBytes(data, 0, 4);
        // 前4字节为包长
        int maxLength = valid ? getInt(data, 0) : 0;
        AppItem appItem;
        // 每个字段为4字节长度加内容: appName, packageName, versionName, versionCode, appIcon
        int index = 4;
        // The header length is checked only at the start of each record, so a record may run past
        // it as long as the buffer holds it. Any bytes after the header length are ignored.
        while (valid && index < maxLength) {
            appItem = new AppItem();

            if (!hasBytes(data, index, 4)) {
                valid = false;
                break;
            }
            int len = getInt(data, index);
            index += 4;
            if (!hasBytes(data, index, len)) {
                valid = false;
                break;
            }
            byte[] appName = new byte[len];
            System.arraycopy(data, index, appName, 0, len);
            index += len;
            // The bytes are decoded with the platform default charset.
            appItem.setAppName(new String(appName));

            if (!hasBytes(data, index, 4)) {
                valid = false;
                break;
            }
            len = getInt(data, index);
            index += 4;
            if (!hasBytes(data, index, len)) {
                valid = false;
                break;
            }
            byte[] packageName = new byte[len];
            System.arraycopy(data, index, packageName, 0, len);
            index += len;
            appItem.setPackageName(new String(packageName));

            if (!hasBytes(data, index, 4)) {
                valid = false;
                break;
            }
            len = getInt(data, index);
            index += 4;
            if (!hasBytes(data, index, len)) {
                valid = false;
                break;
            }
            byte[] versionName = new byte[len];
            System.arraycopy(data, index, versionName, 0, len);
            index += len;
            appItem.setVersionName(new String(versionName));

            if (!hasBytes(data, index, 4)) {
                valid = false;
                break;
            }
            len = getInt(data, index);
            index += 4;
            // The version code is read from the field's first 4 bytes, but index then moves by
            // len. For example, len 8 reads the first 4 bytes and skips all 8.
            if (!hasBytes(data, index, 4) || !hasBytes(data, index, len)) {
                valid = false;
                break;
            }
            appItem.setVersionCode(getInt(data, index));
            index += len;

            if (!hasBytes(data, index, 4)) {
                valid = false;
                break;
            }
            len = getInt(data, index);
            index += 4;
            if (!hasBytes(data, index, len)) {
                valid = false;
                break;
            }
            byte[] appIcon = new byte[len];
            System.arraycopy(data, index, appIcon, 0, len);
            index += len;
            appItem.setAppIcon(appIcon);

            appItems.add(appItem);
        }
        // A single malformed field discards every record parsed so far, so the callback never
        // receives a partial list.
        if (!valid) {
            appItems.clear();
        }
        final boolean success = valid;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onAppList(success, success ? appItems : null);
                }
            }
        });
    }

    /**
     * The bound is written as len <= b.length - index, not index + len <= b.length, so a huge len
     * cannot overflow. A length with its high bit set reads as negative and fails here. For
     * example, length 10, index 8, len 4 gives 4 <= 2, which is false.
     */
    private static boolean hasBytes(byte[] b, int index, int len) {
        return index >= 0 && len >= 0 && len <= b.length - index;
    }

    /**
     * Reads the bytes little-endian: 0x10 0x00 0x00 0x00 gives 16. The caller must first make sure
     * 4 bytes exist from index.
     */
    public static int getInt(byte[] b, int index) {
        return ((b[index + 3] & 0xff) << 24) | ((b[index + 2] & 0xff) << 16)
                | ((b[index + 1] & 0xff) << 8) | (b[index] & 0xff);
    }

    public boolean isFileExists() {
        File file = new File(CompatibleUtil.APP_CACHE_FOLDER, "appList");
        return file.exists();
    }

    /**
     * 保存应用列表到App缓存目录
     */
    private boolean saveToFile(byte[] dataArray) {
        boolean result = true;
        File file = new File(CompatibleUtil.APP_CACHE_FOLDER, "appList");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(dataArray);
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!result) {
            if (file.exists()) {
                file.delete();
            }
        }
        return result;
    }

    /**
     * A missing file makes FileInputStream throw, and the callback then gets a failure.
     * isFileExists lets callers check for the file first.
     */
    public void loadFromFile() {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = null;
                File file = new File(CompatibleUtil.APP_CACHE_FOLDER, "appList");
                int size = (int) file.length();
                FileInputStream inputStream = null;
                try {
                    bytes = new byte[size];
                    inputStream = new FileInputStream(file);
                    inputStream.read(bytes, 0, size);
                    parseApps(bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    parseApps(null);
                } finally {
                    if (inputStream != null){
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Only one callback is kept, and a new one replaces the old. Results posted while it is null
     * are dropped.
     */
    public void setAppCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * If isSuccess is false, items is null. If it is true, items may still be empty.
     */
    public interface Callback {
        void onAppList(boolean isSuccess, List<AppItem> items);
    }
}

/*
 * Checks a remote server for app updates, uploads log files, downloads update packages and
 * installs them, all through one shared instance. A check builds a ClientInfo from the app,
 * validates it, prunes old cached packages, honours a minimum check period and sends an
 * asynchronous Retrofit request whose ServerInfo answer goes back to a Callback. autoUpdate adds
 * an optional wait for network and then picks a next step from the answer: a background download,
 * a silent download and install, or opening the update screen. Downloads and installs run one at a
 * time on a single worker thread. Every result, error and progress event is posted to the main
 * looper.
 */
package com.belnenex.update;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Entry point for the update client, normally used through getDefault(); one instance owns one
 * HTTP client, one Retrofit API, one download/install thread and the download stop flag.
 */
public final class BelneNexUpdate implements IUpdate {

    private final OkHttpClient mOkHttpClient;
    private final UpdateApi mUpdateApi;
    private final String mBaseUrl;
    private final ExecutorService mExecutorService;
    /**
     * Read by the download loop on the worker thread and written from the caller's thread, so it
     * is volatile; downloadInternal resets it to false at the start of each real download.
     */
    private volatile boolean stopDownload;
    /**
     * When true, autoUpdate waits for connectivity before checking; it affects no other path.
     */
    private volatile boolean mCheckNetwork;

    /**
     * Static, so every instance posts callbacks to the main thread and callers never receive
     * onResult, onError or progress on a network or worker thread.
     */
    private final static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The same OkHttpClient is shared with Retrofit, so hasRequest and cancelAllRequests see and
     * control the update and log calls made through mUpdateApi.
     */
    public BelneNexUpdate(String baseUrl) {
        this.mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(Constants.DEF_HTTP_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(Constants.DEF_HTTP_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(Constants.DEF_HTTP_TIMEOUT, TimeUnit.SECONDS)
                .build();
        // With a null base URL (as the Holder passes), the server is taken from the
        // belnenex.update.server system property, with a built-in default when that is unset.
        if (baseUrl == null) {
            baseUrl = System.getProperty("belnenex.update.server", "https://update.vendor.example");
        }
        this.mBaseUrl = baseUrl;
        this.mUpdateApi = new Retrofit.Builder()
                .baseUrl(mBaseUrl)
                .client(mOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(UpdateApi.class);

        // A single thread means downloadFile and silentInstall tasks queue behind each other, so
        // an install never starts while an earlier queued download is still writing.
        this.mExecutorService = Executors.newSingleThreadExecutor();
    }

    public void initialize(Application application) {
        // Must run before any check, because the Utils helpers that read app info, cache dirs and
        // preferences rely on this application context.
        Utils.initialize(application.getApplicationContext());
    }

    public void cancelAllRequests() {
        // Cancels every queued and running call on the shared client, both update checks and log
        // uploads.
        mOkHttpClient.dispatcher().cancelAll();
    }

    public boolean hasUpdateRequest() {
        return hasRequest(mBaseUrl + "/update.php");
    }

    public boolean hasLogRequest() {
        return hasRequest(mBaseUrl + "/api/log");
    }

    /**
     * Matches only on exact string equality of the full request URL; a queued call whose URL
     * carries query parameters or a different form of the base URL will not match. Queued calls
     * are searched before running ones.
     */
    private boolean hasRequest(String requestUrl) {
        Dispatcher dispatcher = this.mOkHttpClient.dispatcher();
        for (Call call : dispatcher.queuedCalls()) {
            String url = call.request().url().toString();
            Utils.LOG_V("queuedCalls = " + url);
            if (requestUrl.equals(url)) {
                return true;
            }
        }
        for (Call call : dispatcher.runningCalls()) {
            String url = call.request().url().toString();
            Utils.LOG_V("runningCalls = " + url);
            if (requestUrl.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Describes the calling app itself; any Utils lookup that fails surfaces as UpdateException,
     * which the public callers turn into an onError callback.
     */
    @Override
    public ClientInfo defaultInfo(Context context) throws UpdateException {
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setPackageName(context.getPackageName());
        clientInfo.setAppKey(Utils.getAppKey(context));
        clientInfo.setAppName(Utils.getAppName(context));
        clientInfo.setVersionCode(Utils.getVersionCode(context));
        clientInfo.setSerial(Utils.getCompatSerial(clientInfo.getPackageName()));
        clientInfo.setModel(Utils.getModel());
        clientInfo.setPlatform(Utils.getPlatform());
        clientInfo.setSignature(Utils.getSimpleSignature(context));
        clientInfo.setLocale(Utils.getLocale(context));
        clientInfo.setMacAddress(Utils.getMacAddress(context));
        clientInfo.setProtocol(Constants.Value.DEF_PROTOCOL);
        return clientInfo;
    }

    /**
     * Same as defaultInfo but for another installed package; locale and MAC address still come
     * from the calling context because they describe the device, not the package.
     */
    @Override
    public ClientInfo othersInfo(Context context, String packageName) throws UpdateException {
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setPackageName(packageName);
        clientInfo.setAppKey(Utils.getAppKey(context, packageName));
        clientInfo.setAppName(Utils.getAppName(context, packageName));
        clientInfo.setVersionCode(Utils.getVersionCode(context, packageName));
        clientInfo.setSerial(Utils.getCompatSerial(clientInfo.getPackageName()));
        clientInfo.setModel(Utils.getModel());
        clientInfo.setPlatform(Utils.getPlatform());
        clientInfo.setSignature(Utils.getSimpleSignature(context, packageName));
        clientInfo.setLocale(Utils.getLocale(context));
        clientInfo.setMacAddress(Utils.getMacAddress(context));
        clientInfo.setProtocol(Constants.Value.DEF_PROTOCOL);
        return clientInfo;
    }

    /**
     * Interval 0 is passed to shouldCheck, and logServer is true so the outcome is written to the
     * log.
     */
    @Override
    public void checkUpdate(Context context, Callback callback) {
        try {
            checkInternal(context,0, defaultInfo(context), callback, true);
        } catch (UpdateException e) {
            notifyError(false, callback, e, context.getPackageName());
        }
    }

    @Override
    public void checkUpdate(Context context, ClientInfo clientInfo, Callback callback) {
        // Uses the supplied ClientInfo as it stands; it is still validated by checkInternal before
        // any request.
        checkInternal(context, 0,clientInfo, callback,true);
    }

    @Override
    public void uploadLog(Context context, File logFile, String fileDesc, Callback callback) {
        try {
            ClientInfo defaultInfo = defaultInfo(context);
            // A non-empty description becomes the log's app name; otherwise the package name is
            // used.
            String appName = fileDesc != null && !TextUtils.isEmpty(fileDesc) ? fileDesc : context.getPackageName();
            LogInfo logInfo = new LogInfo(defaultInfo, appName, logFile);
            uploadLog(context, logInfo, callback);
        } catch (UpdateException e) {
            notifyError(false, callback, e, context.getPackageName());
        }
    }

    @Override
    public void uploadLog(Context context, LogInfo logInfo, Callback callback) {
        // Validation and the multipart request happen in logInternal; errors there are reported
        // against the calling app's package name.
        logInternal(context, logInfo, callback);
    }

    @Override
    public void openActivity(Context context, String updateTitle, ServerInfo serverInfo) {
        Utils.openActivity(context, updateTitle, serverInfo);
    }

    @Override
    public void openActivity(Activity activity, int requestCode, String updateTitle, ServerInfo serverInfo) {
        Utils.openActivity(activity, requestCode, updateTitle, serverInfo);
    }

    @Override
    public void autoUpdate(Context context, Callback callback) {
        // Uses the default check period so repeated calls do not reach the server more often than
        // that period allows.
        autoUpdate(context, Constants.Value.DEF_CHECK_PERIOD, callback);
    }

    @Override
    public void autoUpdate(Context context, long checkInterval, Callback callback) {
        try {
            autoUpdate(context, checkInterval, defaultInfo(context), callback);
        } catch (UpdateException e) {
            notifyError(false, callback, e, context.getPackageName());
        }
    }

    @Override
    public void autoUpdate(Context context, String packageName, Callback callback) {
        autoUpdate(context, Constants.Value.DEF_CHECK_PERIOD, packageName, callback);
    }

    @Override
    public void autoUpdate(Context context, long checkInterval, String packageName, Callback callback) {
        try {
            ClientInfo othersInfo = othersInfo(context, packageName);
            autoUpdate(context, checkInterval, othersInfo, callback);
        } catch (UpdateException e) {
            // The error is tagged with the requested package name, not the caller's, so callbacks
            // can tell which app failed.
            notifyError(false, callback, e, packageName);
        }
    }

    @Override
    public void autoUpdate(Context context, ClientInfo clientInfo, Callback callback) {
        autoUpdate(context, Constants.Value.DEF_CHECK_PERIOD, clientInfo, callback);
    }

    @Override
    public void autoUpdate(Context context, long checkInterval, ClientInfo clientInfo, Callback callback) {
        // Starts the network-wait countdown at DEF_CHECK_NETWORK_COUNT retries.
        autoUpdate(context, checkInterval, clientInfo, callback, Constants.DEF_CHECK_NETWORK_COUNT);
    }

    /**
     * When network checking is on and the device is offline, this reschedules itself on the main
     * looper after DEF_CHECK_NETWORK_TIMEOUT with one fewer retry. With count 3, offline checks at
     * 3, 2 and 1 each wait and retry; at 0 it stops waiting and checks anyway, so the request
     * itself then reports the failure.
     */
    private void autoUpdate(Context context, long checkInterval, ClientInfo clientInfo, Callback callback, int count) {
        if (mCheckNetwork && count > 0 && !Utils.isNetworkConnected(context)) {
            Utils.LOG_W("networkError, count = " + count);
            mHandler.postDelayed(() -> {
                autoUpdate(context, checkInterval, clientInfo, callback, count - 1);
            }, Constants.DEF_CHECK_NETWORK_TIMEOUT);
            return;
        }

        // The inner check runs with logServer false; this wrapper logs once when it forwards the
        // final result or error.
        checkInternal(context, checkInterval, clientInfo, new Callback() {
            @Override
            public void onResult(ServerInfo serverInfo) {
                // Order matters: background download wins over silent update, and both return
                // early because they deliver the result themselves after their download finishes;
                // only a plain update opens the activity right away.
                if (serverInfo.isNeedUpdate()) {
                    if (serverInfo.isBackgroundDownload()) {
                        backgroundDownload(context, serverInfo, callback);
                        return;
                    }
                    if (serverInfo.isSilentUpdate1() || serverInfo.isSilentUpdate2()) {
                        silentUpdate(context, serverInfo, callback);
                        return;
                    }
                    Utils.openActivity(context, null, serverInfo);
                }
                // Also reached when no update is needed, so the caller always gets onResult for a
                // successful check.
                BelneNexUpdate.notifyResult(callback, serverInfo);
            }

            @Override
            public void onError(UpdateException updateException) {
                // Server and validation errors from the check are passed straight through with
                // logging enabled.
                BelneNexUpdate.notifyError(callback, updateException, clientInfo.getPackageName());
            }
        }, false);
    }

    @Override
    public void clearCache(Context context) {
        try {
            clearCache(context, defaultInfo(context));
        } catch (UpdateException e) {
            // Failures to read app info are only printed; clearing the cache has no callback to
            // report to.
            e.printStackTrace();
        }
    }

    @Override
    public void clearCache(Context context, String packageName) {
        try {
            clearCache(context, othersInfo(context, packageName));
        } catch (UpdateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only regular files in the cache directory are considered; listFiles returns null when the
     * directory cannot be listed, which ends the method quietly.
     */
    private void clearCache(Context context, ClientInfo clientInfo) {
        File[] downloadFiles = Utils.getCacheDir(context).listFiles(File::isFile);
        Utils.LOG_I("listCacheFiles, " + Arrays.toString(downloadFiles));
        if (downloadFiles == null) {
            return;
        }
        for (File downloadFile : downloadFiles) {
            // isCacheFile gives the version code parsed from a file name that belongs to this app
            // key; a file is deleted when isVersionSmaller reports true for that code and kept
            // otherwise.
            int cacheVersionCode = Utils.isCacheFile(downloadFile.getName(), clientInfo.getAppKey());
            if (clientInfo.isVersionSmaller(cacheVersionCode)) {
                Utils.LOG_I("deleteCacheFile, " + downloadFile + ", result = " + Utils.deleteFile(downloadFile));
            } else {
                Utils.LOG_V("retainCacheFile, " + downloadFile + ", versionCode = " + cacheVersionCode);
            }
        }
    }

    /**
     * Order of steps: validate the ClientInfo, prune the cache, apply the period check, then send
     * the request; each early exit reports onError without logging and sends nothing.
     */
    private void checkInternal(Context context, long checkInterval, ClientInfo clientInfo, Callback callback, boolean logServer) {
        final String packageName = clientInfo.getPackageName();

        Utils.LOG_E("******************** checkUpdate(" + packageName + "), period = " + checkInterval + ", " + clientInfo);
        try {
            clientInfo.checkInvalid();
        } catch (UpdateException e) {
            notifyError(false, callback, e, packageName);
            return;
        }

        // Runs before the period check, so old packages are pruned even when the check is skipped
        // for being too soon.
        clearCache(context, clientInfo);

        // shouldCheck decides from the app key and interval whether enough time has passed; when
        // it says no, callers get a "don'tCheck" error rather than silence.
        if (!Utils.shouldCheck(context, clientInfo.getAppKey(), checkInterval)) {
            notifyError(false, callback, new UpdateException("don'tCheck", "Check Period Unreached!"), packageName);
            return;
        }

        retrofit2.Call<ServerInfo> call = mUpdateApi.checkUpdate(
                clientInfo.getAppKey(),
                clientInfo.getVersionCode(),
                clientInfo.getSerial(),
                clientInfo.getModel(),
                clientInfo.getPlatform(),
                clientInfo.getSignature(),
                clientInfo.getLocale(),
                clientInfo.getExtra1(),
                clientInfo.getExtra2(),
                clientInfo.getExtra3(),
                clientInfo.getExtra4(),
                clientInfo.getExtra5(),
                clientInfo.getMacAddress(),
                clientInfo.getProtocol()
        );
        // The request is asynchronous; this method returns at once and the outcome arrives only
        // through the callback below.
        call.enqueue(new retrofit2.Callback<ServerInfo>() {
            @Override
            public void onResponse(retrofit2.Call<ServerInfo> call, Response<ServerInfo> response) {
                final ServerInfo serverInfo = response.body();
                Utils.LOG_I("serverResponse, " + response + ", " + serverInfo);
                // Two layers of failure: a non-2xx response or an empty body is an HTTP error,
                // while a body whose code is not CODE_OK is a server error carrying the server's
                // own message and detail.
                if (!response.isSuccessful() || serverInfo == null) {
                    notifyError(logServer, callback, new UpdateException(UpdateException.TYPE_HTTP_ERROR, "serverResponse",
                            response.code(), response.message(), Utils.getErrorDetail(response)), packageName);
                    return;
                }

                if (serverInfo.getCode() != Constants.Value.CODE_OK) {
                    notifyError(logServer, callback, new UpdateException(UpdateException.TYPE_SERVER_ERROR, "serverResponse",
                            serverInfo.getCode(), serverInfo.getMessage(), serverInfo.getErrorDetail()), packageName);
                } else {
                    // The package and app name are copied from the request side onto the result so
                    // that later steps, such as background download, silent install and the update
                    // screen, can use them.
                    serverInfo.setPackageName(packageName);
                    serverInfo.setAppName(clientInfo.getAppName());
                    notifyResult(logServer, callback, serverInfo);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ServerInfo> call, Throwable t) {
                Utils.LOG_W("serverFailure", t);
                notifyError(logServer, callback, new UpdateException("serverFailure", t), packageName);
            }
        });
    }

    /**
     * Errors are always tagged with the calling app's package name, whatever app the LogInfo
     * describes.
     */
    private void logInternal(Context context, LogInfo logInfo, Callback callback) {
        final String packageName = context.getPackageName();

        Utils.LOG_E("******************** uploadLog(" + packageName + "), " + logInfo);
        try {
            logInfo.checkInvalid();
        } catch (UpdateException e) {
            notifyError(false, callback, e, packageName);
            return;
        }

        File logFile = logInfo.getFile();
        String mimeType = Utils.getMimeType(logFile);
        // The log file is sent as the multipart field named "logFile", typed by the MIME type
        // Utils derives from the file.
        RequestBody file = RequestBody.create(logFile, MediaType.parse(mimeType));
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("logFile", logFile.getName(), file);

        // Every descriptive field is sent as its own text/plain part, with the version code turned
        // into a string first.
        retrofit2.Call<ServerInfo> call = mUpdateApi.uploadLog(
                RequestBody.create(logInfo.getAppKey(), MediaType.parse("text/plain")),
                RequestBody.create(logInfo.getAppName(), MediaType.parse("text/plain")),
                RequestBody.create(String.valueOf(logInfo.getVersionCode()), MediaType.parse("text/plain")),
                RequestBody.create(logInfo.getModel(), MediaType.parse("text/plain")),
                RequestBody.create(logInfo.getPlatform(), MediaType.parse("text/plain")),
                RequestBody.create(logInfo.getMacAddress(), MediaType.parse("text/plain")),
                RequestBody.create(logInfo.getDesc(), MediaType.parse("text/plain")),
                RequestBody.create(logInfo.getTimestamp(), MediaType.parse("text/plain")),
                filePart
        );
        call.enqueue(new retrofit2.Callback<ServerInfo>() {
            @Override
            public void onResponse(retrofit2.Call<ServerInfo> call, Response<ServerInfo> response) {
                final ServerInfo serverInfo = response.body();
                Utils.LOG_I("serverResponse, " + response + ", " + serverInfo);
                if (!response.isSuccessful() || serverInfo == null) {
                    // Log uploads always log their outcome, unlike update checks where logging
                    // follows logServer.
                    notifyError(true, callback, new UpdateException(UpdateException.TYPE_HTTP_ERROR, "serverResponse",
                            response.code(), response.message(), Utils.getErrorDetail(response)), packageName);
                } else if (serverInfo.getCode() != Constants.Value.CODE_OK) {
                    notifyError(true, callback, new UpdateException(UpdateException.TYPE_SERVER_ERROR, "serverResponse",
                            serverInfo.getCode(), serverInfo.getMessage(), serverInfo.getErrorDetail()), packageName);
                } else {
                    notifyResult(true, callback, serverInfo);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ServerInfo> call, Throwable t) {
                Utils.LOG_W("serverFailure", t);
                notifyError(true, callback, new UpdateException("serverFailure", t), packageName);
            }
        });
    }

    /**
     * Downloads the package, verifies its MD5 against the server value, and only then opens the
     * update screen and reports the result; a checksum mismatch reports an error and opens
     * nothing.
     */
    private void backgroundDownload(Context context, ServerInfo serverInfo, Callback callback) {
        final String packageName = serverInfo.getPackageName();

        downloadFile(context, serverInfo, new ProgressCallback() {
            @Override
            public void onProgress(int progress, int max) {
                Utils.LOG_V("backgroundDownload, progress = " + Utils.formatString("%s / %s",
                        Formatter.formatFileSize(context, progress), Formatter.formatFileSize(context, max)));
            }

            @Override
            public void onSuccess(File file) {
                Utils.LOG_I("backgroundDownloadSuccess, file = " + file);
                try {
                    Utils.checkMD5Code(file, serverInfo.getMd5Code());
                } catch (UpdateException e) {
                    notifyError(callback, e, packageName);
                    return;
                }

                Utils.openActivity(context, null, serverInfo);
                notifyResult(callback, serverInfo);
            }

            @Override
            public void onError(UpdateException updateException) {
                notifyError(callback, updateException, packageName);
            }
        });
    }

    /**
     * After download and MD5 check the package path is recorded with addInstallPaths. If the
     * target app is running, the callback gets onResult with no install attempted; otherwise the
     * install is queued on the worker thread.
     */
    @Override
    public void silentUpdate(Context context, ServerInfo serverInfo, Callback callback) {
        downloadFile(context, serverInfo, new ProgressCallback() {
            @Override
            public void onProgress(int progress, int max) {
                Utils.LOG_V("silentDownload, progress = " + Utils.formatString("%s / %s",
                        Formatter.formatFileSize(context.getApplicationContext(), progress),
                        Formatter.formatFileSize(context.getApplicationContext(), max)));
            }

            @Override
            public void onSuccess(File file) {
                Utils.LOG_I("silentDownloadSuccess, file = " + file);
                try {
                    Utils.checkMD5Code(file, serverInfo.getMd5Code());
                } catch (UpdateException e) {
                    notifyError(callback, e, serverInfo.getPackageName());
                    return;
                }
                Utils.addInstallPaths(context, serverInfo);

                if (Utils.isAppRunning(context, serverInfo.getPackageName())) {
                    notifyResult(callback, serverInfo);
                } else {
                    silentInstall(context, file, serverInfo, callback);
                }
            }

            @Override
            public void onError(UpdateException updateException) {
                notifyError(callback, updateException, serverInfo.getPackageName());
            }
        });
    }

    /**
     * The destination file name is built from app key, version code and extension, so an already
     * complete download of the same version is found and reused by downloadInternal.
     */
    @Override
    public void downloadFile(Context context, ServerInfo serverInfo, ProgressCallback progressCallback) {
        mExecutorService.execute(() -> {
            File fileToDownload = Utils.getDstFile(context, serverInfo.getAppKey(), serverInfo.getVersionCode(), serverInfo.getExtension());
            downloadInternal(context, serverInfo.getPackageUrl(), fileToDownload, progressCallback);
        });
    }

    /**
     * Only stops a download already inside its read loop; a download that starts later resets the
     * flag to false.
     */
    public void stopDownloadFile() {
        stopDownload = true;
    }

    /**
     * Writes into a temp file and renames it to dstFile only when complete, so an existing dstFile
     * is taken as a finished download and reported as success without any network access.
     */
    private void downloadInternal(Context context, String url, File dstFile, ProgressCallback progressCallback) {
        if (dstFile.exists()) {
            Utils.LOG_W("apkExists, " + dstFile);
            Utils.checkPermission(dstFile);
            notifySuccess(progressCallback, dstFile);
            return;
        }
        stopDownload = false;

        File tmpFile = Utils.getTempFile(context, dstFile.getName());
        HttpURLConnection urlConnection = null;
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        try {
            URL downloadUrl = new URL(url);
            urlConnection = (HttpURLConnection) downloadUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(Constants.DEF_DOWNLOAD_TIMEOUT);
            // The read timeout is fixed at 120 seconds per read, separate from the configured
            // connect timeout.
            urlConnection.setReadTimeout(120 * 1000);
            final int statusCode = urlConnection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                notifyError(progressCallback, new UpdateException(UpdateException.TYPE_HTTP_ERROR, "downloadFailure",
                        statusCode, urlConnection.getResponseMessage(), null));
                return;
            }
            // getContentLength returns -1 when the server sends no length; progress is then
            // reported against -1 and the total == max test never matches.
            final int max = urlConnection.getContentLength();
            notifyProgress(progressCallback, 0, max);
            input = new BufferedInputStream(urlConnection.getInputStream());
            output = new BufferedOutputStream(new FileOutputStream(tmpFile));
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            while ((len = input.read(buffer)) != -1 && !stopDownload) {
                output.write(buffer, 0, len);
                total += len;
                // Progress is posted only when the running total is an exact multiple of
                // NOTIFY_PROGRESS_PERIOD or reaches the content length; for example with a
                // 5000-byte body the last report is 5000 / 5000.
                if (total % Constants.NOTIFY_PROGRESS_PERIOD == 0 || total == max) {
                    notifyProgress(progressCallback, total, max);
                }
            }

            // Flushed before the rename so the buffered tail of the file is on disk when it
            // becomes dstFile.
            output.flush();

            // A stopped download deletes its temp file and delivers neither onSuccess nor onError
            // to the callback.
            if (!stopDownload) {
                if (tmpFile.renameTo(dstFile)) {
                    Utils.checkPermission(dstFile);
                    notifySuccess(progressCallback, dstFile);
                } else {
                    Utils.LOG_W("renameError: " + tmpFile + " => " + dstFile);
                    notifyError(progressCallback, new UpdateException("renameError", "Rename File Error!"));
                }
            } else {
                if (!Utils.deleteFile(tmpFile)) {
                    Utils.LOG_W("stop download deleteFileError, " + tmpFile);
                }
            }
        } catch (Throwable e) {
            if (!Utils.deleteFile(tmpFile)) {
                Utils.LOG_W("deleteFileError, " + tmpFile);
            }
            Utils.LOG_W("downloadError", e);
            notifyError(progressCallback, new UpdateException("downloadError", e));
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the same single worker thread as downloads. Silent update type 1 uses the
     * PackageHelper route on Android P and later and the reflective PackageManager call below P;
     * any other type uses the shell route. Errors thrown by those routes become onError.
     */
    void silentInstall(Context context, File file, ServerInfo serverInfo, Callback callback) {
        mExecutorService.execute(() -> {
            try {
                if (serverInfo.isSilentUpdate1()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        installInternal3(context, file, serverInfo, callback);
                    } else {
                        installInternal1(context, file, serverInfo, callback);
                    }
                } else {
                    installInternal2(file);
                }
            } catch (UpdateException e) {
                notifyError(callback, e, serverInfo.getPackageName());
            }
        });
    }

    /**
     * Calls the hidden PackageManager.installPackage through reflection with replace-existing and
     * grant-permissions flags. The outcome arrives later through the observer, where a return code
     * of 1 is treated as success; reflection or invocation failures are wrapped as
     * "installError1".
     */
    private void installInternal1(Context context, File file, ServerInfo serverInfo, Callback callback) throws UpdateException {
        try {
            Method method = PackageManager.class.getDeclaredMethod("installPackage", new Class[]{Uri.class, IPackageInstallObserver.class, int.class, String.class});
            method.invoke(context.getPackageManager(), Uri.fromFile(file), new IPackageInstallObserver.Stub() {
                @Override
                public void packageInstalled(String packageName, int result) {
                    if (result == 1) {
                        Utils.LOG_I("installSuccess1, " + packageName);
                        notifyResult(callback, serverInfo);
                        // On success the recorded install path is removed and the downloaded
                        // package deleted, so a later check downloads fresh.
                        Utils.removeInstallPaths(context, packageName);
                        Utils.LOG_I("deleteFile, " + Utils.deleteFile(file) + ": " + file);
                    } else {
                        // The observer may report an empty package name on failure, so the
                        // server's package name is used for the error tag.
                        if (TextUtils.isEmpty(packageName)) {
                            packageName = serverInfo.getPackageName();
                        }
                        Utils.LOG_W("installFailure1, " + packageName + ", returnCode = " + result);
                        notifyError(callback, new UpdateException("installFailure1", Utils.formatString("Install Apk Failed! (%d)", result)), packageName);
                    }
                }
            }, Constants.INSTALL_REPLACE_EXISTING | Constants.INSTALL_GRANT_RUNTIME_PERMISSIONS, null);
        } catch (Throwable t) {
            Utils.LOG_W("installError1", t);
            throw new UpdateException("installError1", t);
        }
    }

    /**
     * Starts the process named by the exec string, writes a pm install -r command for the file
     * followed by exit, waits for it to end and reads its error output. Success is reported only
     * through the absence of an exception; this route never calls the callback on success.
     */
    private void installInternal2(File file) throws UpdateException {
        Process process = null;
        DataOutputStream outputStream = null;
        BufferedReader errorStream = null;
        try {
            process = Runtime.getRuntime().exec("esharert");
            outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.write(Utils.formatString("pm install -r %s\n", file.getAbsolutePath()).getBytes());
            outputStream.flush();
            outputStream.writeBytes("exit\n");
            outputStream.flush();

            Utils.LOG_D("installWait2");
            process.waitFor();

            errorStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = errorStream.readLine()) != null) {
                builder.append(line).append("\n");
            }
            final String result = builder.toString();
            // Any error output containing "Failure" counts as a failed install; other text,
            // including empty output, counts as success.
            if (result.contains("Failure")) {
                Utils.LOG_W("installFailure2, result = " + result);
                throw new UpdateException("installFailure2", "Install Apk Failed!");
            } else {
                Utils.LOG_I("installSuccess2, result = " + result);
            }
        } catch (Throwable e) {
            Utils.LOG_W("installError2", e);
            throw new UpdateException("installError2", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (errorStream != null) {
                try {
                    errorStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The package name is set on PackageHelper before install is called. Success is reported as
     * soon as install returns without throwing, then the install path record and the package file
     * are removed.
     */
    private void installInternal3(Context context, File file, ServerInfo serverInfo, Callback callback) throws UpdateException {
        PackageHelper.setPkgName(serverInfo.getPackageName());
        PackageHelper.install(context, file);
        Utils.LOG_I("installSuccess3, " + serverInfo.getPackageName());
        notifyResult(callback, serverInfo);
        Utils.removeInstallPaths(context, serverInfo.getPackageName());
        Utils.LOG_I("deleteFile, " + Utils.deleteFile(file) + ": " + file);
    }

    private static void notifyResult(Callback callback, ServerInfo serverInfo) {
        notifyResult(true, callback, serverInfo);
    }

    /**
     * A null callback is allowed and simply skipped after logging; delivery is always posted to
     * the main looper, never called inline.
     */
    private static void notifyResult(boolean log, Callback callback, ServerInfo serverInfo) {
        if (log) {
            Utils.LOG_E("********** notifyResult(" + serverInfo.getPackageName() + "), " + serverInfo);
        }
        if (callback == null) {
            return;
        }
        mHandler.post(() -> callback.onResult(serverInfo));
    }

    private static void notifyError(Callback callback, UpdateException exception, String packageName) {
        notifyError(true, callback, exception, packageName);
    }

    /**
     * Same contract as notifyResult: optional log line, null callback ignored, onError posted to
     * the main thread.
     */
    private static void notifyError(boolean log, Callback callback, UpdateException exception, String packageName) {
        if (log) {
            Utils.LOG_E("********** notifyError(" + packageName + "), " + exception);
        }
        if (callback == null) {
            return;
        }
        mHandler.post(() -> callback.onError(exception));
    }

    /**
     * The progress helpers do not check for null, so downloadFile callers must pass a non-null
     * ProgressCallback.
     */
    private void notifyProgress(ProgressCallback progressCallback, final int progress, final int max) {
        mHandler.post(() -> progressCallback.onProgress(progress, max));
    }

    private void notifySuccess(ProgressCallback progressCallback, File file) {
        mHandler.post(() -> progressCallback.onSuccess(file));
    }

    private void notifyError(ProgressCallback progressCallback, UpdateException e) {
        mHandler.post(() -> progressCallback.onError(e));
    }

    /**
     * Takes effect for later autoUpdate calls and for pending retries, because the flag is read
     * each time a retry runs.
     */
    @Override
    public void setCheckNetwork(boolean checkNetwork) {
        mCheckNetwork = checkNetwork;
    }

    /**
     * The instance is created on first access to getDefault, and JVM class initialisation makes
     * that creation happen once even with concurrent callers.
     */
    private static class Holder {
        private static BelneNexUpdate mBelneNexUpdate = new BelneNexUpdate(null);
    }

    public static BelneNexUpdate getDefault() {
        return Holder.mBelneNexUpdate;
    }

    /**
     * Debug and save-log switches are global in Utils, so they affect every instance, not just the
     * default one.
     */
    public static void setDebug(boolean debug) {
        Utils.setDebug(debug);
    }

    public static void setSaveLog(boolean saveLog) {
        Utils.setSaveLog(saveLog);
    }

    /**
     * The "[OUT] " prefix marks lines written by host-app code, so they can be told apart from the
     * library's own log lines.
     */
    public static void LOG_V(String log) {
        Utils.LOG_V("[OUT] " + log);
    }

    public static void LOG_D(String log) {
        Utils.LOG_D("[OUT] " + log);
    }

    public static void LOG_I(String log) {
        Utils.LOG_I("[OUT] " + log);
    }

    public static void LOG_W(String log) {
        Utils.LOG_W("[OUT] " + log);
    }

    public static void LOG_W(String log, Throwable e) {
        Utils.LOG_W("[OUT] " + log, e);
    }

    public static void LOG_E(String log) {
        Utils.LOG_E("[OUT] " + log);
    }
}

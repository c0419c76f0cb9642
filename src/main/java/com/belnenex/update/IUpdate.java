package com.belnenex.update;

import android.app.Activity;
import android.content.Context;

import java.io.File;

/**
 * Entry points for update checks, downloads, silent updates and log upload. checkPeriod is in
 * milliseconds: the documented 24 * 3600 * 1000 is 86,400,000, one day, the same value as
 * Constants.Value.DEF_CHECK_PERIOD. Per the method docs, overloads without checkPeriod use the
 * default period and overloads without a ClientInfo use the default one. Only defaultInfo and
 * othersInfo declare UpdateException; the other methods take a Callback or ProgressCallback whose
 * onError receives an UpdateException.
 */
public interface IUpdate {
	/**
	 * get the default clientInfo
	 * @param context
	 * @return ClientInfo
	 */
	ClientInfo defaultInfo(Context context) throws UpdateException;

	/**
	 * get the clientInfo of another package
	 * @param context
	 * @param packageName 其他传入ClientInfo的包名
	 * @return ClientInfo
	 */
	ClientInfo othersInfo(Context context, String packageName) throws UpdateException;

	/**
	 * open the update activity
	 * @param activity
	 * @param requestCode requestCode
	 * @param updateTitle updateTitle
	 * @param info serverInfo
	 */
	void openActivity(Activity activity, int requestCode, String updateTitle, ServerInfo info);

	/**
	 * open the update activity
	 * @param context
	 * @param updateTitle updateTitle
	 * @param info serverInfo
	 */
	void openActivity(Context context, String updateTitle, ServerInfo info);

	/**
	 * user manually check the upgrade
	 * @param context
	 * @param callback callback
	 */
	void checkUpdate(Context context, Callback callback);

	/**
	 * user manually check the upgrade
	 * @param context
	 * @param info clientInfo
	 * @param callback callback
	 */
	void checkUpdate(Context context, ClientInfo info, Callback callback);

	/**
	 * silent download
	 * @param context
	 * @param info
	 * @param listener
	 */
	void downloadFile(Context context, ServerInfo info, ProgressCallback listener);

	/**
	 * use the default clientInfo and the default check period
	 * @param context context
	 * @param callback callback
	 */
	void autoUpdate(Context context, Callback callback);

	/**
	 * use the default check period
	 * @param context context
	 * @param packageName  com.belnenex.xxx
	 * @param callback callback
	 */
	void autoUpdate(Context context, String packageName, Callback callback);

	/**
	 * use the default clientInfo, check every checkPeriod
	 * @param context context
	 * @param checkPeriod  24 * 3600 * 1000
	 * @param callback  callback
	 */
	void autoUpdate(Context context, long checkPeriod, Callback callback);

	/**
	 * use the given clientInfo and the default check period
	 * @param context context
	 * @param info clientInfo
	 * @param callback callback
	 */
	void autoUpdate(Context context, ClientInfo info, Callback callback);

	/**
	 * check every checkPeriod
	 * @param context context
	 * @param checkPeriod  24 * 3600 * 1000
	 * @param packageName  com.belnenex.xxx
	 * @param callback callback
	 */
	void autoUpdate(Context context, long checkPeriod, String packageName, Callback callback);

	/**
	 * use the given clientInfo, check every checkPeriod
	 * @param context context
	 * @param checkPeriod  24 * 3600 * 1000
	 * @param info clientInfo
	 * @param callback callback
	 */
	void autoUpdate(Context context, long checkPeriod, ClientInfo info, Callback callback);

	/**
	 * silent update
	 * @param context context
	 * @param info serverInfo
	 * @param callback callback
	 */
	void silentUpdate(Context context, ServerInfo info, Callback callback);

	/**
	 * upload logs
	 * @param context context
	 * @param logInfo logs info
	 * @param callback callback
	 */
	void uploadLog(Context context, LogInfo logInfo, Callback callback);

	/**
	 * upload logs
	 * @param context context
	 * @param logFile log file
	 * @param desc user input desc
	 * @param callback callback
	 */
	void uploadLog(Context context, File logFile, String desc, Callback callback);

	/**
	 * enable or disable the network check
	 * @param enable true: enable, false: disable
	 */
	void setCheckNetwork(boolean enable);

	/**
	 * delete the cache
	 * @param context context
	 */
	void clearCache(Context context);

	/**
	 * delete the cache
	 * @param context context
	 * @param packageName com.belnenex.xxx
	 */
	void clearCache(Context context, String packageName);
}

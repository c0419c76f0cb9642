package com.belnenex.update;

import java.io.File;

/**
 * Receives download progress, then the downloaded file or the error.
 */
public interface ProgressCallback {
	/**
	 * download success
	 * @param apkFile apkFile
	 */
	void onSuccess(File apkFile);

	/**
	 * download progress
	 * @param cur cur
	 * @param total total
	 */
	void onProgress(int cur, int total);

	/**
	 * download error
	 * @param e error message
	 */
	void onError(UpdateException e);
}

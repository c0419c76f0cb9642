package com.belnenex.update;

/**
 * Receives the outcome of an update check or a log upload.
 */
public interface Callback {
	/**
	 * 升级检测结果
	 * @param info 服务端返回的升级信息
	 */
	void onResult(ServerInfo info);

	/**
	 * 升级检测出错
	 * @param e 错误信息
	 */
	void onError(UpdateException e);
}

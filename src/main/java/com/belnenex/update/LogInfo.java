package com.belnenex.update;

import java.io.File;

/**
 * A log file to upload and the client fields sent with it (BelneNexUpdate.uploadLog). appName is
 * the name the log is filed under; uploadLog passes the user's description there (else the package
 * name), and it is also sent as desc.
 */
public class LogInfo {
	private final String appKey;
	private final String appName;
	private final int versionCode;
	private final String model;
	private final String platform;
	private final String macAddress;
	private final String desc;
	private final String timestamp;
	private final File file;

	public LogInfo(ClientInfo clientInfo, String appName, File file) {
		this.appKey = clientInfo.getAppKey();
		this.appName = appName;
		this.versionCode = clientInfo.getVersionCode();
		this.model = clientInfo.getModel();
		this.platform = clientInfo.getPlatform();
		this.macAddress = clientInfo.getMacAddress();
		this.desc = appName;
		this.timestamp = String.valueOf(System.currentTimeMillis());
		this.file = file;
	}

	/**
	 * The app key must be valid and the log a readable file.
	 */
	public void checkInvalid() throws UpdateException {
		if (!Utils.checkAppKey(appKey)) {
			throw new UpdateException("appKeyInvalid", UpdateException.MSG_APP_KEY_INVALID);
		}
		if (file == null || !file.isFile() || !file.canRead()) {
			throw new UpdateException("logFileInvalid", UpdateException.MSG_LOG_FILE_INVALID);
		}
	}

	public File getFile() {
		return file;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppName() {
		return appName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getModel() {
		return model;
	}

	public String getPlatform() {
		return platform;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getDesc() {
		return desc;
	}

	public String getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "LogInfo{" +
				"appKey='" + appKey + '\'' +
				", appName='" + appName + '\'' +
				", versionCode=" + versionCode +
				", model='" + model + '\'' +
				", platform='" + platform + '\'' +
				", macAddress='" + macAddress + '\'' +
				", desc='" + desc + '\'' +
				", timestamp='" + timestamp + '\'' +
				", file=" + file +
				'}';
	}
}

package com.belnenex.update;

/**
 * What the client tells the update server about the app being checked: BelneNexUpdate fills it
 * (defaultInfo/othersInfo) and sends its fields with each update check. Nothing sets extra1..5
 * yet, so they go out empty.
 */
public class ClientInfo {
	private String packageName;
	private String appKey;
	private String appName;
	private int versionCode;
	private String serial;
	private String model;
	private String platform;
	private String signature;
	private String locale;
	private String macAddress;
	private int protocol;
	private String extra1;
	private String extra2;
	private String extra3;
	private String extra4;
	private String extra5;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public String getExtra1() {
		return extra1;
	}

	public String getExtra2() {
		return extra2;
	}

	public String getExtra3() {
		return extra3;
	}

	public String getExtra4() {
		return extra4;
	}

	public String getExtra5() {
		return extra5;
	}

	/**
	 * An update check needs a valid app key: 32 letters or digits.
	 */
	public void checkInvalid() throws UpdateException {
		if (!Utils.checkAppKey(appKey)) {
			throw new UpdateException("appKeyInvalid", UpdateException.MSG_APP_KEY_INVALID);
		}
	}

	/**
	 * Whether the given version code (0 meaning none, as Utils.isCacheFile gives for a file that
	 * is no cached package) is smaller than this client's.
	 */
	public boolean isVersionSmaller(int versionCode) {
		return versionCode > 0 && versionCode < this.versionCode;
	}

	@Override
	public String toString() {
		return "ClientInfo{" +
				"packageName='" + packageName + '\'' +
				", appKey='" + appKey + '\'' +
				", appName='" + appName + '\'' +
				", versionCode=" + versionCode +
				", serial='" + serial + '\'' +
				", model='" + model + '\'' +
				", platform='" + platform + '\'' +
				", signature='" + signature + '\'' +
				", locale='" + locale + '\'' +
				", macAddress='" + macAddress + '\'' +
				", protocol=" + protocol +
				", extra1='" + extra1 + '\'' +
				", extra2='" + extra2 + '\'' +
				", extra3='" + extra3 + '\'' +
				", extra4='" + extra4 + '\'' +
				", extra5='" + extra5 + '\'' +
				'}';
	}
}

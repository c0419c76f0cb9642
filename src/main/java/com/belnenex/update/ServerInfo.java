/*
 * Carries an update-check response, filled by Gson from the JSON keys in Constants.ServerKey. It
 * also holds three transient fields, packageName, dstFile and extension, which Gson skips but the
 * Parcel form carries. writeToParcel and the Parcel constructor handle the same eighteen values in
 * the same order, so a new field must be added to both at the same position. The flag predicates
 * interpret updateFlag: 1 means background, 2 force, 3 both, and 4 and 5 the two silent modes.
 */
package com.belnenex.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ServerInfo implements Parcelable {
	private transient String packageName; // receiver's packageName
	private transient String dstFile; // 安装镜像路径，用于静默安装参数
	private transient String extension;
	@SerializedName(Constants.ServerKey.CODE)
	private int code;
	@SerializedName(Constants.ServerKey.MESSAGE)
	private String message;
	@SerializedName(Constants.ServerKey.DETAIL)
	private String detail;
	@SerializedName(Constants.ServerKey.NEED_UPDATE)
	private boolean needUpdate;
	@SerializedName(Constants.ServerKey.APP_KEY)
	private String appKey;
	@SerializedName(Constants.ServerKey.APP_NAME)
	private String appName;
	@SerializedName(Constants.ServerKey.VERSION_CODE)
	private int versionCode;
	@SerializedName(Constants.ServerKey.VERSION_NAME)
	private String versionName;
	@SerializedName(Constants.ServerKey.UPDATE_FLAG)
	private int updateFlag;
	@SerializedName(Constants.ServerKey.PACKAGE_URL)
	private String packageUrl;
	@SerializedName(Constants.ServerKey.PACKAGE_SIZE)
	private String packageSize;
	@SerializedName(Constants.ServerKey.MD5_CODE)
	private String md5Code;
	@SerializedName(Constants.ServerKey.UPDATE_INFO)
	private String updateInfo;
	@SerializedName(Constants.ServerKey.UPDATE_TIME)
	private String updateTime;
	@SerializedName(Constants.ServerKey.EXCLUSION)
	private List<String> exclusion;

	/**
	 * Gson uses a no-argument constructor when one exists, so exclusion starts as an empty list
	 * unless the JSON supplies it.
	 */
	public ServerInfo() {
		exclusion = new ArrayList<>();
	}

	protected ServerInfo(Parcel in) {
		this.packageName = in.readString();
		this.dstFile = in.readString();
		this.extension = in.readString();
		this.code = in.readInt();
		this.message = in.readString();
		this.detail = in.readString();
		// The boolean travels as a byte, written as 1 or 0; any nonzero value reads back as true.
		this.needUpdate = in.readByte() != 0;
		this.appKey = in.readString();
		this.appName = in.readString();
		this.versionCode = in.readInt();
		this.versionName = in.readString();
		this.updateFlag = in.readInt();
		this.packageUrl = in.readString();
		this.packageSize = in.readString();
		this.md5Code = in.readString();
		this.updateInfo = in.readString();
		this.updateTime = in.readString();
		// readStringList fills a list it is given, so an empty list must exist before the call.
		this.exclusion = new ArrayList<>();
		in.readStringList(this.exclusion);
	}

	/**
	 * Parcelable requires this static CREATOR so that Android can rebuild instances, and arrays of
	 * them, from a Parcel.
	 */
	public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
		@Override
		public ServerInfo createFromParcel(Parcel in) {
			return new ServerInfo(in);
		}

		@Override
		public ServerInfo[] newArray(int size) {
			return new ServerInfo[size];
		}
	};

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getDstFile() {
		return dstFile;
	}

	public void setDstFile(String dstFile) {
		this.dstFile = dstFile;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getDetail() {
		return detail;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppName() {
		return appName;
	}

	void setAppName(String appName) {
		this.appName = appName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public int getUpdateFlag() {
		return updateFlag;
	}

	/**
	 * Package-private. BootReceiver uses it to mark boot-time installs with FLAG_SILENCE1 or
	 * FLAG_SILENCE2.
	 */
	void setUpdateFlag(int updateFlag) {
		this.updateFlag = updateFlag;
	}

	public String getPackageUrl() {
		return packageUrl;
	}

	public String getPackageSize() {
		return packageSize;
	}

	public String getMd5Code() {
		return md5Code;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public List<String> getExclusion() {
		return exclusion;
	}

	/**
	 * Leaves out dstFile and extension, so logged output does not show the install path fields.
	 */
	@Override
	public String toString() {
		return "ServerInfo{" +
				"packageName='" + packageName + '\'' +
				", code=" + code +
				", message='" + message + '\'' +
				", detail='" + detail + '\'' +
				", needUpdate=" + needUpdate +
				", appKey='" + appKey + '\'' +
				", appName='" + appName + '\'' +
				", versionCode=" + versionCode +
				", versionName='" + versionName + '\'' +
				", updateFlag=" + updateFlag +
				", packageUrl='" + packageUrl + '\'' +
				", packageSize='" + packageSize + '\'' +
				", md5Code='" + md5Code + '\'' +
				", updateInfo='" + updateInfo + '\'' +
				", updateTime='" + updateTime + '\'' +
				", exclusion=" + exclusion +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.packageName);
		dest.writeString(this.dstFile);
		dest.writeString(this.extension);
		dest.writeInt(this.code);
		dest.writeString(this.message);
		dest.writeString(this.detail);
		dest.writeByte((byte) (this.needUpdate ? 1 : 0));
		dest.writeString(this.appKey);
		dest.writeString(this.appName);
		dest.writeInt(this.versionCode);
		dest.writeString(this.versionName);
		dest.writeInt(this.updateFlag);
		dest.writeString(this.packageUrl);
		dest.writeString(this.packageSize);
		dest.writeString(this.md5Code);
		dest.writeString(this.updateInfo);
		dest.writeString(this.updateTime);
		dest.writeStringList(this.exclusion);
	}

	/**
	 * Flag 3 counts as both forced and background: this returns true for 2 or 3, and
	 * isBackgroundDownload returns true for 1 or 3.
	 */
	public boolean isForceUpdate() {
		return updateFlag == Constants.Value.FLAG_FORCE || updateFlag == Constants.Value.FLAG_FORCE_BACKGROUND;
	}

	public boolean isBackgroundDownload() {
		return updateFlag == Constants.Value.FLAG_BACKGROUND || updateFlag == Constants.Value.FLAG_FORCE_BACKGROUND;
	}

	public boolean isSilentUpdate1() {
		return updateFlag == Constants.Value.FLAG_SILENCE1;
	}

	public boolean isSilentUpdate2() {
		return updateFlag == Constants.Value.FLAG_SILENCE2;
	}

	/**
	 * The result opens with detail and closes with the list. For example, detail "x" and exclusion
	 * [a] give "x',\n\texclusion='[a]".
	 */
	public String getErrorDetail() {
		return detail + "',\n\texclusion='" + exclusion;
	}
}

/*
 * Static helpers for the update flow. They cover logging to logcat and to a rotating file, package
 * queries (label, app key, version codes, signing digests), and device identity (serial, model,
 * MAC address) sanitized before it is sent. They also name downloaded files, check their MD5, and
 * launch the installer or the update screen. initialize should run first: it sets the log tag and
 * moves the log file into getCacheDir, the same directory that getDstFile and getTempFile use and
 * whose file names isCacheFile parses. Pending silent installs are kept in default
 * SharedPreferences as two string sets of "package:path" entries: addInstallPaths fills them,
 * removeInstallPaths prunes them, and getInstallPaths1 and getInstallPaths2 drain them.
 */
package com.belnenex.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Response;

final class Utils {
	/**
	 * Contains the process id, so lines from different processes of one app can be told apart;
	 * initialize later prefixes the package name.
	 */
	private static final String TAG = "_BelneNexUpdate(" + android.os.Process.myPid() + ")";
	private static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Log folder on shared external storage, used only until initialize points the log at the
	 * cache directory.
	 */
	private static final String FOLDER_LOG = SDCARD + "/UpdateLog";

	private static final String TAG_SAVE_LOG = "BelneNexUpdate_SaveLog";
	static final String TAG_OUT = "[OUT] ";
	private static final String FORMAT_TIME = "yyyy-MM-dd HH:mm:ss.SSS";

	private static final String FILE_LOG = "UpdateLog.txt";
	private static String mTag = TAG;
	private static boolean isDebug = true;
	/**
	 * Both flags start on; file logging also requires isDebug, because println checks that flag
	 * first.
	 */
	private static boolean mSaveLog = true;
	private static String mFileLog = FOLDER_LOG + "/" + FILE_LOG;
	/**
	 * Rotation target: when the live log passes MAX_LOG_FILE_LENGTH its contents are copied here,
	 * replacing any earlier copy.
	 */
	private static String mFileLog1 = mFileLog + ".1";
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes. The size is checked before each write, so the file can
	 * end up one line longer than this.
	 */
	private static final long MAX_LOG_FILE_LENGTH = 5 * 1024 * 1024;

	private Utils() {
	}

	/**
	 * Until this runs, lines carry only TAG and go to FOLDER_LOG. Both paths are reset together so
	 * the .1 backup stays beside the live log.
	 */
	static void initialize(Context context) {
		mTag = context.getPackageName() + TAG;
		mFileLog = new File(getCacheDir(context), FILE_LOG).getAbsolutePath();
		mFileLog1 = mFileLog + ".1";
		LOG_I("initialize, fileLog = " + mFileLog + ", version = v1.5.1023");
	}

	static void setDebug(boolean debug) {
		isDebug = debug;
	}

	static void setSaveLog(boolean saveLog) {
		mSaveLog = saveLog;
	}

	static void LOG_V(String msg) {
		println(Log.VERBOSE, msg);
	}

	static void LOG_D(String msg) {
		println(Log.DEBUG, msg);
	}

	static void LOG_I(String msg) {
		println(Log.INFO, msg);
	}

	static void LOG_W(String msg) {
		println(Log.WARN, msg);
	}

	/**
	 * Log.getStackTraceString returns an empty string for a null throwable and for
	 * UnknownHostException chains, so toString is used then; throwable must not be null, because
	 * that fallback calls it.
	 */
	static void LOG_W(String msg, Throwable throwable) {
		String stack = Log.getStackTraceString(throwable);
		StringBuilder b = new StringBuilder();
		b.append(msg);
		b.append(", ");
		b.append(TextUtils.isEmpty(stack) ? throwable.toString() : stack);
		println(Log.WARN, b.toString());
	}

	static void LOG_E(String msg) {
		println(Log.ERROR, msg);
	}

	/**
	 * Nothing is written when isDebug is off. Otherwise the message goes to logcat, and with
	 * mSaveLog also to the file as "<time> [W/<tag>] msg", with the letter taken from getPriority.
	 */
	private static void println(int priority, String msg) {
		if (isDebug) {
			Log.println(priority, mTag, msg);
			if (mSaveLog) {
				StringBuilder b = new StringBuilder();
				b.append(getFormatCurrent());
				b.append(" [");
				b.append(getPriority(priority));
				b.append("/");
				b.append(mTag);
				b.append("] ");
				b.append(msg);
				saveLog(b.toString());
			}
		}
	}

	/**
	 * A new SimpleDateFormat per call because that class is not thread-safe, and logging can come
	 * from any thread.
	 */
	static String getFormatCurrent() {
		return new SimpleDateFormat(FORMAT_TIME, Locale.getDefault()).format(System.currentTimeMillis());
	}

	/**
	 * Opens, writes one line and closes the log on every call. Its own problems are reported
	 * through android.util.Log under TAG_SAVE_LOG, never through println, which would lead
	 * straight back into saveLog.
	 */
	private static void saveLog(String msg) {
		File file = new File(mFileLog);
		File dir = file.getParentFile();
		// The parent folder must exist or be creatable; otherwise the line is dropped.
		if (dir == null || (!dir.exists() && !dir.mkdirs())) {
			Log.w(TAG_SAVE_LOG, "mkdirsFailure, " + dir);
			return;
		}
		// An existing file that cannot be written also drops the line rather than throwing.
		if (file.exists() && !file.canWrite()) {
			Log.w(TAG_SAVE_LOG, file + ", canRead = " + file.canRead() + ", canWrite = " + file.canWrite());
			return;
		}
		boolean append = true;
		// 文件大于5M时，备份为.1文件后重新记录
		File file1 = new File(mFileLog1);
		// After a successful copy to the .1 file the writer opens with append false, which
		// truncates the live log. If the copy fails, the line is dropped and the large file stays
		// as it is.
		if (file.length() > MAX_LOG_FILE_LENGTH) {
			if (!copyFile(file, file1)) {
				return;
			}
			append = false;
		}

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(file, append));
			bw.write(msg);
			bw.newLine();
		} catch (IOException e) {
			Log.w(TAG_SAVE_LOG, "writeFileError, " + Log.getStackTraceString(e));
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies bytes in 1 KiB chunks, overwriting file2. Any IOException returns false, and file2
	 * may then hold a partial copy. Both streams are closed in finally either way.
	 */
	private static boolean copyFile(File file1, File file2) {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file1));
			out = new BufferedOutputStream(new FileOutputStream(file2));
			byte[] fileData = new byte[1024];
			int len;
			while ((len = in.read(fileData)) != -1) {
				out.write(fileData, 0, len);
			}
			out.flush();
			Log.e(TAG_SAVE_LOG, "copyFileSuccess");
			return true;
		} catch (IOException e) {
			Log.w(TAG_SAVE_LOG, "copyFileError, " + Log.getStackTraceString(e));
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Throttles checks per app key, storing the last check time under "last_check_time_<appKey>".
	 * The time is saved only when a check is allowed, so refused calls do not push the window
	 * forward. Example: minInterval 3,600,000 with a last check 1,000 ms ago gives false. The
	 * first call ever reads 0 and returns true, and a minInterval of 0 or less always returns
	 * true.
	 */
	static boolean shouldCheck(Context context, String appKey, long minInterval) {
		Context appContext = context.getApplicationContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		String name = formatString("last_check_time_%s", appKey);
		long timeLast = sp.getLong(name, 0);
		long timeCurrent = System.currentTimeMillis();

		boolean shouldCheck = true;
		// The boundary is inclusive: a gap exactly equal to minInterval still refuses.
		if (minInterval > 0 && (timeCurrent - timeLast <= minInterval)) {
			shouldCheck = false;
		}
		if (shouldCheck) {
			sp.edit().putLong(name, timeCurrent).apply();
			LOG_I("shouldCheck, appKey = " + appKey + ": " + (timeCurrent - timeLast) + " > " + minInterval);
		} else {
			LOG_W("don'tCheck, appKey = " + appKey + ": " + (timeCurrent - timeLast) + " < " + minInterval);
		}
		return shouldCheck;
	}

	static String getAppName(Context context) {
		return getAppName(context, context.getPackageName());
	}

	@NonNull
	static String getAppName(Context context, String packageName) {
		// Returns the manifest label of the application. Any failure, such as a package that is
		// not installed, yields the empty string so the result is never null.
		try {
			Context appContext = context.getApplicationContext();
			PackageManager pm = appContext.getPackageManager();
			@SuppressLint("PackageManagerGetSignatures")
			PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
			ApplicationInfo ainfo = pinfo.applicationInfo;
			return ainfo.loadLabel(pm).toString();
		} catch (Throwable throwable) {
			LOG_W("getAppNameError", throwable);
			return "";
		}
	}

	static String getAppKey(Context context) throws UpdateException {
		return getAppKey(context, context.getPackageName());
	}

	static String getAppKey(Context context, String packageName) throws UpdateException {
		// Reads the "belnenex_app_key" meta-data. A package with no meta-data bundle fails on
		// metaData and is rethrown as UpdateException. A bundle without that key returns null
		// instead, so callers still need checkAppKey.
		try {
			Context appContext = context.getApplicationContext();
			PackageManager pm = appContext.getPackageManager();
			@SuppressLint("PackageManagerGetSignatures")
			PackageInfo pinfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			ApplicationInfo ainfo = pinfo.applicationInfo;
			return ainfo.metaData.getString("belnenex_app_key");
		} catch (Throwable throwable) {
			LOG_W("getAppKeyError", throwable);
			throw new UpdateException("getAppKeyError", throwable);
		}
	}

	/**
	 * Accepts exactly 32 ASCII letters or digits. Null, empty, shorter or longer input, or any
	 * other character, gives false. isCacheFile expects the same 32-character shape at the start
	 * of cached names.
	 */
	static boolean checkAppKey(String key) {
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		Pattern pattern = Pattern.compile("^[A-Za-z0-9]{32}$");
		Matcher matcher = pattern.matcher(key);
		return matcher.matches();
	}

	static int getVersionCode(Context context) throws UpdateException {
		return getVersionCode(context, context.getPackageName());
	}

	static int getVersionCode(Context context, String packageName) throws UpdateException {
		// Any lookup failure becomes UpdateException, so callers cannot mistake a missing package
		// for some version number.
		try {
			Context appContext = context.getApplicationContext();
			PackageManager pm = appContext.getPackageManager();
			@SuppressLint("PackageManagerGetSignatures")
			PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
			return pinfo.versionCode;
		} catch (Throwable throwable) {
			LOG_W("getVersionCodeError", throwable);
			throw new UpdateException("getVersionCodeError", throwable);
		}
	}

	static int getAPKFileVersionCode(Context context, String apkPath) throws UpdateException {
		// Parses an APK file that need not be installed. getPackageArchiveInfo returns null for a
		// missing or unparsable file; the resulting NullPointerException is caught and rethrown as
		// UpdateException.
		try {
			Context appContext = context.getApplicationContext();
			PackageManager pm = appContext.getPackageManager();
			@SuppressLint("PackageManagerGetSignatures")
			PackageInfo pinfo = pm.getPackageArchiveInfo(apkPath, 0);
			return pinfo.versionCode;
		} catch (Throwable throwable) {
			LOG_W("getVersionCodeError", throwable);
			throw new UpdateException("getVersionCodeError", throwable);
		}
	}

	/**
	 * Prefers the value read by getSerial. When that is null or empty, falls back to the caller's
	 * value, sanitized by injectCheck just like the file-based one.
	 */
	static String getCompatSerial(String strSerial) {
		String serial = getSerial();
		if (TextUtils.isEmpty(serial)) {
			serial = injectCheck(strSerial);
		}
		return serial;
	}

	/**
	 * Reads the whole file with lines joined and no separator, then keeps the sanitized text
	 * before the first colon: "AB12:extra" gives "AB12". Content made only of colons splits into
	 * an empty array, hence the length check. A missing or unreadable file, or any read error,
	 * yields null.
	 */
	private static String getSerial() {
		File eCloudFile = new File("/system/ecloud/ecloud.user.sn");
		if (!eCloudFile.exists() || !eCloudFile.canRead()) {
			return null;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(eCloudFile));
			StringBuilder ssnBuilder = new StringBuilder();
			String s;
			while ((s = br.readLine()) != null) {
				ssnBuilder.append(s);
			}
			String[] parts = ssnBuilder.toString().split(":");
			return parts.length >= 1 ? injectCheck(parts[0]) : null;
		} catch (Throwable throwable) {
			LOG_W("getSerialError", throwable);
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * On Android O and later, where java.util.Base64 exists, returns Base64 of the default-charset
	 * bytes; earlier versions return the text unchanged. Null becomes the empty string.
	 */
	static String encode(String str) {
		if (str == null) {
			return "";
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return Base64.getEncoder().encodeToString(str.getBytes());
		}
		return str;
	}

	/**
	 * Build values with every character matched by REGEX_SPECIAL_CHARS replaced by an underscore.
	 */
	static String getModel() {
		return injectCheck(Build.MODEL);
	}

	static String getPlatform() {
		return injectCheck(Build.HARDWARE);
	}

	static String getSignature(Context context) {
		return getSignature(context, context.getPackageName());
	}

	static String getSignature(Context context, String packageName) {
		// MD5 of the first signing certificate only, as 32 uppercase hex characters. Each byte is
		// masked with 0xff before %02x so negative bytes print as two digits: -1 becomes 255, then
		// "ff", then "FF". Any failure, including a package with no signatures, returns null.
		try {
			Context appContext = context.getApplicationContext();
			PackageManager pm = appContext.getPackageManager();
			@SuppressLint("PackageManagerGetSignatures")
			PackageInfo pinfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature signature = pinfo.signatures[0];

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(signature.toByteArray());
			byte[] digest = md5.digest();
			StringBuilder b = new StringBuilder();
			for (byte d : digest) {
				b.append(formatString("%02x", d & 0xff));
			}
			return b.toString().toUpperCase(Locale.getDefault());
		} catch (Throwable throwable) {
			LOG_W("getSignatureError", throwable);
			return null;
		}
	}

	static String getSimpleSignature(Context context) {
		return getSimpleSignature(context, context.getPackageName());
	}

	static String getSimpleSignature(Context context, String packageName) {
		// The first signature's hashCode in decimal with the sign removed, so -123 gives "123".
		// Integer.MIN_VALUE has no positive counterpart, so Math.abs leaves it negative. Returns
		// null on failure.
		try {
			Context appContext = context.getApplicationContext();
			PackageManager pm = appContext.getPackageManager();
			@SuppressLint("PackageManagerGetSignatures")
			PackageInfo pinfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature signature = pinfo.signatures[0];
			return String.valueOf(Math.abs(signature.hashCode()));
		} catch (Throwable throwable) {
			LOG_W("getSimpleSignatureError", throwable);
			return null;
		}
	}

	@NonNull
	static String getLocale(Context context) {
		// Reduces the device locale to two values. Chinese is chosen when the language is zh or
		// the country is CN, so zh_TW and en_CN both give "zh_CN". Every other locale, and any
		// error, gives "en_US". Android N and later read the first entry of the locale list.
		try {
			Locale locale;
			Resources res = context.getResources();
			Configuration config = res.getConfiguration();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				locale = config.getLocales().get(0);
			} else {
				locale = config.locale;
			}
			boolean isChinese = Locale.CHINA.getLanguage().equals(locale.getLanguage())
				|| Locale.CHINA.getCountry().equals(locale.getCountry());
			return isChinese ? "zh_CN" : "en_US";
		} catch (Throwable throwable) {
			LOG_W("getLocaleError", throwable);
			return "en_US";
		}
	}

	@NonNull
	private static String getMacAddressByName(String interfaceName) {
		// Formats one interface's 6-byte hardware address as 12 uppercase hex digits with no
		// separators. A missing interface, a null or wrong-length address, or any error returns
		// the placeholder string, which isMacAddressValid rejects.
		String tag = "getMacAddressByName(" + interfaceName + ")";
		try {
			NetworkInterface intf = NetworkInterface.getByName(interfaceName);
			if (intf == null) {
				LOG_W(tag + ", interfaceNull");
				return "000000000000";
			}
			byte[] addr = intf.getHardwareAddress();
			if (addr == null || addr.length != 6) {
				LOG_W(tag + ", addressNull");
				return "000000000000";
			}
			StringBuilder buf = new StringBuilder();
			for (byte b : addr) {
				buf.append(formatString("%02x", b & 0xff));
			}
			String macAddress = buf.toString().toUpperCase(Locale.getDefault());
			LOG_I(tag + ", " + macAddress);
			return macAddress;

		} catch (Throwable throwable) {
			LOG_W(tag, throwable);
			return "000000000000";
		}
	}

	@SuppressLint("HardwareIds")
	@NonNull
	static String getMacAddress(Context context) {
		// Tries sources in a fixed order and returns the first valid one. On API 33 and later, the
		// value from getCvteMacAddress with colons stripped and uppercased comes first:
		// "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". Then eth0, eth1 and eth2 are tried, then
		// every interface. If none is valid, the placeholder is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			String cvteMacAddress = getCvteMacAddress(context);
			if (null != cvteMacAddress)
				cvteMacAddress = cvteMacAddress.replaceAll(":", "").toUpperCase(Locale.ENGLISH);
			if (isMacAddressValid(cvteMacAddress))
				return cvteMacAddress;
		}

		String macAddressByNameForEth0 = getMacAddressByName("eth0");
		if (isMacAddressValid(macAddressByNameForEth0)) {
			return macAddressByNameForEth0;
		}
		String macAddressByNameForEth1 = getMacAddressByName("eth1");
		if (isMacAddressValid(macAddressByNameForEth1)) {
			return macAddressByNameForEth1;
		}
		String macAddressByNameForEth2 = getMacAddressByName("eth2");
		if (isMacAddressValid(macAddressByNameForEth2)) {
			return macAddressByNameForEth2;
		}
		try {
			// The enumeration order comes from the system, so on devices with several interfaces
			// the chosen address depends on that order.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface intf = interfaces.nextElement();
				String name = intf.getName();
				byte[] addr = intf.getHardwareAddress();
				if (addr == null || addr.length != 6) {
					continue;
				}
				StringBuilder buf = new StringBuilder();
				for (byte b : addr) {
					buf.append(formatString("%02x", b & 0xff));
				}
				String macAddress = buf.toString().toUpperCase(Locale.getDefault());
				LOG_I("getMacAddress(" + name + "), " + macAddress);
				if (isMacAddressValid(macAddress)) {
					return macAddress;
				}
			}
		} catch (Throwable throwable) {
			LOG_W("getMacAddressError", throwable);
		}
		return "000000000000";
	}

	/**
	 * 通过EthernetManager反射获取以太网Mac地址
	 */
	@Nullable
	public static String getCvteMacAddress(Context context) {
		// Looks up android.net.EthernetManager by reflection and invokes its getMacAddress on the
		// "ethernet" system service. The string comes back as given, possibly with separators. A
		// missing class, method or service, or a failed invocation, is printed and the placeholder
		// returned.
		try {
			Class<?> clazz = Class.forName("android.net.EthernetManager");
			Object service = context.getSystemService("ethernet");
			Method getMacAddress = clazz.getDeclaredMethod("getMacAddress");
			if (null != getMacAddress) {
				return (String) getMacAddress.invoke(service);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "000000000000";
	}

	/**
	 * Rejects null, empty, the placeholder and one other fixed value. The input must already be
	 * uppercase and free of colons for the comparisons to match.
	 */
	private static boolean isMacAddressValid(String macAddress) {
		return !TextUtils.isEmpty(macAddress) && !"000000000000".equals(macAddress) && !"000020000000".equals(macAddress);
	}

	/**
	 * An alternation of single characters: quotes, comma, semicolon, ?, !, backtick, ~, ^,
	 * backslash, slash, pipe, =, *, @, and round, square, curly and angle brackets. Letters,
	 * digits, spaces, '-', '.', ':' and '_' are not matched.
	 */
	private static final String REGEX_SPECIAL_CHARS = "'|\"|,|;|\\?|!|`|~"
		+ "|\\^|\\\\|/|\\||=|\\*|@"
		+ "|\\(|\\)|\\[|]|\\{|\\}|\\<|>";
	/**
	 * Compiled once and shared; Pattern instances are immutable and can be used from any thread.
	 */
	private static final Pattern PATTERN_SPECIAL_CHARS
		= Pattern.compile(REGEX_SPECIAL_CHARS);

	/**
	 * Replaces each matched character with '_' one for one, so the length is kept: "a(b)c" becomes
	 * "a_b_c". Null and empty input is returned as given.
	 */
	static String injectCheck(String src) {
		if (TextUtils.isEmpty(src)) {
			return src;
		}
		Matcher matcher = PATTERN_SPECIAL_CHARS.matcher(src);
		return matcher.replaceAll("_");
	}

	/**
	 * The first input logs as fifteen "abc" joined by underscores and the second as nine "123"
	 * joined by underscores, since every separator is in the pattern.
	 */
	static void testInjectCheck() {
		{
			String input = "abc'abc\"abc,abc;abc?abc!abc`abc~abc\\abc/abc|abc=abc*abc@abc";
			LOG_D("injectCheck, " + injectCheck(input));
		}
		{
			String input = "123(123)123[123]123{123}123<123>123";
			LOG_D("injectCheck, " + injectCheck(input));
		}
	}

	@Nullable
	private static String getMD5Code(File file) {
		// Streams the file through MD5 in 1 KiB blocks, so a large download is never loaded whole,
		// and returns 32 uppercase hex characters. Returns null when the path is not a regular
		// file or reading fails.
		if (!file.isFile()) {
			return null;
		}
		BufferedInputStream in = null;
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			in = new BufferedInputStream(new FileInputStream(file));
			byte[] byteBuffer = new byte[1024];
			int len;
			while ((len = in.read(byteBuffer)) != -1) {
				digester.update(byteBuffer, 0, len);
			}
			byte[] digest = digester.digest();
			StringBuilder b = new StringBuilder();
			for (byte d : digest) {
				b.append(formatString("%02x", d & 0xff));
			}
			return b.toString().toUpperCase(Locale.getDefault());
		} catch (Throwable throwable) {
			LOG_W("getMD5CodeError", throwable);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A null expected value skips the check. Otherwise the comparison is exact and case-sensitive
	 * against the uppercase digest, so a lowercase expected value never matches. A missing file
	 * gives null here and throws, with "null" in the message.
	 */
	static void checkMD5Code(File file, String md5Code) throws UpdateException {
		String fileMD5Code = getMD5Code(file);
		if (md5Code != null && !md5Code.equals(fileMD5Code)) {
			LOG_W("md5CodeDiffer: " + fileMD5Code + " != " + md5Code);
			String msg = formatString("MD5Code Error! (%s vs %s)", fileMD5Code, md5Code);
			throw new UpdateException("md5CodeDiffer", msg);
		}
	}

	/**
	 * Returns the error body text only for unsuccessful responses. Success, a missing error body
	 * or a read failure gives null. string() reads the body to its end.
	 */
	static String getErrorDetail(Response<?> response) {
		ResponseBody body;
		if (!response.isSuccessful() && (body = response.errorBody()) != null) {
			try {
				return body.string();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required, and no
	 * result comes back. ServerInfo travels as an intent extra.
	 */
	static void openActivity(Context context, String updateTitle, ServerInfo serverInfo) {
		Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext, UpdateActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("server_info", serverInfo);
		intent.putExtra("update_title", updateTitle);
		appContext.startActivity(intent);
	}

	/**
	 * The result arrives in the caller's onActivityResult under requestCode. This variant sets
	 * download_auto_open to false, while the other leaves it unset.
	 */
	static void openActivity(Activity activity, int requestCode, String updateTitle, ServerInfo serverInfo) {
		Intent intent = new Intent(activity, UpdateActivity.class);
		intent.putExtra("server_info", serverInfo);
		intent.putExtra("download_auto_open", false);
		intent.putExtra("update_title", updateTitle);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Records a pending install as "package:apkPath" in one of two sets, chosen by
	 * isSilentUpdate1. Package com.example with destination /cache/KEY_12.apk adds
	 * "com.example:/cache/KEY_12.apk". Adding the same entry twice keeps one copy. The path comes
	 * from getDstFile, so it must match where the download was saved.
	 */
	static void addInstallPaths(Context context, ServerInfo serverInfo) {
		Context appContext = context.getApplicationContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		String tag;
		String key;
		Set<String> paths;
		if (serverInfo.isSilentUpdate1()) {
			key = "silent_install_paths";
			tag = "addInstallPaths1";
			paths = sp.getStringSet(key, null);
		} else {
			key = "silent_install_paths2";
			tag = "addInstallPaths2";
			paths = sp.getStringSet(key, null);
		}
		LOG_D(tag + ", paths = " + paths + ", context=" + context.getApplicationContext());
		// The set getStringSet returns must not be changed: a copy is changed and stored.
		paths = paths == null ? new HashSet<>() : new HashSet<>(paths);
		File dst = Utils.getDstFile(context,
			serverInfo.getAppKey(), serverInfo.getVersionCode(), serverInfo.getExtension());
		String dstPath = dst.getAbsolutePath();
		String keyValue = serverInfo.getPackageName() + ":" + dstPath;
		paths.add(keyValue);
		if (serverInfo.isSilentUpdate1()) {
			sp.edit().putStringSet(key, paths).apply();
		} else {
			sp.edit().putStringSet(key, paths).apply();
		}
	}

	/**
	 * Searches the first set, and falls back to the second only when the first is absent or has no
	 * match; then removes one matching entry. A set that becomes empty has its key removed rather
	 * than stored empty. No match in either set leaves preferences untouched.
	 */
	static void removeInstallPaths(Context context, String packageNameOrFilePath) {
		Context appContext = context.getApplicationContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		String key = "silent_install_paths";
		Set<String> paths = sp.getStringSet(key, null);
		String tag;
		if (paths == null || TextUtils.isEmpty(findInstallPath(paths, packageNameOrFilePath))) {
			key = "silent_install_paths2";
			tag = "removeInstallPaths2";
			paths = sp.getStringSet(key, null);
		} else {
			tag = "removeInstallPaths1";
		}
		LOG_D(tag + ", paths = " + paths + ", value = " + packageNameOrFilePath
			+ ", context=" + context.getApplicationContext());
		if (paths == null) {
			return;
		}
		String existKV = findInstallPath(paths, packageNameOrFilePath);
		LOG_D(tag + ", existKV = " + existKV);
		if (!TextUtils.isEmpty(existKV)) {
			// Copied before removal, for the same reason as in addInstallPaths.
			paths = new HashSet<>(paths);
			paths.remove(existKV);
			if (paths.isEmpty()) {
				sp.edit().remove(key).apply();
			} else {
				sp.edit().putStringSet(key, paths).apply();
			}
			LOG_D(tag + ",paths=" + paths);
		}
	}

	/**
	 * The entry ("package:apkPath") of this package or apk path, or the entry itself; "" when none.
	 */
	private static String findInstallPath(Set<String> paths, String packageNameOrFilePath) {
		// A package name matches as the part before ':', an APK path as the part after ':', or a
		// value can match the whole entry. Set iteration order is unspecified, so when several
		// entries match, the one returned is not fixed, and removeInstallPaths drops only that one
		// per call.
		for (String keyValue : paths) {
			if (keyValue.startsWith(packageNameOrFilePath + ":")
				|| keyValue.endsWith(":" + packageNameOrFilePath) || keyValue.equals(packageNameOrFilePath)) {
				return keyValue;
			}
		}
		return "";
	}

	/**
	 * Reads and clears in one step: storing null removes the key, so a second call returns null
	 * until addInstallPaths runs again. The returned set comes from getStringSet and should not be
	 * modified.
	 */
	static Set<String> getInstallPaths1(Context context) {
		Context appContext = context.getApplicationContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		String key = "silent_install_paths";
		Set<String> paths = sp.getStringSet(key, null);
		LOG_I("getInstallPaths1, " + paths + ", context=" + context.getApplicationContext());
		sp.edit().putStringSet(key, null).apply();
		return paths;
	}

	/**
	 * The same read-and-clear behaviour for the second set.
	 */
	static Set<String> getInstallPaths2(Context context) {
		Context appContext = context.getApplicationContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		String key = "silent_install_paths2";
		Set<String> paths = sp.getStringSet(key, null);
		LOG_I("getInstallPaths2, " + paths + ", context=" + context.getApplicationContext());
		sp.edit().putStringSet(key, null).apply();
		return paths;
	}

	/**
	 * Logs density, densityDpi, then width and height in pixels, e.g. "3.0 - 480, 1080 - 1920".
	 */
	static void printDisplay(Context context) {
		DisplayMetrics d = context.getResources().getDisplayMetrics();
		StringBuilder b = new StringBuilder();
		b.append(d.density);
		b.append(" - ");
		b.append(d.densityDpi);
		b.append(", ");
		b.append(d.widthPixels);
		b.append(" - ");
		b.append(d.heightPixels);
		LOG_D("displayInfo: " + b.toString());
	}

	/**
	 * Names downloads "<appKey>_<versionCode>.<extension>" in getCacheDir, using "apk" when the
	 * extension is null or empty: key K and version 12 give "K_12.apk". isCacheFile parses back
	 * only the .apk form.
	 */
	static File getDstFile(Context context, String appKey, int versionCode, String extension) {
		File file;
		if (TextUtils.isEmpty(extension)) {
			file = new File(getCacheDir(context), formatString("%s_%d.apk", appKey, versionCode));
		} else {
			file = new File(getCacheDir(context), formatString("%s_%d.%s", appKey, versionCode, extension));
		}
		return file;
	}

	static File getTempFile(Context context, String dstPath) {
		// Appends ".temp" to dstPath inside getCacheDir. A bare name like "K_12.apk" gives
		// "K_12.apk.temp", the second form isCacheFile accepts.
		return new File(getCacheDir(context), formatString("%s.temp", dstPath));
	}

	/**
	 * 是不是当前应用更新过程中的缓存文件
	 *
	 * @param fileName the cache file name
	 * @param fullAppKey the full app key
	 * @return 已缓存的版本号; 0否,非当前app的更新缓存
	 */
	static int isCacheFile(String fileName, String fullAppKey) {
		// Returns the version from "<32 letters or digits>_<digits>.apk" or its ".apk.temp" form,
		// so a matching name ending "_57.apk.temp" gives 57. Names of another app or shape give 0.
		// A digit run beyond the int range makes parseInt throw NumberFormatException, which is
		// not caught here.
		if (!fileName.startsWith(fullAppKey)) {
			return 0;
		}
		String regex = "^[A-Za-z0-9]{32}_(\\d+)\\.apk$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(fileName);
		// Group 1 matches only ASCII digits, so isDigitsOnly passes whenever the pattern matched.
		if (matcher.find() && matcher.groupCount() == 1) {
			String strVersionCode = matcher.group(1);
			if (TextUtils.isDigitsOnly(strVersionCode)) {
				return Integer.parseInt(strVersionCode);
			}
			return 0;
		}
		regex = "^[A-Za-z0-9]{32}_(\\d+)\\.apk.temp$";
		pattern = Pattern.compile(regex);
		matcher = pattern.matcher(fileName);
		if (matcher.find() && matcher.groupCount() == 1) {
			String strVersionCode = matcher.group(1);
			if (TextUtils.isDigitsOnly(strVersionCode)) {
				return Integer.parseInt(strVersionCode);
			}
		}
		return 0;
	}

	static boolean deleteFile(File file) {
		// True when the file is gone afterwards, either because it was already absent or because
		// it was deleted now. A non-empty directory returns false.
		return !file.exists() || file.delete();
	}

	static String formatString(String format, Object... args) {
		// Every name and hex string built in this class goes through here and follows the default
		// locale.
		return String.format(Locale.getDefault(), format, args);
	}

	/**
	 * Only .apk files are touched. It first makes the file readable and executable for everyone
	 * through the File API. If either check still fails, it runs "chmod 755 <path>" as a process,
	 * waits for it and logs the error output. Failures are logged, never thrown, so callers cannot
	 * tell whether permissions changed.
	 */
	static void checkPermission(File file) {
		if (notApkFile(file)) {
			LOG_W("notApkFile, " + file);
			return;
		}
		boolean readResult = file.setReadable(true, false);
		boolean executeResult = file.setExecutable(true, false);
		LOG_I("setExecutable, " + readResult + ", " + executeResult);
		if (file.canRead() && file.canExecute()) {
			LOG_I("canReadExecute, " + file);
			return;
		}
		Process process = null;
		BufferedReader reader = null;
		try {
			StringBuilder b = new StringBuilder();
			b.append("chmod 755");
			b.append(" ");
			b.append(file.getAbsolutePath());
			b.append("\n");
			process = Runtime.getRuntime().exec(b.toString());
			process.waitFor();
			reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append("\n");
			}
			LOG_I("changePermission, result = " + builder.toString());
		} catch (Throwable throwable) {
			LOG_W("changePermissionError", throwable);
		} finally {
			if (reader != null) {
				try {
					reader.close();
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

	private static String getLowerExtension(File file) {
		String extension = getExtension(file.getName());
		return extension.toLowerCase(Locale.getDefault());
	}

	/**
	 * Returns the text after the last dot: "app.v2.APK" gives "APK", while "README" and "name."
	 * give "".
	 */
	private static String getExtension(String name) {
		if (!name.contains(".")) {
			return "";
		}
		return name.substring(name.lastIndexOf(".") + 1);
	}

	static String getMimeType(File file) {
		String extension = getLowerExtension(file);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return mimeType == null || TextUtils.isEmpty(mimeType) ? "*/*" : mimeType;
	}

	private static boolean notApkFile(File file) {
		// True for anything whose lowercased extension is not exactly "apk", so "a.apk.temp"
		// counts as not an APK.
		String extension = getLowerExtension(file);
		return !"apk".equals(extension);
	}

	static File getCacheDir(Context context) {
		// Uses the external app cache on Android N and later when it is available, and otherwise
		// the internal files directory. The log file, downloads and temp files all live here.
		File externalCacheDir = context.getExternalCacheDir();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && externalCacheDir != null) {
			return externalCacheDir;
		}
		return context.getFilesDir();
	}

	/**
	 * Returns false for non-APK files and when no activity accepts the intent. With
	 * R.bool.use_file_provider on Android N and later, the APK is shared as a content URI with
	 * read permission granted. Otherwise a file URI is used, after enableFileUri when the provider
	 * is switched off.
	 */
	static boolean openApk(Context context, File file) {
		if (notApkFile(file)) {
			LOG_W("notApkFile, " + file);
			return false;
		}
		Resources res = context.getResources();
		boolean useFileProvider = res.getBoolean(R.bool.use_file_provider);
		if (!useFileProvider) {
			enableFileUri();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (useFileProvider && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The authority must match a FileProvider declared in the manifest whose paths cover
			// getCacheDir; otherwise getUriForFile throws IllegalArgumentException, which is not
			// caught here.
			String authority = context.getPackageName() + ".fileprovider";
			Uri uri = FileProvider.getUriForFile(context, authority, file);
			intent.setDataAndType(uri, getMimeType(file));
		} else {
			intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			LOG_W("openApkError", e);
			return false;
		}
	}

	/**
	 * Inserts a Downloads row with name, type and relative path, then streams sourceFile into the
	 * URI it returns. RELATIVE_PATH and MediaStore.Downloads exist only from Android Q. On any
	 * IOException the row is deleted so no empty entry remains, then the exception is rethrown.
	 */
	private static Uri saveFileUsingMediaStore(Context context, File sourceFile, String mimeType, String displayName) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

		ContentResolver resolver = context.getContentResolver();
		Uri newMediaUri = null;
		try {
			Log.d("miao", "insert content value=" + values);
			newMediaUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
			if (newMediaUri == null) {
				Log.e("miao", "Failed to create new MediaStore record.");
				throw new IOException("Failed to create new MediaStore record.");
			}
			try (OutputStream os = resolver.openOutputStream(newMediaUri)) {
				if (os == null) {
					Log.e("miao", "Failed to open output stream.");
					throw new IOException("Failed to open output stream.");
				}
				try (InputStream is = new FileInputStream(sourceFile)) {
					byte[] buffer = new byte[1024];
					int bytesRead;
					while ((bytesRead = is.read(buffer)) > 0) {
						os.write(buffer, 0, bytesRead);
					}
				}
				os.close();
			}
			Log.d("miao", "new file uri=" + newMediaUri);
			return newMediaUri;
		} catch (IOException e) {
			// Remove the MediaStore record created before the failure.
			Log.e("miao", "io Error=" + e.getMessage());
			if (newMediaUri != null) {
				resolver.delete(newMediaUri, null, null);
			}
			throw e;
		}
	}

	/**
	 * One method is called per copy. It is called from the worker thread in copyInputStreamToFile,
	 * or from the caller's thread when the source cannot be opened, so UI work must be posted to
	 * the main thread.
	 */
	public interface CopyFileAsOwnCallback {
		void saveSuccess(File file);

		void saveError(Exception e);
	}

	/**
	 * Copies a content URI into this app's external Downloads folder under the source's display
	 * name. If the name query fails or the cursor is null, the exception is caught and
	 * "default_file_name" is kept. The copy runs asynchronously, so this returns before the file
	 * is written.
	 */
	private static void copyFileAsOwn(Context ctx, Uri uri, CopyFileAsOwnCallback callback) {
		// Get file name
		String fileName = "default_file_name";
		Cursor returnCursor = ctx.getContentResolver().query(
			uri, null, null, null, null);
		try {
			int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			returnCursor.moveToFirst();
			fileName = returnCursor.getString(nameIndex);
			Log.d(TAG, "file name : " + fileName);
		} catch (Exception e) {
			Log.e(TAG, "error: " + e);
		} finally {
			if (returnCursor != null) {
				returnCursor.close();
			}
		}

		String PATH = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/%s";
		String mFilePath = String.format(PATH, fileName);

		final File file = new File(mFilePath);

		try {
			copyInputStreamToFile(ctx.getContentResolver().openInputStream(uri), file, callback);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			callback.saveError(e);
		}
	}

	// Read data from an InputStream and write it to a file
	private static void copyInputStreamToFile(InputStream inputStream, File file, CopyFileAsOwnCallback callback) {
		// An existing target is deleted first, so a later copy with the same name replaces it.
		// Both streams are closed before the callback runs, and success is reported only when the
		// copy loop threw nothing.
		new Thread(() -> {
			FileOutputStream out = null;
			Exception saveError = null;
			try {
				if (file.exists()) {
					file.delete();
				}
				out = new FileOutputStream(file);
				int read = 0;
				byte[] bytes = new byte[1024];
				while ((read = inputStream.read(bytes)) > 0) {
					out.write(bytes, 0, read);
				}
			} catch (Exception e) {
				e.printStackTrace();
				saveError = e;
			} finally {
				try {
					if (out != null) {
						out.close();
					}
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (saveError == null) {
				callback.saveSuccess(file);
			} else {
				callback.saveError(saveError);
			}
		}).start();
	}

	private static void enableFileUri() {
		// On Android N and later, invokes StrictMode's disableDeathOnFileUriExposure by
		// reflection, since it is not public API, so that a file URI in an intent is not rejected.
		// Failures are only logged, and openApk goes on either way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				Method method = StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure");
				method.invoke(null);
			} catch (Exception e) {
				LOG_W("enableFileUriError", e);
			}
		}
	}

	/**
	 * True when any task's top activity belongs to packageName; the package is not counted if it
	 * is running only below the top of a task.
	 */
	static boolean isAppRunning(Context context, String packageName) {
		Context appContext = context.getApplicationContext();
		ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo info : taskList) {
			if (info.topActivity != null && packageName.equals(info.topActivity.getPackageName())) {
				LOG_I("targetAppRunning, " + info.topActivity + ", " + packageName);
				return true;
			}
			LOG_V("othersAppRunning, " + info.topActivity + ", " + packageName);
		}
		return false;
	}

	static void toast(Context context, int resId) {
		Context appContext = context.getApplicationContext();
		Toast.makeText(appContext, resId, Toast.LENGTH_SHORT).show();
	}

	static void toast(Context context, int resId, Object... args) {
		Context appContext = context.getApplicationContext();
		// Formats the string resource with args before showing it.
		String text = context.getString(resId, args);
		Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
	}

	static boolean isNetworkConnected(Context context) {
		Context appContext = context.getApplicationContext();
		ConnectivityManager manager
			= (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True as soon as any reported network is connected; null entries are skipped.
		NetworkInfo[] infos = manager.getAllNetworkInfo();
		for (NetworkInfo info : infos) {
			if (info != null && info.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only after opening the settings screen to allow installs from this app, which
	 * happens on Android O and later when that is not yet granted. The caller should then wait for
	 * Constants.REQUEST_MANAGE_UNKNOWN_APP_SOURCES before installing. False means no request was
	 * needed.
	 */
	static boolean checkUnknownSources(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (!activity.getPackageManager().canRequestPackageInstalls()) {
				Uri uri = Uri.parse("package:" + activity.getPackageName());
				String action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES;
				Intent intent = new Intent(action, uri);
				activity.startActivityForResult(intent, Constants.REQUEST_MANAGE_UNKNOWN_APP_SOURCES);
				LOG_I("requestUnknownSources, " + uri);
				return true;
			} else {
				LOG_I("canRequestInstalls, " + Build.VERSION.SDK_INT);
			}
		}
		return false;
	}

	static boolean isAndroidO() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	private static String getPriority(int priority) {
		// Maps android.util.Log priorities to the letters logcat shows; unknown values fall
		// through to "V".
		switch (priority) {
			case Log.ASSERT:
				return "A";
			case Log.ERROR:
				return "E";
			case Log.WARN:
				return "W";
			case Log.INFO:
				return "I";
			case Log.DEBUG:
				return "D";
			case Log.VERBOSE:
			default:
				return "V";
		}
	}
}

/*
 * Shared constants for the update client: server endpoints, timeouts, shell command templates,
 * cache file name patterns, preference keys, update flag values, and the JSON field names used in
 * requests and responses. As interface fields, all of them are implicitly public static final.
 * ServerInfo maps its JSON through ServerKey and interprets updateFlag through Value. BootReceiver
 * uses the SILENT_INSTALL_PATHS keys to choose between FLAG_SILENCE1 and FLAG_SILENCE2.
 */
package com.belnenex.update;

public interface Constants {
	String BASE_URL = "https://update.vendor.example";
	String BASE_URL_VS = "https://update.partner.example/";
	String URL_UPDATE = "/update.php";
	String URL_LOG = "/api/log";
	String BELNENEX_APP_KEY = "belnenex_app_key";

	String SERIAL_PATH = "/system/ecloud/ecloud.user.sn";
	/**
	 * PackageHelper.writeApk uses this as a modulus on the running byte total to decide when to
	 * log write progress.
	 */
	int NOTIFY_PROGRESS_PERIOD = 123;
	int DEF_HTTP_TIMEOUT = 120;
	/**
	 * This works out to 1,200,000 ms, which is twenty minutes.
	 */
	int DEF_DOWNLOAD_TIMEOUT = 20 * 60 * 1000;
	int DEF_CHECK_NETWORK_TIMEOUT = 10 * 1000; // 检测网络环境超时时间
	int DEF_CHECK_NETWORK_COUNT = 5; // 检测网络环境最大次数

	String MIME_TYPE_TXT = "text/plain";

	int REQUEST_MANAGE_UNKNOWN_APP_SOURCES = 1001;
	int INSTALL_REPLACE_EXISTING = 2;
	int INSTALL_GRANT_RUNTIME_PERMISSIONS = 256;
	/**
	 * Filled with String.format. For example, the path /data/a.apk gives "pm install -r
	 * /data/a.apk\n", where the trailing newline ends the shell line.
	 */
	String COMMAND_INSTALL = "pm install -r %s\n";
	String COMMAND_CHMOD = "chmod 755 %s\n";
	String COMMAND_SU = "esharert";
	String COMMAND_EXIT = "exit\n";

	String REGEX_APP_KEY = "^[A-Za-z0-9]{32}$";
	/**
	 * Matches names built by FORMAT_APK from a 32-character key. For example, key plus version 7
	 * gives "<key>_7.apk", and group 1 captures "7".
	 */
	String REGEX_CACHE_APK = "^[A-Za-z0-9]{32}_(\\d+)\\.apk$";
	String REGEX_CACHE_TEMP = "^[A-Za-z0-9]{32}_(\\d+)\\.apk.temp$";
	String FORMAT_APK = "%s_%d.apk";
	String FORMAT_OTHERS = "%s_%d.%s";
	/**
	 * Appending this suffix to a FORMAT_APK name, as in "<key>_7.apk.temp", produces a name that
	 * REGEX_CACHE_TEMP matches.
	 */
	String FORMAT_TEMP = "%s.temp";
	String FORMAT_PROGRESS = "%s / %s";
	/**
	 * An alternation of single punctuation characters, so a find succeeds when the input contains
	 * any one of them, for example a quote, slash, semicolon or bracket.
	 */
	String REGEX_INJECT_CHECK = "'|\"|,|;|\\?|!|`|~|\\^|\\\\|/|\\||=|\\*|@|\\(|\\)|\\[|]|\\{|\\}|\\<|>";

	interface Key {
		String SERVER_INFO = "server_info"; // 服务端返回信息，用来记录升级结果
		/**
		 * The %s is filled per package, so each package keeps its own check time, for example
		 * "last_check_time_com.x".
		 */
		String LAST_CHECK_TIME = "last_check_time_%s"; // 上一次更新检测时间
		String SILENT_INSTALL_PATHS1 = "silent_install_paths"; // 静默安装失败的路径
		String SILENT_INSTALL_PATHS2 = "silent_install_paths2"; // 静默安装失败的路径
		String DOWNLOAD_AUTO_OPEN = "download_auto_open";
		String UPDATE_TITLE = "update_title"; // 更新标题
	}

	interface Value {
		int FLAG_DEFAULT = 0;
		int FLAG_BACKGROUND = 1;
		int FLAG_FORCE = 2;
		int FLAG_FORCE_BACKGROUND = 3;
		int FLAG_SILENCE1 = 4;
		int FLAG_SILENCE2 = 5;
		int DEF_PROTOCOL = 1;
		int CODE_OK = 0;
		String DEF_MAC_ADDRESS = "000000000000";
		String DEF_MAC_ADDRESS2 = "000020000000";
		String LOCALE_EN_US = "en_US";
		String LOCALE_ZH_CN = "zh_CN";
		/**
		 * This equals 86,400,000 ms. The int product stays below Integer.MAX_VALUE, so it does not
		 * overflow before being widened to long.
		 */
		long DEF_CHECK_PERIOD = 24 * 3600 * 1000; // 默认的检测更新时间间隔(24小时)
	}

	interface ClientKey {
		String PROTOCOL = "protocol";
		String APP_KEY = "app_key"; // 产品标识
		String APP_KEY2 = "appKey";
		String APP_NAME = "app_name"; // 产品名称
		String APP_NAME2 = "appName";
		String PLATFORM = "platform"; // 平台名称
		String VERSION_CODE = "version_code";
		String VERSION_CODE2 = "versionCode";
		String MAC_ADDRESS = "mac_address";
		String MAC_ADDRESS2 = "mac";
		String SERIAL = "serial";
		String MODEL = "model"; // 客户端机型
		String TIMESTAMP = "timestamp";
		String SIGNATURE = "signature";
		String LOCALE = "locale";
		String DESC = "desc"; // 客户端描述
		String LOG_FILE = "logFile";
		String EXTRA1 = "extra1";
		String EXTRA2 = "extra2";
		String EXTRA3 = "extra3";
		String EXTRA4 = "extra4";
		String EXTRA5 = "extra5";

	}

	interface ServerKey {
		String CODE = "code"; // 0 - 成功，其它 - 失败
		String MESSAGE = "message"; // 异常信息
		String DETAIL = "detail"; // message的详细描述
		String NEED_UPDATE = "needUpdate"; // 是否有新版本更新
		String APP_KEY = "appKey"; // 产品标识
		String APP_NAME = "appName"; // 产品名称
		String VERSION_CODE = "versionCode"; // 新版本号code：整数类型
		String VERSION_NAME = "versionName"; // 新版本号name
		String UPDATE_FLAG = "updateFlag"; // 更新标识：1、3 后台下载；2、3 强制更新；4、5 静默安装
		String PACKAGE_URL = "packageUrl"; // 安装包下载地址
		String PACKAGE_SIZE = "packageSize"; // 安装包大小
		String MD5_CODE = "md5Code"; // 安装包md5
		String UPDATE_INFO = "updateInfo";
		String UPDATE_TIME = "updateTime"; // 最后更新时间
		String EXCLUSION = "exclusion";
	}
}

/*
 * Wraps one cached SharedPreferences file for reading and writing strings, booleans and floats,
 * looks up resource ids by name, and copies files. copyFileAsOwn reads a display name from the
 * content provider, reduces it to a bare file name with toFileName, then hands an opened stream to
 * copyInputStreamToFile, which copies on a new thread and reports through CopyFileAsOwnCallback.
 * Every preference method shares the static mSharedPreferences, created on first use.
 */
package com.belnenex.api.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

	private static final String TAG = "FileUtils";
	private FileUtils(){

	}
	/**
	 * Created lazily from the application context by whichever accessor runs first and reused by
	 * the rest; once set, later context arguments are not consulted for it.
	 */
	private static SharedPreferences mSharedPreferences;

	public static String getString(Context context, String key , String defualtValue) {
		if(mSharedPreferences == null) {
			mSharedPreferences = context.getApplicationContext()
					.getSharedPreferences(Consts.KEY_SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		return mSharedPreferences.getString(key, defualtValue);
	}

	/**
	 * 保存String值
	 */
	public static void putString(Context context, String key , String value) {
		if(mSharedPreferences == null) {
			mSharedPreferences = context.getApplicationContext()
					.getSharedPreferences(Consts.KEY_SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// following getString sees the new value before the write finishes.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * 获取boolean值
	 */
	public static boolean getBoolean(Context context, String key , boolean defualtValue) {
		if(mSharedPreferences == null) {
			mSharedPreferences = context.getApplicationContext()
					.getSharedPreferences(Consts.KEY_SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		return mSharedPreferences.getBoolean(key, defualtValue);
	}

	/**
	 * 保存boolean值
	 */
	public static void setBoolean(Context context, String key , boolean value) {
		if(mSharedPreferences == null) {
			mSharedPreferences = context.getApplicationContext()
					.getSharedPreferences(Consts.KEY_SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * 保存float值
	 */
	public static void putFloat(Context context, String key , float value) {
		if(mSharedPreferences == null) {
			mSharedPreferences = context.getApplicationContext()
					.getSharedPreferences(Consts.KEY_SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putFloat(key, value);
		editor.apply();
	}

	public static float getFloat(Context context, String key , float defualtValue) {
		if(mSharedPreferences == null) {
			mSharedPreferences = context.getApplicationContext()
					.getSharedPreferences(Consts.KEY_SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		return mSharedPreferences.getFloat(key, defualtValue);
	}

	/**
	 * Looks name up as a resource of the given type in the caller's package; a null name returns 0
	 * without a lookup, and getIdentifier also returns 0 when nothing matches.
	 */
	public static int getResourceId(Context context, String type, String name) {
		if (name != null) {
			return context.getResources().getIdentifier(name, type, context.getPackageName());
		} else {
			return 0;
		}
	}
	
	/**
	 * Copies bytes only and leaves curFile in place. targetFile is opened as a file, so it must
	 * name the destination file.
	 */
	public static boolean moveFile(File curFile, File targetFile) {
		// Both streams close through try-with-resources; a missing source, an unopenable target or
		// any read or write error prints the trace and yields false.
		try (InputStream is = new FileInputStream(curFile);
			 OutputStream os = new FileOutputStream(targetFile)) {
			byte[] buf = new byte[1024];
			int size;
			while ((size = is.read(buf)) > 0) {
				os.write(buf, 0, size);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Copies the content at uri into StorageUtils.appSpecificPath on a worker thread. If the
	 * stream cannot be opened, saveError gets the exception at once, on the caller's thread.
	 */
	public static void copyFileAsOwn(Context context, Uri uri, CopyFileAsOwnCallback callback) {
		// If the query returns null or an empty cursor, a call inside the try throws, the catch
		// logs it and fileName keeps its default.
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		String fileName = "default_file_name";
		try {
			int columnIndexForName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
			cursor.moveToFirst();
			fileName = cursor.getString(columnIndexForName);
			Log.d(TAG, "file name : " + fileName);
		} catch (Exception e) {
			Log.e(TAG, "error: " + e);
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		String targetFileFullPath = String.format(StorageUtils.appSpecificPath + "/%s", toFileName(fileName));
		File targetFile = new File(targetFileFullPath);
		try {
			InputStream sourceFileInputStream = context.getContentResolver().openInputStream(uri);
			Log.d("dev_trace", "save file to=" + targetFile.getAbsolutePath());
			copyInputStreamToFile(sourceFileInputStream, targetFile, callback);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			callback.saveError(e);
		}
	}

	/**
	 * Keeps only the last path segment so the result names a file directly inside the target
	 * directory; null passes through. Example: "a/b.png" gives "b.png", while "x/../.." gives ".."
	 * and is replaced by "default_file_name", as is an empty name.
	 */
	private static String toFileName(String name) {
		if (name == null) {
			return null;
		}
		String baseName = new File(name).getName();
		if (baseName.isEmpty() || ".".equals(baseName) || "..".equals(baseName)) {
			return "default_file_name";
		}
		return baseName;
	}

	/**
	 * saveSuccess gets the written target file and saveError the exception that stopped the copy;
	 * both run on the worker thread except the open failure handled in copyFileAsOwn.
	 */
	public interface CopyFileAsOwnCallback {
		public abstract void saveSuccess(File file);
		public abstract void saveError(Exception e);
	}

	/**
	 * Takes ownership of inputStream: the thread closes it together with the output stream once
	 * copying stops.
	 */
	private static void copyInputStreamToFile(InputStream inputStream, File targetFile, CopyFileAsOwnCallback callback) {
		new Thread(() -> {
			FileOutputStream fileOutputStream = null;
			Exception exception = null;
			try {
				// An existing file at the target is deleted first, so the copy starts from an
				// empty file.
				if(targetFile.exists()){
					targetFile.delete();
				}
				fileOutputStream = new FileOutputStream(targetFile);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inputStream.read(buffer)) > 0) {
					fileOutputStream.write(buffer, 0, len);
				}
			} catch (Exception e) {
				exception = e;
				e.printStackTrace();
			} finally {
				try {
					if(fileOutputStream != null){
						fileOutputStream.close();
					}
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Close failures are only printed and never set exception, so a copy whose close fails
			// still reports saveSuccess.
			if(exception==null)
			callback.saveSuccess(targetFile);
			else
			callback.saveError(exception);
		}).start();
	}
}

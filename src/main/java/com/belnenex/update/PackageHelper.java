/*
 * Installs an APK through a PackageInstaller session and blocks until the installer reports back.
 * install opens a full-install session, and writeApk streams the file into it. commit then
 * receives an IntentSender built around a local binder, whose callback passes the result Intent
 * through a SynchronousQueue to the waiting thread. parseIntent turns that Intent's status into
 * success, a launched confirmation screen, or an UpdateException. The static pkgName, set through
 * setPkgName, is passed to Utils.removeInstallPaths just before commit.
 */
package com.belnenex.update;

import android.content.Context;
import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public final class PackageHelper {
	public static String pkgName = "";
	public static void setPkgName(String packageName) {
		pkgName = packageName;
	}
	/**
	 * The calling thread blocks in getResult until the installer calls back. Any Throwable,
	 * including a failure status thrown by parseIntent, is rethrown as UpdateException
	 * "installError3".
	 */
	public static void install(Context context, File apkFile) throws UpdateException {
		Utils.LOG_D("install, " + apkFile);
		PackageInstaller.Session session = null;
		boolean committed = false;
		try {
			PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			int sessionId = packageInstaller.createSession(params);
			session = packageInstaller.openSession(sessionId);
			writeApk(session, apkFile);
			LocalIntentReceiver receiver = new LocalIntentReceiver();
			Utils.removeInstallPaths(context, pkgName);
			session.commit(receiver.getIntentSender());
			// committed is set before waiting for the result, so a failure reported afterwards by
			// parseIntent does not lead to the committed session being abandoned.
			committed = true;
			Utils.LOG_E("installSuccess, " + apkFile.getName());
			parseIntent(context, receiver.getResult());
		} catch (Throwable t) {
			Utils.LOG_W("installError, " + apkFile.getName(), t);
			throw new UpdateException("installError3", t);
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A committed session is the installer's, which may still wait for the user's confirmation.
			if (session != null && !committed) {
				try {
					session.abandon();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void writeApk(PackageInstaller.Session session, File apkFile) throws UpdateException {
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		try {
			// The entry is named "package" and starts at offset 0. A length of -1 leaves the total
			// size undeclared.
			out = new BufferedOutputStream(session.openWrite("package", 0, -1));
			in = new BufferedInputStream(new FileInputStream(apkFile));
			byte[] buffer = new byte[4096];
			int len;
			long total = 0;
			while ((len = in.read(buffer)) > 0) {
				total += len;
				// While every read fills the 4096-byte buffer, the total is a multiple of 4096,
				// which shares no factor with 123. That makes this condition true every 123
				// chunks, at 503,808 bytes. A short read, normally the last chunk, always logs.
				if (total % Constants.NOTIFY_PROGRESS_PERIOD == 0 || len < buffer.length) {
					Utils.LOG_V("writeApk, " + total + "/" + apkFile.length());
				}
				out.write(buffer, 0, len);
			}
			out.flush();
			Utils.LOG_E("writeSuccess, " + apkFile.getName());
		} catch (Throwable t) {
			Utils.LOG_W("writeError, " + apkFile.getName(), t);
			throw new UpdateException("installError3", t);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void parseIntent(Context context, Intent data) throws UpdateException {
		// A missing status defaults to Integer.MIN_VALUE, which falls to the default branch and
		// throws.
		final int status = data.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
		String message = data.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
		switch (status) {
			case PackageInstaller.STATUS_SUCCESS:
				Utils.LOG_E("parseIntent(success), " + message);
				break;
			case PackageInstaller.STATUS_PENDING_USER_ACTION:
				Utils.LOG_E("parseIntent(pendingUserAction), " + message);
				Intent intent = data.getParcelableExtra(Intent.EXTRA_INTENT);
				// The installer supplies its confirmation activity Intent. NEW_TASK lets it start
				// from a context that may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
			default:
				Utils.LOG_W("parseIntent(" + status + "), " + message);
				throw new UpdateException("installError3", "Install error with " + status + ", " + message);
		}
	}

	private static class LocalIntentReceiver {
		/**
		 * Hands exactly one Intent from the binder thread to the thread waiting in getResult.
		 * offer gives up after one minute if nothing takes the Intent, and in that case the result
		 * is lost.
		 */
		private final SynchronousQueue<Intent> resultQueue = new SynchronousQueue<>();
		private final IIntentSender localSender = new IIntentSender.Stub() {
			@Override
			public void send(int code, Intent intent, String resolvedType, IBinder whitelistToken, IIntentReceiver finishedReceiver,
							 String requiredPermission, Bundle options) throws RemoteException {
				try {
					resultQueue.offer(intent, 1, TimeUnit.MINUTES);
				} catch (InterruptedException e) {
					throw new RuntimeException("Interrupted when invoke offer().");
				}
			}
		};

		IntentSender getIntentSender() {
			try {
				// IntentSender exposes no public constructor that takes an IIntentSender, so
				// reflection reaches it. Any failure becomes a RuntimeException, which install
				// wraps.
				Constructor<IntentSender> constructor = IntentSender.class.getConstructor(IIntentSender.class);
				return constructor.newInstance(localSender);
			} catch (Throwable t) {
				Utils.LOG_W("getIntentSender", t);
				throw new RuntimeException("Create IntentSender instance error.");
			}
		}

		Intent getResult() {
			try {
				return resultQueue.take();
			} catch (InterruptedException e) {
				throw new RuntimeException("Interrupted when invoke take().");
			}
		}
	}
}

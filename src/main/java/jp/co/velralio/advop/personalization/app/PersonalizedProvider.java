/*
 * Serves per-owner, per-caller files to other processes through a content provider, streaming each
 * file over a pipe instead of handing out a descriptor to the file itself. Both openFile and
 * delete follow the same sequence: wait for the application to be ready, identify the caller from
 * its pid, validate the caller and the URI, resolve the owner and storage location, then build a
 * checked path of the form root/owner/package/path. Requests for HDD storage first go through
 * checkHddReady, which blocks briefly and throws if the disk is not ready. The listener registered
 * from onCreate keeps the cached disk state current. The remaining ContentProvider operations are
 * rejected.
 */
package jp.co.velralio.advop.personalization.app;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.List;

import jp.co.velralio.advop.personalization.common.Encryptor;
import jp.co.velralio.advop.personalization.common.HddAccess;
import jp.co.velralio.advop.personalization.common.HddStatus;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class PersonalizedProvider extends ContentProvider {

	protected static final String TAG = "PS:AP:PPVD";

	Handler mHandler = new Handler(Looper.getMainLooper());

	Context mContext;
	final Gson mGson = new Gson();

	@Override
	public boolean onCreate() {
		Log.i(TAG, "onCreate ");
		mContext = getContext().getApplicationContext();

		// Registration with HddStatus is delayed 2000 ms on the main looper, so onCreate returns
		// without touching it; until then mIsHddReady stays UNKNOWN.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				HddStatus.getInstance().addListener(mHddEventListener);
			}
		}, 2000);
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

		final long START_TIME = System.currentTimeMillis();
		try
		{

			String pkg = null;
			// The package is the process name whose pid matches the binder caller; it is null when
			// no running process matches, which checkRequestParam rejects.
			pkg = getCallingPackage(Binder.getCallingPid());
			Log.i(TAG, "openFile. uri:" + uri + " START"+" pkg:"+pkg + " mode:" + mode);

			((PersonalizationApplication) getContext().getApplicationContext()).waitCreateReady();
			// check request param
			checkRequestParam(uri, mode, pkg);
			String owner = uri.getQueryParameter(QUERY_USER);
			String entry_id_str = uri.getQueryParameter(QUERY_ENTRYID);
			String store_location = uri.getQueryParameter(QUERY_LOCATION);
			// Any location other than "emmc", including a missing one, is treated as "hdd", so HDD
			// readiness is checked by default.
			if(!QUERY_LOCATION_EMMC.equals(store_location))
				store_location = QUERY_LOCATION_HDD;
			ParcelFileDescriptor[] pipe = null;
			if(QUERY_LOCATION_HDD.equals(store_location))
			{
				checkHddReady();
			}
			// entryId takes precedence over user; a parseable decimal entryId replaces the owner
			// with its encoded form. If parsing fails, the user value is kept when present, e.g.
			// entryId=abc&user=bob gives owner "bob", while entryId=abc alone throws.
			if (entry_id_str != null) {
				try {
					long entryId = Long.valueOf(entry_id_str);

					owner = Encryptor.getInstance().encodeEntryId2BASE64(mContext, entryId);

				} catch (NumberFormatException e) {
					e.printStackTrace();
					if (owner == null) {
						throw new InvalidParameterException("invalid entryId:" + entry_id_str);
					}
				}
			}

			// The encoded path begins with "/", so the joined path contains a double separator,
			// which canonicalisation in isInsideDirectory collapses.
			String file_name = uri.getEncodedPath();
			String full_path = createFilePath(store_location, owner, pkg, file_name);

			{
				try {
					Encryptor.getInstance().decodeEntryIdFromBASE64(mContext, owner);
				} catch (Exception e) {
					Log.i(TAG, "openFile owner is not entryId:"+owner);
				}
			}

			final File file = new File(full_path);

			try {
				// createPipe returns the read end at index 0 and the write end at index 1; which
				// end goes to the caller depends on the mode.
				pipe = ParcelFileDescriptor.createPipe();
			} catch (IOException e) {
				throw new InternalError();
			}

			// "r" is tested before "w", so a mode such as "rw" is served as a read.
			if (mode.contains("r")) {
				// file read operation

				try {
					checkFileExistence(file);
				} catch (FileNotFoundException e) {
					// Both pipe ends are closed before rethrowing so a missing file does not leave
					// open descriptors behind.
					IOUtils.closeQuietly(pipe[0], pipe[1]);
					throw e;
				}

				// You input side
				final InputStream is = new BufferedInputStream(new FileInputStream(file));

				// You output side
			    final OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);

			    // Let's go...
				new TransferThread(is, os).start();

				// The caller receives the read end while the thread copies the file into the write
				// end; AutoCloseOutputStream closes that end when the copy finishes, giving the
				// reader end-of-file.
				return pipe[0];
			} else if (mode.contains("w")) {

				// You input side
			    final InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]);

				// You output side
				final OutputStream os = new BufferedOutputStream(new FileOutputStream(file, false));

				// Let's go...
				new TransferThread(is, os).start();

				// For writes the caller gets the write end; the thread drains the read end into
				// the file, which was opened with append false and so truncates existing content.
				return pipe[1];
			} else {
				throw new InvalidParameterException("mode");
			}

		}
		finally
		{

			String msg = "openFile. uri:"+uri+" END. time:"+(System.currentTimeMillis()-START_TIME);
			Log.i(TAG, msg);
		}
	}

	/**
	 * Returns 0 when the file was deleted or did not exist, and -1 only when an existing file
	 * could not be deleted; "d" is passed as the mode only to satisfy the shared validation.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		((PersonalizationApplication) getContext().getApplicationContext()).waitCreateReady();

		// check caller package name
		String pkg = getCallingPackage(Binder.getCallingPid());

		// check request param
		checkRequestParam(uri, "d", pkg);

		String owner = uri.getQueryParameter(QUERY_USER);
		String entry_id_str = uri.getQueryParameter(QUERY_ENTRYID);
		String store_location = uri.getQueryParameter(QUERY_LOCATION);
		if(!QUERY_LOCATION_EMMC.equals(store_location))
			store_location = QUERY_LOCATION_HDD;
		if(QUERY_LOCATION_HDD.equals(store_location))
		{
			checkHddReady();
		}
		if (entry_id_str != null) {
			try {
				long entryId = Long.valueOf(entry_id_str);

				owner = Encryptor.getInstance().encodeEntryId2BASE64(mContext, entryId);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				if (owner == null) {
					throw new InvalidParameterException("invalid entryId:" + entry_id_str);
				}
			}
		}

		String file_name = uri.getEncodedPath();
		String full_path = createFilePath(store_location, owner, pkg, file_name);

		final File file = new File(full_path);

		int ret = 0;
		Log.i(TAG, "openFile[DELETE] pkg:"+pkg);
		if (file.exists()) {
			if (!file.delete()) {
				ret = -1;
			}
		}

		return ret;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("query");
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("getType");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("insert");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException("update");
	}

	/**
	 * thread to transfer content
	 *
	 */
	private static class TransferThread extends Thread {

		InputStream mIn;
		OutputStream mOut;

		TransferThread(InputStream in, OutputStream out) {
			super("TransferThread");
			mIn = in;
			mOut = out;
			// Marked daemon so an unfinished copy does not keep the process alive.
			setDaemon(true);
		}

		@Override
		public void run() {

			byte[] buf = new byte[1024];
			int len;

			try {
				// read returns -1 at end of stream, ending the loop; both streams are closed in
				// finally whether or not an IOException interrupted the copy, which also closes
				// the pipe end they wrap.
				while ((len = mIn.read(buf)) > 0) {
					mOut.write(buf, 0, len);
				}
				mOut.flush();
			} catch (IOException e) {
				Log.w(TAG, "TransferThread : ", e);
			} finally {
				try {
					mIn.close();
				} catch (IOException e) {}
				try {
					mOut.close();
				} catch (IOException e) {}
			}
		}
	}


	/**
	 * Query parameter names read from request URIs; EXCEPTION_* strings are the messages carried
	 * by thrown exceptions.
	 */
	private static final String QUERY_USER = "user";
	private static final String QUERY_LOCATION = "location";
	private static final String QUERY_LOCATION_EMMC = "emmc";
	private static final String QUERY_LOCATION_HDD = "hdd";

	private static final String QUERY_ENTRYID = "entryId";
    private static final String EXCEPTION_BUSY = "BUSY";
    private static final String EXCEPTION_HDD_NOTREADY = "HDD_NOT_READY";
    private static final String EXCEPTION_NON_SUPPORTED_OPE = "NON_SUPPORTED_OPERATION";
    private static final String EXCEPTION_FILE_NOT_FOUND = "FILE_NOT_FOUND";

    /**
	 * create file path.
	 *
	 * @param location
	 * @param owner_name
	 * @param pkg_name
	 * @param file_name
	 * @return path
	 */
	private String createFilePath(String location, String owner_name,
			String pkg_name, String file_name) {

		String root_path = FILE_PATH_ROOT_EMMC;
		if(!QUERY_LOCATION_EMMC.equals(location)){
			root_path = FILE_PATH_ROOT_HDD;
		}

		// The owner and package are joined without sanitising, so the containment checks below are
		// what keep ".." segments from escaping.
		String dir_path = root_path + owner_name + "/" + pkg_name;
		String full_path = dir_path + "/" + file_name;

		// The first check keeps owner and package inside the storage root, the second keeps the
		// file name inside that directory; e.g. owner "../x" canonicalises outside the root and is
		// rejected.
		if (!isInsideDirectory(root_path, dir_path) || !isInsideDirectory(dir_path, full_path)) {
			throw new InvalidParameterException("invalid path");
		}

		// create directory
		createDirectory(dir_path);

		return full_path;
	}

	/**
	 * check that a path resolves to a location below the given directory.
	 *
	 * @param base_path
	 *            directory the path has to stay in
	 * @param path
	 *            path to check
	 * @return true if the path is below the directory
	 */
	private static boolean isInsideDirectory(String base_path, String path) {
		try {
			String base = new File(base_path).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// A separator is appended to the base so a sibling such as "/a/bc" does not pass as
			// being inside "/a/b"; an IOException from canonicalisation counts as outside.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static final String FILE_PATH_ROOT_HDD = "/mnt/hdd/jp.co.velralio.advop.personalization/files/";
	private static final String FILE_PATH_ROOT_EMMC = "/data/data/jp.co.velralio.advop.personalization/files/";

	/**
	 * create directory. if directory already exist return true.
	 *
	 * @param dir_path
	 *            directory path to create
	 * @return true,success false and failure
	 */
	private boolean createDirectory(String dir_path) {

		final File file = new File(dir_path);

		// if the directory is already there
		if (file.exists()) {
			// Any existing file at the path counts as success, even if it is not a directory.
			return true;
		}

		// create directory
		if (file.mkdirs()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * File existence check. If {@link File} does not exist, throw
	 * {@link FileNotFoundException}, otherwise return {@link File}
	 *
	 * @param file
	 *            {@link File} object
	 * @return {@link File}
	 * @throws {@link FileNotFoundException}
	 */
	private File checkFileExistence(File file) throws FileNotFoundException {
		if (!file.exists()) {
			throw new FileNotFoundException(EXCEPTION_FILE_NOT_FOUND);
		}
		return file;
	}

	/**
	 * create hash for safe
	 *
	 * @param pkg
	 *            package name
	 * @return hashed pkg
	 */
	private String createPkgHash(String pkg) {
		return Encryptor.getInstance().createSafeHash(pkg);
	}

	/**
	 * create file path hash for safe
	 *
	 * @param owner
	 *            owner id(entry_id)
	 * @param file
	 *            file
	 * @return hashed file path
	 */
	private String createFileHash(String owner, String file) {
		return Encryptor.getInstance().createSafeHash(owner + "___" + file);
	}

	/**
	 * check request param
	 *
	 * @param uri
	 * @param mode
	 * @param pkg
	 */
	private void checkRequestParam(Uri uri, String mode, String pkg) {

		// A null package means the pid was not found; otherwise the package must pass
		// isSystemModule.
		if(pkg == null || !isSystemModule(pkg))
		{
			throw new InvalidParameterException("invalid package:" + pkg);
		}

		// An owner must come from either user or entryId; both may be present.
		if (uri.getQueryParameter(QUERY_USER) == null &&
				uri.getQueryParameter(QUERY_ENTRYID) == null)  {
			throw new InvalidParameterException("no owner");
		}
		if (uri.getEncodedPath() == null || uri.getEncodedPath().isEmpty()) {
			throw new InvalidParameterException("invalid path:" + uri.getPath());
		}

	}

	private boolean isSystemModule(String pkg) {

		boolean result = true;


		// if not installed, return false
		PackageManager packageManager = mContext.getPackageManager();
		ApplicationInfo info;
		try {
			// An uninstalled package yields NameNotFoundException and is refused.
			info = packageManager.getApplicationInfo(pkg, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}


		// This application's own package and "com.android.launcher2" are accepted once installed;
		// every other package needs FLAG_SYSTEM.
		if (mContext.getPackageName().equals(pkg)) {
			// TODO There is no check for PersonalizationEngine
		} else if ("com.android.launcher2".equals(pkg)) {
			// TODO There is no check for Other Launcher App
		} else {
			// other apps have to be system apps
			result = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		}

		return result;
	}


	private String getPackageNameFromPid(int pid) {

		final ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Linear scan of running processes; the matching process name is used as the package name.
		for (ActivityManager.RunningAppProcessInfo pi : am.getRunningAppProcesses()) {
			if (pi.pid == pid) {
				return pi.processName;
			}
		}
		return null;
	}

	private String getCallingPackage(int pid) {

		return getPackageNameFromPid(pid);
	}

	private HddStatus.IHddEventListener mHddEventListener = new HddStatus.IHddEventListener() {
		@Override
		public void notifyUpdateHddStatus()
		{
			HddStatus.eIsHddReady status = HddStatus.getInstance().isHddReady();
			if(mIsHddReady != HddStatus.eIsHddReady.READY && status == HddStatus.eIsHddReady.READY)
			{
			}
			// Stores the latest reported state so mIsHddReady reflects the most recent
			// notification.
			mIsHddReady = status;
		}
	};


	private HddStatus.eIsHddReady mIsHddReady = HddStatus.eIsHddReady.UNKNOWN;
    /**
     * Returns true only when ready and otherwise throws, so it never returns false: NOT_READY
     * gives HDD_NOT_READY and any other state gives BUSY.
     */
    private boolean checkHddReady() {

		// busy time check
		if (HddStatus.getInstance().isHddReady() != HddStatus.eIsHddReady.READY) {

			// Only a non-ready disk triggers the wait, bounded by the 3000 passed to
			// waitHddStatusReady; the state is then read again.
			HddStatus.getInstance().waitHddStatusReady(mContext, 3000);
		}

		mIsHddReady = HddStatus.getInstance().isHddReady();
		switch (mIsHddReady) {
		case READY:
			return true;
		case NOT_READY:
			// hdd not ready.
			throw new IllegalStateException(EXCEPTION_HDD_NOTREADY);
		default:
			throw new IllegalStateException(EXCEPTION_BUSY);
		}
	}

	private boolean isUiThread()
	{
		return Thread.currentThread().equals(getContext().getMainLooper().getThread());
	}

	/**
	 * Removes both storage roots recursively, after checkHddReady has passed; checkHddReady throws
	 * rather than skipping when the disk is not ready.
	 */
	private void deleteAllUsersData() {
		if (checkHddReady()) {

			Log.i(TAG, "deleteAllUsersData. ALL USERS DATA WILL BE DELETED!!");
			try
			{
				String[] dir_list = new String[]{FILE_PATH_ROOT_HDD, FILE_PATH_ROOT_EMMC};

				for(String dir_root : dir_list)
				{
					HddAccess.PERSONALIZED_PROVIDER.start();
					final File file = new File(dir_root);

					// if the directory is already there
					if (file.exists())
					{
						// Each failed delete is retried after one second until it succeeds or the
						// sleep is interrupted, which abandons that root and moves to the next.
						while(true)
						{
							try
							{
								FileUtils.deleteDirectory(file);
								Log.i(TAG, "deleteAllUsersData. Fin.");
								break;
							}
							catch (IOException e)
							{
								Log.i(TAG, "deleteAllUsersData. Error. IoException");
								try
								{
									Thread.sleep(1000);
								}
								catch (InterruptedException e1)
								{
									Log.i(TAG, "deleteAllUsersData. Fin. InterruptedException");
									e1.printStackTrace();
									break;
								}
							}
						}
					}
					else
					{
						Log.i(TAG, "deleteAllUsersData. Fin. directory not found.");
					}
				}
			}
			finally
			{
				// start is called once per root but end only once, in finally, after both roots.
				HddAccess.PERSONALIZED_PROVIDER.end();
			}
		}
	}

	/**
	 * Deletes each top-level directory, under either root, whose name decodes to an entry id
	 * absent from existedEntryIdList; nothing runs unless HddAccess start returns true.
	 */
	public static void eraseUnexistedEntryData(Context context, List<Long> existedEntryIdList) {
		if (HddAccess.PERSONALIZED_PROVIDER.start()) {
			String[] dir_list = new String[]{FILE_PATH_ROOT_HDD, FILE_PATH_ROOT_EMMC};

			for (String dir_root : dir_list) {
				File rootFile = new File(dir_root);
				File[] files = rootFile.listFiles();
				if (files != null) {
					for (File entryIdFiles : files) {
						try {
							String entryIdStr = entryIdFiles.getName();
							long entryId = Encryptor.getInstance().decodeEntryIdFromBASE64(context, entryIdStr);
							// The long is boxed to Long, so contains compares by value against the
							// list's elements.
							if(!existedEntryIdList.contains(entryId)) {
								if (entryIdFiles.exists()) {
									Log.i(TAG, "eraseUnexistedEntryData deleted entryId:"+entryId+" path:"+entryIdFiles.getAbsolutePath());
									FileUtils.deleteDirectory(entryIdFiles);
								}
							}
						} catch (Exception e) {
							// directories whose name is not an entryId are skipped
						}
					}
				}
			}
			HddAccess.PERSONALIZED_PROVIDER.end();
		}
	}


}

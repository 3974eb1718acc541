/*
 * Content provider that exposes ACL info and application info under one authority, each reachable
 * through a plain path and a wim path. All storage work is delegated to the ApplicationACLManager
 * obtained in onCreate. Each write that changes rows notifies observers on a notify URI, picking
 * the plain or wim variant to match the request path, and application-info changes also notify the
 * ACL-info URI. Only ACL info can be queried or updated, application info allows insert and delete
 * only, and getType always throws.
 */
package jp.co.velralio.advop.personalization.acl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

public class ApplicationACLContentProvider extends ContentProvider {

	private static final String TAG = "PS:ACL:PVD";
	public static final String AUTHORITY = "jp.co.velralio.advop.personalization.acl";
	public static final String CONTENT = "content";
	public static final String URI_PATH_ACLINFO = "aclInfo";
	public static final String URI_PATH_ACLINFO_WIM = "aclInfo/wim";
	public static final String URI_PATH_APLINFO = "aplInfo";
	public static final String URI_PATH_APLINFO_WIM = "aplInfo/wim";
	/**
	 * The bare authority URI is not registered in the matcher, so passing it to any operation
	 * raises IllegalArgumentException.
	 */
	public static final Uri CONTENT_URI = Uri.parse(CONTENT + "://" + AUTHORITY);
	public static final Uri ACLINFO_CONTENT_URI = Uri.parse(CONTENT + "://" + AUTHORITY + "/" + URI_PATH_ACLINFO);
	public static final Uri ACLINFO_CONTENT_URI_WIM = Uri.parse(CONTENT + "://" + AUTHORITY + "/" + URI_PATH_ACLINFO_WIM);
	public static final Uri APLINFO_CONTENT_URI = Uri.parse(CONTENT + "://" + AUTHORITY + "/" + URI_PATH_APLINFO);
	public static final Uri APLINFO_CONTENT_URI_WIM = Uri.parse(CONTENT + "://" + AUTHORITY + "/" + URI_PATH_APLINFO_WIM);
	/**
	 * Notify URIs append the table name to a path, so they fall outside the matcher and serve only
	 * for change notifications to observers.
	 */
	public static final Uri NOTIFY_ACLINFO_CONTENT_URI= Uri.parse(CONTENT + "://" + AUTHORITY + "/" + URI_PATH_ACLINFO + "/" +ApplicationACLContract.Tables.ACL_INFO.getTableName());
	public static final Uri NOTIFY_ACLINFO_CONTENT_URI_WIM = Uri.parse(CONTENT + "://" + AUTHORITY + "/" + URI_PATH_ACLINFO_WIM + "/" +ApplicationACLContract.Tables.ACL_INFO.getTableName());
	public static final Uri NOTIFY_APLINFO_CONTENT_URI= Uri.parse(CONTENT + "://" + AUTHORITY + "/" + URI_PATH_APLINFO + "/" +ApplicationACLContract.Tables.APL_INFO.getTableName());
	public static final Uri NOTIFY_APLINFO_CONTENT_URI_WIM = Uri.parse(CONTENT + "://" + AUTHORITY + "/" + URI_PATH_APLINFO_WIM + "/" +ApplicationACLContract.Tables.APL_INFO.getTableName());
	private static final int URI_CODE_ACLINFO = 1;
	private static final int URI_CODE_APLINFO = 2;
	private static final int URI_CODE_ACLINFO_WIM = 3;
	private static final int URI_CODE_APLINFO_WIM = 4;

	private static final UriMatcher sUriMatcher;
	static {
		// Unregistered paths match NO_MATCH and reach each method's default branch, which throws
		// IllegalArgumentException.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, URI_PATH_ACLINFO, URI_CODE_ACLINFO);
		sUriMatcher.addURI(AUTHORITY, URI_PATH_APLINFO, URI_CODE_APLINFO);
		sUriMatcher.addURI(AUTHORITY, URI_PATH_ACLINFO_WIM, URI_CODE_ACLINFO_WIM);
		sUriMatcher.addURI(AUTHORITY, URI_PATH_APLINFO_WIM, URI_CODE_APLINFO_WIM);
	}

	/**
	 * Null until onCreate runs; every operation below depends on it.
	 */
	private ApplicationACLManager mManager;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.i(TAG, "delete(" + uri + ", " + selection + ", " + Arrays.toString(selectionArgs) + ")");
		int num = 0;
		switch (sUriMatcher.match(uri)) {
			case URI_CODE_ACLINFO:
			case URI_CODE_ACLINFO_WIM: {
					// Selection and its arguments go to the manager unchanged; observers are
					// notified only when at least one row was removed.
					num = mManager.deleteUserACLInfo(selection, selectionArgs);
					if(num > 0) {
						// The URI is matched again because both codes share this branch, and the
						// code picks which notify URI variant fires.
						if(sUriMatcher.match(uri) == URI_CODE_ACLINFO) {
							getContext().getContentResolver().notifyChange(NOTIFY_ACLINFO_CONTENT_URI, null);
						} else if(sUriMatcher.match(uri) == URI_CODE_ACLINFO_WIM) {
							getContext().getContentResolver().notifyChange(NOTIFY_ACLINFO_CONTENT_URI_WIM, null);
						}
					}
				}
				break;
			case URI_CODE_APLINFO:
			case URI_CODE_APLINFO_WIM: {
					// With query parameter all=true the manager's recreateTable is called instead
					// of a selection delete, and 1 is reported so the notifications below still
					// fire.
					String all = uri.getQueryParameter("all");
					if("true".equals(all)) {
						mManager.recreateTable();
						num = 1;
					} else {
						num = mManager.deleteApplicationInfo(selection, selectionArgs);
					}
					if(num > 0) {
						if(sUriMatcher.match(uri) == URI_CODE_APLINFO) {
							getContext().getContentResolver().notifyChange(NOTIFY_APLINFO_CONTENT_URI, null);
							// An application-info change also notifies ACL-info observers,
							// presumably because ACL rows depend on application rows.
							getContext().getContentResolver().notifyChange(NOTIFY_ACLINFO_CONTENT_URI, null);
						} else if(sUriMatcher.match(uri) == URI_CODE_APLINFO_WIM) {
							getContext().getContentResolver().notifyChange(NOTIFY_APLINFO_CONTENT_URI_WIM, null);
							getContext().getContentResolver().notifyChange(NOTIFY_ACLINFO_CONTENT_URI_WIM, null);
						}
					}
				}
				break;
			default:
				throw new IllegalArgumentException();
		}
		return num;
	}

	@Override
	public String getType(Uri uri) {
		Log.i(TAG, "getType(" + uri + ")");
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.i(TAG, "insert(" + uri + ", "  + values + ")");
		String entryId;
		int num = 0;
		switch (sUriMatcher.match(uri)) {
			case URI_CODE_ACLINFO:
			case URI_CODE_ACLINFO_WIM:
				if(values == null) {
					throw new IllegalArgumentException();
				}
				// The entry id must come as a query parameter that parses as a long: entryId=42
				// gives 42, while a missing value or entryId=abc raises IllegalArgumentException.
				entryId = uri.getQueryParameter("entryId");
				if(entryId == null) {
					throw new IllegalArgumentException();
				}
				try {
					long id = Long.parseLong(entryId);
					num = mManager.insertUserACLInfo(id, values);
					if(num > 0) {
						if(sUriMatcher.match(uri) == URI_CODE_ACLINFO) {
							getContext().getContentResolver().notifyChange(NOTIFY_ACLINFO_CONTENT_URI, null);
							// The returned URI is the collection URI for the request path, not a
							// row URI.
							return ACLINFO_CONTENT_URI;
						} else if(sUriMatcher.match(uri) == URI_CODE_ACLINFO_WIM) {
							getContext().getContentResolver().notifyChange(NOTIFY_ACLINFO_CONTENT_URI_WIM, null);
							return ACLINFO_CONTENT_URI_WIM;
						}
					}
				} catch(NumberFormatException e) {
					throw new IllegalArgumentException(e);
				}
				break;
			case URI_CODE_APLINFO:
			case URI_CODE_APLINFO_WIM:
				if(values == null) {
					throw new IllegalArgumentException();
				}
				try {
					num = mManager.insertApplicationInfo(values);
					if(num > 0) {
						if(sUriMatcher.match(uri) == URI_CODE_APLINFO) {
							getContext().getContentResolver().notifyChange(NOTIFY_APLINFO_CONTENT_URI, null);
							getContext().getContentResolver().notifyChange(NOTIFY_ACLINFO_CONTENT_URI, null);
							return APLINFO_CONTENT_URI;
						} else if(sUriMatcher.match(uri) == URI_CODE_APLINFO_WIM) {
							getContext().getContentResolver().notifyChange(NOTIFY_APLINFO_CONTENT_URI_WIM, null);
							getContext().getContentResolver().notifyChange(NOTIFY_ACLINFO_CONTENT_URI_WIM, null);
							return APLINFO_CONTENT_URI_WIM;
						}
					}
				} catch(NumberFormatException e) {
					throw new IllegalArgumentException(e);
				}
				break;
			default:
				throw new IllegalArgumentException();
		}
		// Reached when the manager inserted nothing, so the caller receives null.
		return null;
	}

	@Override
	public boolean onCreate() {
		Log.i(TAG, "onCreate()");
		// Returning false tells the system the provider failed to start.
		mManager = ApplicationACLManager.getInstance(getContext());
		if (mManager == null) {
			Log.e(TAG, "Cannot get ApplicationACLManager");
			return false;
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.i(TAG, "query(" + uri + ", " + Arrays.toString(projection) +  ", "
				+ selection + ", " + Arrays.toString(selectionArgs) + ", " + sortOrder + ")");
		Cursor cursor = null;
		switch (sUriMatcher.match(uri)) {
			case URI_CODE_ACLINFO:
			case URI_CODE_ACLINFO_WIM:
				// Projection, selection and sort order all pass to the manager as given.
				cursor = mManager.queryUserACLInfo(projection, selection, selectionArgs, sortOrder);
				break;
			case URI_CODE_APLINFO:
			case URI_CODE_APLINFO_WIM:
				// Application info cannot be read through this provider.
				throw new UnsupportedOperationException();
			default:
				throw new IllegalArgumentException();
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Log.i(TAG, "update(" + uri + ", " + values + ", " + selection + ", " + Arrays.toString(selectionArgs)  + ")");
		String entryId;
		int num = 0;
		switch (sUriMatcher.match(uri)) {
			case URI_CODE_ACLINFO:
			case URI_CODE_ACLINFO_WIM:
				if(values == null) {
					throw new IllegalArgumentException();
				}
				entryId = uri.getQueryParameter("entryId");
				if(entryId == null) {
					throw new IllegalArgumentException();
				}
				try {
					long id = Long.parseLong(entryId);
					num = mManager.updateUserACLInfo(id, values);
					if(num > 0) {
						if(sUriMatcher.match(uri) == URI_CODE_ACLINFO) {
							getContext().getContentResolver().notifyChange(NOTIFY_ACLINFO_CONTENT_URI, null);
						} else if(sUriMatcher.match(uri) == URI_CODE_ACLINFO_WIM) {
							getContext().getContentResolver().notifyChange(NOTIFY_ACLINFO_CONTENT_URI_WIM, null);
						}
					} else {
						// A negative count from the manager is reported to the caller as 0.
						num = 0;
					}
				} catch(NumberFormatException e) {
					throw new IllegalArgumentException(e);
				}
				break;
			case URI_CODE_APLINFO:
			case URI_CODE_APLINFO_WIM:
				throw new UnsupportedOperationException();
			default:
				throw new IllegalArgumentException();
		}

		return num;
	}
}

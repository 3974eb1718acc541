/*
 * Exposes address book data through the Android content provider interface by forwarding query,
 * insert, update and delete to the AddressBookManager instance that onCreate obtains. Each
 * forwarded call logs its URI at start, then at end logs the result count where there is one and
 * the elapsed milliseconds. Queries are checked first and need a non-null projection. Before
 * returning, onCreate also passes the application context and 0L to
 * CertificationStatus.waitCerStatusReady. getType and openFile both throw
 * UnsupportedOperationException.
 */
package jp.co.velralio.advop.personalization.addressbook;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.Arrays;

import jp.co.velralio.advop.personalization.common.CertificationStatus;

public class AddressBookProvider extends ContentProvider{
	private static final String TAG = "PS:ADD:PVD";

	private Context mContext;
	private AddressBookManager mAddressBookManager;



	//************************************************************************************************
	//
	//[ライフサイクル関連]
	//
	//************************************************************************************************
	@Override
	public boolean onCreate(){
		// The application context is kept rather than the provider's own, and the same context is
		// handed to the manager.
		this.mContext = getContext().getApplicationContext();
		mAddressBookManager = AddressBookManager.getInstance(mContext);

		CertificationStatus.getInstance().waitCerStatusReady(mContext, 0L);

		return true;
	}

	//************************************************************************************************
	//
	//[コンテンツプロバイダと汎用メソッド群]
	//
	//************************************************************************************************
	@Override
	public String getType(Uri url){
		// 未対応
		throw new UnsupportedOperationException("未実装");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		// The check runs before logging, so a null projection throws before anything is logged or
		// the manager is called.
		assertQueryParams(uri, projection, selection, selectionArgs, sortOrder);
		Log.i(TAG, "query[START] uri:" + uri + ", proj:" + Arrays.toString(projection)
				+ ", selection:" + selection + ", order:" + sortOrder);
		// The start time is read here so the end log can report elapsed milliseconds as current
		// time minus start.
		long start = System.currentTimeMillis();

		Cursor cur = mAddressBookManager.query(uri, projection, selection, selectionArgs, sortOrder);

		// A null cursor is logged as -1 so it can be told apart from an empty result, which logs
		// 0.
		int result_num = (cur != null) ? cur.getCount() : -1;
		Log.i(TAG, "query[END  ] uri:" + uri + ", proj:" + Arrays.toString(projection) 
				+ " END. resultNum:" + result_num 
				+ " time:" + (System.currentTimeMillis()-start));

		return cur;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values){
		Log.i(TAG, "insert[START] uri:" + uri);
		long start = System.currentTimeMillis();

		// insert処理
		Uri result = mAddressBookManager.insert(uri, values);

		Log.i(TAG, "insert[END  ] uri:" + uri
				+ " END. time:" + (System.currentTimeMillis()-start));

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
		Log.i(TAG, "update[START] uri:" + uri + ", selection:" + selection);
		long start = System.currentTimeMillis();

		// update処理
		int num = mAddressBookManager.update(uri, values, selection, selectionArgs);

		Log.i(TAG, "insert[END  ] uri:" + uri + " END. resultNum:" + num 
				+ " time:" + (System.currentTimeMillis()-start));

		return num;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.i(TAG, "delete[START] uri:" + uri + ", selection:" + selection);
		long start = System.currentTimeMillis();

		// The row count from the manager is returned unchanged to the caller.
		int num = mAddressBookManager.delete(uri, selection, selectionArgs);

		Log.i(TAG, "delete[END  ] uri:" + uri + " END. resultNum:" + num 
				+ " time:" + (System.currentTimeMillis()-start));

		return num;
	}

	private void notifyChange(Uri uri, boolean syncToNetwork) {
		Context con;
		ContentResolver cr;

		con = getContext();
		cr = con.getContentResolver();
		cr.notifyChange(uri, null, syncToNetwork);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		throw new UnsupportedOperationException("Unknown uri: " + uri);
	}

	//必須のパラメータがないとThrowException
	private void assertQueryParams(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		// Only the projection is checked; selection, its arguments and sort order may be null and
		// are passed through as given.
		if(projection == null){
			throw new UnsupportedOperationException("error.invalid_projection");
		}
	}
}
//EOF

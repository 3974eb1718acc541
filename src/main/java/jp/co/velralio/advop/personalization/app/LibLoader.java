/*
 * Loads the SQLCipher native libraries at most once per process, guarded by a static flag and the
 * class lock. Before the first load, an empty marker file in the app's files directory is checked.
 * If it is absent, the cached ICU data file is deleted first. The marker is written only after
 * SQLiteDatabase.loadLibs returns, so a run that fails or stops during loading leaves no marker,
 * and the next start deletes the ICU file again.
 */
package jp.co.velralio.advop.personalization.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

public class LibLoader{
    private static final String TAG = "PS:AP:LL";
	private static boolean sLoaded = false;
	private static Context mContext = null;
	private static final String ICU46L_DAT_FILE_PATH = "/icu/icudt46l.dat";
    private static final String LOAD_LIBS_COMPLETE_FILE_NAME = "LoadLibsComplete.txt";
	
    /**
     * load libraries.
     * 
     * @param context Application Context.
     */
	public static synchronized void loadLibs(Context context) {
        // The context is replaced on every call, even after loading, and the private helpers read
        // it from this static field.
        mContext = context;
        
        if (!sLoaded) {
			// 完了Fileが無い場合はicuファイルを削除してからロードする
            if(!hasLoadLibsCompleteFile()) {
                deleteIcuFile();
            }

            SQLiteDatabase.loadLibs(context);
            saveLoadLibsCompleteFile();
        }
        
        // The flag is set only after loadLibs returns; if loadLibs throws, it stays false and the
        // next call tries again.
        sLoaded = true;
    }
	
    /**
	 * Library Load完了Fileを作成
	 */
    private static void saveLoadLibsCompleteFile() {
        try {
            // Opening and closing the stream creates or truncates an empty file; only the file's
            // existence is used as the marker.
            FileOutputStream out = mContext.openFileOutput(LOAD_LIBS_COMPLETE_FILE_NAME, Context.MODE_PRIVATE);
            out.close();
        } catch (FileNotFoundException e) {
            // Failures are only logged, so the marker stays missing and the ICU file will be
            // deleted again on the next load.
            Log.e(TAG, "saveLoadLibsCompleteFile FileNotFoundException");
        } catch (IOException e) {
            Log.e(TAG, "saveLoadLibsCompleteFile IOException");
        }
    }
    
    /**
     * Library Load完了Fileが存在しているかをチェックする。
     * @return true --存在
     *          false -- 不存在
     */
	private static boolean hasLoadLibsCompleteFile() {
        // openFileOutput writes into getFilesDir(), so this path points at the same file that
        // saveLoadLibsCompleteFile creates.
        File compleateFIle = new File(mContext.getFilesDir().getPath() + "/" + LOAD_LIBS_COMPLETE_FILE_NAME);
        Log.i(TAG, "completeFIle exists:" + compleateFIle.exists());
        return compleateFIle.exists();
    }
    
    /**
     * icudt46l.dat fileを削除する。
     */
    private static void deleteIcuFile() {
        // The constant already starts with "/", so the path resolves to the icu subfolder of the
        // files directory.
        File icuFile = new File(mContext.getFilesDir().getPath() + ICU46L_DAT_FILE_PATH);
        Log.i(TAG, "icuFile exists:" + icuFile.exists());
        
        if (icuFile.exists()) {
            // The delete result is only logged; loading goes ahead whether or not the file was
            // removed.
            boolean ret = icuFile.delete();
			Log.i(TAG, "icu46l.dat delete result:" + ret);
        }
    }
}

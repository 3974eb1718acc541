/*
 * Keeps per-package personalization records in one SQLCipher-encrypted table, opened lazily from
 * the hdd mount once HddStatus reports the disk ready. A singleton accessor holds one
 * SQLiteInformation record, and every operation shares its database handle, its helper, its
 * precompiled insert statement and its ready flag. Each act* operation first calls prepareDb,
 * which opens or recreates the file with a password derived from this app's package, and it
 * returns an access-error result when that fails. Stored values pass through Encryptor on save and
 * load, while owner, package and kind stay plain so they can be matched. closeDb clears the shared
 * state, so the next operation reopens the file.
 */
package jp.co.velralio.advop.personalization.db;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import jp.co.velralio.advop.personalization.app.AccessKey;
import jp.co.velralio.advop.personalization.app.LibLoader;
import jp.co.velralio.advop.personalization.app.PersonalizationService;
import jp.co.velralio.advop.personalization.common.Encryptor;
import jp.co.velralio.advop.personalization.common.HddStatus;
import jp.co.velralio.advop.personalization.receiver.CheckDateReceiver;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class SQLiteAccessor extends AbstractAccessor {
    private static final String TAG = "PS:DB:SQL";
    /**
     * Lets the base class log under this subclass's tag.
     */
    @Override
    protected String TAG(){
        return TAG;
    }
    private static SQLiteAccessor mInstance = null;
    /**
     * Synchronized so that concurrent first calls build only one accessor; the context from the
     * first call is kept, and the context passed on later calls is ignored.
     */
    public static synchronized SQLiteAccessor getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SQLiteAccessor(context);
        }
        return mInstance;
    }

    /**
     * onCreate and the insert statement use these names, but the raw queries below spell the same
     * columns as literals, so renaming a constant also means editing those query strings.
     */
    public static final String COL_DATA = "_data";
    public static final String COL_ID = "_id";
    public static final String COL_OWNER = "owner";
    public static final String COL_PACKAGE_NAME = "pkg_name";
    public static final String COL_INFOKIND = "kind";
    public static final String COL_INFO = "info";

    /**
     * Ends with a slash because actPrepareDb joins path and file name by plain concatenation.
     */
    private static final String DB_PATH = "/mnt/hdd/jp.co.velralio.advop.personalization/";

    private static final String TABLE_NAME_INFO = "personalized_info";
    /**
     * Passed to the helper as the schema version; raising it runs onUpgrade, which is empty, so an
     * existing table keeps its old layout.
     */
    private static final int DB_VERSION_INFO = 1;
    private static final String DB_NAME_INFO = "sqlite.db";

    /**
     * Bundles the directory, file name, schema version and table of one database; the switch
     * statements in actPrepareDb and onCreate pick per-type SQL from it, and INFO is its only
     * constant.
     */
    public enum eTYPE {
        INFO(DB_PATH,DB_NAME_INFO,DB_VERSION_INFO,TABLE_NAME_INFO);
        eTYPE(String path,String name,int version,String table){
            this.path = path;
            this.name = name;
            this.version = version;
            this.table = table;
        }
        public String path;
        public String name;
        public String table;
        public int version;
    }

    /**
     * Runs LibLoader once per accessor, before prepareDb can open any database.
     */
    private SQLiteAccessor(Context context){
        super(context);
        LibLoader.loadLibs(context);
        mContext = context;
    }

    /**
     * The fields are volatile so the unsynchronized act* methods see the db and statement assigned
     * inside the synchronized prepareDb.
     */
    public static class SQLiteInformation{
        public eTYPE type;
        /**
         * True only between a successful open in actPrepareDb and the next actCloseDb.
         */
        public volatile boolean ready = false;
        public volatile SQLiteDatabase db;
        public volatile PersonalizedDbHelper helper ;
        public volatile SQLiteStatement insertstatement;
        public SQLiteInformation(eTYPE type){
            this.type = type;
        }
    }

    /**
     * The single shared record that every operation reads through prepareDb.
     */
    private SQLiteInformation mInfoDb = new SQLiteInformation(eTYPE.INFO);

    //databases
    public synchronized boolean prepareDb(){
        return actPrepareDb(mInfoDb);
    }
    /**
     * Returns at once when already ready; when the hdd is not READY, or when the password cannot
     * be built, it returns false without retrying, so the caller reports an access error.
     */
    private boolean actPrepareDb(SQLiteInformation sqlinfo){
        if(!sqlinfo.ready){
            if(HddStatus.getInstance().isHddReady()==HddStatus.eIsHddReady.READY){
                String pass;
                try{
                    pass = Encryptor.getInstance().generatePassword(mContext, mContext.getPackageName());
                }catch(PackageManager.NameNotFoundException e){
                    Log.i(TAG, "actPrepareDb ("+sqlinfo.type+") pkg not found:"+ mContext.getPackageName());
                    return sqlinfo.ready;
                }
                Log.i(TAG, "actPrepareDb start.");
                String fullpash_db;
                // isForceNandMode always returns false, so the path is DB_PATH plus the file name,
                // for example "/mnt/hdd/jp.co.velralio.advop.personalization/sqlite.db".
                if(isForceNandMode()){
                    fullpash_db = sqlinfo.type.name;
                }else{
                    fullpash_db = sqlinfo.type.path + sqlinfo.type.name;
                }
                File db;
                if(isForceNandMode()){
                    db = new File(mContext.getDatabasePath(sqlinfo.type.name).getPath());

                }else{
                    db = new File(fullpash_db);
                }
                // A fresh helper is built on every preparation attempt, replacing any previous
                // one.
                sqlinfo.helper = new PersonalizedDbHelper(mContext,sqlinfo,fullpash_db);
                //try to recreate DB
                for(int i = 0;i<5; i++){
                    try{
                        sqlinfo.db = sqlinfo.helper.getWritableDatabase(pass);
                        switch(sqlinfo.type){
                        case INFO:
                            // Because of the unique index on owner, package and kind, saving an
                            // existing key makes SQLite delete the old row and insert a new one,
                            // so that row gets a new _id.
                            sqlinfo.insertstatement = sqlinfo.db.compileStatement("INSERT OR REPLACE into "+sqlinfo.type.table+"("+COL_OWNER+","+COL_PACKAGE_NAME+","+COL_INFOKIND+","+COL_INFO+") values (?, ?, ?, ?);");
                            break;
                        }
                        sqlinfo.ready = true;
                        Log.i(TAG, "actPrepareDb ("+sqlinfo.type+") Completed");
                        break;
                    }catch(net.sqlcipher.SQLException e){
                        if(db != null && db.exists() && db.delete()){
                            Log.i(TAG, "actPrepareDb ("+sqlinfo.type+") try to recreate DB.. e"+e);
                            e.printStackTrace();
                        }else{
                            Log.i(TAG, "actPrepareDb ("+sqlinfo.type+") Failed. SQLException");
                            e.printStackTrace();
                            break;
                        }
                    }catch(Exception e){
                        Log.i(TAG, "actPrepareDb ("+sqlinfo.type+") Failed. e"+e);
                        break;
                    }
                    // Reached only after a successful delete, because success and every other
                    // failure leave the loop earlier.
                    try{
                        Thread.sleep(500);
                    }catch(InterruptedException e){
                        break;
                    }
                }
            }
        }
        return sqlinfo.ready;
    }

    public synchronized void closeDb() {
        actCloseDb(mInfoDb);
    }
    /**
     * Drops the insert statement together with the database because it was compiled against that
     * handle; the next prepareDb compiles a new one.
     */
    public synchronized void actCloseDb(SQLiteInformation sqlinfo) {
        if(sqlinfo.ready){
            if(sqlinfo.db!=null){
                sqlinfo.db.close();
                sqlinfo.db = null;
                sqlinfo.insertstatement = null;
            }
            sqlinfo.ready = false;
            Log.i(TAG,"actCloseDb ("+sqlinfo.type+") Completed");
        }
    }

    /**
     * When true, the database is kept in the application's default database directory
     * instead of the type's path.
     *
     * @return always false
     */
    private boolean isForceNandMode(){
        return false;
    }

    private static class PersonalizedDbHelper extends SQLiteOpenHelper {
        private eTYPE type;

        public PersonalizedDbHelper(Context context, SQLiteInformation sqlinfo, String fullpash_db) {
            super(context, fullpash_db, null, sqlinfo.type.version);
            type = sqlinfo.type;
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            switch(type){
            case INFO:
                db.execSQL("CREATE TABLE "+type.table+" ("+COL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+COL_OWNER+" TEXT NOT NULL,"+COL_PACKAGE_NAME+" TEXT NOT NULL,"+COL_INFOKIND+" TEXT NOT NULL,"+COL_INFO+" TEXT NOT NULL);");
                // This index is what makes INSERT OR REPLACE overwrite instead of adding
                // duplicates.
                db.execSQL("create unique index INFO_INDEX on "+type.table+"("+COL_OWNER+","+COL_PACKAGE_NAME+","+COL_INFOKIND+");");
                break;
            }
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    protected int actSaveUserInfo(AccessKey key, String info, String user_id, String pass) {
        int result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
        if (!prepareDb()) {
            return result;
        }
        result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
        try{
            mInfoDb.insertstatement.bindString(1, key.owner);
            mInfoDb.insertstatement.bindString(2, key.pkg);
            mInfoDb.insertstatement.bindString(3, key.kind);
            // Only the value column is encoded, keyed by package; owner, package and kind stay
            // plain so the queries below can compare them.
            mInfoDb.insertstatement.bindString(4, Encryptor.getInstance().execEncode(mContext, key.pkg ,info));
            mInfoDb.insertstatement.executeInsert();
            result = PersonalizationService.RESULT_OPERATION_SUCCESS;
        }catch(SQLException e){
            Log.w(TAG, "actSaveUserInfo e:"+e);
        }catch(Exception e2){
            Log.w(TAG, "actSaveUserInfo e2:"+e2);
        }
        return result;
    }

    @Override
    protected int actLoadUserInfo(AccessKey key, String user_id, String pass,
            StringBuffer info) {
        int result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
        if (!prepareDb()) {
            return result;
        }
        result = PersonalizationService.RESULT_OPERATION_FAILED_NO_DATA;
        Cursor cursor = null;
        boolean is_exist;
        try{
            // Selects by package in SQL, then matches kind and owner in Java. The first match is
            // decoded and appended to info without clearing it first. No match gives NO_DATA. A
            // SQLException gives an internal error, and any other exception, such as a failed
            // decode, gives NO_DATA.
            cursor = mInfoDb.db.rawQuery("select owner, kind, info from "+mInfoDb.type.table+" where pkg_name = ?;", new String[] { key.pkg });
            is_exist = cursor.moveToFirst();
            while (is_exist) {
                if(key.kind.equals(cursor.getString(1)) 
                        && key.owner.equals(cursor.getString(0)) ){
                    info.append(Encryptor.getInstance().execDecode(mContext, key.pkg, cursor.getString(2)));
                    result = PersonalizationService.RESULT_OPERATION_SUCCESS;
                    break;
                }
                is_exist = cursor.moveToNext();
            }
        }catch(SQLException e){
            Log.w(TAG, "actLoadUserInfo e:"+e);
            result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
        }catch(Exception e2){
            Log.w(TAG, "actSaveUserInfo e2:"+e2);
            result = PersonalizationService.RESULT_OPERATION_FAILED_NO_DATA;
        }finally{
            if(cursor!=null){
                cursor.deactivate();
                cursor.close();
            }
        }
        return result;
    }
    @Override
    protected int actDeleteAll() {
        int result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
        if (!prepareDb()) {
            return result;
        }
        result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
        try{
            // A null where clause removes every row; the returned count is logged only.
            int deleted_num = mInfoDb.db.delete(mInfoDb.type.table, null, null);
            Log.i(TAG, "actDeleteAll deleted_num:"+deleted_num);
            result = PersonalizationService.RESULT_OPERATION_SUCCESS;
        }catch(SQLException e){
            Log.w(TAG, "actDeleteAll e:"+e);
        }
        return result;
    }
    @Override
    protected int actDeletePackageAll(AccessKey key) {
        int result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
        if (!prepareDb()) {
            return result;
        }
        result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
        try{
            // Removes every row of the package whatever its owner or kind.
            int deleted_num = mInfoDb.db.delete(mInfoDb.type.table, "pkg_name = ?", new String[] { key.pkg });
            Log.i(TAG, "actDeletePackageAll deleted_num:"+deleted_num);
            result = PersonalizationService.RESULT_OPERATION_SUCCESS;
        }catch(SQLException e){
            Log.w(TAG, "actDeleteAll e:"+e);
        }
        return result;
    }
    @Override
    protected int actDeleteKindAll(AccessKey key) {
        int result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
        if (!prepareDb()) {
            return result;
        }
        result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
        int deleted_num = 0;
        Cursor cursor = null;
        boolean is_exist;
        int id;
        try{
            // Deletes rows of the package whose kind matches, for every owner, by _id while the
            // cursor is still open. It returns success even when nothing matched.
            cursor = mInfoDb.db.rawQuery("select kind, _id from "+mInfoDb.type.table+" where pkg_name = ?;", new String[] { key.pkg });
            is_exist = cursor.moveToFirst();
            while (is_exist) {
                if(key.kind.equals(cursor.getString(0))){
                    id = cursor.getInt(1);
                    deleted_num += mInfoDb.db.delete(mInfoDb.type.table, "_id = "+id, null);
                }
                is_exist = cursor.moveToNext();
            }
            Log.i(TAG, "actDeleteKindAll deleted_num:"+deleted_num);
            result = PersonalizationService.RESULT_OPERATION_SUCCESS;
        }catch(SQLException e){
            Log.w(TAG, "actLoadUserInfo e:"+e);
        }finally{
            if(cursor!=null){
                cursor.deactivate();
                cursor.close();
            }
        }
        return result;

    }
    @Override
    protected int actDeleteOne(AccessKey key,eDeleteTarget target, String user_id, String pass) {
        int result = PersonalizationService.RESULT_OPERATION_FAILED_ACCESS_ERROR;
        if (!prepareDb()) {
            return result;
        }
        result = PersonalizationService.RESULT_OPERATION_FAILED_INTERNAL_ERROR;
        int id;
        Cursor cursor = null;
        boolean is_exist;
        try{
            // Deletes the first row matching owner and kind; the unique index allows at most one
            // such row. It returns success even when no row matched.
            cursor = mInfoDb.db.rawQuery("select owner, kind, _id from "+mInfoDb.type.table+" where pkg_name = ?;", new String[] { key.pkg });
            is_exist = cursor.moveToFirst();
            while (is_exist) {
                if(key.kind.equals(cursor.getString(1)) 
                        && key.owner.equals(cursor.getString(0)) ){
                    id = cursor.getInt(2);
                    mInfoDb.db.delete(mInfoDb.type.table, "_id = "+id, null);
                    Log.i(TAG, "actDeleteOne one record deleted");
                    break;
                }
                is_exist = cursor.moveToNext();
            }
            result = PersonalizationService.RESULT_OPERATION_SUCCESS;
        }catch(SQLException e){
            Log.w(TAG, "actLoadUserInfo e:"+e);
        }finally{
            if(cursor!=null){
                cursor.deactivate();
                cursor.close();
            }
        }
        return result;
    }
    @Override
    public int checkPackageValidity(){
        int deleted_pkg_num = 0;
        if (!CheckDateReceiver.isCheckNeed(mContext) || !prepareDb()) {
            return deleted_pkg_num;
        }
        Cursor cursor = null;
        String pkg;
        boolean is_cursor_exist;
        try{
            cursor = mInfoDb.db.rawQuery("select _id, pkg_name from "+mInfoDb.type.table, null);
            ArrayList<String> delete_pkgs = new ArrayList<String>();
            is_cursor_exist = cursor.moveToFirst();
            while (is_cursor_exist) {
                pkg = cursor.getString(1);
                // The contains check skips packages already marked for deletion; installed
                // packages are looked up again for each of their rows.
                if(!delete_pkgs.contains(pkg) && !isPkgExist(mContext,pkg)){
                    delete_pkgs.add(pkg);
                }
                is_cursor_exist = cursor.moveToNext();
            }
            // one delete per package, the where clause has a single placeholder
            for(String delete_pkg : delete_pkgs){
                deleted_pkg_num += mInfoDb.db.delete(mInfoDb.type.table, "pkg_name = ?;", new String[] { delete_pkg });
            }

            Log.i(TAG, "checkPackageValidity delete result:"+deleted_pkg_num+" total:"+cursor.getCount());
            // Saved only after every delete succeeded; a SQLException skips this, so the next call
            // checks again and returns the rows deleted so far.
            CheckDateReceiver.saveLatestCheckedDate(mContext);
        }catch(SQLException e){
        }finally{
            if(cursor!=null){
                cursor.deactivate();
                cursor.close();
            }
        }
        return deleted_pkg_num;
    }
    /**
     * True unless PackageManager throws NameNotFoundException for the package.
     */
    public boolean isPkgExist(Context context, String pkg){
        boolean result;
        try{
            result = true;
            context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA);
        }catch(PackageManager.NameNotFoundException e){
            result = false;
        }
        return result;
    }
}

/*
 * Gathers the fixed names the address-book provider relies on: the authority and its base content
 * URI, path segments, column names for the entries, groups and tags tables, query parameter keys
 * and values, and error message keys. The helper's CREATE TABLE statements spell the same column
 * names as literals rather than referring to these constants, so a rename here must be repeated
 * there. All values are fixed literals except BASE_CONTENT_URI and IS_SIMULATOR, which are
 * computed once when the class loads.
 */
package jp.co.velralio.advop.personalization.addressbook;

import android.net.Uri;
import android.os.Build;

/**
 * AddressBookに関する定数群
 */
public class AddressBookContract {
    /**
     * The only constructor is private, so the class cannot be instantiated; every member is a
     * static constant or a nested interface.
     */
    private AddressBookContract() {
    }

    /** ContentProviderが使用するauthority(固定値) */
    public static final String CONTENT_AUTHORITY = "jp.co.velralio.advop.personalization.addressbook";

    /* ---- URL PATH ---- */
    public static final String PATH_ENTRIES = "entries";

    /**
     * The plain collection path followed by a slash and a wildcard segment. PATH_GROUPS_ID and
     * PATH_TAGS_ID follow the same shape.
     */
    public static final String PATH_ENTRIES_ID = "entries/*";

    public static final String PATH_GROUPS = "groups";

    public static final String PATH_GROUPS_ID = "groups/*";

    public static final String PATH_TAGS = "tags";

    public static final String PATH_TAGS_ID = "tags/*";

    public static final String PATH_ACL = "aclInfo";

    public static final String PATH_GENERATION = "generation";

    /**
     * BASE_CONTENT_URI <br>
     * jp.co.velralio.advop.personalization.addressbook <br>
     * { プロジェクト名 }.{ モジュール }.ContentProvider<br>
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://"
            + CONTENT_AUTHORITY);

    /** エントリが存在しないことを示します */
    public static final long UPDATED_NEVER = -2;

    /** エントリが不明であることを示します */
    public static final long UPDATED_UNKNOWN = -1;

    /**
     * Column names used in more than one table. _id is the autoincrement primary key of every
     * table the helper creates. generationInfo and allChangeInfo appear in the entries, groups and
     * generation tables. The four tag columns and their four Index counterparts exist only in the
     * entries table, each INTEGER with default 0.
     */
    public interface CommonColumns {
        public static final String _ID = "_id";

        public static final String TAG_COMMON = "tagCommon";

        public static final String TAG_SET1 = "tagSet1";

        public static final String TAG_SET2 = "tagSet2";

        public static final String TAG_SET3 = "tagSet3";

        public static final String TAG_COMMON_INDEX = "tagCommonIndex";

        public static final String TAG_SET1_INDEX = "tagSet1Index";

        public static final String TAG_SET2_INDEX = "tagSet2Index";

        public static final String TAG_SET3_INDEX = "tagSet3Index";

        public static final String GENERATION_INFO = "generationInfo";

        public static final String ALLCHANGE_INFO = "allChangeInfo";
    }

    /**
     * Column names of the entries table. ENTRYKIND is a TEXT column, while ENTRYKIND_ADDRESS,
     * ENTRYKIND_GROUP and ENTRYKIND_SENDER are separate INTEGER columns defaulting to 0.
     * MAILDATA_USAGE and its _ifax and _mail forms follow the same split into one TEXT column and
     * two INTEGER columns.
     */
    public interface EntryColumns {
        /**
         * entryId carries a unique index in the entries table, so two rows with the same value
         * cannot coexist there.
         */
        public static final String ENTRYID = "entryId";

        public static final String REGISTRATIONNUMBER = "registrationNumber";

        public static final String ENTRYKIND = "entryKind";

        public static final String ENTRYKIND_ADDRESS = "entryKind_address";

        public static final String ENTRYKIND_GROUP = "entryKind_group";

        public static final String ENTRYKIND_SENDER = "entryKind_sender";

        public static final String KEYDISPLAY = "keyDisplay";

        public static final String NAME = "name";

        public static final String PHONETIC_NAME = "phoneticName";

        public static final String DISPLAY_PRIORITY = "displayPriority";

        /**
         * The only entries column declared without a DEFAULT, so a row inserted without it stores
         * NULL rather than an empty string.
         */
        public static final String SELECTLINE = "selectLine";

        public static final String LOCKOUT = "lockOut";

        public static final String FAXDATA_SID = "faxData_sid";

        public static final String FAXDATA_PWD = "faxData_pwd";

        public static final String FAXDATA_SUBADDRESS = "faxData_subAddress";

        public static final String FAXDATA_UUI = "faxData_uui";

        public static final String FAXDATA_FAXNUMBER = "faxData_faxNumber";

        /**
         * Stored as TEXT with the default 'false' rather than as an integer flag; the two
         * protection object columns below are declared the same way.
         */
        public static final String FAXDATA_INTERNATIONALTXMODE = "faxData_internationalTxMode";

        public static final String FAXDATA_SEPCODE = "faxData_sepCode";

        public static final String FAXDATA_SUBCODE = "faxData_subCode";

        public static final String FOLDERDATA_PATH = "folderData_path";

        public static final String FOLDERDATA_PROTOCOLTYPE = "folderData_protocolType";

        public static final String FOLDERDATA_JAPANESECHARCODE = "folderData_japaneseCharCode";

        public static final String FOLDERDATA_SERVERNAME = "folderData_serverName";

        /**
         * The one folder column typed INTEGER with default 0; the other folder and folder-auth
         * columns are TEXT defaulting to the empty string.
         */
        public static final String FOLDERDATA_PORTNUMBER = "folderData_portNumber";

        public static final String FOLDERDATA_CONNECTIONTYPE = "folderData_connectionType";

        public static final String FOLDERAUTHDATA_FOLDERSELECT = "folderAuthData_folderSelect";

        public static final String FOLDERAUTHDATA_LOGINUSERNAME = "folderAuthData_loginUserName";

        public static final String FOLDERAUTHDATA_LOGINPASSWORD = "folderAuthData_loginPassword";

        public static final String MAILDATA_MAILADDRESS = "mailData_mailAddress";

        public static final String MAILDATA_SENDVIASMTP = "mailData_sendViaSmtp";

        public static final String MAILDATA_USAGE = "mailData_usage";

        public static final String MAILDATA_USAGE_IFAX = "mailData_usage_ifax";

        public static final String MAILDATA_USAGE_MAIL = "mailData_usage_mail";

        public static final String USER_CODE_DATA_LOGIN_USER_NAME = "userCodeData_loginUserName";

        public static final String CERTIFICATEDATA_ENCRYPTION = "certificateData_encryption";

        public static final String PROTECTIONDATA_PROTECTIONCODE = "protectionData_protectionCode";

        public static final String PROTECTIONDATA_PROTECTIONOBJECTDATA_FOLDERDESTINATION = "protectionData_protectionObjectData_folderDestination";

        public static final String PROTECTIONDATA_PROTECTIONOBJECTDATA_SENDER = "protectionData_protectionObjectData_sender";
    }

    /**
     * Column names of the groups table, where groupId is TEXT and carries a unique index. ENTRYNUM
     * has the same string value as TagsColumns.ENTRYNUM, so one name is a column in two different
     * tables.
     */
    public interface GroupColumns {
        public static final String ENTRYNUMALL = "entryNumAll";

        public static final String ENTRYNUM_EXPANDED_ALL = "entryNumExpandedAll";

        public static final String ENTRYLIST_ALL = "entryListAll";

        public static final String ENTRYLIST_EXPANDED_ALL = "entryListExpandedAll";

        public static final String ENTRYNUM = "entryNum";

        public static final String ENTRYNUMACL = "entryNumAcl";

        public static final String ENTRYNUM_EXPANDED = "entryNumExpanded";

        public static final String ENTRYLIST = "entryList";

        public static final String ENTRYLIST_EXPANDED = "entryListExpanded";

        public static final String ENTRYLIST_OPEN = "entryListOpen";

        public static final String GROUPID = "groupId";
    }

    /**
     * Column names of the tags table. tagId is TEXT and carries a unique index, entryNum is
     * INTEGER, and the ten priority columns are TEXT defaulting to the empty string. KEYDISPLAY
     * has the same value as EntryColumns.KEYDISPLAY.
     */
    public interface TagsColumns {
        public static final String TAGID = "tagId";

        public static final String ENTRYNUM = "entryNum";

        public static final String KEYDISPLAY = "keyDisplay";

        public static final String TAGSENTRYLIST_TAGPRIORITY_1 = "tagsEntryList_tagPriority_1";

        public static final String TAGSENTRYLIST_TAGPRIORITY_2 = "tagsEntryList_tagPriority_2";

        public static final String TAGSENTRYLIST_TAGPRIORITY_3 = "tagsEntryList_tagPriority_3";

        public static final String TAGSENTRYLIST_TAGPRIORITY_4 = "tagsEntryList_tagPriority_4";

        public static final String TAGSENTRYLIST_TAGPRIORITY_5 = "tagsEntryList_tagPriority_5";

        public static final String TAGSENTRYLIST_TAGPRIORITY_6 = "tagsEntryList_tagPriority_6";

        public static final String TAGSENTRYLIST_TAGPRIORITY_7 = "tagsEntryList_tagPriority_7";

        public static final String TAGSENTRYLIST_TAGPRIORITY_8 = "tagsEntryList_tagPriority_8";

        public static final String TAGSENTRYLIST_TAGPRIORITY_9 = "tagsEntryList_tagPriority_9";

        public static final String TAGSENTRYLIST_TAGPRIORITY_10 = "tagsEntryList_tagPriority_10";
    }

    /**
     * Query parameter keys and fixed values for entry lookups. Some values equal column names:
     * ENTRY_ID matches EntryColumns.ENTRYID and TAGID matches TagsColumns.TAGID.
     */
    public interface EntryQuery {
        public static final String APPLICATION = "application";

        public static final String APPLICATION_FAX = "fax";

        public static final String APPLICATION_SCAN = "scanner";

        public static final String ENTRY_ID = "entryId";

        public static final String TAGID = "tagId";

        public static final String HAS_EMAIL = "hasEmail";

        public static final String HAS_FOLDER = "hasFolder";

        public static final String HAS_FAX_NUM = "hasFaxNum";

        public static final String HAS_IFAX_NUM = "hasIFaxNum";

        public static final String ADDRESS_KIND = "addressKind";

        public static final String AUTH_USER = "authorizedUser";

        public static final String AUTH_USER_ADMIN = "admin";

        public static final String AUTH_USER_FAX_AUTH_OFF = "faxAuthOff";

        public static final String AUTH_USER_SCAN_AUTH_OFF = "scanAuthOff";

        public static final String AUTH_USER_AUTO = "auto";

        public static final String AUTH_USER_GUEST = "guest";

        public static final String IS_USER = "isUser";

        public static final String INCLUDE_GROUPS = "includeGroups";

        public static final String FORCE_UPDATE = "forceUpdate";

        public static final String NUM = "num";
    }

    /**
     * Query parameter keys for group lookups. Every value here also appears in EntryQuery, which
     * adds keys for application, entry, tag, authorized user and forceUpdate.
     */
    public interface GroupQuery {
        public static final String HAS_EMAIL = "hasEmail";

        public static final String HAS_FOLDER = "hasFolder";

        public static final String HAS_FAX_NUM = "hasFaxNum";

        public static final String HAS_IFAX_NUM = "hasIFaxNum";

        public static final String IS_USER = "isUser";

        public static final String INCLUDE_GROUPS = "includeGroups";

        public static final String ADDRESS_KIND = "addressKind";

        public static final String NUM = "num";
    }

    /**
     * Package-private, unlike the other nested interfaces, so only classes in this package can
     * refer to these message keys. Every value except TABLE_CREATION_FAILED has the form "error."
     * plus a name; that one is literal text.
     */
    interface ExceptionMessage {
        public static final String DB_ACCESS_ERROR = "error.hdd_not_ready";

        public static final String SYSTEM_BUSY = "error.system_busy";

        public static final String NO_PERMISSION = "error.no_permission";

        public static final String SQL_EXCEPTION = "error.sql_exception";

        public static final String NOT_MATCHED = "error.not_matched";

        public static final String INVALID_PACKAGE = "error.invalid_package";

        public static final String INVALID_PROJECTION = "error.invalid_projection";

        public static final String INVALID_COLUMNS = "error.invalid_columns";

        public static final String INVALID_CONTENTVALUES = "error.invalid_contentvalues";

        public static final String INVALID_QUERY = "error.invalid_query";

        public static final String TABLE_CREATION_FAILED = "テーブル作成に失敗。additional_columnの変更は未実装ですので、テーブルを一度削除してください";
    }

    /** Simulator判別フラグ **/
    public static final boolean IS_SIMULATOR = Build.MANUFACTURER.startsWith("VMware");
}

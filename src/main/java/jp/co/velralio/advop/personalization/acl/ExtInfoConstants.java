/*
 * Names the record keys and field positions of comma-separated records describing application
 * rows, ACL rows and ACL settings, where field 0 of every record is its key.
 */
package jp.co.velralio.advop.personalization.acl;

public class ExtInfoConstants {

    public static final String EXTINFO = "EXTINFO";

    // CSV Key
    public static final String CSV_KEY_ACL_APL_TABLE_INFO = "APL_TABLE_INFO";
    public static final String CSV_KEY_ACL_ACL_TABLE_INFO = "ACL_TABLE_INFO";
    public static final String CSV_KEY_ACL_ACL_INFO = "ACL_INFO";

    // CSV Index
    public static final int KEY_INDEX = 0;

    // APL_TABLE_INFO Index
    public static final int APL_ID_INDEX = 1;
    /**
     * For an APL_TABLE_INFO record, field 1 is the application ID and field 2 is the component
     * name.
     */
    public static final int COMPONENT_NAME_INDEX = 2;

    // ACL_TABLE_INFO Index
    public static final int ENTRY_ID_INDEX = 1;
    /**
     * For a record such as ACL_TABLE_INFO,5,2,1 these give entry ID 5, application ID 2 and ACL
     * flag 1.
     */
    public static final int ACL_APL_ID_INDEX = 2;
    public static final int ACL_INFO_INDEX = 3;

    // ACL_INFO Index
    public static final int ACL_SETTING_INDEX = 2;
    public static final int DEFAULT_USABLE_INDEX = 3;

    // Add ACL_INFO Index
    public static final int ACL_INFO_COMPONENT_NAME_INDEX = 1;
    /**
     * An ACL_INFO record has the component name at 1, the ACL setting at 2 and the default-usable
     * value at 3, so a record carrying default-usable has 4 fields.
     */
    public static final int ACL_INFO_DEFAULT_USABLE_SIZE = 4;

}

/*
 * Holds the names and limits shared by the ACL database code: the two table names, the column
 * names of each table, an entry ID range, a query key and value, and a set of error strings. The
 * enum maps each table constant to its SQL table name, while the nested interfaces only group
 * constants, so nothing here keeps state.
 */
package jp.co.velralio.advop.personalization.acl;

/**
 * application acl information contract.
 */
public class ApplicationACLContract {

    /**
     * Private so that the class serves only as a namespace for its nested types.
     */
    private ApplicationACLContract() {
    }

    /**
     * tables name
     *
     */
    public enum Tables {
        ACL_INFO("tbl_aclInfo"),
        APL_INFO("tbl_aplInfo");

        private String tableName;

        private Tables(String tablename) {
            this.tableName = tablename;
        }

        public String getTableName() {
            return tableName;
        }
    }

    /**
    * aclInfo table column
    *
    */
    public interface AclInfoColumns {
        /**
         * Lower and upper entry ID limits kept beside the column names; the table created by the
         * database helper does not check them.
         */
        static final long MIN_ENTRY_ID = 1L;
        static final long MAX_ENTRY_ID = 4294967039L;
        static final String ENTRY_ID = "entryId";
        static final String APL_ID = "aplId";
        static final String ACL_INFO = "aclInfo";
        static final int DEFAULT_ACL_INFO = 0;
    }

    /**
    * aplInfo table column
    *
    */
    public interface AplInfoColumns {
        static final String APL_ID = "aplId";
        static final String COMPONENT_NAME = "componentName";
    }

    /**
    * aplInfo table queries
    *
    */
    public interface AplTableQueries {
        static final String QUERY_ALL = "all";
        static final String QUERY_ALL_VALUE_TRUE = "true";
    }

    /**
     * Exception message
     *
     */
    public interface ExceptionMessage {
        String ACL_NOT_SUPPORTED = "NOT_SUPPORTED";
        String HDD_NOT_READY = "HDD_NOT_READY";
        String BUSY = "BUSY";
        String IO_ERROR = "IO_ERROR";
    }
}

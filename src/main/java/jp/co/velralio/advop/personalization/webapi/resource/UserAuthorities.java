/*
 * Public-field model of user authority data: a user count, a list of ids reported as non-existent,
 * and per-user records. Each record holds role strings, function restrictions, user code login
 * data and per-product restrictions. The string constants supply the role and restriction values
 * that these fields are compared against.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

import java.util.List;

@SuppressWarnings("unused")
public class UserAuthorities {
    public int userNum;
    public List<String> nonExistentIds;
    public List<UserAuthorityData> userAuthorityData;
    /**
     * Non-static inner class; it may still declare the static final String constants below because
     * they are compile-time constants.
     */
    public class UserAuthorityData {
        public String entryId;
        public String name;
        /**
         * Each item is compared against the ROLE_ constants.
         */
        public List<String> roleType;

        public static final String ROLE_SUPERVISOR = "supervisor";
        public static final String ROLE_MACHINEDADMIN = "machine_administrator";
        public static final String ROLE_NETWORKADMIN = "network_administrator";
        public static final String ROLE_DOCADMIN = "document_administrator";
        public static final String ROLE_USERADMIN = "user_administrator";
        public static final String ROLE_USER = "user";
        public RestrictedFunc restrictedFunc;
        public UserCodeInfo userCodeInfo;
        /**
         * One object per product id, each with its restriction string.
         */
        public List<RestrictedExtApplicationObject> restrictedExtApplication;
    }
    /**
     * Each function field holds a string that is compared against the VALUE_ constants.
     */
    public class RestrictedFunc{
        public static final String VALUE_ALL ="all";
        public static final String VALUE_NONE ="none";
        public static final String VALUE_FULL_COLOR ="fullcolor";
        public static final String VALUE_AUTO_COLOR ="autocolor";
        public static final String VALUE_SIGNLE_COLOR ="singlecolor";
        public static final String VALUE_TWO_COLOR ="twocolor";
        public static final String VALUE_COLOR ="color";

        public String copier;
        public String printer;
        public String scanner;
        public String fax;
        public String documentserver;
        public String browser;
    }
    /**
     * Holds the login name and password together with the name of their encryption scheme, all as
     * plain strings.
     */
    public class UserCodeInfo {
        public String loginUserName;
        public String loginPassword;
        public String encryptionScheme;
    }
    public class RestrictedExtApplicationObject{
        public String productId;
        public String restriction;
    }
}

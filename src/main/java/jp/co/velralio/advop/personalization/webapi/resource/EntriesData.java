/*
 * Public-field model of one address book entry. Top-level scalar fields start as empty strings, 0
 * or false, so an unset value reads as a value rather than null. The nested mail, fax, folder,
 * folder auth, user code, protection and certificate objects start null and stay null unless
 * assigned, so readers must null-check each one. The entryKind and usage lists also start null;
 * the string constants give the values that go in them.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

import java.util.List;

public class EntriesData {
    public String entryId="";
    public int registrationNumber=0;
    /**
     * Starts null; its items are compared against the ENTRYKIND_ constants below.
     */
    public List<String> entryKind;
    public String keyDisplay="";
    public String name="";
    public String phoneticName="";
    public String selectLine="";
    public int displayPriority=0;
    public Boolean lockOut=false;
    public static final String ENTRYKIND_ADDRESS = "address";
    public static final String ENTRYKIND_GROUP = "group";
    public static final String ENTRYKIND_SENDER = "sender";
    public MailData mailData;
    public FaxData faxData;
    public FolderData folderData;
    public FolderAuthData folderAuthData;
    public UserCodeData userCodeData;
    public ProtectionData protectionData;
    public CertificateData certificateData;
    public static class MailData {
        public static final String USAGE_MAIL = "mail";
        public static final String USAGE_IFAX = "ifax";
        /**
         * Starts null; its items are compared against the USAGE_ constants.
         */
        public List<String> usage;
        public String mailAddress="";
        public Boolean sendViaSmtp=false;
    }
    public static class FaxData {
        public String faxNumber="";
        public String subCode="";
        public String sid="";
        public String sepCode="";
        public String pwd="";
        public String uui="";
        /**
         * Unlike the other Boolean fields here, this one has no default, so it is null until set
         * and unboxing it directly throws NullPointerException.
         */
        public Boolean internationalTxMode;
        public String subAddress="";
    }
    public static class FolderData {
        public String protocolType="";
        public String serverName="";
        public String japaneseCharCode="";
        public int portNumber=0;
        public String path="";
        public String connectionType="";
    }
    public static class FolderAuthData {
        public Boolean folderSelect=false;
        public String loginUserName="";
        public String loginPassword="";
    }
    public static class UserCodeData {
        public String loginUserName="";
    }
    public static class ProtectionData {
        public String protectionCode="";
        /**
         * Null until assigned, even when protectionCode is set.
         */
        public ProtectionObjectData protectionObjectData;
    }
    public static class ProtectionObjectData {
        public Boolean sender = false;
        public Boolean folderDestination = false;
    }
    public static class CertificateData {
        public String encryption="";
    }
}

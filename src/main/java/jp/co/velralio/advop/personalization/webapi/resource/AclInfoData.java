/*
 * Public-field record of one account entry id and a list of read ACL entry ids, with the int count
 * stored apart from the list.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

import java.util.List;

public class AclInfoData {
    public static final String UCS_FIXED_GUEST = "guest";
    public String accountEntryId;
    public List<String> readAclEntryId;
    public int readAclNumber;
}

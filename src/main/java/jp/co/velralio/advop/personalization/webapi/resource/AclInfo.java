/*
 * Public-field holder that pairs two counts and a next link with a list of AclInfoData records.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

import java.util.List;

public class AclInfo {
    public int allEntryNumber;
    public int acquiredNumber;
    public String nextLink;
    public List<AclInfoData> accountAclInfo;
}

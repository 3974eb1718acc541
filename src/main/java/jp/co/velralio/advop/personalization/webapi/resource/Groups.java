/*
 * Public-field holder for a page of GroupsData records with an int count and a next link.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

import java.util.List;

@SuppressWarnings("unused")
public class Groups {
    public int acquiredNumber;
    public String nextLink;
    public List<GroupsData> groups;
}

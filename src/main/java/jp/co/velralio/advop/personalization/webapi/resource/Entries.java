/*
 * Public-field holder for a page of EntriesData records, with two int counts and a next link.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

import java.util.List;

public class Entries {
    public int entryNum;
    public int acquiredNumber;
    public String nextLink;
    public List<EntriesData> entriesData;
}

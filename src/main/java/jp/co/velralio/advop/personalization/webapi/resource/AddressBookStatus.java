/*
 * Public-field holder of address book counters; the change and generation numbers are strings and
 * the rest are ints.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

public class AddressBookStatus {
    public String allChangeNum;
    public int entryNum;
    public int groupNum;
    public int tagNum;
    public String generationNum;
}

/*
 * Public-field model of one address book group with ids, counts, a list of member entry ids,
 * display fields and protection settings.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

import java.util.List;

@SuppressWarnings("unused")
public class GroupsData {
    public String groupId;
    public int registrationNumber;
    public int entryNum;
    public int entryNumAll;
    public int entryNumAcl;
    public List<String> entryList;
    public String keyDisplay;
    public String name;
    public String phoneticName;
    public int displayPriority;
    public String protectionCode;
    public ProtectTypes protectTypes;
    /**
     * A non-static inner class, so code creating one needs an enclosing GroupsData instance, as in
     * group.new ProtectTypes().
     */
    public class ProtectTypes{
        public Boolean folder;
    }
}

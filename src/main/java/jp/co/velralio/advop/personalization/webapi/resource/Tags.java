/*
 * Public-field model of a list of tags, each with an id, entry count, display key and a
 * TagsEntryList of entry ids split into ten priority levels.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

import java.util.List;

@SuppressWarnings("unused")
public class Tags {
    public List<TagsData> tags;
    /**
     * Non-static inner class, so creating it in code needs an enclosing Tags instance.
     */
    public class TagsData {
        public int tagId;
        public int entryNum;
        public String keyDisplay;
        public TagsEntryList tagsEntryList;

    }
    public class TagsEntryList{
        /**
         * Ten separate list fields, one per priority level 1 to 10, with no indexed access, so
         * code must pick the field by name.
         */
        public List<String> tagPriority_1;
        public List<String> tagPriority_2;
        public List<String> tagPriority_3;
        public List<String> tagPriority_4;
        public List<String> tagPriority_5;
        public List<String> tagPriority_6;
        public List<String> tagPriority_7;
        public List<String> tagPriority_8;
        public List<String> tagPriority_9;
        public List<String> tagPriority_10;
    }
}

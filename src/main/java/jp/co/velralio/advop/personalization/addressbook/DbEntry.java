/*
 * Holds one address book entry: a map of column names to values, the entry's content data,
 * generation and whole-replacement info, and its tag-set membership. An entry can be built only
 * with a non-empty entry ID.
 */
package jp.co.velralio.advop.personalization.addressbook;

import android.text.TextUtils;

import java.util.Map;

import jp.co.velralio.advop.personalization.webapi.resource.EntriesData;

/** アドレス帳のエントリ情報を保持します */
public class DbEntry {
    public static final int UNKNOWN_INDEX = 999999;

    /** カラム名と値のMAP */
    public Map<String, String> columnDataMap;
    public EntriesData data; //アドレス帳内容のデータ
    public String generationInfo; //世代情報
    public String allChangeInfo; //アドレス帳の丸替え情報
    public String entryId; // アドレス帳の登録番号
    public boolean isInTagCommon = false; // タグセット共通に含まれているか
    public int tagSet1Id = 0;
    public int tagSet2Id = 0;
    public int tagSet3Id = 0;

    /**
     * Throws RuntimeException for a null or empty ID, so every entry built through this
     * constructor has a non-empty entryId.
     */
    public DbEntry(String entryId) {
        if(TextUtils.isEmpty(entryId)){
            throw new RuntimeException();
        }

        this.entryId = entryId;
    }

    /**
     * Being private, it stops other classes from creating an entry without an ID.
     */
    private DbEntry() {}
}

/*
 * Plain holder of four public string fields with no behaviour.
 */
package jp.co.velralio.advop.personalization.app;

public class AccessKey{
    public String owner;
    public String init_owner;
    public String pkg;
    public String kind;
}

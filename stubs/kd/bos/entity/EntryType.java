// Stand-in for the platform: the row type of an entry (primary key "id", row number "seq").
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}

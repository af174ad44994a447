// Stand-in for the platform: the row type of an entry nested in an entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}

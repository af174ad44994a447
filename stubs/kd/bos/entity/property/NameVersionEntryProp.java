// Stand-in for the platform: a name-version entry.
package kd.bos.entity.property;

public class NameVersionEntryProp extends EntryProp {
}

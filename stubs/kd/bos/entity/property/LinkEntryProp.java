// Stand-in for the platform: a link entry (source-bill links).
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}

// Stand-in for the platform: a list column holding other columns.
package kd.bos.list;

public abstract class AbstractListContainerColumn extends ListColumn {
}

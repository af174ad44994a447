// Stand-in for the platform: a column showing several fields joined in one cell.
package kd.bos.list;

public class MergeListColumn extends AbstractListContainerColumn {
}

// Stand-in for the platform: whether a column shows, from its visible bits (1: in a list, 2: in a lookup list).
package kd.bos.list;

public class ViewCommonUtil {
    public static boolean getListColumnVisible(boolean isList, boolean isLookUp, int visible) {
        return isList && (visible & (isLookUp ? 2 : 1)) != 0;
    }
}

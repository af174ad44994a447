// Stand-in for the platform: the organisations a page's operations are authorized on (pages of the stand-in carry
// none, so rights are checked on the rows' organisations).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

public class BaseDataServiceHelper {
    public static List<Long> getOpAuthOrgIds(String pageId) {
        return new ArrayList<>();
    }
}

// Stand-in for the platform: what a list keeps in its page cache (the rows of the page it shows, see BillList.bindData).
package kd.bos.list;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IPageCache;

public class ListCache {
    private final IPageCache pageCache;
    private final String listKey;

    public ListCache(IPageCache pageCache, String listKey) {
        this.pageCache = pageCache;
        this.listKey = listKey;
    }

    private ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        String page = pageCache.get(listKey + "_currentrows");
        if (page != null) {
            JSON.parseArray(page).forEach(pk -> rows.add(new ListSelectedRow(pk)));
        }
        return rows;
    }
}

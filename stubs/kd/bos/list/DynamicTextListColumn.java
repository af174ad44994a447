// Stand-in for the platform: a column whose text is a format expression over fields ("{billno}/{customer.name}").
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class DynamicTextListColumn extends ListColumn {
    private final List<ListFieldMeta> listFieldMetas = new ArrayList<>();

    public List<ListFieldMeta> getListFieldMetas() {
        return listFieldMetas;
    }
}

// Stand-in for the platform: a page of an entry grid as the client gets it: the rows ("rows", "dataindex"), their data
// entities and the number formats ("colfmt", "currencyfmt", "unitfmt", "timezonefmt").
package kd.bos.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final String entryKey;
    private final int startIndex;
    private final int endIndex;
    private final DynamicObject[] dataEntitys;
    private final Map<String, Object> data;
    private final Map<String, Object> fmtInfo;

    public EntryData(String entryKey, int startIndex, int endIndex, int pageRows, DynamicObject[] dataEntitys,
            Map<String, Object> data, Map<String, Object> fmtInfo) {
        this.entryKey = entryKey;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.dataEntitys = dataEntitys;
        this.data = data;
        this.fmtInfo = fmtInfo;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Map<String, Object> getFmtInfo() {
        return fmtInfo;
    }
}

// Stand-in for the platform: the rows of one list query, the same rows as shown, the totals of the summed fields
// and the precision of the numbers.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

public class QueryResult {
    private final DynamicObjectCollection collection;
    private final List<FormatRowData> formatRowDatas;
    private final List<SummaryResult> summaryResults;
    private final NumberFormatProvider numberFormatProvider;

    public QueryResult(DynamicObjectCollection collection, List<FormatRowData> formatRowDatas, List<SummaryResult> summaryResults,
            NumberFormatProvider numberFormatProvider) {
        this.collection = collection;
        this.formatRowDatas = formatRowDatas;
        this.summaryResults = summaryResults;
        this.numberFormatProvider = numberFormatProvider;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public List<FormatRowData> getFormatRowDatas() {
        return formatRowDatas;
    }

    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }

    public NumberFormatProvider getNumberFormatProvider() {
        return numberFormatProvider;
    }
}

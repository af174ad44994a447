// Stand-in for the platform: settings of the list model's next query.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.QueryType;

public class ListModelContext {
    private QueryType exportQueryType = QueryType.Default;

    public QueryType getExportQueryType() {
        return exportQueryType;
    }

    public void setExportQueryType(QueryType exportQueryType) {
        this.exportQueryType = exportQueryType;
    }
}

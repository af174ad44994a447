// Stand-in for the platform: settings of the list model's next query (the stand-in queries alike for every type).
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.QueryType;

public class ListModelContext {
    public void setExportQueryType(QueryType exportQueryType) {
    }
}

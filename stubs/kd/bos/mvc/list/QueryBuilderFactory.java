// Stand-in for the platform: the query a list's provider runs, with its filters and order.
package kd.bos.mvc.list;

import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public class QueryBuilderFactory {
    public static QueryBuilder createQueryBuilder(IListDataProvider provider, int start, int limit, boolean custom) {
        ListDataProvider listProvider = (ListDataProvider) provider;
        QueryBuilder qb = new QueryBuilder(listProvider.getEntityType(), provider.getOrderByExpr());
        qb.setFilters(listProvider.getFilterParameter().getQFilters().toArray(new QFilter[0]));
        return qb;
    }
}

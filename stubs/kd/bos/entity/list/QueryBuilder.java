// Stand-in for the platform: the query a list runs: its entity, filters and order.
package kd.bos.entity.list;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private final MainEntityType entityType;
    private QFilter[] filters = new QFilter[0];
    private String orderBys;

    public QueryBuilder(MainEntityType entityType, String orderBys) {
        this.entityType = entityType;
        this.orderBys = orderBys;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
}

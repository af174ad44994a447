package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * Raised to list plugins before the bills of an export are queried: they may change the selected fields, the order
 * and the filters.
 */
public class BeforeQueryOfExportEvent extends EventObject {

    private String selectFields;
    private String orderBys;
    private QFilter[] filters;

    public BeforeQueryOfExportEvent(IFormView view, String selectFields, String orderBys, QFilter[] filters) {
        super(view);
        this.selectFields = selectFields;
        this.orderBys = orderBys;
        this.filters = filters;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}

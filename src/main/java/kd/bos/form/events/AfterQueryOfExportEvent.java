package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * Raised to list plugins with each batch of bills an export loaded; a plugin that sets its own order replaces the
 * batch with the query values it sets.
 */
public class AfterQueryOfExportEvent extends EventObject {

    private DynamicObject[] queryValues;
    private boolean customOrder;

    public AfterQueryOfExportEvent(IFormView view, DynamicObject[] queryValues) {
        super(view);
        this.queryValues = queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }

    public void setQueryValues(DynamicObject[] queryValues) {
        this.queryValues = queryValues;
    }

    public boolean isCustomOrder() {
        return customOrder;
    }

    public void setCustomOrder(boolean customOrder) {
        this.customOrder = customOrder;
    }
}

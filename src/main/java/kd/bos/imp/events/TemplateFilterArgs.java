package kd.bos.imp.events;

import kd.bos.orm.query.QFilter;

/**
 * Asks import plugins which templates of an entity's form may be used; a plugin sets the filter.
 */
public class TemplateFilterArgs {

    private final String entityNumber;
    private final String formId;
    private QFilter customFilter;

    public TemplateFilterArgs(String entityNumber, String formId) {
        this.entityNumber = entityNumber;
        this.formId = formId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFormId() {
        return formId;
    }

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }
}

package kd.bos.imp.events;

import kd.bos.orm.query.QFilter;

/**
 * Asks the import plugins of an entity's form which templates may be used; a plugin sets the filter.
 */
public class TemplateFilterArgs {

    private QFilter customFilter;

    public TemplateFilterArgs(String entityNumber, String formId) {
    }

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }
}

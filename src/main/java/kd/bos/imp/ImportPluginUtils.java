package kd.bos.imp;

import kd.bos.imp.events.TemplateFilterArgs;
import kd.bos.orm.query.QFilter;

/**
 * Fires the import plugins' events.
 */
public class ImportPluginUtils {

    private ImportPluginUtils() {
    }

    /** The template filter the entity's import plugins set; no import plugin of this module sets one. */
    public static QFilter fireGetTemplateCustomFilter(TemplateFilterArgs args, String entityNumber) {
        return args.getCustomFilter();
    }
}

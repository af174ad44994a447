package kd.bos.svc.util.permission.datarule;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

/**
 * The data rules of the permission service as query filters.
 */
public class DataRulePermissionUtil {

    private DataRulePermissionUtil() {
    }

    /** The filter of the rows of the entity the user may see in the app; null when no rule limits them. */
    public static QFilter getDataRule(long userId, String appId, String entityNumber) {
        return ServiceFactory.getService(PermissionService.class).getDataRule(userId, appId, entityNumber);
    }
}

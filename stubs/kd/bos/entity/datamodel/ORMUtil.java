// Stand-in for the platform: data helpers; an administrative division's full name is the "fullname" field of its
// bd_admindivision row.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {

    public static Object getAdminDivisionFullName(String id) {
        DynamicObject division = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "bd_admindivision");
        return division == null ? null : division.get("fullname");
    }
}

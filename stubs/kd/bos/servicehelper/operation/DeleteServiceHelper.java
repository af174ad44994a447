// Stand-in for the platform: deletes data entities (with their entries) by primary key from H2 through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class DeleteServiceHelper {
    public static int delete(MainEntityType type, Object[] pks) {
        return ORM.delete(type, pks);
    }
}

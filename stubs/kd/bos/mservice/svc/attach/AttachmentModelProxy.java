// Stand-in for the platform: the attachment model service over the rows of bos_attachment (see AttachmentServiceHelper).
package kd.bos.mservice.svc.attach;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AttachmentModelProxy implements IAttachmentModelProxy {
    /** The keys (as text) of the bills with files in any attachment panel. */
    @Override
    public Set<Object> filterExistAttachmentByExport(String entityNumber, Set<Object> pks) {
        QFilter filter = new QFilter("formid", "=", entityNumber)
                .and("interid", "in", pks.stream().map(String::valueOf).collect(Collectors.toList()));
        return QueryServiceHelper.query("bos_attachment", "interid", new QFilter[]{filter}).stream()
                .map(row -> row.get("interid")).collect(Collectors.toSet());
    }
}

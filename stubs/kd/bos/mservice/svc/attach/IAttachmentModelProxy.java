// Stand-in for the platform: the attachment model service (export by template asks which bills have attachments;
// AttachmentModelProxy answers).
package kd.bos.mservice.svc.attach;

import java.util.Set;

public interface IAttachmentModelProxy {
    Set<Object> filterExistAttachmentByExport(String entityNumber, Set<Object> pks);
}

// Stand-in for the platform: the attachment service.
package kd.bos.mservice.attachment;

public interface IAttachmentService {
    /** Whether downloads go through permission-checked ids. */
    boolean checkFilePermission();
}

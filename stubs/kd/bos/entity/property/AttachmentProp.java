// Stand-in for the platform: an attachment field (a multi-select reference to attachments).
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}

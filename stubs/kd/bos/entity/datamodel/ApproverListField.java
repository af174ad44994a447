// Stand-in for the platform: the list field of the approver column (the world format builds none).
package kd.bos.entity.datamodel;

public class ApproverListField extends ListField {
    public ApproverListField(String key) {
        super(key, null, null);
    }
}

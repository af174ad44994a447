// Stand-in for the platform: the list field of the voucher number column (the world format builds none).
package kd.bos.entity.datamodel;

public class VoucherNoListField extends ListField {
    public VoucherNoListField(String key) {
        super(key, null, null);
    }
}

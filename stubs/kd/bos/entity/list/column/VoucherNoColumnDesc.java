// Stand-in for the platform: the voucher number column (the world format builds none).
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class VoucherNoColumnDesc extends ColumnDesc<IDataEntityProperty> {
    public VoucherNoColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }
}

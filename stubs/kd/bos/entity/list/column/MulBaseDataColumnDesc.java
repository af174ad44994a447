// Stand-in for the platform: a multi-select base data column (the world format shows these as text).
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MulBaseDataColumnDesc extends BaseDataColumnDesc {
    public MulBaseDataColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp, AbstractColumnDesc columnDesc) {
        super(key, fieldProp, srcFieldProp, columnDesc);
    }
}

package kd.bos.mvc.export.dataconvert;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;

/**
 * Exports a combo field by the caption of its item; a value no item holds is written as it is. A multi-select combo
 * (",N,E,") is written as the captions of its chosen items joined by ",".
 */
class ExportComboProp extends ExportPropConvert {

    public ExportComboProp(IDataEntityProperty prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject activeRow, Object value, ExportFileType exportFileType) {
        if (getProp() instanceof MulComboProp && value != null) {
            return Arrays.stream(value.toString().split(",")).map(this::caption).filter(Objects::nonNull)
                    .collect(Collectors.joining(","));
        }
        String caption = caption(value);
        return caption != null ? caption : value;
    }

    private String caption(Object value) {
        for (ValueMapItem item : ((ComboProp) getProp()).getComboItems()) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return null;
    }
}

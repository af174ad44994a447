package kd.bos.mvc.export.dataconvert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.export.util.ConvertUtil;

/**
 * Exports a picture field. When the export takes the pictures along, the cell holds the picture's name in the
 * pictures zip (prefixed with the bill number when the pictures are named by bill) and the picture joins the zip;
 * otherwise the cell holds the picture's url.
 */
class ExportPictureProp extends ExportPropConvert {

    public ExportPictureProp(IDataEntityProperty prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject activeRow, Object value, ExportFileType exportFileType) {
        if (!(value instanceof String) || !getContext().getExportPictureProp()) {
            return value;
        }
        String prefix = getContext().getExportPictureType() == 1 ? getContext().getBillNo() : "";
        String name = ConvertUtil.collectSingleUrl(getContext().getExportPictureMessageMap(), (String) value, prefix);
        return name == null ? value : name;
    }
}

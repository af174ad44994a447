package kd.bos.mvc.export.dataconvert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.mvc.export.ExportDataContext;
import kd.bos.service.metadata.export.ExportWriterFormat;

/**
 * Puts one property of the exported bills into its columns: the column headers from the template's layout, then the
 * value of each bill or entry row.
 */
public interface IExportPropConvert {

    /** The converter of the property's kind; the plain converter writes the value's text. */
    static IExportPropConvert get(IDataEntityProperty prop) {
        if (prop instanceof MulBasedataProp) {
            return new ExportMulBasedataProp(prop);
        } else if (prop instanceof BasedataProp) {
            return new ExportBasedataProp(prop);
        } else if (prop instanceof MuliLangTextProp) {
            return new ExportMuliLangTextProp(prop);
        } else if (prop instanceof ComboProp) {
            return new ExportComboProp(prop);
        } else if (prop instanceof DateTimeProp) {
            return new ExportDateProp(prop);
        } else if (prop instanceof DecimalProp) {
            return new ExportDecimalProp(prop);
        } else if (prop instanceof PictureProp) {
            return new ExportPictureProp(prop);
        } else if (prop instanceof BooleanProp) {
            return new ExportBooleanProp(prop);
        }
        return new ExportPropConvert(prop);
    }

    void initialize(ExportDataContext context, IExportDataConvert exportDataConvert);

    int initColHeader(ExportWriterFormat colFormats, int col);

    Object formatValue(DynamicObject activeRow, Object value, ExportFileType exportFileType);

    void exportValue(DynamicObject activeRow, Object value);

    IDataEntityProperty getProp();
}

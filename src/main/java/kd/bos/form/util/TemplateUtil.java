package kd.bos.form.util;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.RefBillProp;

/**
 * Helpers of the import/export template layout.
 */
public class TemplateUtil {

    private static final String BOS_EXPORT = "bos-export";

    /**
     * The default column of a bill reference with no template properties: the referenced bill's number
     * ({@code propName.<bill number field>}, "Field.Number field" header), or its id when the bill has no number field.
     */
    public static void setDefaultRefBilldataProps(String propName, IDataEntityProperty prop, List<String> items,
            List<String> display, List<String> desc) {
        BillEntityType refType = (BillEntityType) ((RefBillProp) prop).getComplexType();
        String key = refType.getBillNo() == null ? "id" : refType.getBillNo();
        IDataEntityProperty keyProp = refType.getProperty(key);
        items.add(propName + "." + key);
        display.add(prop.getDisplayName().getLocaleValue() + "." + (keyProp == null ? key : keyProp.getDisplayName().getLocaleValue()));
        desc.add(ResManager.loadKDString("引用单据，支持录入单据编号", "TemplateUtil_0", BOS_EXPORT));
    }
}

/*
 * Prepares a value for an Excel cell, turning empty values into an empty string and keeping text
 * within the cell character limit.
 */
package kd.bos.export.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;

public class ExportToExcelUtil {

    /**
     * excel 单元格不允许超过32767个字符
     */
    private static final int MAX_CELLCONTENT_LENGTH = 32767;

    /**
     * 对数据长度进行校验处理
     */
    public static String covertToLegalLength(Object value){
        if(ObjectUtils.isEmpty(value)){
            return "";
        }
        String val = value.toString();
        // A string of more than 32767 characters is replaced entirely by a localized message naming
        // the limit, not truncated.
        if (val.length() > MAX_CELLCONTENT_LENGTH) {
            val = String.format(ResManager.loadKDString("数据长度超过单元格支持的最大长度%s。",
                    "ExportToExcel_1","bos-export"),MAX_CELLCONTENT_LENGTH);
        }
        return val;
    }
}

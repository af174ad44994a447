/*
 * Maps a column's alignment text to a POI horizontal alignment, taking account of the request
 * language captured when the object is created.
 */
package kd.bos.export.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

public class ExportAlignUtil {

    private static final String GENERAL = "general";
    private static final String RIGHT = "right";
    private static final String LEFT = "left";
    private static final String DEFAULT = "default";
    private final Lang lang = RequestContext.get().getLang();

    public HorizontalAlignment getAlignment(String align, String leftDefaultAlign) {
        if (isRightLanguage()) {
            // For Arabic (ar_001), blank, "default" in any case, and exact lowercase "left" all
            // become right alignment.
            if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align) || LEFT.equals(align)) {
                align = RIGHT;
            }
        } else {
            if (StringUtils.isBlank(align) || DEFAULT.equalsIgnoreCase(align)){
                // For other languages, blank or "default" takes leftDefaultAlign, or GENERAL when
                // that is empty. Example: "center" becomes CENTER.
                align = StringUtils.isEmpty(leftDefaultAlign)? GENERAL:leftDefaultAlign;
            }
        }
        try {
            // Upper-cases the text to match enum names; any unknown name falls to the catch
            // branch.
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            // 无法识别的对齐方式：从右至左语言右对齐，否则常规对齐
            return isRightLanguage() ? HorizontalAlignment.RIGHT : HorizontalAlignment.GENERAL;
        }
    }

    private boolean isRightLanguage() {
        return lang == Lang.ar_001;
    }
}

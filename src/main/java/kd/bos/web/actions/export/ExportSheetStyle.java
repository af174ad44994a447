/*
 * Builds and caches Apache POI cell styles for an export workbook: text, date, datetime,
 * hyperlink, title, required-title, highlighted text and decimal formats. Each getter has a
 * no-argument form that passes the align value default, and a form that takes an alignment string,
 * which ExportAlignUtil turns into a horizontal alignment. Styles are created on first request and
 * cached per kind and alignment, so repeated calls reuse one style object instead of adding new
 * ones to the workbook. The instance also holds the entity and name rows set through reference,
 * for callers writing header rows.
 */
package kd.bos.web.actions.export;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.export.util.ExportAlignUtil;
import kd.bos.lang.Lang;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 
 * 定义导出表格样式参数:格式，字体，背景等等
 *
 */
@Deprecated
@SdkDeprecated
@ScriptDeprecated
public class ExportSheetStyle {
    private final static String DEFAULT = "default";
    private final static String RIGHT = "right";  //向右对齐
    private final static String LEFT = "left";    //向左对齐
	private SXSSFRow entityRow;
	private SXSSFRow nameRow;
	private SXSSFWorkbook wb;

	/**
	 * Read once at construction. An instance therefore needs a RequestContext on the constructing
	 * thread and keeps that language afterwards.
	 */
	private final Lang lang = RequestContext.get().getLang() ;

    /**
     * Decimal styles are keyed by sign, precision and alignment. Every other kind shares
     * textStyles, and the kind prefix in the key keeps them apart.
     */
    private Map<String, CellStyle> decimalStyles = new HashMap<>();
    private Map<String, CellStyle> textStyles = new HashMap<>();

	/**
	 * One red font per instance, created in the constructor and shared by the required-title and
	 * highlighted-text styles.
	 */
	private Font redFont ;

    private ExportAlignUtil exportAlignUtil = new ExportAlignUtil();
	public ExportSheetStyle(SXSSFWorkbook wb) {
		this.wb = wb;
		redFont = wb.createFont();
		redFont.setColor(IndexedColors.RED.getIndex());
	}

	public void reference(SXSSFRow entityRow, SXSSFRow nameRow) {
		this.entityRow = entityRow;
		this.nameRow = nameRow;
	}

	public CellStyle getTextStyle() {
		return getTextStyle(DEFAULT);
	}

	public CellStyle getTextStyle(String align) {
	    // The key combines kind and alignment, for example TEXT_default, so each alignment gets
	    // its own cached style.
	    String styleKey = "TEXT_" + align;
	    CellStyle cs = textStyles.get(styleKey);
	    if (cs == null) {
	        cs = wb.createCellStyle();
	        // The @ format makes the cells text, so values stay as typed instead of being read as
	        // numbers or dates.
	        cs.setDataFormat(wb.createDataFormat().getFormat("@"));
	        cs.setAlignment(exportAlignUtil.getAlignment(align,null));
	        setVerticalAlignment(cs, VerticalAlignment.CENTER);
            textStyles.put(styleKey, cs);
        }
        // Set on every call, including cache hits. Among these styles, only the text style turns
        // on wrapping.
        cs.setWrapText(true);    //自动换行，列宽太窄，文字很多时设置单元格显示多行
        return cs;
	}
	
	public CellStyle getDateStyle() {
		return getDateStyle(DEFAULT);
	}
	
	public CellStyle getDateStyle(String align) {
	    String styleKey = "DATE_" + align;
	    CellStyle cs = textStyles.get(styleKey);
	    if (cs == null) {
	        cs = wb.createCellStyle();
	        cs.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
	        // Date and datetime styles pass LEFT as the second argument to getAlignment. Text,
	        // link and title styles pass null, and decimals pass RIGHT.
	        cs.setAlignment(exportAlignUtil.getAlignment(align,LEFT));
	        setVerticalAlignment(cs, VerticalAlignment.CENTER);
            textStyles.put(styleKey, cs);
        }
		return cs;
	}

	public CellStyle getDatetimeStyle() {
		return getDatetimeStyle(DEFAULT);
	}
	
	public CellStyle getDatetimeStyle(String align) {
	    String styleKey = "DATETIME_" + align;
	    CellStyle cs = textStyles.get(styleKey);
	    if (cs == null) {
	        cs = wb.createCellStyle();
	        // H shows the hour with no leading zero, while minutes and seconds always show two
	        // digits.
	        cs.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd H:mm:ss"));
	        cs.setAlignment(exportAlignUtil.getAlignment(align,LEFT));
	        setVerticalAlignment(cs, VerticalAlignment.CENTER);
            textStyles.put(styleKey, cs);
        }
		return cs;
	}

	public CellStyle getHlinkStyle() {
		return getHlinkStyle(DEFAULT);
	}

	public CellStyle getHlinkStyle(String align) {
	    String styleKey = "HLINK_" + align;
	    CellStyle cs = textStyles.get(styleKey);
	    if (cs == null) {
	        cs = wb.createCellStyle();
	        // The font is created only when this style is first built, so the workbook gains one
	        // underlined blue font per alignment.
	        Font hlink_font = wb.createFont();
	        hlink_font.setUnderline(Font.U_SINGLE);
	        hlink_font.setColor(IndexedColors.BLUE.getIndex());
	        cs.setFont(hlink_font);
	        cs.setAlignment(exportAlignUtil.getAlignment(align,null));
	        setVerticalAlignment(cs, VerticalAlignment.CENTER);
            textStyles.put(styleKey, cs);
        }
		return cs;
	}

	public CellStyle getTitleStyle() {
		return getTitleStyle(DEFAULT);
	}
	
	public CellStyle getTitleStyle(String align) {
	    String styleKey = "TITLE_" + align;
	    CellStyle cs = textStyles.get(styleKey);
	    if (cs == null) {
	        cs = wb.createCellStyle();
	        // The grey fill marks header cells. SOLID_FOREGROUND is needed because a foreground
	        // color alone shows no fill.
	        cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
	        cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        cs.setAlignment(exportAlignUtil.getAlignment(align,null));
	        setVerticalAlignment(cs, VerticalAlignment.CENTER);
            textStyles.put(styleKey, cs);
        }
		return cs;
	}
	
	private boolean isRightLanguage() {
		return lang == Lang.ar_001;
	}
	
	

	public Font getRedFont() {
		return redFont;
	}

	public CellStyle getTitleMustInputStyle() {
		return getTitleMustInputStyle(DEFAULT);
	}
	
	public CellStyle getTitleMustInputStyle(String align) {
	    String styleKey = "TITLEMUSTINPUT_" + align;
	    CellStyle cs = textStyles.get(styleKey);
	    if (cs == null) {
	        cs = wb.createCellStyle();
	        cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
	        cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	        // Uses the same grey fill as the title style, plus the shared red font to flag
	        // required columns.
	        cs.setFont(redFont);
	        cs.setAlignment(exportAlignUtil.getAlignment(align,null));
	        setVerticalAlignment(cs, VerticalAlignment.CENTER);
            textStyles.put(styleKey, cs);
        }
		return cs;
	}

	public CellStyle getTextHighLightStyle() {
		return getTextHighLightStyle(DEFAULT);
	}

	public CellStyle getTextHighLightStyle(String align) {
		String styleKey = "TEXTHIGHLIGHT_" + align;
		CellStyle cs = textStyles.get(styleKey);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			cs.setFont(redFont);
			cs.setAlignment(exportAlignUtil.getAlignment(align,null));
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			textStyles.put(styleKey, cs);
		}
		return cs;
	}

	public SXSSFRow getEntityRow() {
		return entityRow;
	}

	public void setEntityRow(SXSSFRow entityRow) {
		this.entityRow = entityRow;
	}

	public SXSSFRow getNameRow() {
		return nameRow;
	}

	public void setNameRow(SXSSFRow nameRow) {
		this.nameRow = nameRow;
	}

	/**
	 * Creates styles in the workbook passed as an argument, not the one given to the constructor.
	 * Results are still cached in this instance's map.
	 */
	public CellStyle getDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap) {
        return getDecimalStyle(wb, dataMap, DEFAULT);
	}
    public CellStyle getDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap, String align) {
        CellStyle style = null;
        // With no data map, returns a General-format style (format index 0), keyed by a space plus
        // the alignment.
        if (dataMap == null) {
            style = decimalStyles.get(" " + align);
            if (style == null) {
                style = wb.createCellStyle();
                style.setDataFormat((short) 0);
                style.setAlignment(exportAlignUtil.getAlignment(align,RIGHT));
                setVerticalAlignment(style, VerticalAlignment.CENTER);
                decimalStyles.put(" " + align, style);
            }
        } else if (dataMap.containsKey("sign") || dataMap.containsKey("precision")) {
            // The sign is used only when showSign is Boolean.TRUE. Otherwise, or without a sign,
            // it is an empty string, which also selects the plain pattern below.
            String sign = Boolean.TRUE.equals(dataMap.get("showSign")) ? (String) dataMap.getOrDefault("sign", "") : "";
            int precision = (Integer) dataMap.getOrDefault("precision", 2);
            style = decimalStyles.get(sign + " " + precision + " " + align);
            if (style == null) {
                String format;
                if (sign.length() == 1) {
                    // A one-character sign selects the accounting-style pattern with bracket
                    // padding. The placeholder is replaced by an empty string, so the sign itself
                    // never appears in the format.
                    format = "_(<ccy> #,##0.00_);_(<ccy> -#,##0.00_)".replace("<ccy>", ""); 
                } else {
                    format = "#,##0.00";
                }
                // Rewrites the two decimals to the requested precision. For example, 3 gives .000,
                // turning #,##0.00 into #,##0.000, while 0 drops the decimal part, giving #,##0.
                // In the accounting pattern, both the positive and negative halves are rewritten.
                format = format.replaceAll("\\.00", precision > 0 ? String.format(".%0" + precision + "d", 0) : "");
                style = wb.createCellStyle();
                style.setDataFormat(wb.createDataFormat().getFormat(format));
                style.setAlignment(exportAlignUtil.getAlignment(align,RIGHT));
                setVerticalAlignment(style, VerticalAlignment.CENTER);
                // Cached under the same key read above, for example a one-character sign, then 2,
                // then right.
                decimalStyles.put(sign + " " + precision + " " + align, style);
            }
        }
        return style;
    }

    private void setVerticalAlignment(CellStyle cs, VerticalAlignment verticalAlignment) {
        cs.setVerticalAlignment(verticalAlignment);
    }
}

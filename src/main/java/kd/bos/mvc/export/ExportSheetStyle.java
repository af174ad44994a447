/*
 * Creates and caches Apache POI cell styles for one streaming workbook. Each style is keyed by its
 * kind plus a horizontal alignment, so repeated cells reuse one style instead of adding a new one
 * per cell. The constructor creates one shared red font. When an entity id is given, it also asks
 * IExportService whether text should wrap. The reference method indexes the non-blank text of the
 * entity and name header rows by column. getDecimalStyle builds numeric formats from the sign and
 * precision entries of a data map.
 */
package kd.bos.mvc.export;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.export.util.ExportAlignUtil;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.service.ServiceFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {
	/**
	 * DEFAULT is passed as the align value. RIGHT and LEFT serve as the fallback second argument
	 * to ExportAlignUtil.getAlignment.
	 */
	private static final String RIGHT = "right";
	private static final String LEFT = "left";
	private static final String DEFAULT = "default";
	private SXSSFRow entityRow;
	private SXSSFRow nameRow;
	/**
	 * Built from the cells of entityRow, mapping each column index to that cell's text.
	 */
	private Map<Integer, String> entities;// 可隐藏列id轴实体id
	private Map<Integer, String> fieldnames;// 可隐藏列id轴指标id
	private SXSSFWorkbook wb;

	public Map<Integer, String> getEntities() {
		return entities;
	}

	public void setEntities(Map<Integer, String> entities) {
		this.entities = entities;
	}

	public Map<Integer, String> getFieldnames() {
		return fieldnames;
	}

	public void setFieldnames(Map<Integer, String> fieldnames) {
		this.fieldnames = fieldnames;
	}

	/**
	 * Keys look like " default" for a null data map, or sign, precision and align joined by
	 * spaces, such as " 2 default".
	 */
	private Map<String, CellStyle> decimalStyles = new HashMap<String, CellStyle>();
	/**
	 * Shared by every non-numeric style. Kind prefixes such as TEXT_, DATE_ and HLINK_ keep their
	 * keys apart.
	 */
	private Map<String, CellStyle> textStyles = new HashMap<String, CellStyle>();
	/**
	 * Created once in the constructor and set on both the must-input title style and the highlight
	 * style, so any change to it shows in both.
	 */
	private Font redFont;
	// 控制是否自动换行
	private boolean autoLine = true;

	// 支持可配置文字对齐方式
	private ExportAlignUtil exportAlignUtil = new ExportAlignUtil();

	/**
	 * autoLine stays true when entityId is null, because the export service is only consulted when
	 * an id is present.
	 */
	public ExportSheetStyle(SXSSFWorkbook wb, String entityId) {
		this.wb = wb;
		redFont = wb.createFont();
		redFont.setColor(IndexedColors.RED.getIndex());

		// 按设置显示是否自动换行
		if (entityId != null) {
			IExportService exportService = ServiceFactory.getService(IExportService.class);
			autoLine = exportService.getSettingOfAutoLine(entityId);
		}
	}

	/**
	 * @deprecated 用导出单据体的autoLine设置
	 * @see #ExportSheetStyle(SXSSFWorkbook, String)
	 */
	@Deprecated
	public ExportSheetStyle(SXSSFWorkbook wb) {
		// Passes null, so the service is never consulted and text always wraps.
		this(wb, null);
	}

	/**
	 * setEntityRow and setNameRow each rebuild their column map from scratch. A null row makes
	 * their for-each loops throw NullPointerException.
	 */
	public void reference(SXSSFRow entityRow, SXSSFRow nameRow) {
		this.setEntityRow(entityRow);
		this.setNameRow(nameRow);
	}

	/**
	 * 默认文字样式
	 */
	public CellStyle getTextStyle() {
		return this.getTextStyle(DEFAULT);
	}
	
	/**
	 * 获取文字样式（可设置水平对齐方式）
	 */
	public CellStyle getTextStyle(String align) {
		// For example, getTextStyle() uses the key "TEXT_default".
		String styleKey = "TEXT_" + align;
		CellStyle cs = textStyles.get(styleKey);
		if (cs == null) {
			cs = wb.createCellStyle();
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
			// The Excel format "@" marks cells as text, so values such as long numbers are not
			// converted into numbers.
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			cs.setAlignment(exportAlignUtil.getAlignment(align, null));

			textStyles.put(styleKey, cs);
		}
		
		// 支持可配置是否自动换行
		cs.setWrapText(autoLine);
		
		return cs;
	}

	private void setVerticalAlignment(CellStyle cs, VerticalAlignment verticalAlignment) {
		cs.setVerticalAlignment(verticalAlignment);
	}

	/**
	 * 日期样式，左对齐
	 */
	public CellStyle getDateStyle() {
		return this.getDateStyle(DEFAULT);
	}

	/**
	 * 获取日期样式（可设置水平对齐方式）
	 */
	public CellStyle getDateStyle(String align) {
		String styleKey = "DATE_" + align;
		CellStyle cs = textStyles.get(styleKey);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			// LEFT is the fallback alignment for dates, while text styles pass null instead.
			cs.setAlignment(exportAlignUtil.getAlignment(align, LEFT));
			textStyles.put(styleKey, cs);
		}
		return cs;
	}

	/**
	 * 日期时间样式，左对齐
	 */
	public CellStyle getDatetimeStyle() {
		return this.getDatetimeStyle(DEFAULT);
	}

	/**
	 * 获取日期时间样式（可设置水平对齐方式）
	 */
	public CellStyle getDatetimeStyle(String align) {
		String styleKey = "DATETIME_" + align;
		CellStyle cs = textStyles.get(styleKey);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd H:mm:ss"));
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			cs.setAlignment(exportAlignUtil.getAlignment(align, LEFT));
			textStyles.put(styleKey, cs);
		}
		return cs;
	}

	/**
	 * 超链接样式，即下划线+蓝色
	 */
	public CellStyle getHlinkStyle() {
		return this.getHlinkStyle(DEFAULT);
	}

	/**
	 * 获取超链接样式（可设置水平对齐方式）
	 */
	public CellStyle getHlinkStyle(String align) {
		String styleKey = "HLINK_" + align;
		CellStyle cs = textStyles.get(styleKey);
		if (cs == null) {
			cs = wb.createCellStyle();
			Font hlink_font = wb.createFont();
			hlink_font.setUnderline(Font.U_SINGLE);
			hlink_font.setColor(IndexedColors.BLUE.getIndex());
			cs.setFont(hlink_font);
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			cs.setAlignment(exportAlignUtil.getAlignment(align, null));
			textStyles.put(styleKey, cs);
		}
		return cs;
	}

	/**
	 * 标题样式，范围为子标题头&体,即第三行第四行。
	 */
	public CellStyle getTitleStyle() {
		// The key "TITLE" differs from every key getTitleStyle(align) builds ("TITLE_" + align),
		// so this style, which has no grey fill, is never shared with a filled one.
		String styleKey = "TITLE";
		CellStyle cs = textStyles.get(styleKey);
		if (cs == null) {
			cs = wb.createCellStyle();
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			cs.setAlignment(exportAlignUtil.getAlignment(DEFAULT, null));
			textStyles.put(styleKey, cs);
		}
		return cs;
	}
    
    /**
     * 标题样式，范围为子标题头&体,即第三行第四行。
     */
    public CellStyle getTitleStyle(String align) {
        String styleKey = "TITLE_" + align;
        CellStyle cs = textStyles.get(styleKey);
        if (cs == null) {
            cs = wb.createCellStyle();
            cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());    //25%灰色
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            setVerticalAlignment(cs, VerticalAlignment.CENTER);
            cs.setAlignment(exportAlignUtil.getAlignment(align, null));
            textStyles.put(styleKey, cs);
        }
        return cs;
    }
    
    /**
     * Delegates to the unfilled title style, not to the 50% grey style built by
     * getNameStyle(align).
     */
    public CellStyle getNameStyle(){
        return getTitleStyle();
    }

    /**
     * 名称样式，范围为构成标题的字段，即第一行第二行。
     */
    public CellStyle getNameStyle(String align) {
        String styleKey = "NAME_" + align;
        CellStyle cs = textStyles.get(styleKey);
        if (cs == null) {
            cs = wb.createCellStyle();
            cs.setFillForegroundColor(IndexedColors.GREY_50_PERCENT.getIndex());    //50%灰色
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            setVerticalAlignment(cs, VerticalAlignment.CENTER);
            cs.setAlignment(exportAlignUtil.getAlignment(align, null));
            textStyles.put(styleKey, cs);
        }
        return cs;
    }

	/**
	 * 获取红色字体
	 */
	public Font getRedFont() {
		return redFont;
	}
	
	/**
	 * 必填标题样式，范围为子标题头&体,即第三行第四行。
	 */
	public CellStyle getTitleMustInputStyle(){
		return this.getTitleMustInputStyle(DEFAULT); 
	}

	/**
	 * 获取必填标题样式（可设置水平对齐方式）：字体为红色
	 */
	public CellStyle getTitleMustInputStyle(String align) {
		String styleKey = "TITLEMUSTINPUT_" + align;
		CellStyle cs = textStyles.get(styleKey);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			// Uses the shared redFont instead of a new font, so every must-input title shares one
			// font.
			cs.setFont(redFont);
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			cs.setAlignment(exportAlignUtil.getAlignment(align, null));
			textStyles.put(styleKey, cs);
		}
		return cs;
	}

	/**
	 * 卡片导出时，文件型数据的关联内容高亮显示样式
	 */
	public CellStyle getTextHighLightStyle() {
		return this.getTextHighLightStyle(DEFAULT);
	}

	/**
	 * 获取卡片导出时，文件型数据的关联内容高亮显示样式（可设置水平对齐方式）
	 */
	public CellStyle getTextHighLightStyle(String align) {
		String styleKey = "TEXTHIGHLIGHT_" + align;
		CellStyle cs = textStyles.get(styleKey);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			cs.setFont(redFont);
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			cs.setAlignment(exportAlignUtil.getAlignment(align, null));
			textStyles.put(styleKey, cs);
		}
		return cs;
	}

	public SXSSFRow getEntityRow() {
		return entityRow;
	}

	/**
	 * POI's row iterator visits only cells that exist. getStringCellValue throws
	 * IllegalStateException on a numeric cell. Example: text "A" in column 0 and a blank cell in
	 * column 1 gives {0="A"}.
	 */
	public void setEntityRow(SXSSFRow entityRow) {
		this.entityRow = entityRow;
		entities = new LinkedHashMap<Integer, String>();
		for (Cell cell : entityRow) {
			if (cell != null && StringUtils.isNotBlank(cell.getStringCellValue())) {
				entities.put(cell.getColumnIndex(), cell.getStringCellValue());
			}
		}
	}

	public SXSSFRow getNameRow() {
		return nameRow;
	}

	public void setNameRow(SXSSFRow nameRow) {
		this.nameRow = nameRow;
		fieldnames = new LinkedHashMap<Integer, String>();
		for (Cell cell : nameRow) {
			if (cell != null && StringUtils.isNotBlank(cell.getStringCellValue())) {
				fieldnames.put(cell.getColumnIndex(), cell.getStringCellValue());
			}
		}
	}

	/**
	 * Styles are created in the wb argument, not the field. Both are assumed to be the same
	 * workbook, because the cache is shared.
	 */
	public CellStyle getDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap) {
		return this.getDecimalStyle(wb, dataMap, DEFAULT);
	}

	/**
	 * 获取数字样式（可设置水平对齐方式）
	 */
	public CellStyle getDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap, String align) {
		CellStyle style = null;
		// With no data map, the style gets no data format, only centring and an alignment that
		// falls back to right.
		if (dataMap == null) {
			style = decimalStyles.get(" " + align);
			if (style == null) {
				style = wb.createCellStyle();
				setVerticalAlignment(style, VerticalAlignment.CENTER);
				style.setAlignment(exportAlignUtil.getAlignment(align, RIGHT));
				decimalStyles.put(" " + align, style);
			}
		} else if (dataMap.containsKey("sign") || dataMap.containsKey("precision")) {
			// The sign is used only when showSign is exactly Boolean.TRUE. Otherwise, or without
			// a sign, it is "", which also selects the plain format below.
			String sign = Boolean.TRUE.equals(dataMap.get("showSign")) ? (String) dataMap.getOrDefault("sign", "") : "";
			// Without a precision the pattern keeps its two decimals.
			int precision = (Integer) dataMap.getOrDefault("precision", 2);
			style = decimalStyles.get(sign + " " + precision + " " + align);
			if (style == null) {
				String format;
				// A one-character sign picks the accounting-style pattern. The <ccy> placeholder
				// is replaced with an empty string, so the sign text itself is not part of the
				// format.
				if (sign.length() == 1) {
					format = "_(<ccy> #,##0.00_);_(<ccy> -#,##0.00_)".replace("<ccy>", "");
				} else {
					format = "#,##0.00";
				}
				// Both ".00" occurrences are replaced. For precision 3, String.format(".%03d", 0)
				// gives ".000", so "#,##0.00" becomes "#,##0.000". For precision 0 or below, the
				// decimals are dropped and the result is "#,##0".
				format = format.replaceAll("\\.00", precision > 0 ? String.format(".%0" + precision + "d", 0) : "");
				style = wb.createCellStyle();
				style.setDataFormat(wb.createDataFormat().getFormat(format));
				setVerticalAlignment(style, VerticalAlignment.CENTER);
				style.setAlignment(exportAlignUtil.getAlignment(align, RIGHT));
				// The cache key repeats the lookup key above, so the next call with the same sign,
				// precision and align returns this style.
				decimalStyles.put(sign + " " + precision + " " + align, style);
			}
		}
		return style;
	}
}

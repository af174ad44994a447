/*
 * Describes one level of an export sheet layout as a tree: each node carries its own field list,
 * per-field properties and split-column mappings, with its child nodes in next. Callers fill the
 * tree, then call ready on the root. ready resets a static column counter and walks the tree
 * depth-first, so each node's col becomes the first column of its block. The same walk sorts each
 * node's fields and drops children that have no fields. listFields flattens the tree into one list
 * in that same depth-first order.
 */
package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExportWriterFormat {

	public String name;
	public String displayName;
	public int col; //偏移列
	public int splitColCount; //分裂列个数

    private String description; // 维度描述
	private Boolean enableSetNull = true; // 是否允许导空
    private Boolean splitSubEntries = false; // 是否支持分裂子单据体
    private Boolean hideFieldRow = false; // 是否隐藏字段行
    private Boolean exchangeNameAndMark = false; // 名称列是否展示字段与标识,字段名称展示在最后一列
    private Boolean forUpdateMultiLangFields = false; // 是否生成多语言字段
	private List<String> customTemplateA2Tips = new ArrayList<>(); // 自定义模板第一行提示

	private Boolean exportEntrySeq = false; // 导出表体新增行号
	private Boolean isForExport = false; // true: 导出

	// 导出分录多个下拉框，metedata下拉框id作为key,取值为entry下存在id的字段名称;
    public Map<String, List<String>> flexColumn = new HashMap<>();
    // 导出分录多个下拉框，metedata下拉框id作为key,取值为entry下存在id的字段名称的displayname
    public Map<String, List<String>> flexColumnDisplay = new HashMap<>();
    // 导出分录多个下拉框，metedata下拉框id作为key,取值为entry下存在id的字段名称的description
    public Map<String, List<String>> flexColumnDesc = new HashMap<>();
	// 导出实体字段名
	public List<String> fields = new ArrayList<>();
	public Map<String, Map<String, Object>> properties = new HashMap<>(); // 字段属性描述
	/**
	 * Child nodes. build visits them in list order, so this order fixes the left-to-right
	 * placement of their column blocks.
	 */
	public List<ExportWriterFormat> next = new ArrayList<>();

	/**
	 * Running column counter shared by every instance because it is static. ready resets it to
	 * zero, and each build call advances it past its own columns.
	 */
	private static int tempParseOffset;

	public ExportWriterFormat() {
		super();
	}

	public ExportWriterFormat(String name, String displayName, int col) {
		super();
		this.name = name;
		this.displayName = displayName;
		this.col = col;
	}

	/**
	 * Appends this node's fields before recursing into the children, which is the same depth-first
	 * order build uses for columns. The given list is filled in place and returned.
	 */
	public List<String> listFields(List<String> list) {
		list.addAll(fields);
		for (ExportWriterFormat entry : next) {
			entry.listFields(list);
		}
		return list;
	}
	
	/**
	 * Call this on the root. Because of the reset, a second call recomputes every offset from
	 * column zero instead of continuing from the last one. The counter is static, so the walk holds
	 * the class lock and concurrent calls on different roots take turns.
	 */
	public ExportWriterFormat ready(Set<String> fieldset) {
		synchronized (ExportWriterFormat.class) {
			tempParseOffset = 0;
			return build(fieldset);
		}
	}
	
	private synchronized ExportWriterFormat build(Set<String> fieldset) {
		// Example: a root with 3 fields and children A (2 fields), B (0 fields) and C (4 fields)
		// gives root col 0, A col 3 and C col 5. B is removed before it takes any column.
		this.col = tempParseOffset;
		tempParseOffset += fields.size() + countSplitColumn();
		if (fieldset != null && !fieldset.isEmpty()) {
			// Puts names ending in .seq first (only when isForExport is true), then names ending
			// in .id, then names present in fieldset, ordered by which one fieldset's iteration
			// reaches first. Two .seq or two .id names, and names absent from fieldset, compare
			// equal and keep their relative order, since List.sort is stable. col depends only on
			// the list size, so sorting
			// after setting it leaves offsets unchanged.
			fields.sort((s1,s2) -> {
			    if (isForExport) {
                    if (s1 != null && s1.endsWith(".seq")) {
                        return s2 != null && s2.endsWith(".seq") ? 0 : -1;
                    }
                    if (s2 != null && s2.endsWith(".seq")) {
                        return 1;
                    }
                }
				if (s1 != null && s1.endsWith(".id")) {
					return s2 != null && s2.endsWith(".id") ? 0 : -1;
				}
				if (s2 != null && s2.endsWith(".id")) {
					return 1;
				}
				for(String str : fieldset) {
					if(str != null) {
						if(str.equals(s1))
						return -1;
						else if(str.equals(s2)) {
						return 1;
						}
					}
				}
				return 0;
				
			});
		}
		
		// Empty children are removed through the iterator so the list can change while it is
		// walked. The removal also keeps them out of later listFields calls.
		for(Iterator<ExportWriterFormat> iter = next.iterator(); iter.hasNext();){
			ExportWriterFormat w = iter.next();
			if(w.fields.size() == 0) {
				iter.remove();
				continue;
			}
			w.build(fieldset);
		}
		return this;
	}

	/**
	 * Counts extra columns from flexColumn: the total size of all mapped name lists, minus one for
	 * each key that is itself in fields, because that key's column is already in fields.size().
	 * Example: one key that is in fields, mapped to three names, gives 3 - 1 = 2. An empty map
	 * gives 0.
	 */
	private int countSplitColumn() {
		int split = 0, repeat = 0;
        for(Map.Entry<String, List<String>> splitCols : flexColumn.entrySet()) {
			if(fields.contains(splitCols.getKey()))
				repeat += 1;
			split += splitCols.getValue().size();
		}
		return split > 0 ? split - repeat : 0;
	}
    public Boolean getForExport() {
        return isForExport;
    }

    public void setForExport(Boolean forExport) {
        isForExport = forExport;
    }

    public Boolean getExportEntrySeq() {
        return exportEntrySeq;
    }

    public void setExportEntrySeq(Boolean exportEntrySeq) {
        this.exportEntrySeq = exportEntrySeq;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

	public Boolean getEnableSetNull() {
		return enableSetNull;
	}

	public void setEnableSetNull(Boolean enableSetNull) {
		this.enableSetNull = enableSetNull;
	}

    public Boolean getSplitSubEntries() {
        return splitSubEntries;
    }

    public void setSplitSubEntries(Boolean splitSubEntries) {
        this.splitSubEntries = splitSubEntries;
    }

    public Boolean getHideFieldRow() {
        return hideFieldRow;
    }

    public void setHideFieldRow(Boolean hideFieldRow) {
        this.hideFieldRow = hideFieldRow;
    }

    public Boolean getExchangeNameAndMark() {
        return exchangeNameAndMark;
    }

    public void setExchangeNameAndMark(Boolean exchangeNameAndMark) {
        this.exchangeNameAndMark = exchangeNameAndMark;
    }

    public Boolean getForUpdateMultiLangFields() {
        return forUpdateMultiLangFields;
    }

    public void setForUpdateMultiLangFields(Boolean forUpdateMultiLangFields) {
        this.forUpdateMultiLangFields = forUpdateMultiLangFields;
    }

	public boolean isAttachPanel;

	public boolean isAttachPanel() {
		return isAttachPanel;
	}

	public void setAttachPanel(boolean isAttachPanel) {
		this.isAttachPanel = isAttachPanel;
	}

    /**
     * Returns the field's own list and there is no setter, so callers add tips by changing the
     * returned list.
     */
    public List<String> getCustomTemplateA2Tips() {
        return customTemplateA2Tips;
    }
}

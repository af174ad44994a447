/*
 * Holds one level of an export sheet layout as a tree node: name, display name, starting column,
 * field list, per-field properties, split-column mappings and child nodes in next. Only listFields
 * walks the tree, flattening it depth-first with each node's fields before its children's. col and
 * splitColCount are stored as callers set them, since nothing here computes them.
 */
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Marked deprecated for Java, the SDK and scripts. Beyond data storage, its only behavior is
 * listFields.
 */
@Deprecated
@SdkDeprecated
@ScriptDeprecated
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
	public Map<String, List<String>> flexColumn = new HashMap<>(); // 导出分录多个下拉框，metedata下拉框id作为key,取值为entry下存在id的字段名称;
	public Map<String, List<String>> flexColumnDisplay = new HashMap<>(); // 导出分录多个下拉框，metedata下拉框id作为key,取值为entry下存在id的字段名称的displayname
	public Map<String, List<String>> flexColumnDesc = new HashMap<>(); // 导出分录多个下拉框，metedata下拉框id作为key,取值为entry下存在id的字段名称的description
	public List<String> fields = new ArrayList<>();// 导出实体字段名
	public Map<String, Map<String, Object>> properties = new HashMap<>(); // 字段属性描述
	/**
	 * Child nodes, which listFields visits in list order.
	 */
	public List<ExportWriterFormat> next = new ArrayList<>();

	public ExportWriterFormat() {
		super();
	}

	/**
	 * Sets only name, display name and column. Lists and maps start empty, and the flags keep
	 * their defaults: enableSetNull true, the others false.
	 */
	public ExportWriterFormat(String name, String displayName, int col) {
		super();
		this.name = name;
		this.displayName = displayName;
		this.col = col;
	}

	/**
	 * Fills the given list in place and returns it. With no children, it adds just this node's
	 * fields.
	 */
	public List<String> listFields(List<String> list) {
		list.addAll(fields);
		for (ExportWriterFormat entry : next) {
			entry.listFields(list);
		}
		return list;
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

    public Boolean getSplitSubEntries() {
        return splitSubEntries;
    }

    public void setSplitSubEntries(Boolean splitSubEntries) {
        this.splitSubEntries = splitSubEntries;
    }

    public Boolean getForUpdateMultiLangFields() {
        return forUpdateMultiLangFields;
    }

    public void setForUpdateMultiLangFields(Boolean forUpdateMultiLangFields) {
        this.forUpdateMultiLangFields = forUpdateMultiLangFields;
    }

    /**
     * Returns the field's own list and there is no setter, so callers add tips by changing the
     * returned list.
     */
    public List<String> getCustomTemplateA2Tips() {
        return customTemplateA2Tips;
    }
}

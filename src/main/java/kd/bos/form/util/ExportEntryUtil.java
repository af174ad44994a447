/*
 * Turns raw entry-grid cell values into the text written to an export file, choosing a formatter
 * by the model property type of each column. getExportValue is the entry point: it drops
 * attachment, picture and non-exportable fields and sends masked columns to the privacy centre
 * service. Every other value goes to a dedicated formatter for booleans, admin divisions,
 * basedata, flex, decimals, combos, times, date-times or custom range controls. Amount and
 * quantity values are rounded with precision maps taken from fmtinfo, found through the row cells,
 * the row entity or the number of a basedata object. The helpers share only a static logger, and
 * each reads the row entity at realIndex of entrydata.
 */
package kd.bos.form.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextBasedataEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

/**
 * Stateless static helpers; every method receives the view, grid, row data and format maps it
 * needs as arguments.
 */
public class ExportEntryUtil
{

    /**
     * Written to only when the privacy service fails to mask a value.
     */
    private static Log log = LogFactory.getLog(ExportEntryUtil.class);

    /**
     * 获取导出的值
     *
     * @param view 表单视图
     * @param grid 实体列表
     * @param entrydata 实体行数据
     * @param fmtinfo 数量/金额格式化信息
     * @param realIndex 当前实体数据索引
     * @param row 当前实体单元格数据
     * @param fieldname 字段名
     * @param val 字段值
     * @return 格式化后的值
     * @deprecated 建议使用{@link ExportEntryUtil#getExportValue(IFormView, EntryGrid, EntryData, Map, Map, int, List, String, Object, Set, Map)}
     */
    @Deprecated
    public static Object getExportValue(IFormView view, EntryGrid grid,
                                        EntryData entrydata, Map<String, Integer> dataindex,
                                        Map<String, Object> fmtinfo, int realIndex, List<Object> row,
                                        String fieldname, Object val)
    {
        // Passes an empty desensitize set, so no column takes the masked-list path.
        return getExportValue(view, grid, entrydata, dataindex, fmtinfo, realIndex, row, fieldname, val, new HashSet<>());
    }

    /**
     * 获取导出的值
     *
     * @param view 表单视图
     * @param grid 实体列表
     * @param entrydata 实体行数据
     * @param fmtinfo 数量/金额格式化信息
     * @param realIndex 当前实体数据索引
     * @param row 当前实体单元格数据
     * @param fieldname 字段名
     * @param val 字段值
     * @param desensitizeFields 脱敏的实体列字段
     * @return 格式化后的值
     */
    public static Object getExportValue(IFormView view, EntryGrid grid,
                                        EntryData entrydata, Map<String, Integer> dataindex,
                                        Map<String, Object> fmtinfo, int realIndex, List<Object> row,
                                        String fieldname, Object val, Set<String> desensitizeFields)
    {
        // Passes an empty but non-null form map, so the desensitize-set test still runs while no
        // field counts as form-masked.
        return getExportValue(view, grid, entrydata, dataindex, fmtinfo, realIndex, row, fieldname, val, desensitizeFields, new HashMap<>());
    }

    /**
     * 获取导出的值
     *
     * @param view 表单视图
     * @param grid 实体列表
     * @param entrydata 实体行数据
     * @param fmtinfo 数量/金额格式化信息
     * @param realIndex 当前实体数据索引
     * @param row 当前实体单元格数据
     * @param fieldname 字段名
     * @param val 字段值
     * @param desensitizeFields 脱敏的实体列字段
     * @param formDesensitizeFields 表单脱敏字段
     * @return 格式化后的值
     */
    public static Object getExportValue(IFormView view, EntryGrid grid,
            EntryData entrydata, Map<String, Integer> dataindex,
            Map<String, Object> fmtinfo, int realIndex, List<Object> row,
            String fieldname, Object val, Set<String> desensitizeFields,
            Map<String, String> formDesensitizeFields)
    {
        // A null property means the column is not a model field, for example a custom control;
        // such columns reach the range-control handling at the end.
        IDataEntityProperty prop = view.getModel().getProperty(fieldname);
        // 附件字段/图片字段不参与导出
        if(prop instanceof AttachmentProp || prop instanceof PictureProp
            || (prop instanceof IFieldHandle && !((IFieldHandle) prop).isExportable()))
        {
            // Returning null leaves the exported cell empty.
            return null;
        }
        // Each flag stays false when its own collection is null.
        boolean isDesensitizeField = desensitizeFields != null && desensitizeFields.contains(fieldname); // 实体脱敏
        // A form-level field counts as masked here only when its map entry equals "DESENSITIZE".
        boolean isFormDesensitizeField = formDesensitizeFields != null && formDesensitizeFields.containsKey(fieldname)
                && StringUtils.equals(formDesensitizeFields.get(fieldname), "DESENSITIZE"); // 表单脱敏

        // A null cell exports as empty before any formatter runs, so the formatters below can call
        // val.getClass() without a null check.
        if (null == val)
        {
            return null;
        }

        // 数据在列表中脱敏的导出处理 脱敏值
        if (isDesensitizeField){
            // Masked list columns take their own path and never reach the type dispatch below.
            return getDesensitizeValue(grid, val, prop, isDesensitizeField, isFormDesensitizeField, realIndex, entrydata);
        }
        // Recomputed without the value test: any key present in the form map now counts, so those
        // fields read their value from the row entity.
        isFormDesensitizeField = formDesensitizeFields != null && formDesensitizeFields.containsKey(fieldname);
        Object valTemp = val;
        // realIndex must index a row of entrydata; this lookup runs for every non-null cell that
        // is not masked in the list.
        DynamicObject dyn = entrydata.getDataEntitys()[realIndex];
        if (isFormDesensitizeField && dyn != null && prop != null)
        {
            // The entity's own value is preferred, falling back to the cell value when the entity
            // holds null. Only the decimal, combo, time, date-time and text branches use valTemp;
            // the others keep the cell value.
            valTemp = dyn.get(prop.getName()) == null ? val : dyn.get(prop.getName());
        }

        // The test order decides which formatter wins when a property matches several types, so a
        // subtype test must stay ahead of its base type.
        if (prop instanceof BooleanProp)
        {
            return getExportBooleanValue(val);
        }
        else if (prop instanceof AdminDivisionProp)
        {
            return getExportAdminDivisionlValue(val);
        }
        else if (prop instanceof MulBasedataProp)
        {
            // Single and multi basedata share one formatter; the kind of edit control on the grid
            // selects the format.
            return getDisplayNameFromBasedata(grid, prop, val, isDesensitizeField, isFormDesensitizeField, realIndex, entrydata);
        }
        else if (prop instanceof FlexProp)
        {
            return getExportFlexValue(val);
        }
        else if (prop instanceof BasedataProp)// 普通基础资料导出处理
        {
            return getDisplayNameFromBasedata(grid, prop, val, isDesensitizeField, isFormDesensitizeField, realIndex, entrydata);
        }
        else if (prop instanceof DecimalProp)
        {
            // Receives valTemp, so form-level decimal fields are formatted from the entity value.
            return getExportDecimalValue(entrydata, dataindex, fmtinfo, realIndex, row, prop, valTemp);
        }
        else if (prop instanceof ComboProp)
        {
            return getExportComboValue((ComboProp) prop, valTemp);
        }
        else if (val.getClass().isArray() && ((Object[]) val).length >= 2) {
            return ((Object[]) val)[1];
        }
        else if (prop instanceof TimeProp)// 时间字段的格式化
        {
            // The value must be an Integer count of seconds.
            return formatTimeStr((Integer) valTemp);
        }
        else if (prop instanceof DateTimeProp){
            if (valTemp instanceof java.util.Date) {
                // The row entity is passed so DateTimeProp.format can use the row's context;
                // values that are not Dates are returned unchanged.
                val = ((DateTimeProp) prop).format(dyn, (Date) valTemp);
            }
            return val;
        }
        else if (prop instanceof TextProp)
        {
            return valTemp;
        }
        else if (prop == null)
        {
            // 兼容自定义控件
            return getExportTimeOrDateRangeValue(view, fieldname, val);
        }
        return val;
    }

    // 行政区域字段的格式化
    private static Object getExportAdminDivisionlValue(Object val)
    {
        // Admin division cells are arrays whose first element is the division id.
        if (val.getClass().isArray() && ((Object[]) val).length >= 1) {
            String formatValue = null;
            String id = String.valueOf(((Object[]) val)[0]);
            // The full name comes from ORMUtil; when it is blank the method returns null rather
            // than the raw array.
            Object fullName = ORMUtil.getAdminDivisionFullName(id);
            if (StringUtils.isNotBlank(fullName)) {
                // Underscores become slashes, so a stored name A_B_C exports as A/B/C. Values that
                // are not arrays pass through unchanged.
                formatValue = fullName.toString().replace('_', '/');
            }
            return formatValue;
        }
        return val;
    }

    /**
     * Formats a column that is masked in the list. Combo, decimal, time, date-time and text values
     * are masked by the privacy service. Basedata and flex values go to the normal formatters,
     * with the masking flags passed on so the basedata display text is masked too.
     */
    private static Object getDesensitizeValue(EntryGrid grid, Object val, IDataEntityProperty prop, boolean isDesensitizeField,
                                              boolean isFormDesensitizeField, int realIndex, EntryData entrydata)
    {
        // Masked booleans export their raw value, not the yes or no text.
        if (prop instanceof BooleanProp && isDesensitizeField)
        {
            return val;
        }
        // Only single-select combos are masked; multi-select combos skip this step.
        if (prop instanceof ComboProp && !(prop instanceof MulComboProp))
        {
            // When the field is also form-masked, the combo value is left as it is.
            if (isDesensitizeField && !isFormDesensitizeField)
            {// 特殊处理
                val = getDesensitizeValue(grid, val, prop, realIndex, entrydata);
            }
        }
        // 多基础资料字段的格式化
        if (prop instanceof MulBasedataProp)
        {
            // Multi basedata is tested before single basedata, matching the order in
            // getExportValue.
            return getDisplayNameFromBasedata(grid, prop, val, isDesensitizeField, isFormDesensitizeField, realIndex, entrydata);
        }
        else if (prop instanceof FlexProp)
        {
            return getExportFlexValue(val);
        }
        else if (prop instanceof BasedataProp)// 普通基础资料导出处理
        {
            return getDisplayNameFromBasedata(grid, prop, val, isDesensitizeField, isFormDesensitizeField, realIndex, entrydata);
        }
        else if (prop instanceof DecimalProp && isDesensitizeField)
        {// 特殊处理 脱敏值
            // For a pair, only the first element is masked, and it is returned at once.
            if (val.getClass().isArray() && ((Object[]) val).length >= 2)
            {
                return getDesensitizeValue(grid, ((Object[]) val)[0], prop, realIndex, entrydata);
            }
            val = getDesensitizeValue(grid, val, prop, realIndex, entrydata);
        }

        // After combo masking, a remaining pair exports its second element.
        if (val.getClass().isArray() && ((Object[]) val).length >= 2) {
            return ((Object[]) val)[1];
        }
        else if (prop instanceof TimeProp && isDesensitizeField)
        {
            return getDesensitizeValue(grid, val, prop, realIndex, entrydata);
        }
        else if (prop instanceof DateTimeProp && isDesensitizeField)
        {
            return getDesensitizeValue(grid, val, prop, realIndex, entrydata);
        }
        else if (prop instanceof TextProp && isDesensitizeField)
        {
            return getDesensitizeValue(grid, val, prop, realIndex, entrydata);
        }
        else if (prop == null)
        {
            return val;
        }
        return val;
    }

    // 脱敏获取
    private static Object getDesensitizeValue(EntryGrid grid, Object val, IDataEntityProperty prop, int realIndex, EntryData entrydata)
    {
        // Masks one value for the EXPORT scene in the current language. It uses the property found
        // by name on the grid view's model and that model's whole data entity, not the row at
        // realIndex.
        try
        {
            IDataModel model = grid.getView().getModel();
            val = PrivacyCenterServiceHelper.getDesensitizeValue(model.getProperty(prop.getName()), Lang.get().toString(), "EXPORT",
                    model.getDataEntity(), val);
        }
        catch (Exception e)
        {
            log.error("脱敏失败：Exception ：" + e);
            // On any failure the cell exports as an empty string instead of the raw value.
            return "";
        }
        return val;
    }

    // 布尔字段的格式化
    private static Object getExportBooleanValue(Object val) {
        // Boolean.TRUE.equals makes false, null and non-Boolean values all export as the localized
        // no text.
        val = Boolean.TRUE.equals(val) ? ResManager.loadKDString("是", "ExportEntryConfigPlugin_3", "bos-export", new Object[0])
                : ResManager.loadKDString("否", "ExportEntryConfigPlugin_4", "bos-export", new Object[0]);
        return val;
    }

    /**
     * Bill parameter key read by getFlexPropGroups.
     */
    private static final String FLEX_PROP_GROUPS = "flexpropgroups";
    private static final String BOS_EXPORT = "bos-export";

    // 获取兼容自定义控件的值
    private static Object getExportTimeOrDateRangeValue(IFormView view, String fieldname, Object val)
    {
        String valStr;
        // The control is found by the same key as the column.
        Control c = view.getControl(fieldname);
        valStr = val.toString().trim();
        if (c instanceof TimeRangeEdit)
        {
            // A time range with neither end filled arrives as a lone comma and exports as null.
            if (valStr.equals(","))
                return null;
            // All whitespace is removed before splitting. For example, "3600, 7200" becomes
            // 01:00:00~02:00:00. "3600," splits to one part, because split drops trailing empties,
            // and gives 01:00:00~. ",7200" gives ~02:00:00.
            String[] strs = valStr.replaceAll("\\s*", "").split(",");
            // 起止时间可能只填了一端
            String startStr = strs[0];
            String endStr = strs.length > 1 ? strs[1] : "";
            // An empty end becomes -1, so the both-empty check below can tell when neither side
            // was given.
            int start = StringUtils.isEmpty(startStr) ? -1 : Integer.parseInt(startStr.trim());
            int end = StringUtils.isEmpty(endStr) ? -1 : Integer.parseInt(endStr.trim());
            if (start < 0 && end < 0)
            {
                return val = null;
            }
            else
            {
                val = StringUtils.isEmpty(startStr) ? "" : formatTimeStr(start);
                val += "~" + (StringUtils.isEmpty(endStr) ? "" : formatTimeStr(end));
                return val;
            }
        }
        else if (c instanceof DateRangeEdit)
        {
            // Date ranges keep their text; the comma becomes " ~", so "start,end" exports as
            // "start ~end".
            if (valStr.equals(","))
                return null;
            val = valStr.replace(",", " ~");
            return val;
        }
        else
            return val;
    }

    // 数值字段处理
    private static Object getExportDecimalValue(EntryData entrydata, Map<String, Integer> dataindex,
                                                Map<String, Object> fmtinfo, int realIndex, List<Object> row, IDataEntityProperty prop,
                                                Object val) {// 金额/数量字段的格式化
        // Amount pairs carry the raw number first; rounding then follows the currency format.
        if (prop instanceof AmountProp)
        {
            if (val.getClass().isArray() && ((Object[]) val).length >= 2) {
                val = ((Object[]) val)[0];
            }
            val = formatAmount(prop, row, dataindex, fmtinfo, entrydata.getDataEntitys()[realIndex], val);
        }
        else if (prop instanceof QtyProp)
        {
            if (val.getClass().isArray() && ((Object[]) val).length >= 2) {
                val = ((Object[]) val)[0];
            }
            // Quantities need a "cprop" column whose cell is a map; its "fmtinfo" entry holds the
            // material-specific unit formats.
            Integer cppropIndex = dataindex.get("cprop");
            Map<String, Object> cpprop = (Map<String, Object>) row.get(cppropIndex);
            Map<String, Object> materialFmtinfo = (Map<String, Object>) cpprop.get("fmtinfo");
            val = formatQty(prop, row, dataindex, materialFmtinfo, fmtinfo, entrydata.getDataEntitys()[realIndex], val);
        }
        else
        {
            // Plain decimals: blank becomes "0", then the value is rounded half-up to the property
            // scale and printed without an exponent. With scale 2, "1.005" gives "1.01" and "1E+3"
            // gives "1000.00".
            if ("".equals(val.toString().trim()))
                val = "0";
            if (val != null)
            {
                BigDecimal result = new BigDecimal(val.toString()).setScale(
                        ((DecimalProp) prop).getScale(), BigDecimal.ROUND_HALF_UP);
                // 将decimal显示成小数方式
                val = result.toPlainString();
            }
        }
        // Empty results become null, as does a zero when the property hides zeros. Commas are
        // stripped before parsing, so "0.00" with zero display off exports as null.
        if (val == null ||StringUtils.isEmpty(val.toString()) || (!(((DecimalProp) prop).isZeroShow()) && BigDecimal.ZERO
                .compareTo(new BigDecimal(val.toString().replace(",", ""))) == 0))
            val = null;
        return val;
    }

    // 下拉列表的格式化
    private static Object getExportComboValue(ComboProp prop, Object val) {
        // Stored combo values are comma-separated. Each item whose value appears contributes its
        // name, and names are joined with spaces in item order. "B,A" with items A then B exports
        // as "nameA nameB".
        List<String> values = Arrays.asList(val.toString().split(","));
        List<ValueMapItem> items = prop.getComboItems();
        // Values that match no item are dropped; with no items at all, the raw value is returned.
        if (items != null && !items.isEmpty())
        {
            List<String> vals = new ArrayList<String>();
            for (final ValueMapItem item: items)
            {
                if (values.contains(item.getValue()))
                {
                    // An item with a null name still adds an empty entry to the join.
                    vals.add((null == item.getName()?"":item.getName().toString()));
                }
            }
            val = String.join(" ", vals);
            return val;
        }
        return val;
    }

    // 辅助属性字段的格式化
    private static Object getExportFlexValue(Object val) {
        List<String> valStrs = new ArrayList<String>();
        // Flex cells are lists of maps; only non-empty "alias" entries are kept, joined with
        // semicolons.
        List<Map<String, String>> valList = (List<Map<String, String>>) val;
        for (Map<String, String> obj : valList)
        {
            String alias = obj.get("alias");
            if (!StringUtils.isEmpty(alias))
            {
                valStrs.add(alias);
            }
        }
        val = String.join(";", valStrs);
        return val;
    }

    // 基础资料字段/多基础资料字段的格式化
    private static Object getDisplayNameFromBasedata(EntryGrid grid, IDataEntityProperty prop, Object val,
            boolean isDesensitizeField, boolean isFormDesensitizeField, int realIndex, EntryData entrydata)
    {
        // The one-element array is an out-parameter, because the recursive walk over containers
        // returns nothing. When no control matches, the original value is returned.
        Object[] result = {val};
        // Every control in the grid is scanned, so if several controls bind the same field, the
        // last match wins.
        replaceValAtBasedataProp(grid, grid.getItems(), prop, val, result, isDesensitizeField, isFormDesensitizeField, realIndex, entrydata);
        val = result[0];
        return val;
    }

    // 对基础资料/多基础资料进行值的替换
    private static void replaceValAtBasedataProp(EntryGrid grid, List<Control> items, IDataEntityProperty prop, Object valObj, Object[] result,
            boolean isDesensitizeField, boolean isFormDesensitizeField, int realIndex, EntryData entrydata)
    {// 创建一个Pattern实例
        // The literal words number and name in the display format are placeholders. With format
        // "number-name" and cell ["001","Steel"], the result is "001-Steel". Number is replaced
        // first, then name.
        Pattern replaceNumber = Pattern.compile("number");
        Pattern replaceName = Pattern.compile("name");
        for (Control item : items)
        {
            // Containers are searched recursively, and the container itself is then tested against
            // the branches below.
            if (item instanceof Container)
            {
                replaceValAtBasedataProp(grid, ((Container) item).getItems(), prop, valObj, result, isDesensitizeField, isFormDesensitizeField,
                        realIndex, entrydata);
            }
            // Text basedata editors are matched first and left alone, so their cell value is kept.
            if (item instanceof TextBasedataEdit)
            {
                // 文本基础资料不做替换
            }
            // 为多基础资料时替换
            else if (item instanceof MulBasedataEdit && prop.getName().equals(((BasedataEdit) item).getFieldKey()))
            {
                // 读取displayformat，如果没有配，就显示名称
                String displayProp = ((BasedataEdit) item).getDisplayProp();
                if (displayProp != null && !"".equals(displayProp))
                {// 用分号隔开
                    // Multi basedata cells are lists of number and name pairs. Entries that are
                    // not pairs are skipped, the rest are joined with semicolons, and masking
                    // flags are not applied here. A non-list value leaves the result unchanged.
                    if (valObj instanceof List)
                    {
                        List<String> valStrs = new ArrayList<>();
                        for (Object val : ((List<Object>) valObj))
                        {
                            if (val instanceof Object[] && val.getClass().isArray() && ((Object[]) val).length >= 2)
                            {
                                // 对创建的实例指定输入的字符串，调用字符串的 matcher(String str){} 方法来获取 Matcher 对象。
                                String resultTmp = displayProp;
                                // 对特殊字符进行转译
                                String replaceNumberReplacement = Matcher.quoteReplacement(((Object[]) val)[0].toString());
                                resultTmp = replaceNumber.matcher(resultTmp).replaceAll(replaceNumberReplacement);
                                String replaceNameReplacement = Matcher.quoteReplacement(((Object[]) val)[1].toString());
                                resultTmp = replaceName.matcher(resultTmp).replaceAll(replaceNameReplacement);
                                valStrs.add(resultTmp);
                            }
                        }
                        result[0] = String.join(";", valStrs);
                    }
                }
                else if (valObj instanceof List)
                {
                    // Without a display format, the names (each pair's second element) are exported,
                    // joined with semicolons.
                    result[0] = ((List<Object>) valObj).stream().filter(v -> v instanceof Object[] && ((Object[]) v).length >= 2)
                            .map(v -> String.valueOf(((Object[]) v)[1])).collect(Collectors.joining(";"));
                }
                else if (prop.getName().equals(((BasedataEdit) item).getFieldKey()))
                {
                    // Without a display format, the second element of the cell array is exported.
                    result[0] = ((Object[]) valObj)[1];
                }
            }// for普通基础资料
            else if (item instanceof BasedataEdit && prop.getName().equals(((BasedataEdit) item).getFieldKey()))
            {
                // 读取displayformat
                String displayProp = ((BasedataEdit) item).getDisplayProp();
                if (displayProp != null && !"".equals(displayProp))
                {
                    // A single basedata cell must be a pair; any other shape leaves the result
                    // unchanged.
                    if (valObj instanceof Object[] && valObj.getClass().isArray() && ((Object[]) valObj).length >= 2)
                    {
                        // 对创建的实例指定输入的字符串，调用字符串的 matcher(String str){} 方法来获取 Matcher 对象。
                        String resultTmp = displayProp;
                        // 对特殊字符进行转译
                        String replaceNumberReplacement = Matcher.quoteReplacement(((Object[]) valObj)[0].toString());
                        resultTmp = replaceNumber.matcher(resultTmp).replaceAll(replaceNumberReplacement);
                        String replaceNameReplacement = Matcher.quoteReplacement(((Object[]) valObj)[1].toString());
                        resultTmp = replaceName.matcher(resultTmp).replaceAll(replaceNameReplacement);
                        // When exactly one masking flag is set, the text built above is replaced
                        // by one rebuilt from the row entity.
                        if ((isDesensitizeField && !isFormDesensitizeField) || (!isDesensitizeField && isFormDesensitizeField))
                        {
                            // 脱敏值
                            resultTmp = processBasedataDisplayValue(displayProp, isDesensitizeField, isFormDesensitizeField,
                                    grid, prop, realIndex, entrydata);
                        }
                        result[0] = resultTmp;
                    }
                }
                else
                {
                    result[0] = ((Object[]) valObj)[1];
                }
            }
        }
    }

    /**
     * Rebuilds the display text from the basedata object in the row entity, masking its name and
     * number when the field is list-masked. Name is substituted before number, the reverse of the
     * caller's order. Returns "" when the row has no basedata object.
     */
    private static String processBasedataDisplayValue(String displayProp, boolean isDesensitizeField, boolean isFormDesensitizeField,
            EntryGrid grid, IDataEntityProperty prop, int realIndex, EntryData entrydata)
    {
        String resultTmp;// 创建一个Pattern实例
        Pattern replaceNumber = Pattern.compile("number");
        Pattern replaceName = Pattern.compile("name");
        // 脱敏值
        if ((isDesensitizeField && !isFormDesensitizeField) || (!isDesensitizeField && isFormDesensitizeField))
        {
            // 读取displayformat
            resultTmp = displayProp;
            // prop must be a BasedataProp whose complex type is a BasedataEntityType.
            BasedataEntityType basedataEntityType = (BasedataEntityType) (((BasedataProp) prop).getComplexType());
            String propName = basedataEntityType.getNameProperty();
            String propNumber = basedataEntityType.getNumberProperty();
            // subprop is the name property. When it is an IFieldHandle, its display value fills
            // the name placeholder; the number is read by its own property name.
            IDataEntityProperty subprop =  basedataEntityType.getProperties().get(propName);

            DynamicObject obj = (DynamicObject) prop.getValue(entrydata.getDataEntitys()[realIndex]);
            if (obj == null)
            {
                return "";
            }
            // 获取属性值，IFieldHandle的话取其显示值
            Object writeNameValue = subprop instanceof IFieldHandle ? ((IFieldHandle) subprop).getBasePropDisplayValue(obj) : obj.get(propName);
            Object writeNumberValue = obj.get(propNumber);
            if (isDesensitizeField && StringUtils.isNotBlank(writeNameValue))
            {
                // A masking failure yields "", which then replaces the placeholder.
                writeNameValue = (String) getDesensitizeValue(grid, writeNameValue, prop, realIndex, entrydata);
            }
            if (isDesensitizeField && StringUtils.isNotBlank(writeNumberValue))
            {
                writeNumberValue = (String) getDesensitizeValue(grid, writeNumberValue, prop, realIndex, entrydata);
            }
            // 对特殊字符进行转译
            String replaceNameReplacement = Matcher.quoteReplacement(writeNameValue.toString());
            resultTmp = replaceName.matcher(resultTmp).replaceAll(replaceNameReplacement);
            String replaceNumberReplacement = Matcher.quoteReplacement(writeNumberValue.toString());
            resultTmp = replaceNumber.matcher(resultTmp).replaceAll(replaceNumberReplacement);
            return resultTmp;
        }
        else{
            // With neither flag set, or with both, the display format is returned as it stands.
            resultTmp = displayProp;
            return resultTmp;
        }
    }

    // 导出单据格式化
    @SuppressWarnings("unchecked")
    public static String formatAmount(IDataEntityProperty prop, List<Object> row, Map<String, Integer> dataindex,
                                      Map<String, Object> fmtinfo, DynamicObject dyn, Object val)
    {
        // The control property names the currency field. The format is looked up in this order:
        // colfmt by that key, then currencyfmt by the currency value, taken from the row cell or
        // from the entity's basedata number. Next comes getControlFmt, and finally
        // colfmt["_MainCurrency_"].
        String ctrlKey = ((DecimalProp) prop).getControlPropName();
        Map<String, Object> colfmt = (Map<String, Object>) fmtinfo.get("colfmt");
        Map<String, Object> fmt = (Map<String, Object>) colfmt.get(ctrlKey);// 获取金额字段对应币别的格式化信息
        if (fmt == null) {// 若币别字段未在列格式集合中，先从单元格中取，未出现在单元格集合中
            // 则取实体的值。仍取不到则取主币别
            Integer index = dataindex.get(ctrlKey);
            Object ctrlVal = null;
            if (index == null)
            {
                if (((DynamicObjectType) dyn.getDataEntityType()).getProperty(ctrlKey) != null) {
                    DynamicObject ctrl = (DynamicObject) dyn.get(ctrlKey);
                    if (ctrl != null) {
                        ctrlVal = ctrl.get(((BasedataEntityType) ctrl.getDataEntityType()).getNumberProperty());
                    }
                }
            }
            else
            {
                ctrlVal = row.get(index);
                // A currency cell held as a pair is looked up by its first element.
                if (ctrlVal != null && ctrlVal.getClass().isArray() && ((Object[]) ctrlVal).length >= 2)
                    ctrlVal = ((Object[]) ctrlVal)[0];
            }
            if (ctrlVal != null) {
                Map<String, Object> currencyfmt = (Map<String, Object>) fmtinfo.get("currencyfmt");
                fmt = (Map<String, Object>) currencyfmt.get(ctrlVal);// 由币别字段值获取格式
                if (fmt == null) {// 取不到则从dyn中取
                    fmt = getControlFmt(prop, dyn, ctrlKey, fmt, currencyfmt);
                }
            }
        }
        if (fmt == null)
        {// 若还是取不到则取主币别
            fmt = (Map<String, Object>) colfmt.get("_MainCurrency_");
        }
        if (fmt != null && val != null && StringUtils.isNotEmpty(val.toString()))
        {// 金额位数格式化
            // The precision key is "pp" for price properties and "ap" otherwise. With ap = 2,
            // "12.345" becomes "12.35".
            val = new BigDecimal(val.toString()) .setScale((int) fmt.get(prop instanceof PriceProp ? "pp" : "ap"),
                    BigDecimal.ROUND_HALF_UP).toPlainString();
        }
        // With no format or an empty value, val is returned unrounded.
        return (String) val;
    }

    @SuppressWarnings("unchecked")
    public static Object formatQty(IDataEntityProperty prop, List<Object> row, Map<String, Integer> dataindex,
                                   Map<String, Object> materialFmtinfo, Map<String, Object> fmtinfo, DynamicObject dyn, Object val) {
        // The control property names the unit field. Material unit formats are tried first, then
        // the same chain as for amounts, but using unitfmt and with no main-currency fallback.
        String ctrlKey = ((DecimalProp) prop).getControlPropName();
        // 先从物料的格式化信息中取单位格式
        Map<String, Object> fmt = null;
        if (materialFmtinfo != null && !materialFmtinfo.isEmpty()) {
            Map<String, Object> unitfmt = (Map<String, Object>) materialFmtinfo.get("unitfmt");
            if (unitfmt != null) {
                fmt = (Map<String, Object>) unitfmt.get(ctrlKey);
            }
        }
        // 没找到就按原逻辑处理
        if (fmt == null) {
            Map<String, Object> colfmt = (Map<String, Object>) fmtinfo.get("colfmt");
            fmt = (Map<String, Object>) colfmt.get(ctrlKey);// 获取数量字段对应单位的格式化信息
            if (fmt == null) {// 若单位字段未在列格式集合中，先从单元格中取，未出现在单元格集合中
                // 则取实体的值
                Integer index = dataindex.get(ctrlKey);
                Object ctrlVal = null;
                if (index == null)
                {
                    if (((DynamicObjectType) dyn.getDataEntityType()).getProperty(ctrlKey) != null) {
                        DynamicObject ctrl = (DynamicObject) dyn.get(ctrlKey);
                        if (ctrl != null) {
                            // Units that are referenced documents are read by their "number"
                            // property.
                            if (ctrl.getDataEntityType() instanceof RefEntityType) {// 兼容引用单据类型
                                ctrlVal = ctrl.get("number");
                            } else {
                                ctrlVal = ctrl.get(((BasedataEntityType) ctrl.getDataEntityType()).getNumberProperty());
                            }
                        }
                    }
                }
                else
                {
                    ctrlVal = row.get(index);
                    if (ctrlVal != null && ctrlVal.getClass().isArray() && ((Object[]) ctrlVal).length >= 2)
                        ctrlVal = ((Object[]) ctrlVal)[0];
                }
                if (ctrlVal != null) {
                    Map<String, Object> unitfmt = (Map<String, Object>) fmtinfo.get("unitfmt");
                    fmt = (Map<String, Object>) unitfmt.get(ctrlVal);// 由单位字段值获取格式
                    if (fmt == null) {// 取不到则从dyn中取
                        fmt = getControlFmt(prop, dyn, ctrlKey, fmt, unitfmt);
                    }
                }
            }
        }
        if (fmt != null && val != null && StringUtils.isNotEmpty(val.toString()))
        {// 数量/辅助单位数量位数格式化
            // Precision key "ps" applies to QtyProp and "pa" otherwise; getExportDecimalValue
            // always passes a QtyProp. When no format is found, the value is returned unrounded.
            val = new BigDecimal(val.toString()).setScale((int) fmt.get(prop instanceof QtyProp ? "ps" : "pa"),
                    BigDecimal.ROUND_HALF_UP).toPlainString();
        }
        return val;
    }

    /**
     * Resolves ctrlKey on the row entity as a basedata property and looks up its number value in
     * ctrlfmt. The incoming fmt, null at both call sites, is returned when the property or its
     * value is missing.
     */
    private static Map<String, Object> getControlFmt(IDataEntityProperty prop, DynamicObject dyn, String ctrlKey,
                                                     Map<String, Object> fmt, Map<String, Object> ctrlfmt) {
        BasedataProp baseDatatProp = (BasedataProp) ((DynamicObjectType) dyn.getDataEntityType()).getProperty(ctrlKey);
        if (baseDatatProp != null) {
            String numberProp = ((BasedataEntityType) baseDatatProp.getComplexType()).getNumberProperty();
            DynamicObject obj = (DynamicObject) baseDatatProp.getValue(dyn);
            if (obj != null)
            {
                Object numberVal = obj.get(numberProp);
                fmt = (Map<String, Object>) ctrlfmt.get(numberVal);
            }
        }
        return fmt;
    }

    // 将按秒存储的时间值格式化为 HH:mm:ss
    public static String formatTimeStr(Integer timeObj)
    {
        // Null and negative values yield null.
        if (timeObj == null || timeObj < 0)
        {
            return null;
        }
        int time = timeObj;
        // For example, 3725 seconds gives 5 seconds and 62 minutes, so 2 minutes and 1 hour:
        // "01:02:05". Hours wrap at 24, so 90000 seconds gives "01:00:00".
        int second = time % 60;
        time /= 60;
        int minute = time % 60;
        time /= 60;
        int hour = time % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Returns 16 when the form has no bill parameter. A configured value is used only within 1 to
     * 50, so 0 or 60 also give 16 and 20 gives 20.
     */
    public static int getFlexPropGroups(String formId)
    {
        int groups = 16;
        DynamicObject billParameter = ParameterReader.getBillParameter(formId);
        if (null != billParameter)
        {
            groups = billParameter.getInt(FLEX_PROP_GROUPS);
            if (groups < 1 || groups > 50)
            {
                return 16;
            }
        }
        return groups;
    }

}

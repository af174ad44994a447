/*
 * Builds the list-export decisions for bill and list views: whether the user is exporting
 * everything, what confirmation text to show, which caption names the form, and which plugin-added
 * grid columns to export. Every public method except getShowEntityName branches on
 * svcImpDeprecatedEnable, read once per instance from a custom system parameter. When it is off,
 * the methods fall back to simple checks, or to no action for setColumns. The enabled branches
 * call ExportListUtil for counts and limits, and those read cached counts from the page cache
 * before querying the list.
 */
package kd.bos.acl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.param.CustomParam;
import kd.bos.export.util.ExportListUtil;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.login.util.SystemParamsUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.ScriptDeprecated;

@ScriptDeprecated
@Deprecated
public class ImpExpAclUtil {

    /**
     * Boolean.parseBoolean yields false for null or any text other than "true" in any letter case,
     * so the enabled branches run only when the parameter is set to true.
     */
    private boolean svcImpDeprecatedEnable = Boolean.parseBoolean(SystemParamsUtils.getCustomParam("SVC_IMP_DEPRECATED_ENABLE"));
    private static final String BOS_EXPORT = "bos-export";

    /**
     *  判断是否为导出全部
     * @return true:是导出全部
     */
    @ScriptDeprecated
    @Deprecated
    public boolean checkIsExportAll(BillList billList, String entityNumber, IPageCache pageCache, Object[] selectIdsArr, List<Object> listPkIds) {
        // With the flag on, only a grid in select-all state can count as exporting all, and the
        // selected row count must reach the smaller of the list's bill count and its maximum query
        // limit.
        if(svcImpDeprecatedEnable) {
            AbstractGrid.GridState state = billList.getEntryState();
            boolean isSelectAll = state.isSelectAllRows();
            if (!isSelectAll) {
                return false;
            }
            billList.getEntryState().setSelectAllRows(true);
            //已选择的列表记录数
            int selectRowSize = billList.getSelectedRows().size();

            //列表查询最大值
            int sysParamListMaxLimit = ExportListUtil.getSysParamListMaxLimit(entityNumber);
            //当前表单数据记录数
            int billDataCount = ExportListUtil.getBillDataCount(billList, pageCache,entityNumber);

            // Example: with 250 bills and a limit of 100000, the result is true only when at least
            // 250 rows are selected; with 200000 bills, 100000 selected rows are enough.
            if (billDataCount < sysParamListMaxLimit) {
                return selectRowSize >= billDataCount;
            }
            return selectRowSize >= sysParamListMaxLimit;
        }else{
            //listPkIds:所有的查询数，selectIdsArr：已选择的数
            if(listPkIds.size()==selectIdsArr.length){
                // With the flag off, equal counts of queried and selected ids mean everything is
                // selected; otherwise the grid's select-all flag decides.
                return true;
            }
            // This reads the same grid state the enabled branch checks first.
            return billList.getEntryState().isSelectAllRows();
        }
    }

    /**
     * 获取导出确认的消息内容
     */
    @ScriptDeprecated
    @Deprecated
    public String getExportConfirmMsg(IFormView view, BillList billList,String entityId, boolean isChanged) {
        // A view that is neither a bill nor a list keeps billNum 0, the default "单据" name and a
        // null entity type, which gives the "张" unit.
        if(svcImpDeprecatedEnable) {
            int billNum = 0;
            String displayName = ResManager.loadKDString("单据", "ExportList_6", BOS_EXPORT);
            Object dataEntityType = null;
            // A bill view always counts as one bill, and unsaved changes return the
            // unsaved-changes prompt before any count text is built.
            if (view instanceof IBillView) {
                IBillView billView = (IBillView) view;
                dataEntityType = billView.getModel().getDataEntityType();
                displayName = getShowEntityName(view);
                billNum = 1;
                // 单据修改后未保存时，返回单独的确认提示
                if (isChanged) {
                    return String.format(ResManager.loadKDString("当前%s修改后未保存，确定是否导出？", "ExportList_7", BOS_EXPORT), displayName);
                }
            } else if (view instanceof IListView) {
                IListView listview = (IListView) view;
                dataEntityType = listview.getListModel().getDataEntityType();
                displayName = getShowEntityName(view);
                billNum = ExportListUtil.getBillDataCount(billList, view.getPageCache(),entityId);

                // 列表导出数据限制
                // 优先读取自定义参数设置，设置了按自定义参数，否则按默认控制。
                Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
                String maxExportDataSize = customParameterFromCache.get("EXPORT_MAX_EXPORT_DATA_SIZE");
                // A missing or non-numeric EXPORT_MAX_EXPORT_DATA_SIZE falls back by license mode:
                // 1000000 rows for modes 2 and 4, 10000000 for all others.
                if (!StringUtils.isNumeric(maxExportDataSize)) {
                    // 导出列表默认行数设置，按许可模式区分
                    int modeType = LicenseServiceHelper.getModeType();
                    if (modeType == 2 || modeType == 4) {
                        maxExportDataSize = String.valueOf(1000000);
                    } else {
                        maxExportDataSize = String.valueOf(10000000);
                    }
                }

                int maxExportDataSizeInt = Integer.parseInt(maxExportDataSize);
                int billDataLineCount = ExportListUtil.getBillDataLineCount(billList, view.getPageCache(),entityId);
                // Too many lines returns a warning naming the limit and the current line count
                // instead of the normal count prompt. Example: a limit of 1000000 with 1200000
                // lines gives the warning.
                if (billDataLineCount > maxExportDataSizeInt) {
                    return String.format(ResManager.loadKDString("公共设置->参数配置->系统参数->自定义参数中EXPORT_MAX_EXPORT_DATA_SIZE限制导出行数为%1$s，" +
                                    "当前列表存在%2$s行数据，将无法全部导出，确定是否导出？",
                            "ExportList_13", BOS_EXPORT), maxExportDataSizeInt, billDataLineCount);
                }
            }
            // Basedata entities are counted with "条" and everything else with "张", so a list of 30
            // bills reads as "30张" followed by the form name.
            String unit;
            if (dataEntityType instanceof BasedataEntityType) {
                unit = ResManager.loadKDString("条", "ExportList_10", BOS_EXPORT);
            } else {
                unit = ResManager.loadKDString("张", "ExportList_11", BOS_EXPORT);
            }
            String message = ResManager.loadKDString("当前操作将导出%1$s%2$s%3$s，确定是否导出？", "ExportList_3", BOS_EXPORT);
            return String.format(message, billNum, unit, displayName);
        }else{
            if (isChanged && view instanceof IBillView) {
                String displayName = getShowEntityName(view);
                // 单据修改后未保存时，返回单独的确认提示
                return String.format(ResManager.loadKDString("当前%s修改后未保存，确定是否导出？", "ExportList_7", BOS_EXPORT), displayName);
            }
            return ResManager.loadKDString("确定是否导出？", "ExportList_20", BOS_EXPORT);
        }
    }

    /**
     * 获取单据或列表界面名称
     */
    @Deprecated
    public String getShowEntityName(IFormView view) {
        // A blank runtime caption falls back to the localized caption in the form configuration.
        String caption = view.getFormShowParameter().getCaption();
        // 标题为空时取表单配置中的标题
        return StringUtils.isBlank(caption) ? view.getFormShowParameter().getFormConfig().getCaption().getLocaleValue() : caption;
    }

    /**
     * 将插件增加的列加入导出列集合
     */
    @Deprecated
    public void setColumns(BillList billList, Container gridView, String listGridViewKey) {
        // Changes the grid's column list only when the flag is on; otherwise the grid items stay
        // as they are.
        if(!svcImpDeprecatedEnable){
            return;
        }
        List<Control> items = gridView.getItems();
        Map<String,Control> pluginItems = new LinkedHashMap<>();
        BeforeCreateListColumnsArgs createColumns = billList.getBeforeCreateListColumnsArgs();
        if(createColumns!=null){
            for (IListColumn col : createColumns.getListColumns()) {
                if(col==null|| StringUtils.isEmpty(col.getListFieldKey())){
                    continue;
                }
                // Keeps only plugin columns that have a field key and that either have no parent
                // or sit directly under the given grid view key, compared without letter case. The
                // LinkedHashMap keeps their order, and a repeated key keeps the last column.
                if (col.getParent() == null|| col.getParent().getKey().equalsIgnoreCase(listGridViewKey)) {
                    Control c =(Control)col;
                    pluginItems.put(c.getKey(), c);
                }
            }
            // Drops plugin columns whose keys already exist among the grid items, so none is added
            // twice.
            for (Control c : items) {
                pluginItems.remove(c.getKey());
            }
            // Appends the remaining plugin columns to the grid's own item list in place, after the
            // existing columns.
            items.addAll(pluginItems.values());
        }
    }
}

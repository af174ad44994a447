/*
 * Builds a tree of cloud, app and object nodes beside the bos_exportlog list and turns the clicked
 * node into a filter on the sourceobj field, with app isolation applied to both the tree and the
 * rows. When the list is opened from the log menu, it adds two toolbar actions: deletefile removes
 * only the stored files of the selected logs, and deletedata removes the log records together with
 * their files. Each action checks a switch and the delete permission, accepts 1 to 1000 selected
 * rows, then asks for confirmation. confirmCallBack uses the callback id to send a Yes answer to
 * the matching delete path, which reloads the selected logs by primary key before acting.
 */
package kd.bos.log.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.TreeListBizAppsPlugin;
import kd.bos.form.util.DeleteImpExtFileUtil;
import kd.bos.form.util.LogPath;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.svc.util.ImportLogDeleteFileUtil;
import kd.bos.svc.util.TreeNodeFilter;
import kd.bos.svc.util.TreeNodeLoadUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Attached at runtime by ExportLogListPlugin only in the log-menu case; most handlers still
 * re-check isFromLogMenu and return early otherwise.
 */
public class ExportLogDeleteFileTreeListPlugin extends TreeListBizAppsPlugin {
    private static final String BOS_EXPORT = "bos-export";
    private static final String IS_FROM_LOG_MENU = "isfromlogmenu";
    private static final String BT_DELETE_DATA = "deletedata";
    private static final String BT_DELETE_FILE = "deletefile";
    private static final String IS_DELETED = "isdeleted";
    private static final String FORM_ID = "bos_exportlog";
    private static final String BIZOBJECT = "sourceobj";
    /**
     * Permission item passed with FORM_ID to checkDeletePermission at click time and again when
     * the rows to delete are loaded.
     */
    private static final String DELETE_PERM_ITEM = "4715e1f1000000ac";

    private final static Log log = LogFactory.getLog(ExportLogDeleteFileTreeListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Hides the new, edit and standard delete buttons, so records can be removed only through
        // the deletefile and deletedata actions.
        this.getView().setVisible(Boolean.FALSE, new String[] {"btnnew", "btnedit","btndel"});
    }

    /**
     * 初始化树
     */
    public void initializeTree(EventObject e) {
        ITreeModel treeModel = this.getTreeModel();
        TreeNode root = treeModel.createRootNode();
        treeModel.setRoot(root);
        treeModel.setCurrentNodeId(root.getId());//高亮显示第一条记录
        root.setIsOpened(true);//树展开
        // refreshNode makes the same call for the root, so a refreshed root shows the same nodes
        // as the first load.
        root.setChildren(TreeNodeLoadUtil.queryFilteredNodes());
    }

    /**
     * 刷新Node
     *
     * @param args
     */
    @Override
    public void refreshNode(RefreshNodeEvent args) {
        TreeNode rootNode = this.getTreeModel().getRoot();
        String curNodeId = args.getNodeId().toString();

        // Only a refresh of the root is handled here; every other node falls through to the
        // parent's refresh.
        if(StringUtils.equals(rootNode.getId(),curNodeId)){
            args.setChildNodes(TreeNodeLoadUtil.queryFilteredNodes());

            // Searches to depth 20, and the node is expanded only when that lookup returns it.
            TreeNode parent = rootNode.getTreeNode(curNodeId,20);
            if(parent != null){
                this.getTreeListView().getTreeView().expand(curNodeId);
            }
        } else{
            super.refreshNode(args);
        }
    }


    /**
     * 过滤云下的应用节点
     *
     * @param cloudNodeId
     * @return
     */
    @Override
    protected List<TreeNode> getAppNodesBy(String cloudNodeId) {
        List<TreeNode> treeNodes = super.getAppNodesBy(cloudNodeId);
        // Keeps only application nodes from the parent's list, using the same ONLY_APP type as
        // setFilter, so the tree and the list rows are narrowed alike.
        return new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP)
                .filterAppTreeNode(treeNodes);
    }

    /**
     * 设置应用隔离的过滤条件
     *
     * @param e
     */
    public void setFilter(SetFilterEvent e) {
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP);
        // The path sourceobj.bizappid.id limits logs by the app of their source object; when the
        // filter is null, nothing is added.
        QFilter appFilter = treeNodeFilter.getAppFilter("sourceobj.bizappid.id");
        if (appFilter != null) {
            e.addCustomQFilter(appFilter);
        }
    }

    /**
     * 构造过滤条件
     *
     * @param evt
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        //获取用户点击的节点ID
        String nodeId = evt.getNodeId().toString();
        //获取节点实体
        TreeNode root = this.getTreeModel().getRoot();
        // An id not found within depth 20 gives null, and getFilter then returns null, so no node
        // filter is added.
        TreeNode node = root.getTreeNode(nodeId, 20);
        //构造节点过滤条件
        QFilter filter = getFilter(node);
        evt.addQFilter(filter);
        //取消系统自动构造
        evt.setCancel(true);
    }

    /**
     * 根据节点类型构造过滤条件
     * @param node
     * @return
     */
    private QFilter getFilter(TreeNode node) {
        if (node == null) {
            return null;
        }
        String nodeId = node.getId();
        // The top node lists all logs, so it adds no filter.
        if (isTopNode(nodeId)) {
            return null;
        }

        // The node's data tag picks the filter. Cloud and app nodes match logs whose sourceobj is
        // among the bill ids found under that node. Any other node is treated as an object node
        // and compared by id, e.g. object node X gives sourceobj = X.
        switch ((String) node.getData()) {
            case "cloud":
                return new QFilter(BIZOBJECT, "in", getBillIdInCloud(nodeId));
            case "app":
                return new QFilter(BIZOBJECT, "in", getBillIdInApp(nodeId));
            default:
                return new QFilter(BIZOBJECT, "=", nodeId);

        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Outside the log menu the parent's handling is skipped too, and the opened bill gets no
        // extra params.
        if (!ImportLogDeleteFileUtil.isFromLogMenu(this.getView().getFormShowParameter())) {
            return;
        }
        super.beforeShowBill(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // The opened bill receives this list's isfromlogmenu value and bos_exportlog as
        // ParentEntityId.
        e.getParameter().getCustomParams().put(IS_FROM_LOG_MENU, formShowParameter.getCustomParam(IS_FROM_LOG_MENU));
        e.getParameter().getCustomParams().put("ParentEntityId",FORM_ID);
    }

    @Override
    public void registerListener(EventObject e) {
        if (!ImportLogDeleteFileUtil.isFromLogMenu(this.getView().getFormShowParameter())) {
            return;
        }
        super.registerListener(e);
        // Listeners exist only in the log-menu case, so itemClick gets these keys only then.
        addItemClickListeners(new String[]{BT_DELETE_FILE, BT_DELETE_DATA});
    }

    public void itemClick(ItemClickEvent evt) {
        if (!ImportLogDeleteFileUtil.isFromLogMenu(this.getView().getFormShowParameter())) {
            return;
        }
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case BT_DELETE_FILE:
                this.toDeleteFile();
                break;
            case BT_DELETE_DATA:
                this.toDeleteFileAndData();
                break;
            default:
                break;
        }
    }

    /**
     * Nothing is deleted here; the deletion runs only after a Yes answer arrives in
     * confirmCallBack.
     */
    private void toDeleteFileAndData() {
        if(!ImportLogDeleteFileUtil.isCanDeleteFile()){
            return;
        }

        // 删除日志操作权限校验
        if (!ImportLogDeleteFileUtil.checkDeletePermission(this.getView().getFormShowParameter().getAppId(), FORM_ID, DELETE_PERM_ITEM)) {
            String msg = ImportLogDeleteFileUtil.getNoDeletePermissionMsg(FORM_ID);
            this.getView().showErrorNotification(msg);
            return;
        }

        BillList billList = this.getBillList();
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // A true result means a tip was already shown and the action stops before the confirm.
        if(validateSelectCount(selectedRows)){
            return;
        }

        String confirmMsg = String
                .format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？",
                        "ExportLogDeleteFileListPlugin_11", BOS_EXPORT), selectedRows.size());
        // The callback id BT_DELETE_DATA must match the case in confirmCallBack, or the answer is
        // never acted on.
        this.getView().showConfirm(String.format(confirmMsg, selectedRows.size()), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(BT_DELETE_DATA, this));

    }

    /**
     * 导出日志删除文件功能
     */
    private void toDeleteFile() {
        if(!ImportLogDeleteFileUtil.isCanDeleteFile()){
            return;
        }
        // 删除日志操作权限校验
        if (!ImportLogDeleteFileUtil.checkDeletePermission(this.getView().getFormShowParameter().getAppId(), FORM_ID, DELETE_PERM_ITEM)) {
            String msg = ImportLogDeleteFileUtil.getNoDeletePermissionMsg(FORM_ID);
            this.getView().showErrorNotification(msg);
            return;
        }
        BillList billList = this.getBillList();
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(validateSelectCount(selectedRows)){
            return;
        }

        // The %s is filled with the selected row count, e.g. 3 rows gives a message about 3
        // records.
        String confirmMsg = ResManager.loadKDString("删除选中的%s条记录中的文件后将无法恢复，确定要删除该记录吗？",
                "ExportLogDeleteFileListPlugin_7", BOS_EXPORT);
        // Callback id BT_DELETE_FILE routes the answer to confirmDeleteFile.
        this.getView().showConfirm(String.format(confirmMsg, selectedRows.size()), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(BT_DELETE_FILE, this));
    }

    /**
     * Returns true to stop the action when no rows are selected or more than 1000 are (1000
     * passes, 1001 fails); a tip is shown in both cases.
     */
    private boolean validateSelectCount(ListSelectedRowCollection selectedRows) {
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "ExportLogDeleteFileListPlugin_5", BOS_EXPORT));
            return true;
        }
        if(selectedRows.size() > 1000){
            this.getView().showTipNotification(ResManager.loadKDString("操作失败，超过1000行限制。",
                    "ExportLogDeleteFileListPlugin_6", BOS_EXPORT));
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (!ImportLogDeleteFileUtil.isFromLogMenu(this.getView().getFormShowParameter())) {
            return;
        }
        // The parent's handling runs first; callback ids not listed fall to default and do nothing
        // here.
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case BT_DELETE_FILE:
                this.confirmDeleteFile(messageBoxClosedEvent);
                break;
            case BT_DELETE_DATA:
                this.confirmDeleteFileAndData(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    private void confirmDeleteFileAndData(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Any result other than Yes, such as cancel or closing the box, leaves data unchanged.
        if (result != MessageBoxResult.Yes) {
            return;
        }
        this.deleteSelectFileAndData();

        // Reloads the list so deleted rows disappear, then clears the selection so their keys are
        // not picked up by the next action.
        getBillList().refreshData();
        // 清空选中行
        getBillList().clearSelection();
    }

    private void confirmDeleteFile(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (result != MessageBoxResult.Yes) {
            return;
        }

        // The map is null when permission is denied (an error is shown) or no selected log is
        // found; deleteSelectFile then returns without a message.
        Map<Object, DynamicObject> logObjMap = getDynamicObjectMap();
        this.deleteSelectFile(logObjMap);
    }

    private void deleteSelectFile(Map<Object, DynamicObject> logObjMap) {
        if(logObjMap == null){
            return;
        }

        // 收集要删除的文件列表
        List<DynamicObject> needUpdateLogDynS = new ArrayList<>(16);
        // Returns the file paths to remove and, as a side effect, fills needUpdateLogDynS with the
        // logs whose state is updated afterwards.
        List<LogPath> logPaths = DeleteImpExtFileUtil.collectPathsAndNeedUpdateLogS(logObjMap.values()
                .toArray(new DynamicObject[0]), needUpdateLogDynS, false);
        // An empty path list is reported as files already deleted, and no file or log is touched.
        if(CollectionUtils.isEmpty(logPaths)){
            // 文件已删除。
            String msg = ResManager.loadKDString("文件已删除。", "ExportLogPlugin_0", BOS_EXPORT);
            this.getView().showTipNotification(msg, 3000);
            return;
        }


        // deleteFileInFileServer returns the primary keys whose file delete failed; these go to
        // updateDeletedLogS together with the collected logs.
        if (!CollectionUtils.isEmpty(logPaths)) {
            // The app id is resolved from the view's app id and FORM_ID. It is passed to the file
            // delete with the action label and the per-number success message.
            String bizAppId = ImportLogDeleteFileUtil.getBizAppId(this.getView().getFormShowParameter().getAppId(), FORM_ID);

            // 删除文件
            Set<Object> failDeletePks = DeleteImpExtFileUtil.deleteFileInFileServer(logPaths, true
                    , ResManager.loadKDString("删除文件",
                            "ExportLogDeleteFileListPlugin_15", BOS_EXPORT)
                    , ResManager.loadKDString("编号%s，删除文件成功。",
                            "ExportLogDeleteFileListPlugin_16", BOS_EXPORT)
                    , FORM_ID
                    , bizAppId);

            // 更新日志状态
            DeleteImpExtFileUtil.updateDeletedLogS(needUpdateLogDynS, failDeletePks);
            // 不区分部分文件删除失败的情况，统一提示成功
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "ExportLogDeleteFileListPlugin_12", BOS_EXPORT), 3000);
        }


    }

    /**
     * Checks permission again at confirm time and reads the selection at that moment. Returns null
     * when permission is denied or nothing loads, so every caller must check for null.
     */
    private Map<Object, DynamicObject> getDynamicObjectMap() {
        // 删除日志操作权限校验
        if (!ImportLogDeleteFileUtil.checkDeletePermission(this.getView().getFormShowParameter().getAppId(), FORM_ID, DELETE_PERM_ITEM)) {
            String msg = ImportLogDeleteFileUtil.getNoDeletePermissionMsg(FORM_ID);
            this.getView().showErrorNotification(msg);
            return null;
        }

        BillList billList = this.getBillList();
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Keys come from the selection as it stands when the user confirmed, not when the button
        // was clicked.
        Object[] pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        Map<Object, DynamicObject> logObjMap = BusinessDataServiceHelper.loadFromCache(pkIds, FORM_ID);
        if(CollectionUtils.isEmpty(logObjMap)){
            return null;
        }
        return logObjMap;
    }

    private void deleteSelectFileAndData() {
        Map<Object, DynamicObject> logObjMap = getDynamicObjectMap();
        if(logObjMap == null){
            return;
        }

        // The log rows are deleted first. File paths are then collected from the DynamicObjects
        // already held in logObjMap, which stay usable after the rows are gone.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(FORM_ID);
        // 删除日志记录
        DeleteServiceHelper.delete(dataEntityType,
                logObjMap.keySet().toArray());

        List<LogPath> logPaths = DeleteImpExtFileUtil.collectPathsAndNeedUpdateLogS(logObjMap.values()
                .toArray(new DynamicObject[0]), new ArrayList<>(), false);
        // The failed keys are not used, since no log rows remain to update; per-record app logs
        // are written in the loop below.
        if(!CollectionUtils.isEmpty(logPaths)){
            DeleteImpExtFileUtil.deleteFileInFileServer(logPaths, false,null
                    ,null,null,null);
        }

        String bizAppId = ImportLogDeleteFileUtil.getBizAppId(this.getView().getFormShowParameter().getAppId(), FORM_ID);

        // One app log per deleted record, with its billno put into the %s of the message, e.g.
        // billno 0001 gives a message for number 0001.
        for(DynamicObject logObj : logObjMap.values()){
            ImportLogDeleteFileUtil.createAppLog(FORM_ID
                    , bizAppId
                    , new MultiLangEnumBridge("删除", "ExportLogDeleteFileListPlugin_13", BOS_EXPORT)
                    , new MultiLangEnumBridge("编号%s，导出结果和导出文件删除成功。",
                            "ExportLogDeleteFileListPlugin_17", BOS_EXPORT)
                    , new String[]{String.valueOf(logObj.get("billno"))});
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                "ExportLogDeleteFileListPlugin_12", BOS_EXPORT), 3000);
    }

    private BillList getBillList() {
        // The list control is used for the selection and for the refresh and clear after a delete.
        return ((BillList)this.getControl("billlistap"));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        //允许表头过滤条件增加用户过滤数据
        beforeF7SelectEvent.getCustomParams().put("isAdminCtrl", true);
    }
}

/*
 * Exports the current bill's entry rows through an entry import template, with optional password
 * encryption of the exported file. invokeOperation rejects list views and bills without entries,
 * stores the calling context in the page cache, then queries templates filtered by bill, data rule
 * and, when segregated by entry, by the bound entry. It branches on the result: no templates leads
 * to a confirm that opens a new-template form, none enabled shows an error, one template goes
 * straight to export, and several open a selection dialog. closedCallBack and confirmCallBack
 * continue the flow after those dialogs and rely on the page cache filled at the start.
 */
package kd.bos.form.operate.formop;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.imp.ImportCommonUtil;
import kd.bos.svc.util.permission.datarule.DataRulePermissionUtil;

/**
 * 功能：按单据体模板导出单据体数据，支持加密导出
 */
public class ExportEntryByTemplate extends DefaultDynamicFormOperate implements ICloseCallBack, IConfirmCallBack {
    /**
     * 顶级单据页面ID
     */
    private static final String TOPPAGEID = "topPageId";
    /**
     * 资源文件前缀
     */
    public static final String BOS_EXPORT = "bos-export";
    /**
     * Form id opened by createShowParameter to run the actual export.
     */
    public static final String BOS_EXPORTINGENTRY_TPL = "bos_exportingentry_tpl";
    /**
     * 单据体导入模板单据ID
     */
    public static final String BOS_IMPORTENTRY_TEMPLATE = "bos_importentry_template";
    /**
     * 下载单据体导入模板单据ID
     */
    public static final String BOS_DOWNLOADENTRYTEMPLATE = "bos_downloadentrytemplate";
    /**
     * 选择单据体导入模板结果回传ID
     */
    public static final String SELECTEXPORTENTRYTEMPLATE = "selectexportentrytemplate";

    /**
     * These strings serve both as page cache keys and as custom parameter names handed to child
     * forms, so the cache and the child forms read the same names.
     */
    public static final String SERVICE_APP_ID = "ServiceAppId";
    public static final String CHECK_RIGHT_APP_ID = "CheckRightAppId";
    public static final String BILL_FORM_ID = "BillFormId";
    public static final String OPERATE_KEY = "OperateKey";
    public static final String PERMISSION_ITEM_ID = "PermissionItemId";
    public static final String REAL_PERMISSION_ENTITY_ID = "RealPermissionEntityId";
    public static final String OPERATE_NAME = "OperateName";
    public static final String TEMPLATE_ID = "templateId";
    public static final String EXPORT_ENTRY_TEMPLATE_CONFIRM_CALL_BACK = "ExportEntryTemplateConfirmCallBack";
    // 新增单据体导入模板回调标识
    private static final String BTN_NEWTEMPLATE = "newtemplate";

    /**
     * IS_FOR_EXPORT_ENTRY is sent as "true" to the template selection form;
     * ENCRYPT_EXPORT_ENTRY_FILE is the close callback action id of the encryption dialog.
     */
    public static final String IS_FOR_EXPORT_ENTRY = "isForExportEntry";
    public static final String ENCRYPT_EXPORT_ENTRY_FILE = "encrypt_export_entry_file";
    /**
     * SEGREGATED and ENTRY_ID are read from the operation parameters, while SEGREGATED_ENTRY and
     * ENTRY_KEY are the page cache and child form names for the same information.
     */
    private static final String CACHE_KEY_CUR_BILL_FORM_ID = "CurFormIdImport";
    private static final String SEGREGATED = "segregated";
    private static final String ENTRY_ID = "entryId";
    private static final String SEGREGATED_ENTRY = "segregatedEntry";
    private static final String ENTRY_KEY = "entryKey";

    /**
     * The permission check runs only for bill views, with a main org of 0 when mainOrgId is null;
     * the method returns 1 on every path.
     */
    @Override
    protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult operationResult) {
        if(getView() instanceof IBillView){
            doPermission(operationResult, getPermissionItemId(), mainOrgId != null ? mainOrgId : 0L);
        }
        return 1;
    }

    /**
     * The operation works on the open bill, so it declares that no rows have to be selected first.
     */
    @Override
    public boolean needSelectData(){
        return false;
    }
    @Override
    public OperationResult invokeOperation() {

        // Returns an empty result without querying templates when the view is not a bill.
        if (!(getView() instanceof IBillView)) {
            getView().showErrorNotification(ResManager.loadKDString("列表不支持该操作。", "ExportEntryByTemplate_1",BOS_EXPORT));
            return new OperationResult();
        }
        // 判断是否有单据体
        Map<String, EntityType> allEntities = getView().getModel().getDataEntityType().getAllEntities();
        // Only an entity of EntryType counts, so a bill made only of its header entity is
        // rejected.
        Optional<EntityType> anyEntry = allEntities.values().stream().filter(entity -> entity instanceof EntryType).findAny();
        if (!anyEntry.isPresent()) {
            getView().showErrorNotification(ResManager.loadKDString("当前单据不存在单据体，不支持单据体导出。", "ExportEntryByTemplate_0", BOS_EXPORT));
            return new OperationResult();
        }

        //按单据体隔离场景
        boolean isSegregatedEntry = false;
        // The value goes through toString and Boolean.parseBoolean, so only text equal to "true"
        // (any case) enables segregation and any other value leaves it false.
        Map<String, Object> parameter = getParameter();
        if (parameter != null && parameter.containsKey(SEGREGATED)) {
            isSegregatedEntry = Boolean.parseBoolean(parameter.get(SEGREGATED).toString());
        }

        // In segregated mode the entryId parameter must name an existing entity of this bill;
        // otherwise an error is shown and null is returned instead of a result.
        if (isSegregatedEntry && (StringUtils.isBlank(parameter.get(ENTRY_ID)) || !allEntities.containsKey((String) parameter.get(ENTRY_ID)))) {
            getView().showErrorNotification(ResManager.loadKDString("单据体导入配置有误：“按单据体隔离”参数未选择目标单据体。", "ExportEntryTemplate_10", BOS_EXPORT));
            return null;
        }

        IFormView view = getView();
        String billFormId = view.getEntityId();

        //保存自定义前端参数
        setCustomParamToPageCache();
        // 根据服务端的appId查询可用的模板
        List<QFilter> filters = new ArrayList<>(4);
        // Templates are matched to this bill by the number of their business object, which equals
        // the view's entity id.
        filters.add(new QFilter("bizobject.number", "=", billFormId));

        // 确定校验用的appid
        String appId = getView().getFormShowParameter().getCheckRightAppId(); // 只用校验权限的appid
        // 数据权限过滤
        QFilter dataRule = DataRulePermissionUtil.getDataRule(RequestContext.get().getCurrUserId(), appId, "bos_importentry_template");
        if (dataRule != null) {
            filters.add(dataRule);
        }

        //如果是按单据体隔离，追加单据体条件
        if (isSegregatedEntry && StringUtils.isNotBlank(parameter.get(ENTRY_ID))) {
            String entryKey = (String) getParameter().get(ENTRY_ID);
            // The entry key is wrapped in commas for an equality match on mulcombo, e.g. key
            // "entryentity" gives the value ",entryentity,".
            filters.add(new QFilter("mulcombo", "=", "," + entryKey + ","));
        }

        // The limit of two is enough to tell none, one and several apart.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", BOS_IMPORTENTRY_TEMPLATE, filters.toArray(new QFilter[0]), "", 2);

        // This first query ignores the enable flag, so an empty result means no template exists at
        // all and the user is offered to create one; the wording differs only for segregated mode.
        if(pkIds.isEmpty()){
            if (isSegregatedEntry) {
                getView().showConfirm(ResManager.loadKDString("当前操作开启了单据体隔离，绑定的单据体无可用的单据体导入模板，是否前往新增单据体导入模板？", "ExportEntryTemplate_9", BOS_EXPORT),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(EXPORT_ENTRY_TEMPLATE_CONFIRM_CALL_BACK, this));
                return new OperationResult();
            }

            getView().showConfirm(ResManager.loadKDString("无可用的单据体导入模板，是否前往新增单据体导入模板？", "ExportEntryTemplate_1", BOS_EXPORT),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(EXPORT_ENTRY_TEMPLATE_CONFIRM_CALL_BACK, this));
            return new OperationResult();
        }

        filters.add(new QFilter("enable", "=", "1"));
        // Re-querying with enable = "1" separates "templates exist but none enabled" (error) from
        // the usable cases.
        pkIds = QueryServiceHelper.queryPrimaryKeys("export", BOS_IMPORTENTRY_TEMPLATE, filters.toArray(new QFilter[0]), "", 2);
        if(pkIds.isEmpty()){
            getView().showErrorNotification(ResManager.loadKDString("无可用的单据体导入模板，请启用已有或新增可用的单据体导入模板。", "ExportEntryTemplate_0", BOS_EXPORT));
            return new OperationResult();
        }
        if(pkIds.size() == 1){
            // With exactly one enabled template the selection dialog is skipped; the key is cast
            // to Long.
            showExportProgressForm(((Long)pkIds.get(0)));
            return new OperationResult();
        }

        showSelectTemplate();
        return new OperationResult();
    }

    /**
     *
     * 功能描述: 保存自定义前端参数的页面缓存
     */
    private void setCustomParamToPageCache() {

        // Every value is stored as cache text; segregation is stored as "true" or "false", and the
        // entry key only when segregation is on.
        IPageCache pageCache = getView().getPageCache();
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String billFormId = view.getEntityId();
        String topPageId = view.getPageId();

        // 按单据体隔离参数
        boolean isSegregatedEntry = getParameter() != null && getParameter().containsKey(SEGREGATED) ? Boolean.parseBoolean(getParameter().get(SEGREGATED).toString()) : false;

        pageCache.put(SERVICE_APP_ID, formShowParameter.getServiceAppId());
        pageCache.put(CHECK_RIGHT_APP_ID, formShowParameter.getCheckRightAppId());
        pageCache.put(PERMISSION_ITEM_ID, getPermissionItemId());
        pageCache.put(REAL_PERMISSION_ENTITY_ID, getRealPermissionEntityId());
        pageCache.put(OPERATE_KEY, getOperateKey());
        pageCache.put(OPERATE_NAME, getOperateName().getLocaleValue());
        pageCache.put(TOPPAGEID, topPageId);
        pageCache.put(BILL_FORM_ID, billFormId);
        // Holds the bill id from ImportCommonUtil.getBillId so later child forms know which bill
        // instance to export.
        pageCache.put(CACHE_KEY_CUR_BILL_FORM_ID, ImportCommonUtil.getBillId(getView()));

        pageCache.put(SEGREGATED_ENTRY, String.valueOf(isSegregatedEntry));

        if (isSegregatedEntry) {
            String entryKey = (String) getParameter().get(ENTRY_ID);
            pageCache.put(ENTRY_KEY, entryKey);
        }
    }

    /**
     *
     * 功能描述: 展示选择单据体导入模板界面
     */
    private void showSelectTemplate() {
        // Opens the template selection form modally; its close callback carries
        // SELECTEXPORTENTRYTEMPLATE, which closedCallBack uses to run the permission checks.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BOS_DOWNLOADENTRYTEMPLATE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置父页面标识，以回传数据
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), SELECTEXPORTENTRYTEMPLATE);
        showParameter.setCloseCallBack(closeCallBack);

        setCustomParam(showParameter);
        showParameter.setCustomParam(IS_FOR_EXPORT_ENTRY, "true");

        //按单据体隔离场景
        showParameter.setCustomParam(SEGREGATED_ENTRY, Boolean.FALSE);
        if (Boolean.parseBoolean(getView().getPageCache().get(SEGREGATED_ENTRY)) && getView().getPageCache().getAll().containsKey(ENTRY_KEY)) {
            showParameter.setCustomParam(SEGREGATED_ENTRY, true);
            showParameter.setCustomParam(ENTRY_KEY, getView().getPageCache().get(ENTRY_KEY));
        }

        getView().showForm(showParameter);
    }

    /**
     *
     * 功能描述: 设置自定义参数
     *
     * @param: showParameter
     */
    private void setCustomParam(FormShowParameter showParameter) {

        // Copies the cached context into a child form's parameters, so it reads only what
        // setCustomParamToPageCache stored.
        IPageCache pageCache = getView().getPageCache();

        showParameter.setCustomParam(SERVICE_APP_ID, pageCache.get(SERVICE_APP_ID));
        showParameter.setCustomParam(CHECK_RIGHT_APP_ID, pageCache.get(CHECK_RIGHT_APP_ID));
        showParameter.setCustomParam(PERMISSION_ITEM_ID, pageCache.get(PERMISSION_ITEM_ID));
        showParameter.setCustomParam(REAL_PERMISSION_ENTITY_ID, pageCache.get(REAL_PERMISSION_ENTITY_ID));
        // The main org id is sent as a one-element JSON array, e.g. 100 becomes "[100]", and the
        // parameter is omitted when mainOrgId is null.
        List<Long> mainOrgIds = null;
        if(mainOrgId != null){
            mainOrgIds = new ArrayList<>();mainOrgIds.add(mainOrgId);
        }
        if (mainOrgIds != null && !mainOrgIds.isEmpty()) {
            showParameter.setCustomParam("MainOrgIds", JSONArray.toJSONString(mainOrgIds));
        }
        showParameter.setCustomParam(OPERATE_KEY, pageCache.get(OPERATE_KEY));
        showParameter.setCustomParam(OPERATE_NAME, pageCache.get(OPERATE_NAME));
        showParameter.setCustomParam(TOPPAGEID, pageCache.get(TOPPAGEID));
        showParameter.setCustomParam(BILL_FORM_ID, pageCache.get(BILL_FORM_ID));
        showParameter.setCustomParam(CACHE_KEY_CUR_BILL_FORM_ID, getView().getPageCache().get(CACHE_KEY_CUR_BILL_FORM_ID));
    }

    private void showExportProgressForm(Long templateId) {
        // First attempt of an export: encryption is still allowed to intervene and no password is
        // known yet.
        showExportProgressForm(templateId, true, null);
    }

    /**
     *
     * 功能描述: 展示导出界面
     *
     * @param: templateId 模板ID
     */
    private void showExportProgressForm(Long templateId, boolean showEncrypt, String password) {
    //加密验证
        if(AttachmentManageUtil.needEncrypt(getView(),true) && showEncrypt){
            // When encryption is needed the password dialog opens instead; its callback calls back
            // here with showEncrypt false, which prevents asking again.
            showEncryptConfirm(templateId);
            return;
        }
        FormShowParameter showParameter = createShowParameter();
        showParameter.setCustomParam(TEMPLATE_ID, templateId);
        // The password stays null on paths without encryption.
        showParameter.setCustomParam("password",password);
        getView().showForm(showParameter);
    }

    /**
     * Operation parameters are copied first and the cached context is applied after them, so the
     * cached values are set last for keys both share.
     */
    protected FormShowParameter createShowParameter(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BOS_EXPORTINGENTRY_TPL);
        Map<String, Object> parameter = getParameter();
        if(parameter != null && !parameter.isEmpty()){
            showParameter.setCustomParams(parameter);
        }
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();

        setCustomParam(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     *
     * 功能描述: 处理弹窗回调事件
     *
     * @param: e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Without a view there is nothing to bind to; setView points later getView calls at the
        // callback's view.
        if (e.getView() == null) {
            return;
        }
        setView(e.getView());
        // A dialog closed without returning data ends the flow.
        if (e.getReturnData() == null) {
            return;
        }
        // 子页面标识
        if (SELECTEXPORTENTRYTEMPLATE.equals(e.getActionId())) {
            try {
                handleCancelDataRight();
                handleCancelRight();
            } catch (KDBizException ex) {
                getView().showErrorNotification(ex.getMessage());
                return;
            }
        }

        if (ENCRYPT_EXPORT_ENTRY_FILE.equals(e.getActionId())) {
            if (e.getReturnData() instanceof Map) {
                // The encryption dialog returns a map with the password and the template id it was
                // given; a missing id becomes 0.
                Map<String, Object> params = (Map)e.getReturnData();
                String password = params.get("password").toString();
                Long templateId = (Long)params.get(TEMPLATE_ID);
                if(templateId == null){
                    templateId = 0L;
                }
                showExportProgressForm(templateId, false, password);
                return;
            }
        }
        // Any other returned data is read as an array whose first element is the chosen template
        // id, and export restarts with the encryption check.
        Object[] templates = (Object[]) e.getReturnData();
        showExportProgressForm((Long)templates[0]);
    }

    /**
     *
     * 功能描述: 处理数据权限变更弹窗提示
     */
    private void handleCancelDataRight() {

        // Throws only when the show parameter marks data rights as cancelled; the message asks the
        // user to reopen the page.
        if (!getView().getFormShowParameter().isCancelDataRight()) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "ExportList_2", "bos-export"));
    }

    /**
     *
     * 功能描述: 处理功能权限变更弹窗提示
     */
    private void handleCancelRight(){

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A cancel-right value of 0 means nothing changed; any other value raises an error naming
        // the form caption.
        if (formShowParameter.getCancelRight() == 0) {
            return;
        }
        FormConfig config = formShowParameter.getFormConfig();
        String formName = config.getCaption().toString();
        throw new KDBizException(String.format(ResManager.loadKDString("对不起，您的\"%1$s\"功能权限已发生变更，无法继续操作，请重新打开页面。", "ExportList_1", "bos-export"), formName));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        // Only the "no template" confirm is handled, and only the Yes result opens the
        // new-template bill.
        if (EXPORT_ENTRY_TEMPLATE_CONFIRM_CALL_BACK.equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                FormShowParameter parameter = new BillShowParameter();
                // 前往新增单据体导入模板
                parameter.setFormId(BOS_IMPORTENTRY_TEMPLATE);
                // 参数：双向绑定动态单据体的formId
                parameter.setCustomParam("bindEntityId", getView().getFormShowParameter().getFormId());

                // The template bill opens in add-new mode, bound to the current form id and, when
                // segregated, to the cached entry key.
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);

                //按单据体隔离场景
                boolean isSegregatedEntry = Boolean.parseBoolean(getView().getPageCache().get(SEGREGATED_ENTRY));
                parameter.setCustomParam(SEGREGATED_ENTRY, isSegregatedEntry);
                if (isSegregatedEntry) {
                    parameter.setCustomParam(ENTRY_KEY, getView().getPageCache().get(ENTRY_KEY));
                }

                // Uses the BTN_NEWTEMPLATE action id for the new-template form's close callback.
                parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), BTN_NEWTEMPLATE));
                getView().showForm(parameter);
            }
        }
    }

    /**
     *
     * 功能描述: 打开加密密码设置弹窗
     *
     * @param: templateId 模板ID
     */
    private void showEncryptConfirm(Long templateId){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_file_encrypt_confirm");
        // The template id is passed through the dialog so the callback can return it with the
        // password.
        showParameter.setCustomParam("encryptType", "1");
        if(null != templateId){
            showParameter.setCustomParam("templateId",templateId);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), ENCRYPT_EXPORT_ENTRY_FILE));
        getView().showForm(showParameter);

    }
}

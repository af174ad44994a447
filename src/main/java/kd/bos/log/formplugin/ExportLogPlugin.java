/*
 * Backs the export log detail page. On load it caches a file name taken from the stored download
 * URL and hides download controls when there is no URL or the file is flagged deleted. It also
 * fills in the elapsed time and records a view log. Clicking the export button checks the deleted
 * flag and, when opened from the log menu, a permission item. It then rebuilds the URL with an
 * attachId if needed and either queues a client download or opens an encryption modal, whose close
 * callback resumes the download with a password. The FILENAME page cache entry written on load is
 * read by both success and denial logging in click.
 */
package kd.bos.log.formplugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.control.Control;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.svc.util.ImportLogDeleteFileUtil;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;

/**
 * 导出日志详情
 */
public class ExportLogPlugin extends AbstractBillPlugIn implements
        ICloseCallBack {
    /**
     * Resource project name shared by the ResManager strings and the log bridges written by this
     * plugin.
     */
    private static final String BOS_EXPORT = "bos-export";
    private static final String IS_DELETED = "isdeleted";
    /**
     * Form number of the export log itself; if the resolved business entity equals it, the page
     * panel is hidden, and it is also passed to the delete-permission check.
     */
    private static final String FORM_ID = "bos_exportlog";
    /**
     * Permission item id checked together with FORM_ID and the opener's app id when the page was
     * opened from the log menu.
     */
    private static final String PERM_ITEM_ID = "4715e1f1000000ac";
    //按钮
    public static final String BTN_EXPORT = "btnexport";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() never receives events for the export button.
        addClickListeners(BTN_EXPORT);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Load and URL rebuilding write model fields such as usetime and downloadurl, so the
        // change check is turned off to avoid a save prompt on close.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Must run before any click, since both download and denial logging read FILENAME from the
        // page cache.
        cacheFileName();

        String url = (String) this.getModel().getValue("downloadurl");
        // A blank URL hides the whole download panel; the deleted flag is only inspected when a
        // URL exists.
        if (StringUtils.isBlank(url)){
            getView().setVisible(Boolean.FALSE, new String[] { "downloadpanel" });
        } else if (getModel().getValue(IS_DELETED).equals("1")) {
            getView().setVisible(Boolean.FALSE, BTN_EXPORT,"vectorap");
        }

        String formId = getBizEntityId();
        if (StringUtils.equals(formId,FORM_ID)){
            getView().setVisible(false, "pagepanel");
        }

        setUseTime();
        // setUseTime has just written usetime, so the dirty flag is reset after it.
        getModel().setDataChanged(false);
        // The parent entity id comes from the caller's custom parameter and may be absent; it is
        // passed through unchanged.
        ImportOperationLog.getInstance().createAppLog(this.getView(),
                (String) this.getView().getFormShowParameter().getCustomParam("ParentEntityId"),
                ImportOperationLog.OperationEnum.EXPORT_RESULT_VIEW.getOpNameBridge(),
                ImportOperationLog.OperationEnum.EXPORT_RESULT_VIEW.getOpDescFormatBridge());
    }

    // 下载地址中没有attachId时，重新生成下载地址
    private boolean parseDownloadUrl() {
        // Returns true untouched when the URL already carries an attachId; returns false only when
        // UTF-8 encoding fails, which stops click before any download.
        Object downloadurl = this.getModel().getValue("downloadurl");
        if (downloadurl != null && downloadurl.toString().contains("attachId")) {
            return true;
        }

        String attachId;

        boolean checkFilePermission = ServiceFactory.getService(IAttachmentService.class).checkFilePermission();
        if (checkFilePermission) {
            String entityNum = getBizEntityId();
            String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
            String logEntityNum = getModel().getDataEntityType().getName();
            Object logPkId = getModel().getValue("id");
            String fileType = "";
            // The file type is passed as an empty string.
            attachId = PermissionParam.genAttacId(appId, entityNum, logEntityNum, logPkId, fileType);
        } else {
            // Example: log id 1001 in entity bos_exportlog gives the text 1001@bos_exportlog,
            // which is then Base64 encoded.
            attachId = getModel().getValue("id") + "@" + getModel().getDataEntityType().getName();
            try {
                attachId = Base64.getEncoder().encodeToString(attachId.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                getView().showErrorNotification("un supported encoding.");
                return false;
            }
        }

        String url = UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=" + attachId;
        // The rebuilt URL overwrites the field and the dirty flag is reset so this generated value
        // does not count as a user edit.
        this.getModel().setValue("downloadurl", url);
        getModel().setDataChanged(false);
        return true;
    }

    private void cacheFileName() {

        String url = (String) this.getModel().getValue("downloadurl");
        if (StringUtils.isBlank(url)) {
            return;
        }

        // Kept only if substring throws; with no slash lastIndexOf returns -1, so the whole URL
        // becomes the name.
        String fileName = "unresolved.xlsx";
        try {
            // Example: .../attachment/download.do?attachId=X yields download.do?attachId=X, query
            // string included.
            fileName = url.substring(url.lastIndexOf('/') + 1);
        } catch (Exception e) {
        }
        this.getPageCache().put("FILENAME", fileName);
    }

    @Override
    public void click(EventObject evt) {
        String btnKey = ((Control) evt.getSource()).getKey();

        if (BTN_EXPORT.equals(btnKey)) {

            Object isDeleted = this.getModel().getValue(IS_DELETED);

            // Rechecked here because the button is hidden for deleted files only when a URL
            // exists; shows a tip for 3000 ms.
            if (StringUtils.equals("1", (String) isDeleted)) {
                String msg = ResManager.loadKDString("文件已删除。","ExportLogPlugin_0", BOS_EXPORT);
                getView().showTipNotification(msg, 3000);
                return;
            }

            FormShowParameter formShowParameter = getView().getFormShowParameter();

            // The permission item is checked only for log-menu openings; other openings rely on
            // the creator comparison further down.
            if (ImportLogDeleteFileUtil.isFromLogMenu(formShowParameter)) {
                String appId = formShowParameter.getAppId();
                boolean isHasPermission = ImportLogDeleteFileUtil.checkDeletePermission(appId, FORM_ID, PERM_ITEM_ID);
                if(!isHasPermission) {
                    String msg = ImportLogDeleteFileUtil.getNoDeletePermissionMsg(FORM_ID);
                    getView().showErrorNotification(msg);
                    return;
                }
            }

            // May replace downloadurl with a generated one, so the URL is read again afterwards.
            if (!parseDownloadUrl()) {
                return;
            }
            String url = (String) this.getModel().getValue("downloadurl");
            if (StringUtils.isBlank(url)) {
                return;
            }

            //取得导出日志的创建人ID
            DynamicObject creator = (DynamicObject)getModel().getValue("creator");
            String createId = creator.getString("id");
            //取得当前用户ID
            String curUserId = RequestContext.get().getUserId();


            boolean checkFilePermission = ServiceFactory.getService(IAttachmentService.class).checkFilePermission();
            // Download is allowed for log-menu openings, or when the current user is the log's
            // creator.
            if (ImportLogDeleteFileUtil.isFromLogMenu(formShowParameter) || StringUtils.equals(createId, curUserId)) {
                // 是否需要加密
                String formId = getBizEntityId();
                // When encryption is required the download is deferred to closedCallBack, which
                // receives the password from the modal.
                if (AttachmentManageUtil.needEncrypt(formId, true)) {
                    showEncryptForm(url);
                    return;
                }
                downloadExportFileOnLog(url, checkFilePermission, formShowParameter, null);
            } else {
                // The denial is also logged, using the cached name reduced by dealPath to its last
                // path segment.
                getView().showMessage("No permission!");
                // 没有下载导出文件权限记录操作日志
                String fileName = this.getPageCache().get("FILENAME");
                String dealFileName = FilePathUtil.dealPath(fileName, "attach");
                dealFileName = dealFileName.substring(dealFileName.lastIndexOf('/') + 1);
                // [下载导出文件]日志
                this.createOperationLog(new MultiLangEnumBridge("下载导出文件", "ExportLogPlugin_1", BOS_EXPORT),
                        new MultiLangEnumBridge("在查看导出结果页面，下载导出文件“%s”失败", "ExportLogPlugin_3", BOS_EXPORT), dealFileName);
            }

        }
    }

    private void downloadExportFileOnLog(String url, boolean checkFilePermission,
                                         FormShowParameter formShowParameter, String password) {
        String downloadUrl;
        // The a=t parameter is appended in every case, including after the attachId swap below.
        downloadUrl = url + "&a=t";
        if (checkFilePermission) {
            String attachIdOld = UrlUtil.getParam(url, "attachId");
            List<Map<String, Object>> permissionParamList = PermissionParam.getPermissionParamList(attachIdOld);
            // Only the first permission entry is used, and the new attachId is created before the
            // entity permission check runs.
            String attachIdNew = PermissionParam.cachePermissionParam(permissionParamList.get(0));
            boolean hasEntityPermission = FilePremissionUtil.hasEntityPermission(permissionParamList);
            // On failure an error is shown and nothing is queued or logged.
            if (!hasEntityPermission) {
                String permissionItem = ResManager.loadKDString("导出", "Permission_EXPT", BOS_EXPORT);
                String nopermissiontips = FilePremissionUtil.genNoPermissionTips(getBizEntityId(), permissionItem);
                getView().showErrorNotification(nopermissiontips);
                return;
            }
            // String replace swaps every occurrence of the old attachId text in the URL.
            downloadUrl = url.replace(attachIdOld, attachIdNew) + "&a=t";
        }
        if (StringUtils.isNotBlank(password)) {
            // The password is appended URL-encoded, after the a=t parameter.
            downloadUrl += ("&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8));
        }

        downloadUrl = ImportLogDeleteFileUtil.wrapUrl(formShowParameter, downloadUrl);

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The download is queued as a client action; the success log below is written once it is
        // queued, not after the client finishes.
        proxy.addAction("download", downloadUrl);

        // 下载导出文件日志
        String fileName = this.getPageCache().get("FILENAME");
        String dealFileName = FilePathUtil.dealPath(fileName, "attach");
        dealFileName = dealFileName.substring(dealFileName.lastIndexOf('/') + 1);
        this.createOperationLog(new MultiLangEnumBridge("下载导出文件", "ExportLogPlugin_1", BOS_EXPORT),
                new MultiLangEnumBridge("在查看导出结果页面，下载导出文件”%s“成功", "ExportLogPlugin_2", BOS_EXPORT), dealFileName);
    }

    /**
     * 创建操作日志
     *
     * @param opNameBridge 操作项名
     * @param opDescBridge 操作日志描述
     * @param opDescArgs   操作描述参数
     */
    private void createOperationLog(MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge,
                                    String... opDescArgs) {
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        // The app id is looked up from the business entity's form number, so logs are filed under
        // the parent entity when one was passed.
        appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(this.getBizEntityId()));
        appLogInfo.setBizObjID(this.getBizEntityId());
        // BTN_EXPORT serves as the operation key for both success and denial entries; opDescArgs
        // fill the %s in the description.
        appLogInfo.setOpName(BTN_EXPORT, opNameBridge);
        appLogInfo.setOpDesc(opDescBridge, opDescArgs);
        ILogService service = ServiceFactory.getService(ILogService.class);
        service.addLog(appLogInfo);
    }

    private String getBizEntityId(){
        // Prefers a non-blank ParentEntityId custom parameter and falls back to the view's own
        // entity id.
        Object parentEntityId = this.getView().getFormShowParameter().getCustomParam("ParentEntityId");
        if (parentEntityId != null && !StringUtils.isBlank(parentEntityId.toString())) {
            return parentEntityId.toString();
        } else {
            return this.getView().getEntityId();
        }
    }

    private void setUseTime(){
        Date createTime = (Date)this.getModel().getValue("createtime");
        Date finishTime = (Date)this.getModel().getValue("finishtime");
        String secondDes = ResManager.loadKDString("秒","ExportLogListPlugin_2", "bos-log-formplugin");
        String minuteDes =	ResManager.loadKDString("分钟","ExportLogListPlugin_1", "bos-log-formplugin");
        String hourDes  = ResManager.loadKDString("小时","ExportLogListPlugin_0", "bos-log-formplugin");
        // Default when both times exist but differ by under one whole second.
        String useTime = "1" + secondDes;
        if (null != createTime && null != finishTime) {
            // Integer division drops milliseconds. Example: 3725000 ms gives 3725 s, which splits
            // into 1 hour, 2 minutes and 5 seconds.
            long between = (finishTime.getTime() - createTime.getTime()) / 1000;
            if (between != 0) {
                StringBuilder sb = new StringBuilder();
                long hour = between / 3600;
                long minute = between % 3600 / 60;
                long second = between % 60;
                // Once hours are non-zero, minutes and seconds are always printed, so 3600 s reads
                // 1 hour 0 minutes 0 seconds; 65 s reads 1 minute 5 seconds.
                if (hour != 0) {
                    sb.append(hour).append(hourDes);
                    sb.append(minute).append(minuteDes);
                    sb.append(second).append(secondDes);
                } else if (minute != 0) {
                    sb.append(minute).append(minuteDes);
                    sb.append(second).append(secondDes);
                } else {
                    sb.append(second).append(secondDes);
                }
                useTime = sb.toString();
            }
        } else {
            // A missing create or finish time clears the field instead of showing a duration.
            useTime = "";
        }
        this.getModel().setValue("usetime", useTime);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Null return data means the modal closed without confirmation, so nothing is downloaded.
        if (returnData == null) {
            return;
        }
        // Only the action id set in showEncryptForm is handled; the URL and password both come
        // from the modal's returned map.
        if ("encryptExportOnLog".equals(event.getActionId())) {
            Map<String, Object> params = (Map<String, Object>) returnData;
            Object password = params.get("password");
            String exportLogUrl = (String) params.get("exportLogUrl");
            // File permission checking is queried again here, since the value computed in click is
            // not kept.
            boolean checkFilePermission = ServiceFactory.getService(IAttachmentService.class).checkFilePermission();
            downloadExportFileOnLog(exportLogUrl, checkFilePermission, this.getView().getFormShowParameter(), (String) password);
        }
    }

    private void showEncryptForm(String url) {
        // Opens a modal with encryptType 1 and the current URL; the callback is bound to this
        // class name and to the action id that closedCallBack matches.
        FormShowParameter showParameterEncrypt = new FormShowParameter();
        showParameterEncrypt.getOpenStyle().setShowType(ShowType.Modal);
        showParameterEncrypt.setFormId("bos_file_encrypt_confirm");
        showParameterEncrypt.setCustomParam("encryptType", "1");
        showParameterEncrypt.setCustomParam("exportLogUrl", url);
        showParameterEncrypt.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "encryptExportOnLog"));
        getView().showForm(showParameterEncrypt);
    }
}

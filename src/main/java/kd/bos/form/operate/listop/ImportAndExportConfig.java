/*
 * Opens the import/export configuration form modally for the current entity, once OpExistChecker
 * confirms the operation exists. A mobile form is chosen when the user agent looks like a phone or
 * tablet. Before showing, it fills custom params with the operation name, permission item,
 * permission entity, CheckRightAppId, bill form id and main org ids, which the opened form reads.
 * It always returns null.
 */
package kd.bos.form.operate.listop;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.IListView;
import kd.bos.svc.util.OpExistChecker;

/**
 * 导入配置按钮的operate
 */
public class ImportAndExportConfig extends DefaultDynamicFormOperate{

    @Override
    public boolean needSelectData() {
        return false;
    }

    @Override
    public OperationResult invokeOperation() {
        // 检查[导入导出配置]操作是否存在
        final Boolean opExist = OpExistChecker.check(this.getEntityId(), this.getType(), this.getView());
        if (!opExist) {
            return null;
        }
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);

        RequestContext requestContext = RequestContext.get();
        String userAgent = requestContext.getUserAgent();
        // Matching is case-sensitive on fixed substrings; a blank user agent counts as desktop,
        // while one containing "iPad" selects bos_mobile_cfg.
        boolean isMobile = StringUtils.isNotBlank(userAgent) && (userAgent.contains("Mobile")
                || userAgent.contains("Android") || userAgent.contains("iPhone") || userAgent.contains("iPad"));
        if (isMobile) { // 小屏弹窗单据
            param.setFormId("bos_mobile_cfg");
        } else {
            param.setFormId("bos_impt_user_config");
        }
        param.setCustomParam("entityId", this.getEntityId());
        injectPermissionShowParameter(param);
        this.getView().showForm(param);
        return null;
    }

    private void injectPermissionShowParameter(FormShowParameter showParameter) {
        FormShowParameter curParameter = getView().getFormShowParameter();
        showParameter.setCustomParam("OperateName", getOperateName().toString());
        showParameter.setCustomParam("PermissionItemId", getPermissionItemId());
        
        showParameter.setCustomParam("RealPermissionEntityId", this.getRealPermissionEntityId());
        
        // 集成CheckRightAppId
        showParameter.setCustomParam("CheckRightAppId", curParameter.getCheckRightAppId());
        
        // 集成页面信息
        showParameter.setCustomParam("BillFormId", this.getBillFormId());
        
        // 优先集成mainOrgIds，如果为空，再集成mainOrgId
        List<Long> mainOrgIds = null;
        // A list view's selected main orgs take precedence; other views fall back to the single
        // mainOrgId wrapped in a one-item list.
        if (this.getView() instanceof IListView) {
            mainOrgIds = ((IListView) this.getView()).getSelectedMainOrgIds();
        } else if (this.mainOrgId != null) {
            mainOrgIds = new ArrayList<>();
            mainOrgIds.add(this.mainOrgId);
        }
        // MainOrgIds is set only for a non-empty list, serialized as a JSON array, e.g. ids 100
        // and 200 become "[100,200]".
        if (mainOrgIds != null && !mainOrgIds.isEmpty()) {
            showParameter.setCustomParam("MainOrgIds", JSONArray.toJSONString(mainOrgIds));
        }
    }

    /**
     * A list view reports its bill form id; any other view reports its own entity id.
     */
    private String getBillFormId() {
        IFormView view = getView();
        if (view instanceof IListView) {
            return ((IListView) view).getBillFormId();
        }
        return view.getEntityId();
    }

}

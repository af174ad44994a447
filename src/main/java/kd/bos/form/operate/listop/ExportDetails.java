/*
 * Opens a list of export log records (bos_exportlog shown in bos_list) limited to the current
 * entity and the current user, captioned with the source form's name. It first checks with
 * OpExistChecker that the operation exists, and if not it returns without showing anything. Custom
 * params carry the display name, source entity, permission entity, parent entity and, when it
 * differs, the bill id to the opened list. When the view sits under a different main view, the log
 * opens in a tab whose page id is built from both page ids, so a second click reactivates that
 * tab; otherwise it opens modally.
 */
package kd.bos.form.operate.listop;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.svc.util.OpExistChecker;
import kd.bos.svc.util.imp.ImportCommonUtil;

/**
 * 导出结果查看按钮的operate
 */
public class ExportDetails extends DefaultDynamicFormOperate {
	
	private static final String CACHE_KEY_CUR_BILL_FORM_ID = "CurFormIdImport";

	@Override
	public boolean needSelectData() {
		// False means the operation does not depend on rows being selected in the list.
		return false;
	}

	@Override
	public OperationResult invokeOperation() {
		// 检查[导出结果查看]操作是否存在
		String entityId = this.getEntityId();
		final Boolean opExist = OpExistChecker.check(entityId, this.getType(), this.getView());
		if (!opExist) {
			return null;
		}
		String mainEntityDisplayName = this.getView().getFormShowParameter().getCaption();
		// A blank caption on the show parameter falls back to the localized caption from the form
		// config.
		if (StringUtils.isBlank(mainEntityDisplayName)) {
			mainEntityDisplayName = this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();// 主实体名
		}
		ListShowParameter showParameter = new ListShowParameter();
		// The display name fills the %s placeholder of the localized caption template.
		showParameter.setCaption(String.format(ResManager.loadKDString("%s导出结果", "ExportDetails_1", "bos-export", new Object[0]),
				mainEntityDisplayName));
		showParameter.setFormId("bos_list");
		showParameter.setBillFormId("bos_exportlog");
		
		// 过滤日志
		showParameter.setListFilterParameter(this.buildListFilterParameter());
		showParameter.setCustomParam("MainEntityDisplayName", mainEntityDisplayName);
		if (this.getView() instanceof ListView) {
			showParameter.setCustomParam("souceEntityNum", ((ListView) this.getView()).getBillFormId());
		}
		showParameter.setCustomParam("RealPermissionEntityId", this.getRealPermissionEntityId());
		
		// 缓存当前单据标识
		String billId = ImportCommonUtil.getBillId(this.getView());
		// CurFormIdImport is set only when the bill id differs from the entity id; when they are
		// equal the param is absent.
		if (!StringUtils.equals(entityId, billId)) {
			showParameter.setCustomParam(CACHE_KEY_CUR_BILL_FORM_ID, billId);
		}
		
		this.injectParentShowParameter(showParameter);
		
		// 根据是否子单据确定如何打开页面
		IFormView view = this.getView();
		IFormView mainView = view.getMainView();
		if (mainView != null && !mainView.getPageId().equals(view.getPageId())) {
			// Concatenation makes the id stable per pair of pages, e.g. page "p1" under main "m1"
			// always gives "bos_exportlogp1m1".
			String exportlogPageId = "bos_exportlog" + this.getView().getPageId() + this.getView().getMainView().getPageId();
			showParameter.setPageId(exportlogPageId);
			IFormView exportlogFormView = this.getView().getViewNoPlugin(exportlogPageId);
			// An already open log page is brought forward and its action sent, instead of opening
			// a second copy.
			if (exportlogFormView != null) {
				exportlogFormView.activate();
				this.getView().sendFormAction(exportlogFormView);
			} else {
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(showParameter);
			}
		} else {
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			view.showForm(showParameter);
		}
		return null;
	}

	private void injectParentShowParameter(ListShowParameter showParameter){
	    showParameter.setCustomParam("ParentEntityId", this.getEntityId());
    }

	private ListFilterParameter buildListFilterParameter() {
		String userIdStr= RequestContext.get().getUserId();
		Long userId = Long.parseLong(userIdStr);
		// Rows must match both the current entity as sourceobj and the current user as creator;
		// parseLong throws NumberFormatException if the user id is not numeric.
		QFilter qFilter = new QFilter("sourceobj", "=", this.getEntityId()).and("creator", "=", userId);
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		listFilterParameter.setQFilter(qFilter.toSerializedString());
		return listFilterParameter;
	}

}

/*
 * Fills a computed duration column, caps the finish-time range of queries and can narrow rows to
 * one form id. When the isfromlogmenu custom param is the string "true", it attaches
 * ExportLogDeleteFileTreeListPlugin and hides the row operation column. Otherwise it hides both
 * delete buttons and makes the list single-select without checkboxes. The duration is computed for
 * each page of rows by a ListDataProvider installed in beforeCreateListDataProvider.
 */
package kd.bos.log.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.svc.util.TimeFilterLimitUtils;

public class ExportLogListPlugin extends AbstractListPlugin {

	private static final String IS_FROM_LOG_MENU = "isfromlogmenu";
	private static final String BT_DELETE_DATA = "deletedata";
	private static final String BT_DELETE_FILE = "deletefile";
	private static final String CACHE_KEY_CUR_BILL_FORM_ID = "CurFormIdImport";

	private boolean isFromLogMenu() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object isfromMenu = formShowParameter.getCustomParam(IS_FROM_LOG_MENU);
		// Only the exact String "true" counts; a missing value or "false" means the list was not
		// opened from the log menu.
		return StringUtils.equals("true", (String) isfromMenu);
	}

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		super.initialize();
		if(!isFromLogMenu()){
			return;
		}
		// Looks up the delete plugin by class name so repeated initialize calls never attach it
		// twice.
		FormViewPluginProxy pluginProxy = this.getView().getService(FormViewPluginProxy.class);
		IFormPlugin plugin = pluginProxy.getPlugin("kd.bos.log.formplugin.ExportLogDeleteFileTreeListPlugin");
		if (plugin != null) {
			return;
		}

		this.getView().addPlugin(new ExportLogDeleteFileTreeListPlugin());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		if(!isFromLogMenu()){
			this.getView().setVisible(false, new String[] {"deletedata", "deletefile"});

			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			if (!(formShowParameter instanceof ListShowParameter)) {
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
			// Only a ListShowParameter can be made single-select; with any other type the method
			// returns before touching the grid.
			listShowParameter.setMultiSelect(false);

			ListGridView listGridView = this.getListGridView();
			if (listGridView == null) {
				return;
			}
			listGridView.setShowSelCheckbox(false);
			return;
		}
		// The system property import.candeletefile defaults to "false", and only that exact value
		// hides the delete buttons in the log-menu case.
		String candelete = System.getProperty("import.candeletefile", "false");
		if(StringUtils.equals("false", candelete)){
			this.getView().setVisible(false, new String[] {"deletedata", "deletefile"});
		}
		this.getView().setVisible(false, new String[] {"listoperationcolumnap"});
	}

	/**
	 * Matches the bill list's grid view key among its child controls; returns null when none
	 * matches, and checkboxes then stay as they are.
	 */
	private ListGridView getListGridView(){
		String listGridViewKey = this.getBillList().getListGridViewKey();
		List<Control> items = this.getBillList().getItems();
		for(Control item : items){
			if(StringUtils.equals(item.getKey(), listGridViewKey) && item instanceof ListGridView){
				return (ListGridView)item;
			}
		}
		return null;
	}

	private BillList getBillList() {
		return ((BillList)this.getControl("billlistap"));
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);

		// Replaces the default provider so every page of rows gets the usetime value.
		args.setListDataProvider(new ExportLogListDataProviderImpl());
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Forwards whatever ParentEntityId this list was opened with, null if none, to the bill
		// form it opens.
		e.getParameter().getCustomParams().put("ParentEntityId", formShowParameter.getCustomParam("ParentEntityId"));
	}

	/**
	 * 导出日志在列表中补全用时
	 */
	class ExportLogListDataProviderImpl extends ListDataProvider {
		@Override
		public DynamicObjectCollection getData(int startIndex, int endIndex) {
			DynamicObjectCollection obiects = super.getData(startIndex, endIndex);
			// 添加usetime字段
			DynamicSimpleProperty property = new DynamicSimpleProperty();
			property.setName("usetime");
			// usetime is added to the returned page's row type when the data is read. Rows lacking
			// createtime or finishtime leave it unset.
			obiects.getDynamicObjectType().addProperty(property);
			for (int i = 0; i < obiects.size(); i++) {
				DynamicObject object = obiects.get(i);
				if (object.containsProperty("createtime") && object.containsProperty("finishtime")) {
					String useTime = getUseTime(object.getDate("createtime"), object.getDate("finishtime"));
					object.set("usetime", useTime);
				}
			}
			return obiects;
		}
	}

	/**
	 * 计算用时
	 */
	private String getUseTime(Date createtime, Date finishTime) {
		// Works in whole seconds and omits leading zero units, e.g. 3725 s gives 1 hour 2 minutes
		// 5 seconds and 65 s gives 1 minute 5 seconds, using the loaded labels. A gap under one
		// second gives the 1-second placeholder, and a missing date gives an empty string.
		String useTime;
		String secondDes = ResManager.loadKDString("秒", "ExportLogListPlugin_2", "bos-log-formplugin");
		String minuteDes = ResManager.loadKDString("分钟", "ExportLogListPlugin_1", "bos-log-formplugin");
		String hourDes = ResManager.loadKDString("小时", "ExportLogListPlugin_0", "bos-log-formplugin");
		// 不足一秒占位
		useTime = "1" + secondDes;
		if (null != createtime && null != finishTime) {
			// 相差的秒数
			long between = (finishTime.getTime() - createtime.getTime()) / 1000;
			if (between != 0) {
				StringBuilder sb = new StringBuilder();
				// 分别计算时分秒
				long hour = between / 3600;
				long minute = (between % 3600) / 60;
				long second = between % 60;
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
			useTime = "";
		}

		return useTime;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qfilters = e.getQFilters();
		// 校验完成时间的查询范围
		List<String> timeFieldList = new ArrayList<>(10);
		timeFieldList.add("finishtime");

		// When the finishtime range spans more than getQueryMonthInterval months, the check fails
		// and the throw aborts the query with that message.
		if(!TimeFilterLimitUtils.check(qfilters, timeFieldList)){
			throw new KDBizException(String.format(ResManager.loadKDString("时间查询范围不能超过%d个月", "LogOperactionListPlugin_0", "bos-log-formplugin"), TimeFilterLimitUtils.getQueryMonthInterval()));
		}

		// A non-blank CurFormIdImport param narrows rows to that form id; when it is blank or
		// missing, logs of all forms are shown.
		String formId = (String) this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_CUR_BILL_FORM_ID);
		if (StringUtils.isNotBlank(formId)) {
			e.addCustomQFilter(new QFilter("formid", "=", formId));
		}
	}
}

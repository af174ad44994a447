/*
 * Drives a progress dialog for an export that runs elsewhere: the progress bar polls onProgress,
 * which reads the completed count stored under the log id in the list page's cache and the total
 * from the export log record. Page cache keys hold the state between polls: TAG_EXPORT_TOTAL
 * caches the total, TAG_EXPORT_COMPLETE marks the first poll at 100%, TAG_EXPORT_START marks the
 * first visible progress and CLOSE_CONFIRM tracks close confirmation. Progress is capped at 95
 * while counting and held at 99 until the log holds a download url; then the parent page downloads
 * it and the dialog closes. A user close asks for confirmation first.
 */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据导出中plugin,显示进度条
 *
 */
@Deprecated
public class ExportingPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static Log log = LogFactory.getLog(ExportingPlugin.class);

	private static final String BOS_EXPORTLOG = "bos_exportlog";
	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	private static final String TOTAL = "total";
	private static final String COMPLETE = "complete";
	private static final String COMFIRMED = "Comfirmed";
	private static final String CLOSE_CONFIRM = "CLOSE_CONFIRM";

	@Override
	public void registerListener(EventObject e) {
		// Registering here makes the bar's polling call onProgress.
		ProgressBar progressbar = this.getControl("progressbarap");
		progressbar.addProgressListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String billFormName = (String) this.getView().getFormShowParameter().getCustomParam("ListName");
		Label title = this.getControl("listname");
		title.setText(billFormName);
		ProgressBar progress = this.getControl("progressbarap");
		progress.start();
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		IFormView view = this.getView();
		Object logId = view.getFormShowParameter().getCustomParam("LogId");
		String listPageId = (String) view.getFormShowParameter().getCustomParam("ListPageId");
		PageCache listCache = new PageCache(listPageId);
		IPageCache pageCache = this.getPageCache();

		// Until the exporter writes a count under the log id the value is blank, and the poll
		// leaves the bar unchanged.
		String complete = listCache.get(logId.toString());
		if (StringUtils.isNotBlank(complete)) {
			if ("error".equals(complete)) {
				// An error sets the bar to 100 and shows the log's "logs" text, or a not-found
				// message when no record exists.
				evt.setProgress(100);
				DynamicObject exportlog = BusinessDataServiceHelper.loadSingle(logId, BOS_EXPORTLOG);
				view.showErrMessage(
						exportlog == null ? ResManager.loadKDString("找不到日志详情", "ExportingPlugin_1", BOS_FORM_BUSINESS, new Object[0])
								: exportlog.getString("logs"),
								ResManager.loadKDString("导出异常", "ExportingPlugin_2", BOS_FORM_BUSINESS, new Object[0]));
				return;
			}
			int totalCount = 0;
			// 页面缓存中没有总数时从日志中读取并缓存
			String totalCache = pageCache.get("TAG_EXPORT_TOTAL");
			if (StringUtils.isBlank(totalCache)) {
				// The total is read from the cached record only once; a total of 0 later yields
				// progress 100.
				DynamicObject exportlog = BusinessDataServiceHelper.loadSingleFromCache(logId, BOS_EXPORTLOG);
				totalCache = Integer.toString(totalCount = exportlog.getInt(TOTAL));
				pageCache.put("TAG_EXPORT_TOTAL", totalCache);
			} else {
				totalCount = Integer.parseInt(totalCache);
			}
			int completeCount = Integer.parseInt(complete);
			// Integer division truncates, e.g. 37 done of 120 gives 3700 / 120 = 30.
			int prg = totalCount == 0 ? 100 : (completeCount * 100 / totalCount);
			// 进度到100后先停在99,待日志中有下载地址时再下载并结束
			if (prg >= 100) {
				// The first poll at 100 only updates the labels and holds 99; later polls look for
				// the download url.
				if (pageCache.get("TAG_EXPORT_COMPLETE") == null) {
					pageCache.put("TAG_EXPORT_COMPLETE", COMPLETE);
					Label totalLabel = this.getControl(TOTAL);
					totalLabel.setText(totalCount + "");
					Label completeLabel = this.getControl(COMPLETE);
					completeLabel.setText(completeCount + "");
					prg = 99;
				} else {
					String url = null;
					// Uses loadSingle here, unlike the cached load used for the total.
					DynamicObject exportlog = BusinessDataServiceHelper.loadSingle(logId, BOS_EXPORTLOG);
					url = exportlog.getString("downloadurl");
					if (StringUtils.isNotBlank(url)) {
						prg = 100;
										// The download is issued on the parent page named by
										// ParentPageId and pushed to it with sendFormAction.
										IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
										parentView.download(url);
										view.sendFormAction(parentView);
										this.close();
					} else {
						prg = 99;
					}
				}
			} else {
				Label totalLabel = this.getControl(TOTAL);
				totalLabel.setText(totalCount + "");
				Label completeLabel = this.getControl(COMPLETE);
				completeLabel.setText(completeCount + "");
				// While counting, a value such as 98 is shown as 95.
				prg = Math.min(prg, 95);// 最大到95.
			}
			// 首次有进度时隐藏初始提示并显示进度数据
			if (prg > 0 && pageCache.get("TAG_EXPORT_START") == null) {
				pageCache.put("TAG_EXPORT_START", "start");
				this.getView().setVisible(false, "inittips");
				Map<String, Object> notHidden = new HashMap<>();
				notHidden.put("gr", Integer.valueOf(1));
				this.getView().updateControlMetadata("progressdatas", notHidden);
			}
			evt.setProgress(prg);

		}

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// 未确认关闭时先弹出确认框并取消本次关闭
		if (!COMFIRMED.equals(getPageCache().get(CLOSE_CONFIRM))) {
			getPageCache().put(CLOSE_CONFIRM, "Comfirming");
			this.getView().showConfirm(ResManager
					.loadKDString("关闭进度显示后，请到导出结果查询列表查看并下载", "ExportingPlugin_0", BOS_FORM_BUSINESS, new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
			e.setCancel(true);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
	    super.confirmCallBack(messageboxclosedevent);
		// Marking Comfirmed before close lets the next beforeClosed pass without asking again.
		if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
			getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
			this.close();
		} else {
			getPageCache().put(CLOSE_CONFIRM, null);
		}
	}

	private void close() {
		// While a confirm box is pending nothing closes; otherwise the state is set to Comfirmed
		// so beforeClosed does not block.
		if (!"Comfirming".equals(getPageCache().get(CLOSE_CONFIRM))) {
			getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
			this.getView().close();
		}
	}

}

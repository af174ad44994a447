/*
 * Runs the export operation on a list or bill form: it checks access, stores the export context in
 * the page cache, picks an export template and opens the export progress form. invokeOperation
 * validates the view and the operation and throttles repeat calls, then either exports straight
 * away or shows a confirm box. Both confirmCallBack and closedCallBack read that cache back,
 * re-check rights and continue into export, showSelectTemplate or showProgressForm. The page cache
 * is the only state these steps share, so saveCacheForPermission and the ExportParameter,
 * EntityNumber and CurFormIdImport puts must run before any callback fires. Every early exit after
 * a concurrency slot is taken goes through releaseLimitLock.
 */
package kd.bos.form.operate.listop;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.acl.ImpExpAclUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.imp.ImportPluginUtils;
import kd.bos.imp.events.TemplateFilterArgs;
import kd.bos.limiter.DuplicateLimiter;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.service.ServiceFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.permission.datarule.DataRulePermissionUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Registers itself as the listener for its own confirm box and for the template and encryption
 * dialogs, so one instance handles every step of the export.
 */
public class ExportList extends DefaultDynamicFormOperate implements ICloseCallBack, IConfirmCallBack {
   private static final String EXPORTPARAMETER = "ExportParameter";
   private static final String ENTITYNUMBER = "EntityNumber";
   private static final String BILLLISTAP = "billlistap";
   private static final String BOS_FORM_BUSINESS = "bos-form-business";
   private static final String BOS_IMPORT_TEMPLATE = "bos_importtemplate";
   private static final String BOS_EXPORT = "bos-export";
   /**
    * Page-cache key for the concurrency slot id. It is only written when
    * ConcurrencyLimiter.acquire succeeds, and releaseLimitLock reads it.
    */
   private static final String CONCURRENTID = "concurrentID";
   private static final String CACHE_KEY_CUR_BILL_FORM_ID = "CurFormIdImport";
   private static Log log = LogFactory.getLog(ExportList.class);
   private static final String EXPORTAPP = "imp-exp";
   /**
    * Validates the cached permission parameters in checkPermission() and reports failures back to
    * the view.
    */
   private ImportPermissionService importPermissionService = new ImportPermissionService();
   /**
    * Builds the export confirm message and the entity name that is shown on the progress form.
    */
   private ImpExpAclUtil impExpAclUtil = new ImpExpAclUtil();

   /**
    * Selection is required only when isForceSelectData holds, that is, when per-organization
    * permission checks are on and the app is not an all-user app.
    */
   public boolean needSelectData() {
      return this.isForceSelectData();
   }

   /**
    * Template type used to filter bos_importtemplate rows and passed to the selection and progress
    * forms. Overriding it to "EXPT" turns the fillparent flag on in showProgressForm.
    */
   protected String getTemplateType() {
      return "IMPT";
   }

   /**
    * Bill views have no list model, so they return null, and the progress form then receives a
    * null achieveKey.
    */
   protected String getAchieveKey() {
      if (!this.isBillView()) {
         IListView listview = (IListView)this.getView();
         return listview.getListModel().getAchiveKey();
      } else {
         return null;
      }
   }

   /**
    * Reads the route key from the bill list control keyed "billlistap". A bill view has no such
    * control and returns null.
    */
   protected String getRouteKey() {
      if (!this.isBillView()) {
         IListView listview = (IListView)this.getView();
         BillList billList = (BillList)listview.getControl("billlistap");
         return billList.getListModel().getRouteKey();
      } else {
         return null;
      }
   }

   /**
    * Template id 0 is sent to the progress form when no template applies, either for a by-list
    * export or when the template query finds no match.
    */
   protected long getBlankTemplateId() {
      return 0L;
   }

   /**
    * Always returns 1. Whether permission passed is recorded in result by doPermission, not in the
    * return value.
    */
   protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {
      this.checkPermission(result);
      return 1;
   }

   /**
    * Chooses the organizations to check against. On a list it uses the main orgs of the selected
    * rows, with nulls dropped, and falls back to org 0 when none remain. Any other view uses the
    * inherited mainOrgId, or 0 when that is null.
    */
   private void checkPermission(OperationResult result) {
      if (this.getView() instanceof IListView) {
         List<Long> mainOrgIds = ((IListView)this.getView()).getSelectedMainOrgIds();
         // Drops null org ids so that rows without a main org do not turn a real org list into a
         // null-containing check.
         mainOrgIds.removeIf((id) -> {
            return id == null;
         });
         if (mainOrgIds.isEmpty()) {
            this.doPermission(result, this.getPermissionItemId(), 0L);
         } else {
            this.doPermission(result, this.getPermissionItemId(), mainOrgIds);
         }
      } else {
         this.doPermission(result, this.getPermissionItemId(), mainOrgId != null ? mainOrgId : 0L);
      }

   }

   protected boolean beforeInvokeOperation(OperationResult e) {
      return super.beforeInvokeOperation(e);
   }

   /**
    * Entry point for the operation. It always returns an empty OperationResult, because the real
    * work continues asynchronously through the confirm and close callbacks.
    */
   public OperationResult invokeOperation() {
      // Only bill views and list views are handled. Any other view type exits without doing
      // anything.
      if (!this.isBillView() && !(this.getView() instanceof IListView)) {
         return new OperationResult();
      } else {
         Boolean opExist = this.checkOperationExist();
         if (!opExist) {
            return new OperationResult();
         } else {
            // Throttles repeat exports per entity and page. A false result means the call was
            // refused, and the user is told to try again later.
            boolean isDuplicate = DuplicateLimiter.acquire("EXPORT_DUPLICATE", this.getEntityId(), this.getView().getPageId());
            if (!isDuplicate) {
               this.getView().showTipNotification(ResManager.loadKDString("操作过于频繁，请稍后再试。", "ExportList_18", "bos-export", new Object[0]));
               return new OperationResult();
            } else {
               IBillView billView;
               if (this.isBillView()) {
                  billView = (IBillView)this.getView();
                  // A by-list export needs list rows, so it is rejected on a bill form.
                  if (this.isByListExport()) {
                     billView.showTipNotification(ResManager.loadKDString("不支持在表单界面按列表导出当前数据，请在列表界面导出。", "ExportList_9", "bos-export", new Object[0]));
                     return new OperationResult();
                  }

                  // Only an entity loaded from the database can be exported, because a new unsaved
                  // bill has nothing stored to export. isChange is passed on so the confirm
                  // message can reflect unsaved edits.
                  boolean isFormDB = billView.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                  boolean isChange = billView.getModel().getDataChanged();
                  if (isFormDB) {
                     // The cache has to be filled before showConfirm, because confirmCallBack,
                     // export and checkPermission() read every value back from it.
                     this.saveCacheForPermission(billView.getPageCache());
                     billView.getPageCache().put("ExportParameter", SerializationUtils.toJsonString(this.getParameter()));
                     billView.getPageCache().put("EntityNumber", this.getEntityId());
                     billView.getPageCache().put("CurFormIdImport", billView.getFormShowParameter().getFormId());
                     String description = this.impExpAclUtil.getExportConfirmMsg(this.getView(), null, null, isChange);
                     billView.showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ExportListConfirmCallBack", this));
                  } else {
                     billView.showTipNotification(ResManager.loadKDString("请保存后再导出。", "ExportList_8", "bos-export", new Object[0]));
                  }

                  return new OperationResult();
               } else {
                  String concurrentID = null;
                  String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
                  // A concurrency slot is taken only when the route app id is blank or the imp-exp
                  // app is not deployed. In the other case no concurrentID is cached and
                  // releaseLimitLock does nothing.
                  boolean hasDeployedAppId = StringUtils.isNotBlank(routeAppId) && ServiceLookup.hasDeployedAppId("imp-exp");
                  ConcurrencyLimiter acquire;
                  if (!hasDeployedAppId) {
                     acquire = null;

                     try {
                        // If no slot is free, AcquireFailedException ends the operation with the
                        // throttling tip and nothing is cached.
                        acquire = ConcurrencyLimiter.acquire("EXPORT_LIMIT", "exportListTask");
                     } catch (AcquireFailedException e) {
                        this.getView().showTipNotification(ResManager.loadKDString("为了保障您的业务顺利，系统对导出操作进行了限流。当前导出操作次数已达上限，请等候其他用户导出操作完成后再操作。", "ExportList_17", "bos-export", new Object[0]));
                        return new OperationResult();
                     }

                     concurrentID = acquire.getConcurrentID();
                  }

                  IListView listview = (IListView)this.getView();
                  BillList billList = (BillList)listview.getControl("billlistap");
                  // Counts the explicitly selected rows. Zero means the user selected nothing,
                  // which leads to the export-all check below.
                  int selectedRowCount = billList.getSelectedRows().getPrimaryKeyValues().length;
                  listview.getPageCache().put("ExportParameter", SerializationUtils.toJsonString(this.getParameter()));
                  listview.getPageCache().put("EntityNumber", this.getEntityId());
                  listview.getPageCache().put("CurFormIdImport", listview.getBillFormId());
                  // The slot id is cached only when one was acquired, so releaseLimitLock and the
                  // progress form can find it later.
                  if (StringUtils.isNotEmpty(concurrentID)) {
                     listview.getPageCache().put("concurrentID", concurrentID);
                  }

                  if (selectedRowCount == 0) {
                     ListSelectedRowCollection listSelectedRows = null;
                     ListCache cache = new ListCache(this.getView().getPageCache(), billList.getKey());
                     Method method = null;

                     // getCurrentListAllRowCollection is not public, so it is reached by reflection
                     try {
                        method = ListCache.class.getDeclaredMethod("getCurrentListAllRowCollection");
                        method.setAccessible(true);
                        // Gets every row of the current list page from the list cache. If the call
                        // fails, the error is logged and listSelectedRows stays null, which is
                        // then treated as "no data".
                        listSelectedRows = (ListSelectedRowCollection)method.invoke(cache);
                     } catch (NoSuchMethodException e) {
                        log.error("[ExportList reflect invoke method getCurrentListAllRowCollection error：]", e);
                     } catch (InvocationTargetException e) {
                        log.error("[ExportList reflect invoke method getCurrentListAllRowCollection error：]", e);
                     } catch (IllegalAccessException e) {
                        log.error("[ExportList reflect invoke method getCurrentListAllRowCollection error：]", e);
                     } finally {
                        // Resets accessibility in finally, so the Method object does not stay
                        // opened after the call, whether or not it succeeded.
                        if (method != null) {
                           method.setAccessible(false);
                        }

                     }

                     // With nothing selected, the export goes ahead only when the list option
                     // exports all rows by default and the list has rows. The user then confirms,
                     // and confirmCallBack takes over.
                     if (this.isDefaultExportListAll() && listSelectedRows != null && listSelectedRows.size() > 0) {
                        this.saveCacheForPermission(listview.getPageCache());
                        String showMsg = this.impExpAclUtil.getExportConfirmMsg(this.getView(), billList, this.getEntityId(), false);
                        this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ExportListConfirmCallBack", this));
                        return new OperationResult();
                     }

                     // Rows exist but export-all is off, so the user is asked to select rows. An
                     // empty list, or a failed reflective call, gives the "no data" tip instead.
                     if (listSelectedRows != null && listSelectedRows.size() > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ExportList_12", "bos-export", new Object[0]));
                     } else {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "ExportList_0", "bos-export", new Object[0]));
                     }
                     this.releaseLimitLock();
                  } else {
                     this.saveCacheForPermission(listview.getPageCache());
                     // Selected rows skip the confirm box and go straight to template lookup.
                     this.export();
                  }

                  return new OperationResult();
               }
            }
         }
      }
   }

   private boolean isByListExport() {
      // Uses Boolean.TRUE.equals, so a missing or non-Boolean byList value counts as a normal
      // export.
      return Boolean.TRUE.equals(this.getParameter().get("byList"));
   }

   /**
    * Checks that the entity's operation metadata declares an operation of this type whose by-list
    * setting matches. A null operation type is let through with only a warning.
    */
   private Boolean checkOperationExist() {
      String operateType = this.getType();
      if (operateType == null) {
         log.warn("OpExistChecker.check opType is null ");
         return Boolean.TRUE;
      } else {
         MetadataService service = ServiceFactory.getService(MetadataService.class);
         List<String> opMetaList = service.loadEntityAllOperationMeta(this.getEntityId());
         // For a by-list call, an operation of the same type must carry a parameter map whose
         // byList is Boolean true.
         if (MapUtils.isNotEmpty(this.getParameter()) && this.getParameter().get("byList") != null && (Boolean)this.getParameter().get("byList")) {

            for (String opMetaString : opMetaList) {
               Map<String, Object> op = SerializationUtils.fromJsonString(opMetaString, Map.class);
               if (operateType.equals(op.get("type")) && op.get("parameter") instanceof Map && ((Map)op.get("parameter")).get("byList") instanceof Boolean && (Boolean)((Map)op.get("parameter")).get("byList")) {
                  return Boolean.TRUE;
               }
            }
         } else {

            // A normal call matches only an operation of the same type that has no parameter at
            // all, so a by-list operation of that type does not count here.
            for (String opMetaString : opMetaList) {
               Map<String, Object> op = SerializationUtils.fromJsonString(opMetaString, Map.class);
               if (operateType.equals(op.get("type")) && op.get("parameter") == null) {
                  return Boolean.TRUE;
               }
            }
         }

         // Reached when no operation meta matched. The error names the entity and the caller gets
         // FALSE.
         String errorTips = String.format(ResManager.loadKDString("实体%1$s上没有没有该操作", "ExportList_16", "bos-export", new Object[0]), this.getEntityId());
         this.getView().showErrorNotification(errorTips);
         return Boolean.FALSE;
      }
   }

   /**
    * Writes the values that checkPermission(), showSelectTemplate and showProgressForm read later,
    * so it must run before any confirm box or export call.
    */
   private void saveCacheForPermission(IPageCache pageCache) {
      String entityId = null;
      String listName = null;
      String curFormId = null;
      IFormView view = this.getView();
      FormShowParameter formShowParameter = view.getFormShowParameter();
      FormConfig config;
      // On a list, entity id and caption come from the form config of the bill form behind the
      // list. A bill view uses its own entity id and its caption, falling back to the form config
      // caption or an empty string.
      if (view instanceof IListView) {
         IListView listview = (IListView)view;
         config = FormMetadataCache.getFormConfig(listview.getBillFormId());
         entityId = config.getEntityTypeId();
         curFormId = listview.getBillFormId();
         listName = config.getCaption().toString();
         pageCache.put("BillTypeId", "" + ((ListShowParameter)formShowParameter).getBillTypeId());
      } else if (this.isBillView()) {
         entityId = view.getEntityId();
         curFormId = view.getFormShowParameter().getFormId();
         String caption = formShowParameter.getCaption();
         if (StringUtils.isNotBlank(caption)) {
            listName = caption;
         } else {
            listName = formShowParameter.getFormConfig() != null ? formShowParameter.getFormConfig().getCaption().toString() : "";
         }

         pageCache.put("BillTypeId", "" + this.getView().getEntityId());
      }

      pageCache.put("ServiceAppId", formShowParameter.getServiceAppId());
      pageCache.put("CheckRightAppId", formShowParameter.getCheckRightAppId());
      pageCache.put("BillFormId", entityId);
      pageCache.put("CurFormIdImport", curFormId);
      pageCache.put("ListName", listName);
      pageCache.put("OperateKey", this.getOperateKey());
      pageCache.put("PermissionItemId", this.getPermissionItemId());
      pageCache.put("RealPermissionEntityId", this.getRealPermissionEntityId());
      pageCache.put("OperateName", this.getOperateName().toString());
      // Prefers the orgs the page is already authorized for. Otherwise it derives orgs from the
      // permission dimensions of the records being exported. If both are empty, MainOrgIds is
      // never written, and checkPermission() then passes an empty org list.
      List<Long> opAuthOrgIds = BaseDataServiceHelper.getOpAuthOrgIds(this.getView().getPageId());
      if (CollectionUtils.isNotEmpty(opAuthOrgIds)) {
         pageCache.put("MainOrgIds", JSONArray.toJSONString(opAuthOrgIds));
      } else {
         Set<Object> permCheckPkIds = this.collectPermCheckPkIds(view);
         if (CollectionUtils.isNotEmpty(permCheckPkIds)) {
            opAuthOrgIds = this.getDimObjIds(entityId, permCheckPkIds);
            if (CollectionUtils.isNotEmpty(opAuthOrgIds)) {
               pageCache.put("MainOrgIds", JSONArray.toJSONString(opAuthOrgIds));
            }

         }
      }
   }

   /**
    * A bill view yields its single current primary key. A list yields the selected keys only when
    * forced selection is on, and an empty set otherwise, which skips the derived org lookup.
    */
   private Set<Object> collectPermCheckPkIds(IFormView view) {
      Set<Object> pkIds = new TreeSet();
      if (view instanceof IListView) {
         if (this.isForceSelectData()) {
            Object[] primaryKeyValues = this.getListSelectedData().getPrimaryKeyValues();
            pkIds = new HashSet(Arrays.asList(primaryKeyValues));
         }
      } else {
         pkIds.add(this.getView().getModel().getDataEntity().getPkValue());
      }

      return pkIds;
   }

   /**
    * Collects the main and assist dimension orgs of every record into one list without duplicates.
    * For example, records with orgs (100, 200) and (100, 300) give [100, 200, 300].
    */
   private List<Long> getDimObjIds(String entityId, Set<Object> pkIds) {
      PermissionService permService = ServiceFactory.getService(PermissionService.class);
      Map<Object, CheckDimObjParam> pkCheckDimObjParamMap = permService.getPkCheckDimObjParamMap(entityId, pkIds);
      return pkCheckDimObjParamMap.values().stream().flatMap((param) -> {
         return Stream.of(param.getDimensionOrg(), param.getAssistDimensionOrg());
      }).distinct().collect(Collectors.toList());
   }

   /**
    * Handles the close of the template selection dialog and of the encryption dialog. A missing
    * view or missing return data means the dialog was abandoned, so the concurrency slot is
    * released.
    */
   public void closedCallBack(ClosedCallBackEvent event) {
      if (event.getView() == null) {
         this.releaseLimitLock();
      } else {
         // Binds the operation to the view delivered with the event, because every later step
         // reads that view's page cache.
         this.setView(event.getView());
         if (event.getReturnData() == null) {
            this.releaseLimitLock();
         } else {
            // Rights may have changed while the selection dialog was open, so data rights,
            // function rights and the cached permission parameters are all checked again before
            // exporting.
            if ("selectexporttemplate".equals(event.getActionId())) {
               try {
                  this.handleCancelDataRight();
                  this.handleCancelRight();
               } catch (KDBizException e) {
                  this.getView().showErrorNotification(e.getMessage());
                  this.releaseLimitLock();
                  return;
               }

               if (!this.checkPermission()) {
                  this.releaseLimitLock();
                  return;
               }
            }

            // The encryption dialog returns a map holding the password and an optional templateId,
            // which defaults to 0. showEncrypt is passed as false so the dialog is not shown a
            // second time.
            if ("encryptexportfile".equals(event.getActionId()) && event.getReturnData() instanceof Map) {
               Map<String, Object> params = (Map)event.getReturnData();
               String password = params.get("password").toString();
               Long templateId = (Long)params.get("templateId");
               String entityNumber = this.getView().getPageCache().get("EntityNumber");
               if (templateId == null) {
                  templateId = 0L;
               }

               this.showProgressForm(entityNumber, templateId, password, false);
               return;
            }

            // For the selection dialog, the return data is an array whose first element is the
            // chosen template id.
            Object[] templates = (Object[])event.getReturnData();
            String entitynumber = this.getView().getPageCache().get("EntityNumber");
            this.showProgressForm(entitynumber, (Long)templates[0]);
         }
      }
   }

   /**
    * Only list forms can export all rows by default. A list without a user option uses a freshly
    * created ListUserOption instead.
    */
   private boolean isDefaultExportListAll() {
      FormShowParameter formShowParameter = this.getView().getFormShowParameter();
      if (formShowParameter instanceof ListShowParameter) {
         ListShowParameter listShowParameter = (ListShowParameter)formShowParameter;
         ListUserOption listOption = listShowParameter.getListUserOption();
         if (listOption == null) {
            listOption = new ListUserOption();
         }

         return listOption.isDefaultExportListAll();
      } else {
         return false;
      }
   }

   /**
    * Opens the modal template picker and passes on the permission values cached by
    * saveCacheForPermission. Its close comes back to closedCallBack with the action id
    * "selectexporttemplate".
    */
   private void showSelectTemplate(QFilter customFilter, QFilter applyLayoutFilter) {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("bos_selectexporttemplate");
      showParameter.setCustomParam("TemplateType", this.getTemplateType());
      if (!this.isBillView()) {
         showParameter.setCustomParam("BillTypeId", ((ListShowParameter)this.getView().getFormShowParameter()).getBillTypeId());
      } else {
         showParameter.setCustomParam("BillTypeId", ((BillShowParameter)this.getView().getFormShowParameter()).getBillTypeId());
      }

      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "selectexporttemplate");
      showParameter.setCloseCallBack(closeCallBack);
      IFormView view = this.getView();
      showParameter.setCustomParam("ServiceAppId", view.getPageCache().get("ServiceAppId"));
      showParameter.setCustomParam("CheckRightAppId", view.getPageCache().get("CheckRightAppId"));
      showParameter.setCustomParam("BillFormId", view.getPageCache().get("BillFormId"));
      showParameter.setCustomParam("ListName", view.getPageCache().get("ListName"));
      showParameter.setCustomParam("OperateKey", view.getPageCache().get("OperateKey"));
      showParameter.setCustomParam("PermissionItemId", view.getPageCache().get("PermissionItemId"));
      showParameter.setCustomParam("RealPermissionEntityId", view.getPageCache().get("RealPermissionEntityId"));
      showParameter.setCustomParam("MainOrgIds", view.getPageCache().get("MainOrgIds"));
      showParameter.setCustomParam("OperateName", view.getPageCache().get("OperateName"));
      // The plugin filter is ANDed into the layout filter before serialization, so the picker
      // receives both conditions in the one TemplateListAddFilter parameter.
      if (customFilter != null) {
         applyLayoutFilter.and(customFilter);
      }

      showParameter.setCustomParam("TemplateListAddFilter", applyLayoutFilter.toSerializedString());
      this.getView().showForm(showParameter);
   }

   private void showProgressForm(String entitynumber, long templateId) {
      this.showProgressForm(entitynumber, templateId, (String)null, true);
   }

   /**
    * When attachments must be encrypted and showEncrypt is true, the password dialog is shown
    * first and this method runs again from closedCallBack. Otherwise the modal progress form opens
    * with every export setting it needs in its custom params.
    */
   private void showProgressForm(String entitynumber, long templateId, String password, boolean showEncrypt) {
      if (AttachmentManageUtil.needEncrypt(this.getView(), true) && showEncrypt) {
         this.showEncryptConfirm(templateId);
         // The concurrency slot is released before the password dialog is shown, so it is not held
         // while the user types.
         this.releaseLimitLock();
      } else {
         FormShowParameter showParameter = new FormShowParameter();
         showParameter.setFormId("bos_exportdataprogress");
         showParameter.getOpenStyle().setShowType(ShowType.Modal);
         // Rebuilds the operation parameter map from the JSON that invokeOperation cached under
         // ExportParameter.
         Map<String, Object> parameter = SerializationUtils.fromJsonString(this.getView().getPageCache().get("ExportParameter"), Map.class);
         Map<String, Object> customParams = showParameter.getCustomParams();
         customParams.put("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
         customParams.put("entitynumber", entitynumber);
         customParams.put("entityname", this.impExpAclUtil.getShowEntityName(this.getView()));
         customParams.put("templateId", String.valueOf(templateId));
         customParams.put("fillparent", String.valueOf("EXPT".equals(this.getTemplateType())));
         // String.valueOf turns a missing byList into the text "null", so the progress form
         // receives "true", "false" or "null".
         customParams.put("byList", String.valueOf(parameter.get("byList")));
         customParams.put("billViewExport", this.isBillView());
         customParams.put("EXPORT_LIST_TYPE", this.getTemplateType());
         customParams.put("achieveKey", this.getAchieveKey());
         customParams.put("routeKey", this.getRouteKey());
         // Both permission checks return false whenever byList is present, so a by-list export
         // never includes attachment or picture archives.
         customParams.put("hasDownloadAttachmentPerm", this.checkAttDownloadPermission(parameter.get("byList")));
         customParams.put("hasDownloadPicturePerm", this.checkPictureDownloadPermission(parameter.get("byList")));
         customParams.put("password", password);
         customParams.put("PermissionItemId", this.getView().getPageCache().get("PermissionItemId"));
         // The slot id is forwarded only when one was acquired, so the progress form receives it
         // only for throttled exports.
         if (StringUtils.isNotEmpty(this.getView().getPageCache().get("concurrentID"))) {
            customParams.put("concurrentID", this.getView().getPageCache().get("concurrentID"));
         }

         customParams.put("CurFormIdImport", this.getView().getPageCache().get("CurFormIdImport"));
         this.getView().showForm(showParameter);
      }
   }

   /**
    * Any answer other than Yes releases the slot and stops. Yes re-checks data rights, function
    * rights and the cached permissions before export runs.
    */
   public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
      if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
         this.releaseLimitLock();
      } else {
         try {
            this.handleCancelDataRight();
            this.handleCancelRight();
         } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            this.releaseLimitLock();
            return;
         }

         if (!this.checkPermission()) {
            this.releaseLimitLock();
         } else {
            this.export();
         }
      }
   }

   /**
    * Only a slot recorded in the page cache is released, so calling this when no slot was taken
    * does nothing.
    */
   private void releaseLimitLock() {
      if (StringUtils.isNotEmpty(this.getView().getPageCache().get("concurrentID"))) {
         ConcurrencyLimiter.release(this.getView().getPageCache().get("concurrentID"));
      }

   }

   /**
    * Opens the modal encryption dialog with encryptType "1". The template id is carried through
    * the dialog so the export resumes with the same template after closedCallBack.
    */
   private void showEncryptConfirm(Long templateId) {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      showParameter.setFormId("bos_file_encrypt_confirm");
      showParameter.setCustomParam("encryptType", "1");
      if (null != templateId) {
         showParameter.setCustomParam("templateId", templateId);
      }

      showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "encryptexportfile"));
      this.getView().showForm(showParameter);
   }

   /**
    * Returns true when the entity's export setting leaves pictures out, or when the user has the
    * image preview right. A non-blank result from checkImagePermission means the right is missing,
    * so a tip is shown and false is returned.
    */
   private boolean checkPictureDownloadPermission(Object byList) {
      if (null != byList) {
         return false;
      } else {
         IExportService exportService = ServiceFactory.getService(IExportService.class);
         Optional<Map<String, String>> settingOfExportImg = exportService.getSettingOfExportImg(this.getEntityId());
         // A missing setting, or a forimgexport value other than "true", counts as pictures not
         // being exported.
         boolean isExportImg = settingOfExportImg.map((item) -> {
            return Boolean.valueOf(item.get("forimgexport"));
         }).orElse(Boolean.FALSE);
         if (!isExportImg) {
            return true;
         } else {
            String entityNumber = this.getView().getPageCache().get("EntityNumber");
            String checkImagePermission = FilePremissionUtil.checkImagePermission(entityNumber);
            if (StringUtils.isBlank(checkImagePermission)) {
               return true;
            } else {
               this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有%1$s的“预览图片”操作的功能权限。此操作将只导出数据，并不会同时导出图片压缩包。", "ExportList_21", "bos-export", new Object[0]), StringUtils.isBlank(this.getView().getFormShowParameter().getCaption()) ? this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue() : this.getView().getFormShowParameter().getCaption()));
               return false;
            }
         }
      }
   }

   /**
    * Same pattern as the picture check, but based on the forattexport setting and a single
    * permission item looked up for the current user on the cached entity. A missing or false entry
    * in the result map denies the download.
    */
   private boolean checkAttDownloadPermission(Object byList) {
      if (null != byList) {
         return false;
      } else {
         IExportService exportService = ServiceFactory.getService(IExportService.class);
         Optional<Map<String, String>> settingOfExportAtt = exportService.getSettingOfExportAtt(this.getEntityId());
         boolean isExportAtt = settingOfExportAtt.map((item) -> {
            return Boolean.valueOf(item.get("forattexport"));
         }).orElse(Boolean.FALSE);
         if (!isExportAtt) {
            return true;
         } else {
            Set<String> permSet = new HashSet();
            permSet.add("2NJ5XVVCMBCL");
            Map<String, Boolean> permMap = PermissionServiceHelper.checkMultiPermItemInfos(RequestContext.get().getCurrUserId(), this.getView().getPageCache().get("EntityNumber"), permSet);
            if (permMap.get("2NJ5XVVCMBCL") != null && permMap.get("2NJ5XVVCMBCL")) {
               return true;
            } else {
               this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有%1$s的“下载文件”操作的功能权限。此操作将只导出数据，并不会同时导出附件压缩包。", "ExportList_14", "bos-export", new Object[0]), StringUtils.isBlank(this.getView().getFormShowParameter().getCaption()) ? this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue() : this.getView().getFormShowParameter().getCaption()));
               return false;
            }
         }
      }
   }

   /**
    * Re-validates rights only from page-cache values. A blank MainOrgIds entry becomes an empty
    * org list. On failure, doFailCheckRight shows the collected result and the caller releases the
    * slot.
    */
   private boolean checkPermission() {
      OperationResult result = new OperationResult();
      IFormView view = this.getView();
      String orgIdsStr = view.getPageCache().get("MainOrgIds");
      ImportPermissionParam.Buidler importPermissionParamBuidler = (new ImportPermissionParam.Buidler()).setBizAppId(view.getPageCache().get("CheckRightAppId")).setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSONObject.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0)).setRealEntityId(view.getPageCache().get("RealPermissionEntityId")).setCurrentEntityId(view.getPageCache().get("BillFormId")).setOperateName(view.getPageCache().get("OperateName")).setPermissionItemId(view.getPageCache().get("PermissionItemId")).setResult(result);
      if (!this.importPermissionService.validatePermission(importPermissionParamBuidler.build())) {
         this.importPermissionService.doFailCheckRight(this.getView(), result);
         return false;
      } else {
         return true;
      }
   }

   /**
    * A non-zero cancel-right flag on the show parameter means function rights changed after the
    * page opened, so the export is stopped with a KDBizException naming the form.
    */
   private void handleCancelRight() {
      FormShowParameter formShowParameter = this.getView().getFormShowParameter();
      if (formShowParameter.getCancelRight() != 0) {
         FormConfig config = formShowParameter.getFormConfig();
         String formName = config.getCaption().toString();
         throw new KDBizException(String.format(ResManager.loadKDString("对不起，您的\"%1$s\"功能权限已发生变更，无法继续操作，请重新打开页面。", "ExportList_1", "bos-export", new Object[0]), formName));
      }
   }

   /**
    * Throws when the form's data rights were flagged as changed after it opened. Callers catch the
    * KDBizException and show its message.
    */
   private void handleCancelDataRight() {
      FormShowParameter formShowParameter = this.getView().getFormShowParameter();
      if (formShowParameter.isCancelDataRight()) {
         throw new KDBizException(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "ExportList_2", "bos-export", new Object[0]));
      }
   }

   /**
    * Chooses the template to export with. A by-list export always uses the blank template id.
    * Otherwise it queries the templates the user may use and picks one by how many match.
    */
   private void export() {
      String entityNumber = this.getView().getPageCache().get("EntityNumber");
      String curFormId = this.getView().getPageCache().get("CurFormIdImport");
      Map<String, Object> parameter = SerializationUtils.fromJsonString(this.getView().getPageCache().get("ExportParameter"), Map.class);
      if (Boolean.TRUE.equals(parameter.get("byList"))) {
         this.showProgressForm(entityNumber, this.getBlankTemplateId(), (String)null, true);
      } else {
         Long userId = Long.parseLong(RequestContext.getOrCreate().getUserId());
         Set<Long> usrGrpId = UserHelper.getUsrGrpId(userId);
         // Template scope filter: templates whose applyscope contains 0, templates the user
         // created, templates with scope 1 that list the user, and templates with scope 2 that
         // list one of the user's groups.
         QFilter validScope = (new QFilter("applyscope", "like", "%0%")).or("creator", "=", userId).or((new QFilter("applyscope", "like", "%1%")).and("users.fbasedataid.id", "in", userId)).or((new QFilter("applyscope", "like", "%2%")).and("usergroups.fbasedataid.id", "in", usrGrpId));
         List<QFilter> filters = new ArrayList(4);
         filters.add(new QFilter("bizobject.number", "=", entityNumber));
         // Matches templates of this type whose enable flag is "1", or templates with no type set.
         filters.add((new QFilter("templatetype", "=", this.getTemplateType())).and(new QFilter("enable", "=", "1")).or((new QFilter("templatetype", "is null", (Object)null))));
         filters.add(validScope);
         String appId = this.getView().getPageCache().get("CheckRightAppId");
         // Adds the user's data rule for bos_importtemplate under the cached app, when such a rule
         // exists.
         QFilter dataRule = DataRulePermissionUtil.getDataRule(RequestContext.get().getCurrUserId(), appId, "bos_importtemplate");
         if (dataRule != null) {
            filters.add(dataRule);
         }

         // Accepts templates bound to the current form layout, or templates whose applylayout is a
         // single space.
         QFilter applyLayoutFilter = (new QFilter("applylayout", "=", curFormId)).or("applylayout", "=", " ");
         filters.add(applyLayoutFilter);
         // Lets import plugins add their own template filter. The same filter is handed to the
         // picker later, so both apply the same plugin condition.
         QFilter customFilter = ImportPluginUtils.fireGetTemplateCustomFilter(new TemplateFilterArgs(entityNumber, curFormId), entityNumber);
         if (customFilter != null) {
            filters.add(customFilter);
         }

         // Fetches at most 2 keys, which is enough to tell the cases apart: 0 keys gives the blank
         // template, 1 key uses that template directly, and 2 keys means several templates match
         // and the user must pick one.
         List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters.toArray(new QFilter[0]), "", 2);
         if (pkIds.isEmpty()) {
            this.showProgressForm(entityNumber, this.getBlankTemplateId(), (String)null, true);
         } else if (pkIds.size() == 1) {
            this.showProgressForm(entityNumber, (Long)pkIds.get(0), (String)null, true);
         } else {
            this.showSelectTemplate(customFilter, applyLayoutFilter);
         }

      }
   }

   /**
    * When logging is enabled, it flags the result with setCancelWriteLog(true) and instead adds
    * its own entry, rebuilt by ImportOperationLog, with the operation name and mainOrgId.
    */
   protected void afterInvokeOperation(OperationResult opResult) {
      if (this.isLogEnable()) {
         ILogService logService = ServiceFactory.getService(ILogService.class);
         opResult.setCancelWriteLog(true);
         String msg = String.format(ResManager.loadKDString("点击“%s”按钮执行成功。", "ExportList_15", "bos-export", new Object[0]), this.getOperateName().getLocaleValue());
         AppLogInfo logInfo = this.buildLogInfo(msg, this.mainOrgId);
         OpLogAppInfo opLogAppInfo = ImportOperationLog.getInstance().reBuildAppInfo(this.getOperateKey(), this.getOperateName(), logInfo);
         logService.addLog(opLogAppInfo);
      }

      super.afterInvokeOperation(opResult);
   }

   /**
    * Forced selection needs both conditions: the app is not an all-user app, and the
    * per-organization permission parameter is on.
    */
   private boolean isForceSelectData() {
      return !this.isAllUserApp() && this.isParamCheckByOrgId();
   }

   /**
    * Reads SVC_CHECK_PERM_BY_ORG from the cached system parameters. Boolean.parseBoolean makes a
    * missing value or any text other than "true" count as false.
    */
   private boolean isParamCheckByOrgId() {
      Set<String> searchKeySet = new HashSet();
      searchKeySet.add("SVC_CHECK_PERM_BY_ORG");
      Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam(searchKeySet));
      String checkPermByOrg = customParameterFromCache.get("SVC_CHECK_PERM_BY_ORG");
      return Boolean.parseBoolean(checkPermByOrg);
   }

   private boolean isBillView() {
      return this.getView() instanceof IBillView;
   }
}

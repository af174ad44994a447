// Stand-in for the platform: a form's server side. open() creates the plugins by class name and fires their events in
// the platform's order; the host drives clicks, values, confirms, child forms and operations; what the form sends to
// the user is recorded in the SessionManager.
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

public class FormView implements IFormView, IClientViewProxy {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
            "kd.bos.form.field.", "kd.bos.list."};

    private static final JSONObject OPERATION_TYPES = operationTypes();

    protected final FormShowParameter parameter;
    protected final FormConfig config;
    private final IPageCache pageCache;
    private final FormViewPluginProxy pluginProxy = createPluginProxy();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Deque<ConfirmCallBackListener> confirms = new ArrayDeque<>();
    private IDataModel model;

    public FormView(FormShowParameter parameter, FormConfig config) {
        this.parameter = parameter;
        this.config = config;
        this.pageCache = new PageCache(parameter.getPageId());
    }

    /** Creates the controls and plugins, then fires the opening events in the platform's order. */
    public void open() {
        if (config != null) {
            config.getControls().forEach((key, type) -> addControl(key, type));
            config.getPlugins().forEach(className -> addPlugin((IFormPlugin) newInstance(className)));
        }
        pluginProxy.fire(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        pluginProxy.fire(p -> p.registerListener(e));
        MainEntityType type = modelType();
        if (type != null) {
            GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
            pluginProxy.fire(p -> p.getEntityType(typeArgs));
            if (typeArgs.getNewEntityType() != null) {
                type = typeArgs.getNewEntityType();
            }
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(this);
        pluginProxy.fire(p -> p.loadCustomControlMetas(metas));
        if (!metas.getItems().isEmpty()) {
            record("customControlMetas", metas.getItems());
        }
        if (type != null) {
            model = new FormDataModel(type, pluginProxy);
        }
        createData(e);
        pluginProxy.fire(p -> p.beforeBindData(e));
        pluginProxy.fire(p -> p.afterBindData(e));
    }

    /** Fills the new model, if the form has one, with a new data entity. */
    protected void createData(EventObject e) {
        if (model != null) {
            model.createNewData();
            pluginProxy.fire(p -> p.afterCreateNewData(e));
        }
    }

    /** The proxy of the view's plugins (a list has its own kind). */
    protected FormViewPluginProxy createPluginProxy() {
        return new FormViewPluginProxy();
    }

    /** The entity type the form's model holds; null: the form has no model. */
    protected MainEntityType modelType() {
        return getEntityId() == null ? null : EntityMetadataCache.getDataEntityType(getEntityId());
    }

    private void addControl(String key, String type) {
        Control control = (Control) newInstance(controlClass(type).getName());
        control.setKey(key);
        control.setView(this);
        config.getControlOptions().getOrDefault(key, Map.of()).forEach((option, value) -> EntityMetadataCache.setOption(control, option, value));
        controls.put(key, control);
    }

    private static Class<?> controlClass(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return Class.forName(pkg + type);
            } catch (ClassNotFoundException ex) {
                // look in the next package
            }
        }
        throw new IllegalStateException("unknown control type " + type);
    }

    private static JSONObject operationTypes() {
        try (InputStream in = FormView.class.getResourceAsStream("/metadata/operationtype.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create " + className, ex);
        }
    }

    @Override
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        pluginProxy.getPlugins().add(plugin);
    }

    protected void record(String name, Object value) {
        SessionManager.getCurrent().record(this, name, value);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return config == null ? null : config.getEntityTypeId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            pluginProxy.fire(p -> p.onGetControl(args));
            control = args.getControl();
        }
        return (T) control;
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control control : items) {
            controls.put(control.getKey(), control);
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IFormController.class) {
            return (T) (IFormController) () -> {
                // the stand-in's views keep their listeners whatever thread uses them
            };
        }
        return type.isInstance(pluginProxy) ? (T) pluginProxy : type.isInstance(this) ? (T) this : null;
    }

    @Override
    public IFormView getParentView() {
        return getView(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** The view at the top of the parent chain (this view when it has no parent). */
    @Override
    public IFormView getMainView() {
        IFormView parent = getParentView();
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public void activate() {
        record("activate", getPageId());
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction", view.getPageId());
    }

    @Override
    public void showErrMessage(String message, String title) {
        record("showErrMessage", title + ": " + message);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("updateControlMetadata", Map.of(key, metadata));
    }

    /** Records the form; a form with metadata is opened as a child view the host can drive. */
    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        if (child.getPageId() == null) {
            child.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        record("showForm", child);
        if (FormMetadataCache.getFormConfig(child.getFormId()) != null) {
            SessionManager.getCurrent().show(child);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        record("showConfirm", message);
        if (listener != null) {
            confirms.add(listener);
        }
    }

    /** Host side: whether a confirm box waits for an answer. */
    public boolean hasOpenConfirm() {
        return !confirms.isEmpty();
    }

    /** Host side: the user answers the oldest open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.poll();
        if (listener != null) {
            listener.getListener().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    @Override
    public void showTipNotification(String message) {
        record("showTipNotification", message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("showErrorNotification", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("showSuccessNotification", message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        record("showMessage", message);
    }

    @Override
    public void download(String url) {
        record("download", url);
    }

    @Override
    public void addAction(String action, Object param) {
        record(action, param);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record(Boolean.TRUE.equals(visible) ? "show" : "hide", List.of(keys));
    }

    /** Host side: the user clicks a control. */
    public void click(String key) {
        getControl(key).click();
    }

    /** Host side: the user clicks an item of a control (a toolbar button, a menu item). */
    public void itemClick(String key, String itemKey) {
        getControl(key).itemClick(itemKey);
    }

    /**
     * Runs an operation of the form's entity as the platform does: the class registered for the operation's type
     * (metadata/operationtype.json) gets what the operation metadata says, then needSelectData, beforeInvokeOperation,
     * checkRightInListForm, invokeOperation and afterInvokeOperation run in turn.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject meta = null;
        for (String op : ServiceFactory.getService(MetadataService.class).loadEntityAllOperationMeta(getEntityId())) {
            JSONObject candidate = JSON.parseObject(op);
            if (operateKey.equals(candidate.getString("key"))) {
                meta = candidate;
            }
        }
        if (meta == null) {
            throw new IllegalArgumentException("Entity " + getEntityId() + " has no operation " + operateKey);
        }
        String className = OPERATION_TYPES.getString(meta.getString("type"));
        if (className == null) {
            throw new IllegalArgumentException("No class for the operation type " + meta.getString("type"));
        }
        DefaultDynamicFormOperate operate = (DefaultDynamicFormOperate) newInstance(className);
        operate.setView(this);
        operate.setEntityId(getEntityId());
        operate.setType(meta.getString("type"));
        operate.setOperateKey(operateKey);
        operate.setOperateName(new LocaleString(meta.getString("name") == null ? operateKey : meta.getString("name")));
        operate.setPermissionItemId(meta.getString("permission"));
        operate.setRealPermissionEntityId(getEntityId());
        JSONObject opParameter = meta.getJSONObject("parameter");
        operate.setParameter(opParameter == null ? new HashMap<>() : opParameter);
        OperationResult result = new OperationResult();
        if (operate.needSelectData() && !hasSelectedData()) {
            showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FormView_0", "bos-mvc"));
            result.setSuccess(false);
            return result;
        }
        return operate.execute(result);
    }

    /** Whether the user chose the data an operation needing it works on (a form always holds its own). */
    protected boolean hasSelectedData() {
        return true;
    }

    /**
     * Closes the form unless a plugin cancels it in beforeClosed; the parent gets its close callback (childClosed), with
     * no data.
     */
    @Override
    public void close() {
        BeforeClosedEvent closing = new BeforeClosedEvent(this);
        pluginProxy.fire(p -> p.beforeClosed(closing));
        if (closing.isCancel()) {
            return;
        }
        record("close", null);
        SessionManager.getCurrent().remove(getPageId());
        IFormView parent = getParentView();
        if (parent != null) {
            ((FormView) parent).childClosed(parameter, null);
        }
    }

    /**
     * Host side: a form this view showed closed, returning the data (a platform dialog with no view here closes
     * through this); its close callback goes to this view's plugin of that class, else to a new instance of it (an
     * operation's with the view's entity).
     */
    public void childClosed(FormShowParameter child, Object data) {
        CloseCallBack callBack = child.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ICloseCallBack target = pluginProxy.getPlugin(callBack.getClassName());
        if (target == null) {
            target = (ICloseCallBack) newInstance(callBack.getClassName());
            if (target instanceof DefaultDynamicFormOperate) {
                // an operation gets its callback with the entity it ran on
                ((DefaultDynamicFormOperate) target).setEntityId(getEntityId());
            }
        }
        target.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
    }
}

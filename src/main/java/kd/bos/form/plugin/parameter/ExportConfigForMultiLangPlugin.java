/*
 * Builds one checkbox for each enabled language at runtime and stores which languages are chosen
 * for export. Four hooks must agree on the key "lang_" plus the lower-cased language number.
 * loadCustomControlMetas sends checkbox metadata into container "flexpanelap51". getEntityType
 * registers a Boolean property per language on a cloned entity type. beforeBindData adds matching
 * edit controls, and onGetControl supplies an edit for any "lang_" key. afterCreateNewData applies
 * saved false values and then forces the default language on. save writes every "lang_" property
 * as "name:true/false" under "export_multilang".
 */
package kd.bos.form.plugin.parameter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.service.ServiceFactory;

/**
 * 多语导出配置：lang_zh_CN:false,lang_zh_TW:true
 */
public class ExportConfigForMultiLangPlugin extends AbstractImptAndExptConfigPlugin {

    /**
     * Used only to record the message of a failed entity-type clone.
     */
    private static final Log log = LogFactory.getLog(ExportConfigForMultiLangPlugin.class);

    /**
     * Container key shared by the metadata sent to the client and the control looked up in
     * beforeBindData.
     */
    private static final String FLEXPANELAP_KEY = "flexpanelap51";

    private ImportAndExportConfigCache importAndExportConfigCache = new ImportAndExportConfigCache();


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e){
        // 构造多语容器
        super.loadCustomControlMetas(e);
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(FLEXPANELAP_KEY);
        // 构建复选框
        buildFieldAp(flexPanelAp.getItems());
        // 构造复选容器
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", FLEXPANELAP_KEY);
        // Only the "items" part of the built container is sent, keyed by the container id.
        mapHead.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * 构建多语复选框
     * @param items 复选框容器
     */
    private void buildFieldAp(List<ControlAp<?>> items) {
        // The enabled-language list is fetched again in each builder; all of them rely on getting
        // the same set, or fields and controls stop lining up.
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enableLangs = service.getMultiLangEnabledLang();
        // 循环多语构造复选框
        for (EnabledLang lang : enableLangs) {
            FieldAp langAp = new FieldAp();
            // For example, a language numbered "zh_CN" yields the key "lang_zh_cn".
            langAp.setKey("lang_" + lang.getNumber().toLowerCase());
            langAp.setId("lang_" + lang.getNumber().toLowerCase());
            langAp.setName(new LocaleString(lang.getName()));
            langAp.setHeight(new LocaleString("30px"));
            // The default language's checkbox is locked in both new and edit states, so the user
            // cannot untick it.
            if (lang.isDefault) {
                langAp.setLock("new,edit");
            }
            // 实例化复选框
            CheckBoxField langField = new CheckBoxField();
            langField.setKey("lang_" + lang.getNumber().toLowerCase());
            langField.setId("lang_" + lang.getNumber().toLowerCase());
            langField.setName(new LocaleString(lang.getName()));
            // Default true means a language with no saved setting starts ticked.
            langField.setDefValue(true);
            langField.setShowStyle(2);
            langAp.setField(langField);
            // Fires update events so that changes reach the model.
            langAp.setFireUpdEvt(true);
            // 放进容器
            items.add(langAp);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Any key starting with "lang_" gets a fresh edit bound to the field of the same name,
        // since these controls have no stored metadata.
        if(e.getKey().startsWith("lang_")){
            FieldEdit textEdit = new FieldEdit();
            textEdit.setKey(e.getKey());
            textEdit.setFieldKey(e.getKey());
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The language properties are registered on this clone, which then becomes the form's
            // entity type.
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            log.info(ex.getMessage());
        }
        // 构建复选
        buildFieldProp(newMainType);
        e.setNewEntityType(newMainType);
    }

    private void buildFieldProp(MainEntityType newMainEntityType) {
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enableLangs = service.getMultiLangEnabledLang();
        for (EnabledLang lang : enableLangs) {
            BooleanProp langProp = new BooleanProp();
            langProp.setName("lang_" + lang.getNumber().toLowerCase());
            langProp.setDisplayName(new LocaleString(lang.getName()));
            // The property is marked to be ignored by the database mapping, and its alias is
            // cleared.
            langProp.setDbIgnore(true);
            langProp.setAlias("");
            // Matches the checkbox default, so the model and the control both start at true.
            langProp.setDefValue(Boolean.TRUE);
            // 注册布尔属性
            newMainEntityType.registerSimpleProperty(langProp);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The container was declared under the same key in loadCustomControlMetas; its edits are
        // added here and then indexed so later getControl calls find them.
        Container flexPanel = (Container)this.getView().getControl(FLEXPANELAP_KEY);
        buildEdit(flexPanel.getItems());
        this.getView().createControlIndex(flexPanel.getItems());
    }

    private void buildEdit(List<Control> items) {
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enableLangs = service.getMultiLangEnabledLang();
        for (EnabledLang lang : enableLangs) {
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey("lang_" + lang.getNumber().toLowerCase());
            fieldEdit.setFieldKey("lang_" + lang.getNumber().toLowerCase());
            fieldEdit.setView(this.getView());
            fieldEdit.setCaption(new LocaleString(lang.getName()));
            items.add(fieldEdit);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 拿到缓存里的配置
        Map<String, Boolean> multilangConfig = importAndExportConfigCache.getMultilangConfig((String)this.getView().getFormShowParameter().getCustomParam("entityId"));
        DataEntityPropertyCollection properties = this.getView().getModel().getDataEntityType().getProperties();
        // 遍历多语的属性
        for(IDataEntityProperty property:properties){
            // Uses contains rather than a prefix check. Only saved false values are applied,
            // because every language field already defaults to true.
            if(property.getName().contains("lang_") && multilangConfig.containsKey(property.getName())){
                Boolean selectStatu = multilangConfig.get(property.getName());
                if(Boolean.FALSE.equals(selectStatu)){
                    this.getModel().setValue(property.getName(), Boolean.FALSE);
                }
            }
        }
        // 始终选中默认语言
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enableLangs = service.getMultiLangEnabledLang();
        // Requires one enabled language marked default; with none, get() throws
        // NoSuchElementException.
        Optional<EnabledLang> defaultEnabledLang = enableLangs.stream().filter(EnabledLang::getIsDefault).findFirst();
        String propertyName = "lang_" + defaultEnabledLang.get().getNumber().toLowerCase();
        // Runs after the saved values, so the default language ends up ticked even if it was
        // stored as false.
        this.getModel().setValue(propertyName,Boolean.TRUE);
    }

    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            save();
        }
    }


    private void save(){
        StringBuilder exportMultilangBuilder = new StringBuilder();
        DataEntityPropertyCollection properties = this.getView().getModel().getDataEntityType().getProperties();
        for(IDataEntityProperty property:properties){
            if(property.getName().contains("lang_")){
                // Reads straight from the data entity; the value must be non-null, and
                // parseBoolean turns any text other than "true" into false.
                Object value = property.getValue(this.getModel().getDataEntity());
                boolean selected = Boolean.parseBoolean(value.toString());
                // For example, it appends "lang_zh_cn:true,".
                exportMultilangBuilder.append(property.getName()).append(":").append(selected).append(",");
            }
        }
        // "lang_zh_CN:false,lang_zh_TW:true,"
        // "lang_zh_CN:false"
        // ""
        if(exportMultilangBuilder.length() > 0){
            exportMultilangBuilder.deleteCharAt(exportMultilangBuilder.length() - ("," ).length());
        }
        Map<String,String> params = new HashMap<>(1);
        params.put("export_multilang",exportMultilangBuilder.toString());
        importAndExportConfigCache.save((String)this.getView().getFormShowParameter().getCustomParam("entityId"), params);
    }
}

package kd.bos.form.operate.listop;

/**
 * The list (or bill) operation that exports by export template: it offers the entity's export templates, and without
 * one it exports in the export layout of the whole form (template id -1, as the layout builder reads it).
 */
public class ExportListByExportTemplate extends ExportList {

    @Override
    protected String getTemplateType() {
        return "EXPT";
    }

    @Override
    protected long getBlankTemplateId() {
        return -1L;
    }
}

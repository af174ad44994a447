package kd.bos.form.plugin;

/**
 * 单据体导出插件：按名称登记在单据页面缓存的 plugins 中，导出每行前与生成文件后被调用
 */
public interface IExportEntryPlugin {

    /**
     * 写入一行前调用，可直接修改 e.getRowData()
     */
    default void beforeExportEntry(BeforeExportEntryEvent e) {
    }

    /**
     * 生成导出文件后、上传前调用，可改文件名或替换文件
     */
    default void afterExportEntry(AfterExportEntryEvent e) {
    }
}

/*
 * Holds the parameters for one file when a list export is split into several files: the grouped
 * primary keys, the selected rows, the batch size, the file and directory urls, and whether an
 * oversized bill was exported completely. The static maxFileRowSize and getFileCount decide how
 * many files a row count needs.
 */
package kd.bos.export.po;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.session.SystemPropertyUtils;

/**
 * （列表导出）分文件导出，每个文件的导出参数封装
 */
public class ExportFileInfo {

    private List<List<Object>> pkIdGroups;

    private List<ListSelectedRow> selectedRowList;

    // 单次批量大小
    private int batchSize;

    private String url;

    /**
     * 分文件导出的目录url
     */
    private String dirUrl;

    /**
     * 标记大单据(行数过大)是否导出完整
     */
    private Boolean bigBillComplete = Boolean.TRUE;

    /**
     * Fixed once when the class loads. A "split.file.unittest" system property takes over when
     * present; otherwise the tenant's split.file.rowsize is used only when it exceeds 1000000, so
     * the value is never below 1000000. Reading the tenant needs a RequestContext on the loading
     * thread.
     */
    public static final int maxFileRowSize = System.getProperty("split.file.unittest") != null
            ? Integer.parseInt(System.getProperty("split.file.unittest"))
            : SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), "split.file.rowsize", 1000000) <= 1000000
            ? 1000000 : SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), "split.file.rowsize", 1000000);

    public static final int exportTotalRowSize = 10000000;

    public List<List<Object>> getPkIdGroups() {
        return pkIdGroups;
    }

    public void setPkIdGroups(List<List<Object>> pkIdGroups) {
        this.pkIdGroups = pkIdGroups;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<ListSelectedRow> getSelectedRowList() {
        return selectedRowList;
    }

    public void setSelectedRowList(List<ListSelectedRow> selectedRowList) {
        this.selectedRowList = selectedRowList;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public Boolean getBigBillComplete() {
        return bigBillComplete;
    }

    public void setBigBillComplete(Boolean bigBillComplete) {
        this.bigBillComplete = bigBillComplete;
    }

    public String getDirUrl() {
        return dirUrl;
    }

    public void setDirUrl(String dirUrl) {
        this.dirUrl = dirUrl;
    }

    /**
     * Ceiling division of rows by maxFileRowSize. Example: 2500000 rows at 1000000 per file gives
     * 3 files, exactly 2000000 gives 2, and 0 gives 0.
     */
    public static int getFileCount(int rowCount) {
        return rowCount % maxFileRowSize == 0 ? rowCount / maxFileRowSize : rowCount / maxFileRowSize + 1;
    }

}

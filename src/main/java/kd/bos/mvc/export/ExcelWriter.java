/*
 * Provides the base for Excel exports: subclasses fill the streaming workbook in wb through getRow
 * and createCell, and a flush variant then writes it out once. The flush methods write the
 * workbook to a temp or local file and may let a list or entry plugin see or replace that file
 * inside an observation record. They then upload it through the attachment file service or the
 * temp file cache and return the resulting URL, or for flushToLocal, the local path. Each flush
 * closes wb through try-with-resources, so the workbook must be completely filled before the flush
 * call.
 */
package kd.bos.mvc.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.service.attachment.FileSource;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.util.FileNameUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public abstract class ExcelWriter {

    private static final String XLSX = ".xlsx";
    /**
     * Upper bound on the uploaded file name in bytes, measured with the platform default charset,
     * suffix included, and applied in upload.
     */
    private static final int MAX_FILE_NAME_LENGTH = 250;
    /**
     * Row index limit enforced by getRow: indices 0 to 1048575 are accepted, and 1048576 throws.
     */
    public static final int MAX_ROW_SIZE = 1048576;
    protected SXSSFWorkbook wb;

    public ExcelWriter() {
        // Keeps a window of 5000 rows in memory, and older rows go to temporary files, which are
        // compressed.
        this.wb = new SXSSFWorkbook(5000);
        this.wb.setCompressTempFiles(true);
    }

    /**
     * Returns the row already at index r or creates it, so writing a row twice inside the window
     * keeps its cells. An index at or beyond MAX_ROW_SIZE throws a localized KDBizException before
     * the sheet is touched.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        if (r >= MAX_ROW_SIZE) {
            throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行，请合理设置过滤条件，分批导出。", "ExportDataTask_3", "bos-export", new Object[0]), MAX_ROW_SIZE));
        }

        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }

        return row;
    }

    protected static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    @Deprecated
    public String flush(AbstractListViewPluginProxy abstractListViewPluginProxy, ExportFileEvent exportEvt) {
        FileInputStream fis = null;
        OutputStream fos = null;
        File temp = null;

        String url;
        try (SXSSFWorkbook book = this.wb) {
            temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            fos = new FileOutputStream(temp);
            book.write(fos);
            // dispose removes the workbook's own streaming temp files once its content is in temp.
            book.dispose();

            if (abstractListViewPluginProxy != null) {
                exportEvt.setFile(temp);
                // 添加插件执行过程观测
                String formId = exportEvt.getMainEntityType().getName();
                Map<String, String> exportFileLabels = new HashMap<>();
                exportFileLabels.put("bizOpNumber", "bos_export_file");
                exportFileLabels.put("formid", formId);
                // The plugin call is timed by a record labelled with the form id, and the
                // threshold is set after the call returns, before the record closes.
                try (ObserveRecord record = ObserveReporter.startRecord("bos", formId,
                        "bos_export_file", new Date(), exportFileLabels)) {
                    abstractListViewPluginProxy.fireAfterExportFile(exportEvt);
                    record.setCostThreshold(5000L);
                }
                // A file the plugin put in the event replaces the written one, which is deleted.
                if (!temp.equals(exportEvt.getFile())) {
                    FileSecurityUtil.safeDeleteFile(temp);
                    temp = exportEvt.getFile();
                }
            }
            fis = new FileInputStream(temp);
            url = this.upload(exportEvt.getMainEntityType(), exportEvt.getFileName() + ".xlsx", fis);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileSecurityUtil.safeClose(fos);
            FileSecurityUtil.safeClose(fis);
            // Runs whether the upload succeeded or threw, so the temp file is removed either way.
            FileSecurityUtil.safeDeleteFile(temp);
        }

        return url;
    }

    /**
     * 本地缓存文件,供后续导出逻辑操作
     */
    public String flushToLocal(AbstractListViewPluginProxy abstractListViewPluginProxy, ExportFileEvent exportEvt, File saveDir) {
        OutputStream fos = null;
        try (SXSSFWorkbook book = this.wb) {
            File file = buildFile(exportEvt.getFileName(), XLSX, 0, saveDir);
            fos = new FileOutputStream(file);
            book.write(fos);
            book.dispose();
            // Stream and workbook are closed before the plugin runs, so the file on disk is
            // complete when the plugin reads it.
            FileSecurityUtil.safeClose(fos);
            FileSecurityUtil.safeClose(book);

            if (abstractListViewPluginProxy != null) {
                exportEvt.setFile(file);
                // 添加插件执行过程观测
                String formId = exportEvt.getMainEntityType().getName();
                Map<String, String> exportFileLabels = new HashMap<>();
                exportFileLabels.put("bizOpNumber", "bos_export_file");
                exportFileLabels.put("formid", formId);
                try (ObserveRecord record = ObserveReporter.startRecord("bos", formId,
                        "bos_export_file", new Date(), exportFileLabels)) {
                    abstractListViewPluginProxy.fireAfterExportFile(exportEvt);
                    record.setCostThreshold(500L);
                }
                file = exportEvt.getFile();
            }

            return file.getAbsolutePath();
        } catch (IOException e) {
            // IO failures become a KDException that carries the localized upload-failure text and
            // the cause's message.
            throw new KDException(e, new ErrorCode("", String.format(ResManager.loadKDString("上传导出文件异常", "ExportDataTask_10", "bos-export", new Object[0]), e.getMessage())), new Object[0]);
        } finally {
            // Closes the stream when writing failed before it was closed above.
            FileSecurityUtil.safeClose(fos);
        }
    }

    @Deprecated
    public String flush(MainEntityType listEntityType, String fileName) {
        OutputStream fos = null;
        FileInputStream fis = null;
        File temp = null;
        String url;
        try (SXSSFWorkbook book = this.wb) {
            temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            fos = new FileOutputStream(temp);
            book.write(fos);
            book.dispose();

            fis = new FileInputStream(temp);
            url = this.upload(listEntityType, fileName + ".xlsx", fis);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileSecurityUtil.safeClose(fos);
            FileSecurityUtil.safeClose(fis);
            FileSecurityUtil.safeDeleteFile(temp);
        }

        return url;
    }

    /**
     * Writes the workbook to a temp file. If plugin is not null, the file goes out in an
     * AfterExportEntryEvent, where afterExportEntry can rename the export or swap the file. The
     * upload uses whatever name and file the event holds afterwards, and the finally block deletes
     * that final file.
     */
    public String flush(MainEntityType listEntityType, String fileName, IExportEntryPlugin plugin) {
        OutputStream fos = null;
        FileInputStream fis = null;
        File temp = null;
        String url;
        try (SXSSFWorkbook book = this.wb) {
            temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            fos = new FileOutputStream(temp);
            book.write(fos);
            book.dispose();
            // Closed before the plugin call so the plugin sees a complete file.
            FileSecurityUtil.safeClose(fos);
            FileSecurityUtil.safeClose(book);

            if (plugin != null) {
                AfterExportEntryEvent afterExportEntryEvent = new AfterExportEntryEvent(listEntityType, fileName);
                afterExportEntryEvent.setFile(temp);

                // 添加插件执行过程观测
                String formId = listEntityType.getName();
                Map<String, String> entryAfterLabels = new HashMap<>();
                entryAfterLabels.put("bizOpNumber", "bos_export_entry_after");
                entryAfterLabels.put("formid", formId);
                try (ObserveRecord record = ObserveReporter.startRecord("bos", formId,
                        "bos_export_entry_after", new Date(), entryAfterLabels)) {
                    plugin.afterExportEntry(afterExportEntryEvent);
                    record.setCostThreshold(5000L);
                }

                fileName = afterExportEntryEvent.getFileName();
                // A replaced file leaves the written one behind, which is deleted.
                if (!temp.equals(afterExportEntryEvent.getFile())) {
                    FileSecurityUtil.safeDeleteFile(temp);
                }
                temp = afterExportEntryEvent.getFile();

            }

            fis = new FileInputStream(temp);
            url = this.upload(listEntityType, fileName + ".xlsx", fis);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileSecurityUtil.safeClose(fos);
            FileSecurityUtil.safeClose(fis);
            FileSecurityUtil.safeDeleteFile(temp);
        }

        return url;
    }

    @Deprecated
    public String flush(String fileName, int timeoutSecond) {
        FileInputStream fis = null;
        OutputStream fos = null;
        File temp = null;

        String result;
        try (SXSSFWorkbook book = this.wb) {
            temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            fos = new FileOutputStream(temp);
            book.write(fos);
            book.dispose();

            fis = new FileInputStream(temp);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName + ".xlsx", fis, timeoutSecond);
            fis.close();
            result = url;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileSecurityUtil.safeClose(fos);
            FileSecurityUtil.safeClose(fis);
            FileSecurityUtil.safeDeleteFile(temp);
        }

        return result;
    }

    /**
     * Shortens an over-long name, then builds the storage path from the request's tenant and
     * account, the entity's app id, and the entity name with a short random id appended. It
     * uploads the stream as an Excel export file item and returns the service's URL.
     */
    public String upload(MainEntityType listEntityType, String fileName, InputStream in) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext ctx = RequestContext.getOrCreate();
        // 文件名字节长度超过上限时截取，并保留后缀
        if (fileName.getBytes().length > MAX_FILE_NAME_LENGTH) {
            // 后缀
            String suffix = fileName.substring(fileName.lastIndexOf('.'));
            // 文件名能拼接的最大长度
            int truncationFileNameLength = MAX_FILE_NAME_LENGTH - suffix.getBytes().length;
            // Drops three characters per pass, suffix included, until the name fits. Example: a
            // 260-byte ASCII name ending in .xlsx gets a limit of 245 and goes 260, 257, 254, 251,
            // 248, 245. Re-appending .xlsx gives 250. With multi-byte characters a pass can remove
            // more bytes.
            while (fileName.getBytes().length > truncationFileNameLength) {
                // 每次循环长度减3个字符
                fileName = fileName.substring(0, Math.min(fileName.length() - 3, fileName.length()));
            }
            // 文件名后拼接后缀
            fileName += suffix;
        }
        String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), listEntityType.getAppId(), listEntityType.getName() + Uuid8.generateShortUuid(), fileName);
        return service.upload(FileServerUtil.createFileItem(fileName, path, in, FileSource.EXCEL_EXPORT, true));
    }

    public void clear() {
    }

    /**
     * Renders the full stack trace into a string, and a null throwable yields an empty string.
     */
    public static String formatException(Throwable throwable) {
        String result;
        try (StringWriter stringWriter = new StringWriter();
             PrintWriter writer = new PrintWriter(stringWriter)) {
            if (throwable != null) {
                throwable.printStackTrace(writer);
            }
            result = stringWriter.getBuffer().toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * Picks a free name in dir recursively: index 0 gives name.xlsx, and each existing file raises
     * the index. With report.xlsx and report_1.xlsx present, the result is report_2.xlsx. getName
     * drops any directory part of fileName, so the file always lands directly in dir.
     */
    private static File buildFile(String fileName, String suffix, Integer index, File dir) {
        String tmpFileName = fileName;
        // 首次构造的文件名不带下标
        if (index != 0) {
            tmpFileName = fileName + "_" + index;
        }
        File file = new File(dir, FilenameUtils.getName(tmpFileName + suffix));
        // 校验文件名是否重复
        if (file.exists()) {
            file = buildFile(fileName, suffix, ++index, dir);
        }
        return file;
    }

    protected SXSSFWorkbook getWb() {
        return wb;
    }
}

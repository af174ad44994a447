/*
 * Streams rows into a CSV file on local disk through a commons-csv printer, then uploads that file
 * to the attachment file service. A constructor checks headers and entity, creates the file, and
 * writes fixed leading bytes and the header row. Callers add rows with list2csv or lists2csv, call
 * flush or close so buffered text reaches disk, and then call upload, which reads csvFile back.
 * Nothing here deletes the file, and getCsvFile exposes it to the caller.
 */
package kd.bos.mvc.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.FileSource;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.util.FileNameUtils;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FilenameUtils;

public class ExportCsvWriter {
    public static final String CSV = ".csv";
    public final static String TIME_FORMAT = "yyyyMMdd";
    public static final String FORMAT_STR = "/%s/%s/%s/%s/%s";

    private final String BOS_EXPORT = "bos-export";

    public static final String UTF8 = "UTF-8";

    private CSVPrinter csvPrinter;
    private File csvFile;
    private final String[] headNames;
    /**
     * Encoding of the underlying PrintWriter, set to UTF-8 when the caller passes null.
     */
    private final Charset charset;
    private final MainEntityType mainEntityType;
    /**
     * Character limit for the name passed to upload, applied by inciseFileName before .csv is
     * added.
     */
    private static final int MAX_FILE_NAME_LENGTH = 50;
    public static final int MAX_ROW_SIZE = 10000000;

    protected static Log log = LogFactory.getLog(ExportCsvWriter.class);

    /**
     * 初始化方法
     *
     * @param headNames      csv表头信息
     * @param charset        字符集
     * @param mainEntityType 单据实体类型
     */
    @Deprecated
    public ExportCsvWriter(String[] headNames, Charset charset, MainEntityType mainEntityType) {
        if (headNames == null || headNames.length == 0) {
            log.error("CSV表头信息不能为空。");
            throw new KDBizException(ResManager.loadKDString("CSV表头信息不能为空。", "ExportToCsv_0", BOS_EXPORT, new Object[0]));
        }

        if (mainEntityType == null) {
            log.error("CSV单据实体不能为空。");
            throw new KDBizException(ResManager.loadKDString("CSV单据实体不能为空。", "ExportToCsv_1", BOS_EXPORT, new Object[0]));
        }
        if (charset == null) {
            charset = Charset.forName(UTF8);
        }
        this.headNames = headNames;
        this.charset = charset;
        this.mainEntityType = mainEntityType;
        String fileName = UUID.randomUUID().toString();
        File saveDir = new File(UUID.randomUUID().toString() + "dir");
        // The folder is new, so it is made before the file is created in it.
        saveDir.mkdirs();
        initCsvUtil(fileName, saveDir);
    }

    /**
     * 初始化方法
     *
     * @param headNames      csv表头信息
     * @param charset        字符集
     * @param mainEntityType 单据实体类型
     * @param fileName       文件名
     * @param saveDir        文件保存路径
     */
    public ExportCsvWriter(String[] headNames, Charset charset, MainEntityType mainEntityType, String fileName, File saveDir) {
        if (headNames == null || headNames.length == 0) {
            log.error("CSV表头信息不能为空。");
            throw new KDBizException(ResManager.loadKDString("CSV表头信息不能为空。", "ExportToCsv_0", BOS_EXPORT, new Object[0]));
        }

        if (mainEntityType == null) {
            log.error("CSV单据实体不能为空。");
            throw new KDBizException(ResManager.loadKDString("CSV单据实体不能为空。", "ExportToCsv_1", BOS_EXPORT, new Object[0]));
        }
        if (charset == null) {
            charset = Charset.forName(UTF8);
        }
        this.headNames = headNames;
        this.charset = charset;
        this.mainEntityType = mainEntityType;
        initCsvUtil(fileName, saveDir);
    }

    /**
     * 初始化 csv 文件的文件名，编码和表头
     *
     * @param fileName csv文件名
     * @param saveDir  csv文件保存路径
     */
    private void initCsvUtil(String fileName, File saveDir) {
        try {
            // createTempFile adds random characters to the name and rejects a prefix shorter than
            // three characters with IllegalArgumentException, which this catch does not handle.
            csvFile = File.createTempFile(FilenameUtils.getName(fileName), CSV, saveDir);
            Appendable printWriter = new PrintWriter(csvFile, charset.displayName());
            // The byte order mark goes out before the header, encoded by the writer's charset.
            printWriter.append('\uFEFF');
            // The EXCEL format writes headNames as the first record as soon as the printer is
            // created.
            csvPrinter = CSVFormat.EXCEL.withHeader(headNames).print(printWriter);
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("CSV标题信息不能为空", "ExportListTask_1", BOS_EXPORT, new Object[0]));
        }
    }

    /**
     * 添加多行数据到CSV文件中
     *
     * @param rowsData csv每行数据
     * @throws IOException
     */
    public void lists2csv(List<List<Object>> rowsData) throws IOException {
        if (rowsData == null) {
            return;
        }
        // A null batch is ignored, and each inner list becomes one record quoted per the EXCEL
        // format.
        for (List<Object> rowData : rowsData) {
            csvPrinter.printRecord(rowData);
        }
    }

    /**
     * 添加单行数据到CSV文件中
     *
     * @param rowData csv行数据
     * @throws IOException
     */
    public void list2csv(Object[] rowData) throws IOException {
        if (rowData == null) {
            return;
        }
        csvPrinter.printRecord(rowData);
    }

    /**
     * 清理缓冲区
     *
     * @throws IOException
     */
    public void flush() throws IOException {
        // upload reads csvFile directly from disk, so flush or close must come first or the last
        // records can be missing.
        csvPrinter.flush();
    }

    public void close() throws IOException {
        csvPrinter.close();
    }


    /**
     * Cuts the name to MAX_FILE_NAME_LENGTH characters and builds the path from tenant, account,
     * app id and entity name plus a short random id. .csv is appended only to the path's file
     * name, not to the item name.
     */
    public String upload(String fileName) throws IOException {
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext ctx = RequestContext.getOrCreate();
        String path;
        fileName = inciseFileName(fileName);
        path = FileNameUtils.getExportFileName(
                ctx.getTenantId(),
                ctx.getAccountId(),
                this.mainEntityType.getAppId(),
                this.mainEntityType.getName() + Uuid8.generateShortUuid(),
                fileName + CSV);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(csvFile);
            return service.upload(FileServerUtil.createFileItem(fileName, path, fis, FileSource.EXCEL_EXPORT, true));
        } catch (Exception e) {
            throw e;
        } finally {
            FileSecurityUtil.safeClose(fis);
        }
    }

    /**
     * Keeps the part after the last dot and shortens the stem so the whole name is exactly 50
     * characters. Example: a 60-character name ending in .txt has trimLength 10, keeps 60 - 10 - 4
     * = 46 stem characters, and adds .txt back. A name without a dot, or whose part after the last
     * dot is 50 characters or longer, is cut to its first 50 characters.
     */
    private String inciseFileName(String fileName) {
        if (fileName.length() <= MAX_FILE_NAME_LENGTH) {
            return fileName;
        }
        int trimLength = fileName.length() - MAX_FILE_NAME_LENGTH;
        int suffixIndex = fileName.lastIndexOf('.');
        String suffix = suffixIndex < 0 || fileName.length() - suffixIndex >= MAX_FILE_NAME_LENGTH ? "" : fileName.substring(suffixIndex);
        fileName = fileName.substring(0, fileName.length() - trimLength - suffix.length()) + suffix;
        return fileName;
    }

    public File getCsvFile() {
        return csvFile;
    }
}

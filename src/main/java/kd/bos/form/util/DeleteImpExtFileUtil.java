package kd.bos.form.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Deletes the files of export logs (downloadurl) and import logs (data) from the file service and marks the logs
 * whose file is gone with isdeleted "1". The stored value is the attachment url the export made of the file's
 * storage path (UrlService.getAttachmentFullUrl of the path upload returned); the file service gives the path back.
 */
public class DeleteImpExtFileUtil {
    private static final Log log = LogFactory.getLog(DeleteImpExtFileUtil.class);
    private static final String DELETED = "1";
    /** An import log in this state has been handled already (the task leaves out "1" and "2"). */
    private static final String IMPORT_HANDLED = "2";

    public static void deleteFile(DynamicObject[] logs, boolean isImport) {
        List<DynamicObject> needUpdateLogs = new ArrayList<>();
        List<LogPath> logPaths = collectPathsAndNeedUpdateLogS(logs, needUpdateLogs, isImport);
        if (!logPaths.isEmpty()) {
            updateDeletedLogS(needUpdateLogs, deleteFileInFileServer(logPaths, false, null, null, null, null));
        }
    }

    /**
     * The files of the logs not yet marked deleted that name one; those logs are added to needUpdateLogs.
     */
    public static List<LogPath> collectPathsAndNeedUpdateLogS(DynamicObject[] logs, List<DynamicObject> needUpdateLogs,
            boolean isImport) {
        List<LogPath> logPaths = new ArrayList<>();
        for (DynamicObject logObj : logs) {
            String status = logObj.getString("isdeleted");
            String url = logObj.getString(isImport ? "data" : "downloadurl");
            if (DELETED.equals(status) || (isImport && IMPORT_HANDLED.equals(status)) || StringUtils.isBlank(url)) {
                continue;
            }
            String path = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);
            logPaths.add(new LogPath(logObj.getPkValue(), logObj.getString("billno"), path));
            needUpdateLogs.add(logObj);
        }
        return logPaths;
    }

    /**
     * Deletes the files and returns the primary keys of the logs whose file could not be deleted. With writeOpLog, each
     * deleted file gets an operation log of the form's app: opName, and opDescFormat with the log's number.
     */
    public static Set<Object> deleteFileInFileServer(List<LogPath> logPaths, boolean writeOpLog, String opName,
            String opDescFormat, String formId, String bizAppId) {
        Set<Object> failPks = new HashSet<>();
        for (LogPath logPath : logPaths) {
            try {
                FileServiceFactory.getAttachmentFileService().delete(logPath.getPath());
            } catch (RuntimeException e) {
                log.error("delete file of log " + logPath.getBillNo() + " failed: " + logPath.getPath(), e);
                failPks.add(logPath.getPkId());
                continue;
            }
            if (writeOpLog) {
                ImportOperationLog.getInstance().createAppLog(bizAppId, formId, opName, String.format(opDescFormat, logPath.getBillNo()));
            }
        }
        return failPks;
    }

    /**
     * Marks the logs as deleted, except those whose file delete failed, and saves them.
     */
    public static void updateDeletedLogS(List<DynamicObject> logs, Set<Object> failPks) {
        List<DynamicObject> deleted = new ArrayList<>();
        for (DynamicObject logObj : logs) {
            if (!failPks.contains(logObj.getPkValue())) {
                logObj.set("isdeleted", DELETED);
                deleted.add(logObj);
            }
        }
        SaveServiceHelper.save(deleted.toArray(new DynamicObject[0]));
    }
}

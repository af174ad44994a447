// Stand-in for the platform: the storage path of an export file: /<tenant>/<account>/<app>/<folder>/<file name>.
package kd.bos.util;

public class FileNameUtils {
    public static String getExportFileName(String tenantId, String accountId, String appId, String folder, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + folder + "/" + fileName;
    }
}

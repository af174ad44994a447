package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Platform parameters of import and export.
 */
public class PermissionParam {
    /** The permission params of each download id handed out. */
    private static final Map<String, Map<String, Object>> ATTACH_PARAMS = new ConcurrentHashMap<>();

    /**
     * Whether the public parameter "clearimpexpfiles" turns on the clearing of old import/export files.
     */
    public static boolean isClearImpExpFiles() {
        Object value = SystemParamServiceHelper.loadPublicParameterFromCache("clearimpexpfiles");
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * A download id of a file kept for a record: the app, the entity the file comes from, the record's entity and key,
     * the file type and the permission item the downloader must hold.
     */
    public static String genAttacId(String appId, String entityNum, String billEntityNum, Object pkId, String fileType, String permItemId) {
        Map<String, Object> param = new HashMap<>();
        param.put("appId", appId);
        param.put("entityNum", entityNum);
        param.put("billEntityNum", billEntityNum);
        param.put("pkId", pkId);
        param.put("fileType", fileType);
        param.put("permItemId", permItemId);
        return cachePermissionParam(param);
    }

    /** A download id as above, with no permission item. */
    public static String genAttacId(String appId, String entityNum, String billEntityNum, Object pkId, String fileType) {
        return genAttacId(appId, entityNum, billEntityNum, pkId, fileType, null);
    }

    /** The permission params kept under a download id (none for an unknown id). */
    public static List<Map<String, Object>> getPermissionParamList(String attachId) {
        Map<String, Object> param = attachId == null ? null : ATTACH_PARAMS.get(attachId);
        return param == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(param));
    }

    /** Keeps the permission params under a new download id and returns it. */
    public static String cachePermissionParam(Map<String, Object> param) {
        String attachId = UUID.randomUUID().toString().replace("-", "");
        ATTACH_PARAMS.put(attachId, param);
        return attachId;
    }
}

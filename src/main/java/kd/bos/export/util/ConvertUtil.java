/*
 * Turns picture and attachment urls into export file names and collects the fields that must be
 * masked on export or on forms. The name converters take the text after the last slash and prefix
 * it with an underscore-joined prefix. The image and attachment variants first resolve the url
 * through their file service. collectSingleUrl keeps a two-way url-to-name map, so each url maps
 * to one name and each name stays unique through numbered suffixes. The masking helpers ask the
 * privacy center per field and fall back on errors.
 */
package kd.bos.export.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.service.PrivacyDataPermissionService;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

import org.apache.commons.collections4.BidiMap;

public class ConvertUtil {

    private static Log log = LogFactory.getLog(ConvertUtil.class);

    /**
     * 导出图片，转换成图片名称
     * 逻辑
     * 1.找出最后一个/
     * 2.文件名加上前缀
     */
    public static String convertFileNameFromUrl(String url, String defaultName,String prefix) {
        // A blank url returns defaultName unchanged, without a prefix.
        String fileName = defaultName;
        if (StringUtils.isBlank(url)) {
            return fileName;
        }
        try {
            // With no slash, lastIndexOf returns -1, so the whole url becomes the name.
            fileName = url.substring(url.lastIndexOf('/') + 1);
        } catch (Exception e) {
            log.error("[导出图片，名称转换异常：url：]"+url+"Exception ："+e);
        }
        // Example: "a/b/pic.png" with prefix "BN01" gives "BN01_pic.png"; an empty prefix gives
        // "pic.png".
        if(StringUtils.isEmpty(prefix)){
            return fileName;
        }
        return prefix+"_"+fileName;
    }

    /**
     * 导出图片，转换成图片名称
     * 逻辑
     * 1.转成实际路径
     * 2.找出最后一个/
     * 3.图片名加上前缀
     */
    public static String convertImageNameFromUrl(String url, String defaultName,String prefix) {
        String fileName = defaultName;
        if (StringUtils.isBlank(url)) {
            return fileName;
        }
        // The url is replaced by the image service's real path before the last segment is taken,
        // so the name comes from the stored path.
        url = FileServiceFactory.getImageFileService().getFileServiceExt().getRealPath(url);
        try {
            fileName = url.substring(url.lastIndexOf('/') + 1);
        } catch (Exception e) {
            log.error("[导出图片，名称转换异常：url：]"+url+"Exception ："+e);
        }
        if(StringUtils.isEmpty(prefix)){
            return fileName;
        }
        return prefix+"_"+fileName;
    }

    /**
     * 导出附件，转换成附件名称
     * 逻辑
     * 1.转成实际路径
     * 2.找出最后一个/
     * 3.附件名加上前缀
     */
    public static String convertAttNameFromUrl(String url, String defaultName,String prefix) {
        String fileName = defaultName;
        if (StringUtils.isBlank(url)) {
            return fileName;
        }
        // Same as the image variant, but the real path comes from the attachment file service.
        url = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);
        try {
            fileName = url.substring(url.lastIndexOf('/') + 1);
        } catch (Exception e) {
            log.error("[导出图片/附件，名称转换异常：url：]"+url+"Exception ："+e);
        }
        if(StringUtils.isEmpty(prefix)){
            return fileName;
        }
        return prefix+"_"+fileName;
    }

    /**
     * 如果集合中已有该URL则取得对应名称，否则采用URL转为名称保存
     * @param exportAttMessageMap 集合key:URL value:文件名称
     */
    public static String collectSingleUrl(BidiMap<String,String> exportAttMessageMap, String attUrl, String billNo) {
        // An empty url returns null and leaves the map unchanged.
        if(StringUtils.isEmpty(attUrl)){
            return null;
        }
        // A url seen before reuses its earlier name, so one attachment referenced twice is
        // exported under one name. A new url is named with billNo as prefix, made unique, then
        // stored.
        if(!exportAttMessageMap.containsKey(attUrl)){
            String nameFromUrl = convertAttNameFromUrl(attUrl,"",billNo);
            String finalName = renameForDuplicateName(nameFromUrl,exportAttMessageMap);
            exportAttMessageMap.put(attUrl,finalName);
            return finalName;
        }else{
            return exportAttMessageMap.get(attUrl);
        }
    }

    /**
     * 防重复命名：生成的名称需要排除集合中已经存在的名称
     */
    private static String renameForDuplicateName(String nameFromUrl, BidiMap<String, String> exportMessageMap) {
        // Names without a dot go through the numbering with an empty suffix. Otherwise the text
        // before the last dot is numbered and the last dot segment is added back as the extension.
        String[] splits = nameFromUrl.trim().split("\\.");
        if(splits.length<2){
            return buildFileName(nameFromUrl,"",0,exportMessageMap);
        }
        nameFromUrl = nameFromUrl.trim().substring(0,nameFromUrl.lastIndexOf("."));
        String suffix = splits[splits.length-1];
        return buildFileName(nameFromUrl,suffix,0,exportMessageMap)+"."+suffix;
    }

    /**
     * Tries fileName, then fileName(1), fileName(2) and so on, recursing until the name plus "."
     * plus suffix (the name alone without a suffix) is not yet a value in the map. Example: with "B_x.png" and "B_x(1).png" taken,
     * "B_x(2)" is returned.
     */
    private static String buildFileName(String fileName, String suffix, Integer index, BidiMap<String, String> exportPictureMessageMap) {
        String tmpFileName = fileName;
        if (index!= 0){
            tmpFileName = fileName +"("+index+")";
        }
        if(exportPictureMessageMap.containsValue(suffix.isEmpty() ? tmpFileName : tmpFileName+"."+suffix)){
            return buildFileName(fileName,suffix,++index,exportPictureMessageMap);
        }else{
            return tmpFileName;
        }
    }

    /**
     * 判断当前用户是否存在导出脱敏设置
     */
    public static boolean isDesensitizeField(IDataEntityProperty prop) {
        try {
            // Checks the field for the export scene with no data entity. Any exception is logged
            // and treated as masked.
            return PrivacyCenterServiceHelper.isDesensitizeField(prop,
                    ResManager.getLanguage(),
                    "EXPORT",
                    null);
        } catch (Exception e) {
            log.error(e);
            return true;
        }
    }

    /**
     * 收集导出时需脱敏的字段
     */
    public static Set<String> collectDesensitizeField(IFormView view, Set<String> fieldKeys) {
        Set<String> desensitizeSet = new HashSet<>();
        try {
            DynamicObject dataEntity = view.getModel().getDataEntity();
            // Each key is checked against the current data entity for the export scene, so the
            // result can differ between bills.
            for (String fieldKey : fieldKeys) {
                IDataEntityProperty prop = view.getModel().getProperty(fieldKey);
                boolean isBillDesensitizeField = PrivacyCenterServiceHelper.isDesensitizeField(prop,
                        ResManager.getLanguage(),
                        "EXPORT",
                        dataEntity);
                if(isBillDesensitizeField){
                    desensitizeSet.add(fieldKey);
                }
            }
            return desensitizeSet;
        }catch (Exception e) {
            log.error(e);
            // On any exception every requested key is returned, so all of them are masked.
            return new HashSet<>(fieldKeys);
        }
    }

    /**
     * 收集表单需脱敏的字段及其脱敏策略
     */
    public static Map<String,String> collectFormDesensitizeField(IFormView view, Set<String> fieldKeys) {
        Map<String,String> privacyType = new HashMap<>();
        PrivacyDataPermissionService privacyDataPermissionService = new PrivacyDataPermissionService();
        try {
            DynamicObject dataEntity = view.getModel().getDataEntity();
            for (String fieldKey : fieldKeys) {
                IDataEntityProperty prop = view.getModel().getProperty(fieldKey);
                // Uses the form scene, and for each masked field stores the strategy looked up by
                // entity name, property name and data entity.
                boolean isBillDesensitizeField = PrivacyCenterServiceHelper.isDesensitizeField(prop,
                        ResManager.getLanguage(),
                        "FORM",
                        dataEntity);
                if(isBillDesensitizeField){
                    String privacyStrategy = privacyDataPermissionService.getDesensitizeStrategy(view.getModel().getDataEntityType().getName(),
                            prop.getName(),
                            "FORM",
                            dataEntity);
                    privacyType.put(fieldKey,privacyStrategy);
                }
            }
            return privacyType;
        }catch (Exception e) {
            log.error(e);
            // On any exception the map is empty, so no field gets a strategy.
            return new HashMap<>();
        }
    }
}

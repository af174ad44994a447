/*
 * Implements the template translation service over preset import templates, where each entry's
 * description is either a JSON object keyed by language code or plain text. extractProcess reads
 * descriptions and returns the translatable words per entry, using an MD5 of the description as
 * the file version. applyProcess merges translated words back into those descriptions and writes
 * them with direct SQL updates. buildProcess emits an SQL script that restores every JSON
 * description. All three check their inputs through validateParam and report per-entry status with
 * the codes 0000 and 9999.
 */
package kd.bos.servic.template;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.i18n.api.enums.ModifierStatusEnum;
import kd.bos.i18n.api.model.dto.ExecuteFileEntity;
import kd.bos.i18n.api.model.dto.ExecuteFileResult;
import kd.bos.i18n.api.model.dto.apply.ApplyFileEntity;
import kd.bos.i18n.api.model.dto.apply.ApplyFileResult;
import kd.bos.i18n.api.model.dto.apply.ApplyProcessParam;
import kd.bos.i18n.api.model.dto.apply.ApplyWordEntity;
import kd.bos.i18n.api.model.dto.build.BuildFileEntity;
import kd.bos.i18n.api.model.dto.build.BuildFileResult;
import kd.bos.i18n.api.model.dto.build.BuildProcessParam;
import kd.bos.i18n.api.model.dto.extract.ExtractFileEntity;
import kd.bos.i18n.api.model.dto.extract.ExtractFileResult;
import kd.bos.i18n.api.model.dto.extract.ExtractProcessParam;
import kd.bos.i18n.api.model.dto.extract.ExtractWordEntity;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.expt.ITemplateTransService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;

public final class TemplateServiceImpl implements ITemplateTransService {

    /**
     * Resource group passed to ResManager when loading the localized empty-parameter message.
     */
    private static final String BOS_EXPORT = "bos-export";

    private static final String BOS_IMPORTTEMPLATE = "bos_importtemplate";

    private static final String APPLY = "Apply";

    private static final String EXTRACT = "Extract";

    private static final String BUILD = "Build";

    /**
     * Status code for a successful result; ERROR_CODE marks a failed one, and both end up in
     * setStatus for callers to read.
     */
    private static final String SUCCESS_CODE = "0000";

    private static final String ERROR_CODE = "9999";

    /**
     * Package path for the generated build script, made of /InitData/ followed by the route key of
     * DBRoute.base.
     */
    private static final String PACKAGE_PATH = "/" + "InitData" + "/" + DBRoute.base.getRouteKey();

    private static final Log log = LogFactory.getLog(TemplateServiceImpl.class);

    /**
     * Rejects null, an empty List or an empty Map; any other non-null object passes, including an
     * empty String. On rejection it writes the localized message naming paramName and ERROR_CODE
     * into the given result and returns false, so callers only need to add that result to their
     * list and return.
     */
    private boolean validateParam(Object param, ExecuteFileResult executeFileResult, String paramName) {
        boolean validate = true;
        if (param == null) {
            validate = false;
        } else if (param instanceof List) {
            validate = CollectionUtils.isNotEmpty((List) param);
        } else if (param instanceof Map) {
            validate = MapUtils.isNotEmpty((Map) param);
        }
        if (!validate) {
            executeFileResult.setFailMsg(String.format(ResManager.loadKDString("参数%1$s为空。",
                    "TemplateServiceImpl_1", BOS_EXPORT), paramName));
            executeFileResult.setStatus(ERROR_CODE);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the text is non-empty and fastjson parses it as a JSON object without
     * throwing; false sends a description down the plain-text branch in both extract and apply.
     */
    private boolean isLegalJson(String jsonString) {
        if (StringUtils.isEmpty(jsonString)) {
            return false;
        }
        try {
            JSONObject.parseObject(jsonString);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With diff equal to N every preset entry is extracted; otherwise only entries whose ids are
     * keys of fileVer and whose current description MD5 differs from the supplied value are
     * extracted. Both checks share one result object and are short-circuited, so only the first
     * failing parameter is reported.
     */
    @Override
    public List<ExtractFileResult> extractProcess(ExtractProcessParam processParam) {
        List<ExtractFileResult> resultList = new ArrayList<>();
        List<String> langs = processParam.getLangs();
        String diff = processParam.getDiff();

        ExtractFileResult executeFileResult = new ExtractFileResult();
        if (!validateParam(langs, executeFileResult, "langs") ||
                !validateParam(diff, executeFileResult, "diff")) {
            resultList.add(executeFileResult);
            return resultList;
        }
        //1:获取所有预置模板。 2: 校验MD5，判断哪些改变了
        QFilter qFilter = new QFilter("ispreset", "=", true);
        if (StringUtils.equals(diff, "N")) {
            DynamicObjectCollection entryDynColl = QueryServiceHelper.query(BOS_IMPORTTEMPLATE, "treeentryentity.id," +
                    "treeentryentity.entitydescription", new QFilter[]{qFilter});
            doExtract(resultList, langs, entryDynColl);
            return resultList;
        }
        // fileVer maps entry id to the MD5 the caller holds. For example, an entry whose
        // description still hashes to that value is skipped, while one edited since then hashes
        // differently and is extracted again.
        Map<String, String> fileVer = processParam.getFileVer();
        DynamicObjectCollection entryDynColl = QueryServiceHelper.query(BOS_IMPORTTEMPLATE, "treeentryentity.id," +
                "treeentryentity.entitydescription",
                new QFilter[]{new QFilter("ispreset", "=", true).and("treeentryentity.id", "in", fileVer.keySet())});
        DynamicObjectCollection forUpdateDynColl = new DynamicObjectCollection();
        for (DynamicObject entryDyn : entryDynColl) {
            String entryId = entryDyn.getString("treeentryentity.id");
            String nowMd5 = fileVer.get(entryId);
            String desc = entryDyn.getString("treeentryentity.entitydescription");
            // Entries without a description have nothing to translate, and doExtract would skip
            // them anyway.
            if (StringUtils.isEmpty(desc)) {
                continue;
            }
            String oldMd5 = DigestUtils.md5Hex(desc);
            //相同的 不处理了
            if (StringUtils.equals(oldMd5, nowMd5)) {
                continue;
            }
            forUpdateDynColl.add(entryDyn);
        }
        doExtract(resultList, langs, forUpdateDynColl);
        return resultList;
    }

    /**
     * Builds one successful, CHANGED result per entry with a non-empty description, keyed by entry
     * id, and appends it to resultList. The file version is the MD5 of the description, which is
     * the value extractProcess compares against on later incremental runs.
     */
    private void doExtract(List<ExtractFileResult> resultList, List<String> langs, DynamicObjectCollection entryDynColl) {
        for (DynamicObject dyn : entryDynColl) {
            String desc = dyn.getString("treeentryentity.entitydescription");
            if (StringUtils.isEmpty(desc)) {
                continue;
            }
            ExtractFileResult result = new ExtractFileResult();
            result.setModifierStatus(ModifierStatusEnum.CHANGED.getCode());
            ExtractFileEntity extractFile = new ExtractFileEntity();
            String entryId = dyn.getString("treeentryentity.id");
            result.setStatus(SUCCESS_CODE);
            result.setFileCode(entryId);

            extractFile.setFileCode(entryId);
            extractFile.setFileIsv("kingdee");
            if (StringUtils.isNotEmpty(desc)) {
                extractFile.setFileVersion(DigestUtils.md5Hex(desc));
            }
            List<ExtractWordEntity> extractWordEntityList = new ArrayList<>();
            // 尝试反序列化为 JSONObject
            if (isLegalJson(desc)) {
                JSONObject descJson = JSONObject.parseObject(desc);
                Map<String, Map<String, String>> langTextMapTmp = new HashMap<>(2);
                for (String lang : langs) {
                    Object langObj = descJson.get(lang);
                    // Languages that are absent from the description or do not hold an object are
                    // skipped without any report.
                    if (langObj == null || !(langObj instanceof JSONObject)) {
                        continue;
                    }
                    JSONObject langJsonObject = (JSONObject) langObj;
                    for (String childKey : langJsonObject.keySet()) {
                        if (StringUtils.isNotEmpty(langJsonObject.getString(childKey))) {
                            langTextMapTmp.computeIfAbsent(childKey, i -> new HashMap<>()).put(lang,
                                    langJsonObject.getString(childKey));
                        }
                    }
                }
                langTextMapTmp.forEach((k, v) -> {
                    ExtractWordEntity extractWordEntity = new ExtractWordEntity();
                    extractWordEntity.setWordKey(k);
                    extractWordEntity.setLangText(v);
                    extractWordEntityList.add(extractWordEntity);
                });
                extractFile.setExtractWordEntities(extractWordEntityList);
                result.setExtractFileEntity(extractFile);
                resultList.add(result);
            } else {
                // Plain-text descriptions longer than 1000 characters produce no result at all.
                // Shorter ones become a single word keyed by the entry id, whose only text is the
                // description under zh_CN.
                if (desc.length() > 1000) {
                    continue;
                }
                ExtractWordEntity extractWordEntity = new ExtractWordEntity();
                extractWordEntity.setWordKey(entryId);
                Map<String, String> langTextMap = new HashMap<>(1);
                langTextMap.put(Lang.zh_CN.toString(), desc);
                extractWordEntity.setLangText(langTextMap);
                extractWordEntityList.add(extractWordEntity);
                extractFile.setExtractWordEntities(extractWordEntityList);
                result.setExtractFileEntity(extractFile);
                resultList.add(result);
            }
        }
    }

    /**
     * Looks up each numeric file code among the template entries, merges its translated words into
     * the stored description, and records a result per file. Only after all files are handled does
     * it write every changed description back. A file whose code is not numeric is skipped and
     * gets no result.
     */
    @Override
    public List<ApplyFileResult> applyProcess(ApplyProcessParam applyProcessParam) {
        List<ApplyFileResult> resultList = new ArrayList<>();
        String lang = applyProcessParam.getLang();
        List<ApplyFileEntity> applyFileEntities = applyProcessParam.getApplyFileEntities();
        ApplyFileResult applyFileResult = new ApplyFileResult();
        if (!validateParam(lang, applyFileResult, "lang") ||
                !validateParam(applyFileEntities, applyFileResult, "applyFileEntities")) {
            resultList.add(applyFileResult);
            return resultList;
        }
        // 通过 fileCode 查询该fileCode对应的模板信息
        List<String> fileCodeStrList = applyFileEntities.stream().map(ExecuteFileEntity::getFileCode)
                .filter(StringUtils::isNotEmpty).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(fileCodeStrList)) {
            return resultList;
        }

        // Only codes that parse as numbers go into the query filter.
        List<Long> fileCodeList =
                fileCodeStrList.stream().filter(NumberUtils::isParsable).map(Long::parseLong).collect(Collectors.toList());

        Map<Long, String> toUpdateMap = new HashMap<>(8);
        // 循环 每个记录处理一下 再修改
        QFilter qFilter = new QFilter("treeentryentity.id", "in", fileCodeList);
        DynamicObjectCollection entryDynColl = QueryServiceHelper.query(BOS_IMPORTTEMPLATE, "treeentryentity.id," +
                "treeentryentity.entitydescription," +
                "treeentryentity.importprop,treeentryentity.entitynumber", new QFilter[]{qFilter});

        // Indexes the queried entries by entry id so each requested code resolves in one lookup;
        // an unknown code yields a failed result with the message can not find resource.
        Map<Long, DynamicObject> templateDynMap = Maps.newHashMapWithExpectedSize(fileCodeList.size());
        for (DynamicObject dynamicObject : entryDynColl) {
            templateDynMap.put(dynamicObject.getLong("treeentryentity.id"), dynamicObject);
        }

        for (ApplyFileEntity applyFileEntity : applyFileEntities) {
            String tmpFileCode = applyFileEntity.getFileCode();
            if (!StringUtils.isNumeric(tmpFileCode)) {
                continue;
            }
            Long fileCode = Long.parseLong(tmpFileCode);
            DynamicObject dynamicObject = templateDynMap.get(fileCode);
            if (dynamicObject == null) {
                handleExecuteFileResult(resultList, APPLY, "can not find resource", fileCode.toString(), false);
                continue;
            }
            String desc = dynamicObject.getString("treeentryentity.entitydescription");
            String importProp = dynamicObject.getString("treeentryentity.importprop");
            String entityNumber = dynamicObject.getString("treeentryentity.entitynumber");
            List<ApplyWordEntity> applyWordEntities = applyFileEntity.getApplyWordEntities();

            // When the caller sends a transFileVersion equal to the MD5 of the current JSON
            // description, the file is reported as failed with the message same content and
            // nothing is written for it.
            if (isLegalJson(desc)) {
                String transFileVersion = applyFileEntity.getTransFileVersion();
                if (StringUtils.isNotEmpty(transFileVersion)) {
                    String oldMd5 = DigestUtils.md5Hex(desc);
                    if (StringUtils.equals(oldMd5, transFileVersion)) {
                        handleExecuteFileResult(resultList, APPLY, "same content", fileCode.toString(), false);
                        continue;
                    }
                }
                JSONObject descJson = JSONObject.parseObject(desc);
                // Each word is merged into the object for its language. An existing key is filled
                // only when its current text is empty, so existing translations are never
                // overwritten, and keys not already present are not added. A missing or blank
                // language value is replaced by a new object holding just this word.
                for (ApplyWordEntity applyWordEntity : applyWordEntities) {
                    String wordLang = applyWordEntity.getLang();
                    String wordKey = applyWordEntity.getWordKey();
                    String langText = applyWordEntity.getLangText();
                    Object langObj = descJson.get(wordLang);
                    if (langObj instanceof JSONObject) {
                        JSONObject langJsonObject = (JSONObject) langObj;
                        for (String childKey : langJsonObject.keySet()) {
                            if (!StringUtils.equals(wordKey, childKey)) {
                                continue;
                            }
                            if (StringUtils.isEmpty(langJsonObject.getString(childKey))) {
                                langJsonObject.put(childKey, langText);
                            }
                        }
                        descJson.put(wordLang, langJsonObject);
                    } else if (StringUtils.isBlank(langObj)) {
                        JSONObject langJsonObject = new JSONObject();
                        langJsonObject.put(wordKey, langText);
                        descJson.put(wordLang, langJsonObject);
                    }
                }
                toUpdateMap.put(fileCode, descJson.toJSONString());
            } else {
                // Plain-text descriptions are converted to the JSON form. Words are grouped by
                // language; a language with several words keeps them as key to text, and a
                // language with a single word stores it under number, name and id when importprop
                // is set, or under the entity number otherwise. The original text is then stored
                // the same way under zh_CN, replacing any zh_CN words added here.
                JSONObject newLangJson = new JSONObject();
                Map<String, List<ApplyWordEntity>> tmpMap = Maps.newHashMapWithExpectedSize(applyWordEntities.size());
                for (ApplyWordEntity applyWordEntity : applyWordEntities) {
                    tmpMap.computeIfAbsent(applyWordEntity.getLang(), i -> new ArrayList<>()).add(applyWordEntity);
                }
                for (Map.Entry<String, List<ApplyWordEntity>> tmpEntry : tmpMap.entrySet()) {
                    List<ApplyWordEntity> value = tmpEntry.getValue();
                    String key = tmpEntry.getKey();
                    if (value.size() > 1) {
                        JSONObject singeJson = new JSONObject();
                        for (ApplyWordEntity applyWordEntity : value) {
                            singeJson.put(applyWordEntity.getWordKey(), applyWordEntity.getLangText());
                        }
                        newLangJson.put(key, singeJson);
                    } else {
                        JSONObject singeValJson = new JSONObject();
                        if (StringUtils.isNotEmpty(importProp)) {
                            singeValJson.put("number", value.get(0).getLangText());
                            singeValJson.put("name", value.get(0).getLangText());
                            singeValJson.put("id", value.get(0).getLangText());
                        } else {
                            singeValJson.put(entityNumber, value.get(0).getLangText());
                        }
                        newLangJson.put(key, singeValJson);
                    }
                }
                JSONObject singeValJson = new JSONObject();
                if (StringUtil.isNotEmpty(importProp)) {
                    singeValJson.put("number", desc);
                    singeValJson.put("name", desc);
                    singeValJson.put("id", desc);
                } else {
                    singeValJson.put(entityNumber, desc);
                }
                newLangJson.put("zh_CN", singeValJson);
                toUpdateMap.put(fileCode, newLangJson.toJSONString());
            }
            // Every file that reaches this point is reported as successful, whether or not any of
            // its words changed the description.
            handleExecuteFileResult(resultList, APPLY, "", fileCode.toString(), true);
        }
        // Updates run only after all files are processed, one parameterized statement per changed
        // entry on DBRoute.basedata.
        String sql = "update T_BAS_IMPORTTEMPLATEENTRY set fdescription = ? where fentryid = ? ";
        for (Map.Entry<Long, String> toUpdate : toUpdateMap.entrySet()) {
            Object[] params = new Object[]{toUpdate.getValue(), toUpdate.getKey()};
            DB.execute(DBRoute.basedata, sql, params);
        }
        return resultList;
    }

    /**
     * Produces a single result with file code all_data whose content is an SQL script restoring
     * the description of every preset entry whose description starts with an opening brace
     * followed by a double quote. Each statement applies only where the target row's description
     * does not already start that way, so rows already in JSON form are left unchanged.
     */
    @Override
    public List<BuildFileResult> buildProcess(BuildProcessParam buildProcessParam) {
        List<BuildFileResult> buildResultList = new ArrayList<>();
        String lang = buildProcessParam.getLang();
        BuildFileResult buildFileResult = new BuildFileResult();
        if (!validateParam(lang, buildFileResult, "lang")) {
            buildResultList.add(buildFileResult);
            return buildResultList;
        }
        BuildFileEntity buildFileEntity = new BuildFileEntity();
        buildFileEntity.setFileCode("all_data");
        QFilter qFilter = new QFilter("treeentryentity.entitydescription", "like", "{\"%").and("ispreset", "=", true);
        DynamicObjectCollection entryDynColl = QueryServiceHelper.query(BOS_IMPORTTEMPLATE, "treeentryentity.id," +
                "treeentryentity.entitydescription",
                new QFilter[]{qFilter});
        // When an entry id appears more than once, the last description seen is kept.
        Map<Long, String> descByEntryId = entryDynColl.stream().
                collect(Collectors.toMap(t -> t.getLong("treeentryentity.id")
                        , t -> t.getString("treeentryentity.entitydescription"), (t1, t2) -> t2));
        StringBuilder sb = new StringBuilder();
        // 获取当前日期
        LocalDate now = LocalDate.now();
        // 定义日期格式 yyyyMMdd
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        // 将日期格式化为指定格式
        String formattedStr = now.format(formatter);

        // Each statement inlines the description as a string literal with every single quote
        // doubled, so it's becomes it''s. Statements follow map iteration order, one per line.
        for (Map.Entry<Long, String> entry : descByEntryId.entrySet()) {
            Long key = entry.getKey();
            String value = entry.getValue();
            sb.append("update T_BAS_IMPORTTEMPLATEENTRY set fdescription = '");
            // 单个单引号替换为两个单引号
            sb.append(value.replaceAll("\'","\'\'")).append("'");
            sb.append(" where fentryid = ").append(key).append(" and fdescription not like ('{\"%');").append("\n");
        }
        // 生成当前序列化的sql脚本
        buildFileEntity.setName("update_imptemplate" + formattedStr + ".sql");
        buildFileEntity.setContent(sb.toString());
        buildFileEntity.setPackagePath(PACKAGE_PATH);
        buildFileResult.setFileCode("all_data");
        buildFileResult.setStatus(SUCCESS_CODE);
        buildFileResult.setBuildFileEntity(buildFileEntity);
        buildResultList.add(buildFileResult);
        return buildResultList;
    }

    /**
     * Creates the result subtype that matches type, fills in its code and status, and appends it;
     * an unknown type adds nothing. The id is set only when non-empty, failure sets 9999 and
     * errMsg, and success sets 0000. The cast to T is unchecked, so callers pass the type string
     * that matches their list, as applyProcess does with APPLY.
     */
    private <T extends ExecuteFileResult> void handleExecuteFileResult(List<T> executeFileResults, String type,
            String errMsg,
            String id, boolean success) {
        ExecuteFileResult executeFileResult;
        switch (type) {
            case EXTRACT:
                executeFileResult = new ExtractFileResult();
                break;
            case APPLY:
                executeFileResult = new ApplyFileResult();
                break;
            case BUILD:
                executeFileResult = new BuildFileResult();
                break;
            default:
                return;
        }
        if (StringUtils.isNotEmpty(id)) {
            executeFileResult.setFileCode(id);
        }
        if (!success) {
            executeFileResult.setStatus(ERROR_CODE);
            executeFileResult.setFailMsg(errMsg);
        } else {
            executeFileResult.setStatus(SUCCESS_CODE);
        }
        executeFileResults.add((T) executeFileResult);
    }
}

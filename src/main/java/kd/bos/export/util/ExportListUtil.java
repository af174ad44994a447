/*
 * Supplies counts and limits for list export. Bill and line counts are read from page cache
 * entries keyed by the list key with "bdc" and "dc" suffixes, and are used only when they fall
 * inside the entity's query limit. Otherwise the list is queried again. Limits and batch sizes
 * come from bill parameters and are capped at 100000.
 */
package kd.bos.export.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.BillParam;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.util.SystemParamUtil;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * 列表导出工具
 */
public class ExportListUtil {

    private static final String TWO_PLACEHOLDER = "%s_%s";

    private static Log log = LogFactory.getLog(ExportListUtil.class);

    /**
     *  已存到缓存中的列表数据记录数
     */
    public static final int getListCacheBillCount(BillList billList, IPageCache pageCache) {
        // Reads the "<listKey>_bdc" entry; a missing or non-numeric value gives 0.
        String listDataCountPrefix = String.format(TWO_PLACEHOLDER, billList.getKey(), "bdc");
        String listDataCount = pageCache.get(listDataCountPrefix);
        if(StringUtils.isNumeric(listDataCount)){
            return Integer.parseInt(listDataCount);
        }
        return 0;
    }

    /**
     * 获取当前列表单据数量
     * 缓存可用时取缓存值，否则重新查询
     *
     * @param billList 列表对象
     * @return 当前列表单据数量
     */
    public static int getBillDataCount(BillList billList, IPageCache pageCache,String entityNumber) {
        int listDataCount = getListCacheBillCount(billList,pageCache);
        int sysParamListMaxLimit = getSysParamListMaxLimit(entityNumber);
        String lineCountCountPrefix = String.format(TWO_PLACEHOLDER, billList.getKey(), "dc");
        String lineCount = pageCache.get(lineCountCountPrefix);
        // The cached bill count is used only when the cached line count is numeric, non-zero and
        // below the query limit, and the bill count is positive. Example: 150000 cached lines with
        // a limit of 100000 forces a fresh query.
        boolean isCacheUseable = StringUtils.isNumeric(lineCount) && Integer.parseInt(lineCount)!=0
                && Integer.parseInt(lineCount)<sysParamListMaxLimit && listDataCount>0;
        log.debug("[列表导出：缓存中获取的单据数：]"+listDataCount+"缓存中获取的单据行数："+lineCount);
        return isCacheUseable ? listDataCount:billList.queryBillDataCount();
    }

    /**
     * 获取当前列表数据行数
     *
     * @param billList 列表对象
     * @return 当前列表数据行数
     */
    public static int getBillDataLineCount(BillList billList, IPageCache pageCache,String entityNumber) {
        int sysParamListMaxLimit = getSysParamListMaxLimit(entityNumber);
        String lineCountCountPrefix = String.format(TWO_PLACEHOLDER, billList.getKey(), "dc");
        String lineCount = pageCache.get(lineCountCountPrefix);
        // Same test as for bills but without the bill count, returning the cached line count
        // itself.
        boolean isCacheUseable = StringUtils.isNumeric(lineCount) && Integer.parseInt(lineCount)!=0
                && Integer.parseInt(lineCount)<sysParamListMaxLimit;
        log.debug("[列表导出：缓存中获取的单据总行数：]"+lineCount+"缓存中获取的单据数："+lineCount
                +" 该实体单据参数展示值为"+sysParamListMaxLimit);
        if (isCacheUseable) {
            return Integer.parseInt(lineCount);
        }
        int count = 0;
        Method queryRealCountMethod = null;
        try {
            // Otherwise calls the list's queryRealCount through reflection (declared by the list's
            // class or, for a subclass, by a superclass) and makes it accessible only for the
            // call. Any reflection failure is logged, and 0 is returned.
            queryRealCountMethod = MethodUtils.getMatchingMethod(billList.getClass(), "queryRealCount");
            if (queryRealCountMethod == null) {
                throw new NoSuchMethodException("queryRealCount");
            }
            queryRealCountMethod.setAccessible(true);
            count = (Integer)queryRealCountMethod.invoke(billList);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.error("[ExportListUtil error：]"+e);
        } finally {
            if (queryRealCountMethod != null) {
                queryRealCountMethod.setAccessible(false);
            }
        }
        return count;
    }

    /**
     * 不同业务实体，最大值不同
     *
     * @return 列表最大值
     */
    public static int getSysParamListMaxLimit(String entityNumber) {
        BillParam billParam =  ParameterHelper.getBillParam(entityNumber);
        if (billParam != null && billParam.getOverallParam()!=null) {
            int maxReturnData = billParam.getOverallParam().getMaxReturnData();
            // The entity's maxReturnData is capped at 100000, and 100000 is also used when the
            // bill parameter or its overall part is missing.
            if (maxReturnData > 100000) {
                maxReturnData = 100000;
            }
            return maxReturnData;
        }
        return 100000;
    }

    /**
     *  获取实体自定义参数--获取批量查询值，默认10000
     */
    public static int getParmaBatchSize(String entityNumber) {
        Optional<Object> exportListBatch = SystemParamUtil.getBillParam(entityNumber, "exportlistbatch");
        // Only an Integer "exportlistbatch" value counts and is capped at 100000; an absent or
        // other-typed value gives 10000.
        if(exportListBatch.isPresent() && exportListBatch.get() instanceof Integer){
            if((Integer) exportListBatch.get() > 100000){
                return 100000;
            }
            return (Integer)exportListBatch.get();
        }
       return 10000;
    }

    /**
     * 判断是否是BigDecimal值
     */
    public static boolean isValidBigDecimal(String str) {
        if(StringUtils.isBlank(str)){
            return false;
        }
        try {
            // Parsing decides validity: "1e3" and "-0.5" pass, "12a" fails, and blank text returns
            // false before parsing.
            new BigDecimal(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

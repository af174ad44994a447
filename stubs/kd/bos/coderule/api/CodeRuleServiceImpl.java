// Stand-in for the platform: numbers bills by the rule "<prefix><yyyyMMdd><4-digit serial>"; the prefix comes from the
// world file's "codeRules" (entity -> prefix), else the entity number; the serial follows the highest one of that
// prefix and day among the numbers stored or handed out.
package kd.bos.coderule.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceImpl implements ICodeRuleService {
    private static JSONObject prefixes = new JSONObject();
    private static final Map<String, Integer> ISSUED = new ConcurrentHashMap<>();

    /** Host hook: the runner hands in the world file's code rules. */
    public static void setRules(JSONObject rules) {
        prefixes = rules;
        ISSUED.clear();
    }

    @Override
    public synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        String head = (prefixes.containsKey(entityNumber) ? prefixes.getString(entityNumber) : entityNumber)
                + new SimpleDateFormat("yyyyMMdd").format(new Date());
        String field = ((BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber)).getBillNo();
        int serial = ISSUED.getOrDefault(head, 0);
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, field, new QFilter[]{new QFilter(field, "like", head + "%")})) {
            String tail = row.getString(field).substring(head.length());
            serial = tail.matches("\\d+") ? Math.max(serial, Integer.parseInt(tail)) : serial;
        }
        ISSUED.put(head, serial + 1);
        return head + String.format("%04d", serial + 1);
    }
}

package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.World;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ORMTest {
    /** SQL the code gives runs on the metadata's aliases, and later queries (one row per entry row) see its change. */
    @Test
    void givenSqlChangesWhatEntryQueriesReturn() {
        World.load(JSON.parseObject("{'entities': {'tpl': {'fields': {'ispreset': {'type': 'boolean'}},"
                + " 'entries': {'treeentryentity': {'alias': 'T_BAS_IMPORTTEMPLATEENTRY',"
                + " 'fields': {'entitydescription': {'type': 'largetext', 'alias': 'fdescription'}}}}}},"
                + " 'data': {'tpl': [{'id': 1, 'ispreset': true, 'treeentryentity': [{'id': 11, 'entitydescription': 'a'},"
                + " {'id': 12, 'entitydescription': 'b'}, {'id': 13, 'entitydescription': 'c'}]},"
                + " {'id': 2, 'ispreset': false, 'treeentryentity': [{'id': 21, 'entitydescription': 'd'}]}]}}"));
        DB.execute(DBRoute.basedata, "update T_BAS_IMPORTTEMPLATEENTRY set fdescription = ? where fentryid = ? ", new Object[]{"B", 12L});
        QFilter filter = new QFilter("ispreset", "=", true).and("treeentryentity.id", "in", Arrays.asList(11L, 12L, 21L));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tpl", "id, treeentryentity.id, treeentryentity.entitydescription",
                new QFilter[]{filter})) {
            rows.add(row.get("id") + "/" + row.get("treeentryentity.id") + "/" + row.get("treeentryentity.entitydescription"));
        }
        assertEquals(List.of("1/11/a", "1/12/B"), rows);
    }
}

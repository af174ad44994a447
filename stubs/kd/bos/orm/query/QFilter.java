// Stand-in for the platform: a filter condition (property path, operator, value) with and/or nests evaluated left to right; the ORM stand-in evaluates it on loaded rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Unlike the platform, where the ORM turns a filter into a database query, this stub checks
 * conditions in Java on values already loaded. Each operand is reduced first: a DynamicObject
 * becomes its primary key, a locale string its text, and a LocalDate or LocalDateTime a Date.
 * Numbers and numeric strings compare by amount, so 5 equals "5.0". Other values compare by their
 * text. Nests fold strictly left to right with no precedence, so a.and(b).or(c) is tested as ((a
 * and b) or c). Only the operators listed in matches are known; any other throws
 * IllegalArgumentException when a row is tested.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Evaluates the filter on one row; valuesOf gives the values a property path reaches (several
     * through entries, as a join would: the condition holds if one of them meets it).
     */
    public boolean test(Function<String, List<Object>> valuesOf) {
        boolean result = valuesOf.apply(property).stream().anyMatch(this::matches);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(valuesOf);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object actual) {
        Object a = normalize(actual);
        switch (cp) {
            case "=":
                return equal(a, value);
            case "!=":
            case "<>":
                return !equal(a, value);
            case "<":
                return a != null && compare(a, value) < 0;
            case "<=":
                return a != null && compare(a, value) <= 0;
            case ">":
                return a != null && compare(a, value) > 0;
            case ">=":
                return a != null && compare(a, value) >= 0;
            case "in":
                return values().stream().anyMatch(v -> equal(a, v));
            case "not in":
                return values().stream().noneMatch(v -> equal(a, v));
            case "like":
                return a != null && likePattern(String.valueOf(value)).matcher(a.toString()).matches();
            case "not like":
                return a == null || !likePattern(String.valueOf(value)).matcher(a.toString()).matches();
            case "is null":
                return a == null;
            case "is not null":
                return a != null;
            default:
                throw new IllegalArgumentException("Unsupported filter operator: " + cp);
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    private static Pattern likePattern(String like) {
        StringBuilder re = new StringBuilder();
        for (char c : like.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    /** Values compare as the database would: dates by instant, numbers by amount, references by id. */
    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        } else if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        } else if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } else if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        } else if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static boolean equal(Object a, Object b) {
        b = normalize(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return Objects.equals(a instanceof Date ? a : a.toString(), b instanceof Date ? b : b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        b = normalize(b);
        if (b == null) {
            return 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean toBoolean(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value);
        JSONArray array = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject n = ((QFilter) nest[1]).toJson();
            n.put("op", nest[0]);
            array.add(n);
        }
        json.put("nests", array);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        for (Object n : json.getJSONArray("nests")) {
            QFilter nest = fromJson((JSONObject) n);
            filter.nests.add(new Object[]{((JSONObject) n).getString("op"), nest});
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (cp.endsWith("null") ? "" : " " + value));
        for (Object[] nest : nests) {
            sb.insert(0, '(').append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return sb.toString();
    }
}

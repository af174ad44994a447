package kd.bos.svc.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SystemPropertyUtils;

/**
 * Limits the time range a log list may query.
 */
public class TimeFilterLimitUtils {
    private static final String MONTH_INTERVAL_KEY = "log.query.monthinterval";
    private static final int DEFAULT_MONTH_INTERVAL = 3;

    /** The longest range, in months, a query may give a time field (tenant property log.query.monthinterval, default 3). */
    public static int getQueryMonthInterval() {
        return SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), MONTH_INTERVAL_KEY, DEFAULT_MONTH_INTERVAL);
    }

    /**
     * False when the filters bound one of the time fields from below (>, >=) and from above (<, <=) by dates more than
     * getQueryMonthInterval months apart; a field bounded on one side only is not limited.
     */
    public static boolean check(List<QFilter> filters, List<String> timeFields) {
        for (String field : timeFields) {
            LocalDate from = null;
            LocalDate to = null;
            for (QFilter filter : filters) {
                LocalDate date = toDate(filter.getValue());
                if (!field.equals(filter.getProperty()) || date == null) {
                    continue;
                }
                if (filter.getCP().startsWith(">") && (from == null || date.isBefore(from))) {
                    from = date;
                } else if (filter.getCP().startsWith("<") && (to == null || date.isAfter(to))) {
                    to = date;
                }
            }
            if (from != null && to != null && to.isAfter(from.plusMonths(getQueryMonthInterval()))) {
                return false;
            }
        }
        return true;
    }

    private static LocalDate toDate(Object value) {
        if (value instanceof Date) {
            return ((Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }
        return value instanceof LocalDate ? (LocalDate) value : null;
    }
}

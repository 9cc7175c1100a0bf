/*
 * Turns upper-case Calendar names into their integer values for Spring Expression Language bean
 * references, so an expression using "@YEAR" or "@MONDAY" gets a plain int. Two immutable lookup
 * tables are built once in the static initializer: one for Calendar field indexes and one for
 * weekday and month constants. After class loading resolve only reads these maps. It checks the
 * field table first, then the constant table, and fails on any other name.
 */
package cn.com.talrevex.linglong.client.job.render;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.springframework.expression.AccessException;
import org.springframework.expression.BeanResolver;
import org.springframework.expression.EvaluationContext;

public class TimeConstantBeanResolver implements BeanResolver {
    /**
     * Keys match Calendar constant names exactly; for example "HOUR_OF_DAY" maps to
     * Calendar.HOUR_OF_DAY, which is 11.
     */
    public static final Map<String, Integer> FIELD_NAME_MAP;
    /**
     * Private and read only through resolve; it holds weekday and month values, not field indexes.
     */
    private static final Map<String, Integer> CONSTANT_MAP;

    static {
        // Working map, filled here and then copied; it is not kept after the copy.
        Map<String, Integer> insideFieldNameMap = Maps.newHashMap();

        insideFieldNameMap.put("ERA", Calendar.ERA);
        insideFieldNameMap.put("YEAR", Calendar.YEAR);
        insideFieldNameMap.put("MONTH", Calendar.MONTH);
        insideFieldNameMap.put("WEEK_OF_YEAR", Calendar.WEEK_OF_YEAR);
        insideFieldNameMap.put("WEEK_OF_MONTH", Calendar.WEEK_OF_MONTH);
        insideFieldNameMap.put("DATE", Calendar.DATE);
        // DATE and DAY_OF_MONTH are aliases for the same field.
        insideFieldNameMap.put("DAY_OF_MONTH", Calendar.DAY_OF_MONTH);
        insideFieldNameMap.put("DAY_OF_YEAR", Calendar.DAY_OF_YEAR);
        insideFieldNameMap.put("DAY_OF_WEEK", Calendar.DAY_OF_WEEK);
        insideFieldNameMap.put("DAY_OF_WEEK_IN_MONTH", Calendar.DAY_OF_WEEK_IN_MONTH);
        insideFieldNameMap.put("AM_PM", Calendar.AM_PM);
        insideFieldNameMap.put("HOUR", Calendar.HOUR);
        insideFieldNameMap.put("HOUR_OF_DAY", Calendar.HOUR_OF_DAY);
        insideFieldNameMap.put("MINUTE", Calendar.MINUTE);
        insideFieldNameMap.put("SECOND", Calendar.SECOND);
        insideFieldNameMap.put("MILLISECOND", Calendar.MILLISECOND);
        insideFieldNameMap.put("ZONE_OFFSET", Calendar.ZONE_OFFSET);
        insideFieldNameMap.put("DST_OFFSET", Calendar.DST_OFFSET);
        // FIELD_COUNT is the number of fields (17), not a field index itself, yet "@FIELD_COUNT"
        // still resolves to it.
        insideFieldNameMap.put("FIELD_COUNT", Calendar.FIELD_COUNT);

        // Immutable copies, so the public map cannot be changed by callers.
        FIELD_NAME_MAP = ImmutableMap.copyOf(insideFieldNameMap);

        // Names added here must not also appear in FIELD_NAME_MAP, since resolve checks that map
        // first and would return the field index.
        Map<String, Integer> insideConstantMap = Maps.newHashMap();

        // Weekdays are one-based (MONDAY is 2); the months below are zero-based (MAY is 4).
        insideConstantMap.put("SUNDAY", Calendar.SUNDAY);
        insideConstantMap.put("MONDAY", Calendar.MONDAY);
        insideConstantMap.put("TUESDAY", Calendar.TUESDAY);
        insideConstantMap.put("WEDNESDAY", Calendar.WEDNESDAY);
        insideConstantMap.put("THURSDAY", Calendar.THURSDAY);
        insideConstantMap.put("FRIDAY", Calendar.FRIDAY);
        insideConstantMap.put("SATURDAY", Calendar.SATURDAY);

        insideConstantMap.put("JANUARY", Calendar.JANUARY);
        insideConstantMap.put("FEBRUARY", Calendar.FEBRUARY);
        insideConstantMap.put("MARCH", Calendar.MARCH);
        insideConstantMap.put("APRIL", Calendar.APRIL);
        insideConstantMap.put("MAY", Calendar.MAY);
        insideConstantMap.put("JUNE", Calendar.JUNE);
        insideConstantMap.put("JULY", Calendar.JULY);
        insideConstantMap.put("AUGUST", Calendar.AUGUST);
        insideConstantMap.put("SEPTEMBER", Calendar.SEPTEMBER);
        insideConstantMap.put("OCTOBER", Calendar.OCTOBER);
        insideConstantMap.put("NOVEMBER", Calendar.NOVEMBER);
        insideConstantMap.put("DECEMBER", Calendar.DECEMBER);

        CONSTANT_MAP = ImmutableMap.copyOf(insideConstantMap);
    }

    @NotNull
    @Override
    public Object resolve(@NotNull EvaluationContext context, @NotNull String beanName) throws AccessException {
        // Field names are tried first. The two maps share no names, and lookup is case-sensitive,
        // so "@year" fails.
        Integer field = FIELD_NAME_MAP.get(beanName);
        if (Objects.nonNull(field)) {
            return field;
        }

        // Reached only when the name is not a field name.
        Integer constant = CONSTANT_MAP.get(beanName);
        if (Objects.nonNull(constant)) {
            return constant;
        }

        // Any unknown name fails the expression evaluation.
        throw new AccessException("未能关联到常量:" + beanName);
    }
}

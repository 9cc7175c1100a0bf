/*
 * Tests ConfigRender in a small Spring context that holds only the VelocityEngine from
 * WorkerSdkAutoConfiguration and a prototype ConfigRender. That ConfigRender is fed by a
 * JobContext with a fixed time and the given properties. replaceArgs and TimeConstantBeanResolver
 * are also tested on their own.
 */
package cn.com.talrevex.linglong.client.job.render;

import cn.com.talrevex.linglong.client.WorkerSdkAutoConfiguration;
import cn.com.talrevex.linglong.client.job.jobs.JobContext;

import java.util.Calendar;
import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.SpelEvaluationException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigRenderTest {

    private ConfigRender render(String... keyValues) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(VelocityEngine.class, () -> new WorkerSdkAutoConfiguration().velocityEngine());
        context.registerBean(ConfigRender.class, bd -> bd.setScope("prototype"));
        context.refresh();
        JobContext jobContext = new JobContext();
        Calendar time = Calendar.getInstance();
        // Fixed calendar fields keep the rendered times below stable. The milliseconds keep their
        // current value, which second-level patterns never show.
        time.set(2026, Calendar.DECEMBER, 17, 10, 5, 0);
        jobContext.setTime(time.getTime());
        // keyValues alternate key and value, so an odd count fails on the last key with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            jobContext.setProperty(keyValues[i], keyValues[i + 1]);
        }
        ConfigRender configRender = context.getBean(ConfigRender.class);
        configRender.setRepository(jobContext);
        return configRender;
    }

    @Test
    void resolvesDependentKeysAndTimes() {
        // table refers to db, which is given after it, and to a time pattern, so keys resolve by
        // name in any order. now alone uses DateTool's default pattern, and an unknown key gives
        // an empty string.
        ConfigRender configRender = render("table", "${db}.orders_${now.yyyyMMdd}", "db", "mall");
        assertEquals("mall.orders_20261217", configRender.getRenderConfig("table"));
        assertEquals("2026-12-17 10:05:00", configRender.getRenderConfig("now"));
        assertEquals("", configRender.getRenderConfig("missing"));
    }

    @Test
    void cycleShowsTheChain() {
        ConfigRender configRender = render("a", "${b}", "b", "x${a}");
        RuntimeException e = assertThrows(RuntimeException.class, () -> configRender.getRenderConfig("a"));
        // a refers to b and b refers back to a, so the message lists the keys from the first
        // request up to the repeat.
        assertEquals("配置循环依赖:a->b->a", e.getMessage());
    }

    @Test
    void missingOrBlankStayAsWrittenAndValuesStayLiteral() {
        Properties values = new Properties();
        values.setProperty("blank", " ");
        values.setProperty("money", "$1\\2");
        // Missing and blank placeholders stay as written, and the dollar sign and backslash in the
        // money value come out unchanged.
        assertEquals("${missing}-${blank}-$1\\2", ConfigRender.replaceArgs("${missing}-${blank}-${money}", values));
    }

    @Test
    void timeConstantsResolveInSpel() {
        StandardEvaluationContext context = new StandardEvaluationContext();
        context.setBeanResolver(new TimeConstantBeanResolver());
        SpelExpressionParser parser = new SpelExpressionParser();
        // @name resolves to the Calendar constant of that name. Lower-case year is not such a
        // constant, so evaluation throws.
        assertEquals(Calendar.DAY_OF_MONTH + Calendar.MAY, parser.parseExpression("@DAY_OF_MONTH + @MAY").getValue(context));
        assertThrows(SpelEvaluationException.class, () -> parser.parseExpression("@year").getValue(context));
    }
}

/*
 * Resolves a config value by key, expanding each ${name} in it by resolving name the same way.
 * Values come from the repository given to setRepository, which must run first, except keys equal
 * to or starting with now. or zdt, evaluated by Velocity against a date tool over the job time.
 * Results are memoized, and an in-progress marker plus the key stack detect cycles.
 */
package cn.com.talrevex.linglong.client.job.render;

import cn.com.talrevex.linglong.client.job.jobs.JobContext;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置渲染
 *
 */
public class ConfigRender {
    private static final Logger log = LoggerFactory.getLogger(ConfigRender.class);

    private static final String INSTANTIATING = "$$INSTANTIATING";

    private static final Pattern PATTERN = Pattern.compile("\\$\\{(.+?)\\}");
    public static final Set<String> TIME_KEY_PREFIX = ImmutableSet.of("now", "zdt");
    @Resource
    private VelocityEngine velocityEngine;

    /**
     * 多级配置缓存
     */
    private final Map<String, String> cache = Maps.newHashMap();

    /**
     * 防循环
     */
    private final Stack<String> stack = new Stack<>();

    /**
     * 资源模式下, 资源库
     */
    private Properties repository;

    private final VelocityContext velocityContext = new VelocityContext();

    public String getRenderConfig(String key) {
        // A key still holding the marker is being resolved further up, so reaching it again is a
        // cycle: with a = ${b} and b = ${a}, resolving a throws with a->b->a.
        if (cache.containsKey(key)) {
            if (StringUtils.equals(cache.get(key), INSTANTIATING)) {
                List<String> circularKeys = Lists.newArrayList(stack);
                circularKeys.add(key);
                Joiner joiner = Joiner.on("->").skipNulls();
                throw new RuntimeException("配置循环依赖:" + joiner.join(circularKeys));
            }
            return cache.get(key);
        }

        try {
            stack.push(key);

            // 初始化标识
            cache.put(key, INSTANTIATING);

            // 查原始脚本
            String sourceValue = getRepositoryValue(key);

            // 依赖解析
            Set<String> dependencies = analyseScript(sourceValue);

            // 依赖值
            Properties dependencyValues = new Properties();
            for (String preKey : dependencies) {
                dependencyValues.put(preKey, getRenderConfig(preKey));
            }

            // 脚本渲染
            String renderValue = replaceArgs(sourceValue, dependencyValues);
            cache.put(key, renderValue);
            return cache.get(key);
        } catch (Exception e) {
            // Only a level whose key still holds the marker removes it, so a failure is not cached
            // and a retry resolves afresh; finally pops this level's key in every case.
            if (Objects.equals(cache.get(key), INSTANTIATING)) {
                // 不需要存下空值, 提示外部调用者报异常
                cache.remove(key);
            }
            throw e;
        } finally {
            stack.pop();
        }
    }

    private String getRepositoryValue(String key) {
        if (isDateToolKey(key)) {
            // 只针对时间工具, 使用其渲染
            StringWriter writer = new StringWriter();
            // $! makes Velocity render a null result as empty text; a failed evaluation is logged
            // at debug and returns whatever was written.
            String inString = "$!{" + key + "}";

            try {
                velocityEngine.evaluate(velocityContext, writer, "", inString);
            } catch (Exception e){
                log.debug("配置渲染失败", e);
            }
            return writer.toString();
        } else {
            // A missing key gives empty text, which replaceArgs leaves as the literal placeholder.
            return repository.getProperty(key, "");
        }
    }

    private boolean isDateToolKey(String key) {
        for (String item : TIME_KEY_PREFIX) {
            // Exact prefix or prefix plus a dot, so now and now.x go to Velocity but nowadays does
            // not.
            if (StringUtils.equals(key, item) || StringUtils.startsWith(key, item + ".")) {
                return true;
            }
        }

        return false;
    }

    public void setRepository(JobContext jobContext) {
        this.repository = jobContext;
        // One DateTool is shared under both prefixes; a null time fails here.
        DateTool dateTool = new DateTool(Objects.requireNonNull(jobContext.getTime()));
        for (String key : TIME_KEY_PREFIX) {
            velocityContext.put(key, dateTool);
        }
    }

    public static Set<String> analyseScript(String script) {
        if (StringUtils.isBlank(script)) {
            return Collections.emptySet();
        }
        // The lazy match stops at the first closing brace, so ${a}-${b}-${a} yields {a, b}.
        Set<String> keys = Sets.newHashSet();
        Matcher matcher = PATTERN.matcher(script);
        while (matcher.find()) {
            keys.add(matcher.group(1));
        }
        return keys;
    }


    public static String replaceArgs(String template, Properties data) {
        if (StringUtils.isBlank(template)) {
            return "";
        }
        StringBuffer sb = new StringBuffer();

        try {
            Matcher matcher = PATTERN.matcher(template);
            while (matcher.find()) {
                String name = matcher.group(1);//键名
                String value = "";
                if (data.containsKey(name)) {
                    value = data.getProperty(name, "");//键值
                }
                // A blank or missing value skips appendReplacement, so the ${name} text is copied
                // through: a:${x}:b with no x stays unchanged. quoteReplacement keeps dollar signs
                // and backslashes in values literal.
                if (StringUtils.isNotBlank(value)) {
                    value = Matcher.quoteReplacement(value);
                    matcher.appendReplacement(sb, value);
                }
            }
            matcher.appendTail(sb);
        } catch (Exception e) {
            log.error("渲染失败", e);
        }
        return sb.toString();
    }

    /**
     * With empty properties the placeholder prints unchanged.
     */
    public static void main(String[] args) {
        String template = "dsds:${@now}:dsdsds";
        Properties properties = new Properties();

        System.out.println(ConfigRender.replaceArgs(template, properties));
    }
}

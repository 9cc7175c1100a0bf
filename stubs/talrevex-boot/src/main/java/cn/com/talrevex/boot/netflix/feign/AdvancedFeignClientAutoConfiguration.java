// Stand-in for the talrevex-boot framework: one bean for each @AdvancedFeignClient interface under cn.com.talrevex,
// calling its service over HTTP through Spring Cloud LoadBalancer.
package cn.com.talrevex.boot.netflix.feign;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

import java.lang.reflect.Proxy;

@Configuration
public class AdvancedFeignClientAutoConfiguration {

    public static final String REST_TEMPLATE = "advancedFeignRestTemplate";

    @Bean(REST_TEMPLATE)
    @LoadBalanced
    public RestTemplate advancedFeignRestTemplate() {
        return new RestTemplate();
    }

    @Bean
    public static BeanDefinitionRegistryPostProcessor advancedFeignClientRegistrar() {
        return new Registrar();
    }

    static class Registrar implements BeanDefinitionRegistryPostProcessor, BeanFactoryAware {

        private BeanFactory beanFactory;

        @Override
        public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
            this.beanFactory = beanFactory;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
                @Override
                protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                    return beanDefinition.getMetadata().isInterface();
                }
            };
            scanner.addIncludeFilter(new AnnotationTypeFilter(AdvancedFeignClient.class));
            for (BeanDefinition candidate : scanner.findCandidateComponents("cn.com.talrevex")) {
                Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(), ClassUtils.getDefaultClassLoader());
                String service = serviceName(type);
                registry.registerBeanDefinition(type.getName(), new RootBeanDefinition((Class<Object>) type,
                        () -> Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                                new AdvancedFeignClientHandler(type, service, beanFactory))));
            }
        }

        private static String serviceName(Class<?> type) {
            String name = type.getAnnotation(AdvancedFeignClient.class).value();
            if (!StringUtils.hasText(name) && type.getPackage().isAnnotationPresent(AdvancedFeignClient.class)) {
                name = type.getPackage().getAnnotation(AdvancedFeignClient.class).value();
            }
            if (!StringUtils.hasText(name)) {
                throw new IllegalStateException("No service name for " + type.getName());
            }
            return name;
        }

        @Override
        public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
            // nothing beyond the registrations
        }
    }
}

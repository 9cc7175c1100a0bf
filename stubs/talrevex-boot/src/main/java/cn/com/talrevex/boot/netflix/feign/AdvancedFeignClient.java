// Stand-in for the talrevex-boot framework: marks an interface (or a package) as a remote client.
package cn.com.talrevex.boot.netflix.feign;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AdvancedFeignClient {

    /**
     * The remote service's name; empty takes the name of the package's annotation.
     */
    String value() default "";
}

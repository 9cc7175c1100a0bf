// Stand-in for the maker's framework: a marker that the annotated client may call the inside network.
package cn.com.duibaboot.ext.autoconfigure.httpclient.ssre;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CanAccessInsideNetwork {
}

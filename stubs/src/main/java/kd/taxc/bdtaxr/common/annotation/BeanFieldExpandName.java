// Stand-in for the tax base module's annotation naming the sub-property read from a referenced record (e.g. ".name").
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanFieldExpandName {
    String value();
}

// Stand-in for the tax base module's export column annotation: header names and column index.
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExcelProperty {
    String[] value() default {""};

    int index() default -1;
}

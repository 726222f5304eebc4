// Stand-in for the tax base module's annotation giving a date or number pattern for a copied field.
package kd.taxc.bdtaxr.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanFieldFormatter {
    String value();
}

// Stand-in for the tax base module's record -> export row converter: fills the @ExcelProperty fields of a row class
// from entry rows (field + suffix), following @BeanFieldExpandName (sub-property of a reference) and @BeanFieldFormatter
// (date or number pattern).
package kd.taxc.bdtaxr.common.util.bean;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.annotation.BeanFieldExpandName;
import kd.taxc.bdtaxr.common.annotation.BeanFieldFormatter;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

public class BeanUtils {

    public static List<? extends BaseRowModel> dynamicToDto(String className, Object fieldMapping, DynamicObjectCollection rows, String suffix) {
        List<BaseRowModel> result = new ArrayList<>();
        try {
            Class<?> type = Class.forName(className);
            for (DynamicObject row : rows) {
                BaseRowModel dto = (BaseRowModel) type.getDeclaredConstructor().newInstance();
                for (Field field : allFields(type)) {
                    if (field.getAnnotation(ExcelProperty.class) == null) {
                        continue;
                    }
                    String key = field.getName() + (suffix == null ? "" : suffix);
                    if (!row.containsProperty(key)) {
                        key = field.getName();
                    }
                    Object value = row.get(key);
                    BeanFieldExpandName expand = field.getAnnotation(BeanFieldExpandName.class);
                    if (expand != null && value instanceof DynamicObject) {
                        value = ((DynamicObject) value).get(expand.value().substring(1));
                    }
                    field.setAccessible(true);
                    field.set(dto, format(value, field.getAnnotation(BeanFieldFormatter.class)));
                }
                result.add(dto);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    static List<Field> allFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static String format(Object value, BeanFieldFormatter formatter) {
        if (value == null) {
            return "";
        }
        if (formatter != null && value instanceof Date) {
            return new SimpleDateFormat(formatter.value()).format((Date) value);
        }
        if (formatter != null && value instanceof BigDecimal) {
            return new DecimalFormat(formatter.value()).format(value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : String.valueOf(value);
    }
}

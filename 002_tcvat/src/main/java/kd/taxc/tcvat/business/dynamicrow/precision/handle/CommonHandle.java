/*
 * Builds maps of decimal field-format descriptors, keyed by the caller's field keys, that the
 * precision handlers merge into their results. One overload splits each key on "#" and sets a
 * scale. The other stores the whole key as the field id and leaves the scale unset.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class CommonHandle {

  /**
   * 构建字段entity
   */
  public static Map<String, EntityField> generateCustomEntity(Set<String> keys, String precision, int length) {
    // Each key needs at least three "#"-separated parts, or split[2] throws
    // ArrayIndexOutOfBoundsException. For "tcvat_ybnsr_trccfhdncp#1#dqxshwsl" the field id is
    // "tcvat_ybnsr_trccfhdncp" and the entity id is "dqxshwsl". The middle part is never read, but
    // the map still uses the full key.
    Map<String, EntityField> result = new HashMap<>(keys.size());
    for (String key : keys) {
      EntityField fields = new EntityField();
      String[] split = key.split("#");
      fields.setFieldId(split[0]);
      fields.setEntityId(split[2]);
      fields.setFieldType("Decimal");
      fields.setScale(length);
      fields.setFormatStr(precision);
      result.put(key, fields);
    }
    return result;
  }

  /**
   * 构建字段entity
   */
  public static Map<String, EntityField> generateCustomEntity(Set<String> keys, String precision) {
    // The key is not parsed, so two-part keys such as "jbxx#tdhyzb" are accepted here; an empty
    // set gives an empty map.
    Map<String, EntityField> result = new HashMap<>(keys.size());
    for (String key : keys) {
      EntityField fields = new EntityField();
      fields.setFieldId(key);
      fields.setFieldType("decimal");
      fields.setComboItems(new ArrayList<>());
      fields.setFormatStr(precision);
      result.put(key, fields);
    }
    return result;
  }

}

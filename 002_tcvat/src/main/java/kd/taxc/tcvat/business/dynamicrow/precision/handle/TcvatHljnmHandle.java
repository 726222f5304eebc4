/*
 * Returns four-decimal, scale-4 formats for six fixed three-part keys without reading the request.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tcvat.business.dynamicrow.precision.PrecisionHandler;

/**
 * 黑龙江内蒙精度处理
 **/
public class TcvatHljnmHandle implements PrecisionHandler {
  private static final Set<String> dqxshwsl = Sets.newHashSet("tcvat_ybnsr_trccfhdncp#1#dqxshwsl"
          , "tcvat_ybnsr_trccfhdncp#2#dqxshwsl"
          , "tcvat_ybnsr_trccfhdncp#1#qckcncpsl"
          , "tcvat_ybnsr_trccfhdncp#2#qckcncpsl"
          , "tcvat_ybnsr_trccfhdncp#1#dqgjncpsl"
          , "tcvat_ybnsr_trccfhdncp#2#dqgjncpsl");

  @Override
  public Map<String, EntityField> handle(DeclareRequestModel requestModel) {
    Map<String, EntityField> result = new HashMap<>();
    // Each key becomes field id "tcvat_ybnsr_trccfhdncp" with its last part as the entity id; keys
    // differing only in the middle "1" or "2" stay separate map entries.
    result.putAll(CommonHandle.generateCustomEntity(dqxshwsl, "#0.0000", 4));
    return result;
  }
}

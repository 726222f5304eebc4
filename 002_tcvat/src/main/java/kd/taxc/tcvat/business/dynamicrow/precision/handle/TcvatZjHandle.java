/*
 * Returns fixed four-decimal, scale-4 formats for two key sets without reading the request or any
 * tax office data. Each three-part key is parsed by CommonHandle, so the sheet name becomes the
 * field id and the last part the entity id.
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
 * 浙江配置精度处理
 **/
public class TcvatZjHandle implements PrecisionHandler {
  private static final Set<String> TRCCFHDNCP4 = Sets.newHashSet("tcvat_ybnsr_trccfhdncp#1#qckcncpsl"
          , "tcvat_ybnsr_trccfhdncp#2#qckcncpsl"
          , "tcvat_ybnsr_trccfhdncp#1#qcpjmj"
          , "tcvat_ybnsr_trccfhdncp#2#qcpjmj"
          , "tcvat_ybnsr_trccfhdncp#1#dqgjncpsl"
          , "tcvat_ybnsr_trccfhdncp#2#dqgjncpsl"
          , "tcvat_ybnsr_trccfhdncp#1#pjgmdj"
          , "tcvat_ybnsr_trccfhdncp#2#pjgmdj"
          , "tcvat_ybnsr_trccfhdncp#1#dqxshwsl"
          , "tcvat_ybnsr_trccfhdncp#2#dqxshwsl");

  private static final Set<String> GJNCPZJXS4 = Sets.newHashSet("tcvat_ybnsr_gjncpzjxshd#2#shl"
                                                , "tcvat_ybnsr_gjncpzjxshd#2#ncppjgmdj"
                                                , "tcvat_ybnsr_gjncpzjxshd#1#ncppjgmdj");

  @Override
  public Map<String, EntityField> handle(DeclareRequestModel requestModel) {
    Map<String, EntityField> result = new HashMap<>();
    // Both sets use the same precision and scale, and their keys don't overlap, so the order of
    // the two putAll calls does not change the result.
    result.putAll(CommonHandle.generateCustomEntity(TRCCFHDNCP4, "#0.0000", 4));
    // For example "tcvat_ybnsr_gjncpzjxshd#2#shl" yields field id "tcvat_ybnsr_gjncpzjxshd" and
    // entity id "shl", keyed by the full string.
    result.putAll(CommonHandle.generateCustomEntity(GJNCPZJXS4, "#0.0000", 4));
    return result;
  }
}

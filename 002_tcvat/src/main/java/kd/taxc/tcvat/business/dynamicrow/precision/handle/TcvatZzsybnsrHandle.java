/*
 * Picks decimal formats and scales for agricultural-product quantity fields of the general VAT
 * return according to the organisation's tax office. handle loads the tax main record and compares
 * the office number and its parent's number against one code. A match gives six decimals for both
 * key sets; otherwise only keys624 gets four decimals. Descriptors come from CommonHandle's
 * three-part overload, so every key needs three "#"-separated parts.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tcvat.business.dynamicrow.precision.PrecisionHandler;

/**
 * 改造增值税一般纳税人精度
 **/
public class TcvatZzsybnsrHandle implements PrecisionHandler {

  /**
   * Compared against both the organisation's own tax office number and its parent office number.
   */
  private static final String JLSGJSWJ = "12200000000";

  private static final Set<String> keys624 = Sets.newHashSet("tcvat_ybnsr_trccfhdncp#1#qckcncpsl"
          , "tcvat_ybnsr_trccfhdncp#2#qckcncpsl"
          , "tcvat_ybnsr_trccfhdncp#1#dqgjncpsl"
          , "tcvat_ybnsr_trccfhdncp#2#dqgjncpsl"
          , "tcvat_ybnsr_trccfhdncp#1#dqxshwsl"
          , "tcvat_ybnsr_trccfhdncp#2#dqxshwsl"
          , "tcvat_ybnsr_gjncpzjxshd#2#dqxsncpsl"
          , "tcvat_ybnsr_gjncpzjxshd#2#shsl"
          , "tcvat_ybnsr_gjncpzjxshd#2#ncpgjsl"
          , "tcvat_ybnsr_gjncpzjxshd#2#qckcncpsl"
          , "tcvat_ybnsr_gjncpzjxshd#2#dqgjncpsl");

  private static final Set<String> keys64 = Sets.newHashSet("tcvat_ybnsr_trccfhdncp#1#hddhsl"
          , "tcvat_ybnsr_trccfhdncp#2#hddhsl");

  @Override
  public Map<String, EntityField> handle(DeclareRequestModel requestModel) {
    Map<String, EntityField> result = new HashMap<>();
    Long orgId = requestModel.getOrgId();
    TaxResult<DynamicObject> main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
    // With no tax main data the map is empty, so no field gets a custom format.
    if (Objects.isNull(main.getData())) {
      return result;
    }
    String taxOffice = main.getData().getString("taxoffice.number");
    String sjTaxOffice = main.getData().getString("taxoffice.parent.number");
    // A match on either number selects the six-decimal branch.
    if (JLSGJSWJ.equals(taxOffice)
            || JLSGJSWJ.equals(sjTaxOffice)) {
      // The format string and the scale both use six, so display and stored precision stay in
      // step.
      result.putAll(CommonHandle.generateCustomEntity(keys624, "#0.000000", 6));
      // The hddhsl fields get an entry only in this branch.
      result.putAll(CommonHandle.generateCustomEntity(keys64, "#0.000000", 6));
    } else {
      // Without a match the two hddhsl keys get no entry, and keys624 fields get four decimals
      // with scale 4.
      result.putAll(CommonHandle.generateCustomEntity(keys624, "#0.0000", 4));
    }
    return result;
  }
}

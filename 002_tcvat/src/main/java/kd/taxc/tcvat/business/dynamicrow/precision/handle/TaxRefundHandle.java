/*
 * Picks decimal formats for refund fields under the "jbxx" and "ldtsjs" keys according to the
 * organisation's tax office or its parent office. handle loads the tax main record and takes one
 * of three branches, each merging fixed key sets at given precisions. It then adds DEFOULT4 at
 * four decimals in every case. Descriptors come from CommonHandle's two-argument overload, so keys
 * are stored whole and no scale is set.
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
 * 退税改造 精度配置处理
 **/
public class TaxRefundHandle implements PrecisionHandler {

  /**
   * 安徽
   */
  private static final String AHSGJSWJ = "13400000000";
  /**
   * 湖北
   */
  private static final String HBSGJSWJ = "14200000000";
  /**
   * 深圳
   */
  private static final String SZSGJSWJ = "14403000000";

  /**
   * Merged after every branch's own sets; none of these keys occurs in the other sets, so nothing
   * is overwritten.
   */
  private static final Set<String> DEFOULT4 = Sets.newHashSet("jbxx#tdhyzzsxse"
          , "jbxx#tdhytqqbxse"
          , "ldtsjs#bqsqthdqmldtse"
          , "ldtsjs#bqsqthdclldse"
          , "ldtsjs#bqsqthdzlldse");

  /**
   * 安徽、湖北8位小数配置
   */
  private static final Set<String> AHHB8 = Sets.newHashSet("jbxx#tdhyzb"
          , "ldtsjs#jxgcbl");

  /**
   * 剔除安徽、湖北(jbxx)
   */
  private static final Set<String> NOAHHB4 = Sets.newHashSet("jbxx#tdhyzb");
  /**
   * 剔除安徽、湖北(ldtsjs)
   */
  private static final Set<String> NOAHHB6 = Sets.newHashSet("ldtsjs#jxgcbl");

  /**
   * 深圳2位配置(ldtsjs)
   */
  private static final Set<String> SZ2 = Sets.newHashSet("ldtsjs#bqysbmdtsytse"
          , "ldtsjs#qmldtse"
          , "ldtsjs#startqmldtse"
          , "ldtsjs#clldse"
          , "ldtsjs#txfzzdzzse"
          , "ldtsjs#hgjkzzszyjksse"
          , "ldtsjs#wspzzmdzzsse"
          , "ldtsjs#ydkdjxse");

  /**
   * 剔除深圳4位配置(ldtsjs)
   */
  private static final Set<String> NOSZ4 = Sets.newHashSet("ldtsjs#bqysbmdtsytse"
          , "ldtsjs#qmldtse"
          , "ldtsjs#startqmldtse"
          , "ldtsjs#clldse"
          , "ldtsjs#txfzzdzzse"
          , "ldtsjs#hgjkzzszyjksse"
          , "ldtsjs#wspzzmdzzsse"
          , "ldtsjs#ydkdjxse");

  /**
   * SZ2 and NOSZ4 list the same eight ldtsjs fields, so the branch decides whether they get two or
   * four decimals.
   */
  @Override
  public Map<String, EntityField> handle(DeclareRequestModel requestModel) {
    Map<String, EntityField> result = new HashMap<>();
    Long orgId = requestModel.getOrgId();
    TaxResult<DynamicObject> main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
    // With no tax main data the map is empty, and even DEFOULT4 is skipped.
    if (Objects.isNull(main.getData())) {
      return result;
    }
    String taxOffice = main.getData().getString("taxoffice.number");
    String sjTaxOffice = main.getData().getString("taxoffice.parent.number");
    // A parent office number of "14200000000" is enough on its own: tdhyzb and jxgcbl get eight
    // decimals and the eight NOSZ4 fields get four.
    if (AHSGJSWJ.equals(taxOffice)
            || AHSGJSWJ.equals(sjTaxOffice)
            || HBSGJSWJ.equals(taxOffice)
            || HBSGJSWJ.equals(sjTaxOffice)) {
      result.putAll(CommonHandle.generateCustomEntity(AHHB8, "#0.00000000"));
      result.putAll(CommonHandle.generateCustomEntity(NOSZ4, "#0.0000"));
    } else if (SZSGJSWJ.equals(taxOffice)
            || SZSGJSWJ.equals(sjTaxOffice)) {
      // Here the same eight ldtsjs fields get two decimals instead of four.
      result.putAll(CommonHandle.generateCustomEntity(SZ2, "#0.00"));
      result.putAll(CommonHandle.generateCustomEntity(NOAHHB4, "#0.0000"));
      result.putAll(CommonHandle.generateCustomEntity(NOAHHB6, "#0.000000"));
    } else {
      // Default: tdhyzb gets four decimals, jxgcbl six, and the eight NOSZ4 fields four.
      result.putAll(CommonHandle.generateCustomEntity(NOAHHB4, "#0.0000"));
      result.putAll(CommonHandle.generateCustomEntity(NOAHHB6, "#0.000000"));
      result.putAll(CommonHandle.generateCustomEntity(NOSZ4, "#0.0000"));
    }
    result.putAll(CommonHandle.generateCustomEntity(DEFOULT4, "#0.0000"));
    return result;
  }
}

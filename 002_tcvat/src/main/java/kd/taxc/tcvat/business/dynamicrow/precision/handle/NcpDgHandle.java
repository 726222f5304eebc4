/*
 * Picks decimal display formats for agricultural-product fields according to the tax office of the
 * organisation in the request. handle loads the organisation's tax main record and compares both
 * its tax office number and that office's parent number against two fixed codes. It then turns one
 * or two fixed key sets into descriptors through the private generator and merges them into one
 * map. No state is kept between calls; the key sets are static and only read.
 */
package kd.taxc.tcvat.business.dynamicrow.precision.handle;

import com.google.common.collect.Sets;

import java.util.ArrayList;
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
 * 改造农产品电柜精度
 **/
public class NcpDgHandle implements PrecisionHandler {

  /**
   * Office codes matched against both the organisation's own office number and its parent office
   * number; the first selects six-decimal formats, the second adds the extra zj_keys4 fields.
   */
  private static final String JLSGJSWJ = "12200000000";
  private static final String ZJSGJSWJ = "13300000000";

  /**
   * Two-part "sheet#field" keys, formatted with four decimals in every branch except the one for
   * the first office code.
   */
  private static final Set<String> keys624 = Sets.newHashSet("hyncpsldth#hy_actual_goods_sale_count"
          , "hyncpsldth#hy_purch_sale_goods_count"
          , "hyncpsldth#hy_self_product_sale_goods_count"
          , "hyncpsldth#hy_accrued_input_tax_count"
          , "hyncpsldth#hy_hyncp_count"
          , "hyncpslhj#hy_actual_goods_sale_count"
          , "hyncpslhj#hy_purch_sale_goods_count"
          , "hyncpslhj#hy_self_product_sale_goods_count"
          , "hyncpslhj#hy_accrued_input_tax_count"
          , "hyncpslhj#hy_hyncp_count"
          , "sjgdyhgdh#sjg_sl"
          , "sjgdygdth#sjg_sl"
          , "sjgbqxjgdh#sjg_sl"
          , "sjgdehgdh#sjg_sl"
          , "sjgdegdth#sjg_sl"
          , "sjgqmhjgdh#sjg_sl"
          , "gjzjxsdyggdh#gjzj_sl"
          , "gjzjxsdygdth#gjzj_sl"
          , "gjzjxsbqxjgdh#gjzj_sl"
          , "gjzjxsdegdth#gjzj_sl"
          , "gjzjxsgdh#gjzj_sl"
          , "gjzjxsqmhjgdh#gjzj_sl"
          , "jxsejsdgdth#jxse_dqxshwsl"
          , "jxsejsdgxjgdh#jxse_dqxshwsl"
          , "jxsedeggdh#jxse_dqxshwsl"
          , "jxsejshjgdh#jxse_dqxshwsl");

  /**
   * Used only when the first office code matches, and then alone, with six decimals.
   */
  private static final Set<String> keys64 = Sets.newHashSet("hyncpsldth#hy_approval_loss"
                                                  , "hyncpsldth#hy_declare_loss"
                                                  , "jxsejsdgdth#jxse_sbdh"
                                                  , "jxsedeggdh#jxse_sbdh");

  /**
   * Covers most of keys624 and adds the sjg_pjgmdj, gjzj_pjgmdj and jxse_pjgmdj fields; merged
   * only for the second office code.
   */
  private static final Set<String> zj_keys4 = Sets.newHashSet("hyncpsldth#hy_actual_goods_sale_count"
          , "hyncpslhj#hy_actual_goods_sale_count"
          , "hyncpsldth#hy_purch_sale_goods_count"
          , "hyncpslhj#hy_purch_sale_goods_count"
          , "hyncpsldth#hy_self_product_sale_goods_count"
          , "hyncpslhj#hy_self_product_sale_goods_count"
          , "hyncpsldth#hy_accrued_input_tax_count"
          , "hyncpslhj#hy_accrued_input_tax_count"
          , "hyncpsldth#hy_hyncp_count"
          , "hyncpslhj#hy_hyncp_count"
          , "sjgdyhgdh#sjg_sl"
          , "sjgdygdth#sjg_sl"
          , "sjgbqxjgdh#sjg_sl"
          , "sjgdehgdh#sjg_sl"
          , "sjgdegdth#sjg_sl"
          , "sjgqmhjgdh#sjg_sl"
          , "sjgdyhgdh#sjg_pjgmdj"
          , "sjgdygdth#sjg_pjgmdj"
          , "sjgbqxjgdh#sjg_pjgmdj"
          , "sjgdehgdh#sjg_pjgmdj"
          , "sjgdegdth#sjg_pjgmdj"
          , "sjgqmhjgdh#sjg_pjgmdj"
          , "gjzjxsdyggdh#gjzj_sl"
          , "gjzjxsdygdth#gjzj_sl"
          , "gjzjxsbqxjgdh#gjzj_sl"
          , "gjzjxsdegdth#gjzj_sl"
          , "gjzjxsgdh#gjzj_sl"
          , "gjzjxsqmhjgdh#gjzj_sl"
          , "gjzjxsdyggdh#gjzj_pjgmdj"
          , "gjzjxsdygdth#gjzj_pjgmdj"
          , "gjzjxsbqxjgdh#gjzj_pjgmdj"
          , "gjzjxsdegdth#gjzj_pjgmdj"
          , "gjzjxsgdh#gjzj_pjgmdj"
          , "gjzjxsqmhjgdh#gjzj_pjgmdj"
          , "jxsejsdgdth#jxse_pjgmdj"
          , "jxsedeggdh#jxse_pjgmdj"
          , "jxsejsdgdth#jxse_dqxshwsl"
          , "jxsejsdgxjgdh#jxse_dqxshwsl"
          , "jxsedeggdh#jxse_dqxshwsl"
          , "jxsedeggdh#jxse_dqxshwsl");

  @Override
  public Map<String, EntityField> handle(DeclareRequestModel requestModel) {
    Map<String, EntityField> result = new HashMap<>();
    // The request's organisation id is the only input read; the record found for it decides the
    // branch below.
    Long orgId = requestModel.getOrgId();
    TaxResult<DynamicObject> main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
    // With no tax main data the map is empty, so no field gets a custom format.
    if (Objects.isNull(main.getData())) {
      return result;
    }
    String taxOffice = main.getData().getString("taxoffice.number");
    String sjTaxOffice = main.getData().getString("taxoffice.parent.number");
    // Checked before the second code, so an office whose own number is ZJSGJSWJ but whose parent
    // is JLSGJSWJ still takes this branch; a match on the parent alone is enough.
    if (JLSGJSWJ.equals(taxOffice)
            || JLSGJSWJ.equals(sjTaxOffice)) {
      // Only the four loss and sbdh fields get entries here; keys624 fields are left without a
      // custom format.
      result.putAll(generateCustomEntity(keys64, "#0.000000"));
    } else if (ZJSGJSWJ.equals(taxOffice)
            || ZJSGJSWJ.equals(sjTaxOffice)) {
      // Both sets share most keys at "#0.0000", so the later putAll overwrites shared entries with
      // the same format.
      result.putAll(generateCustomEntity(zj_keys4, "#0.0000"));
      // Adds the keys624 entries that zj_keys4 lacks, such as "jxsejshjgdh#jxse_dqxshwsl".
      result.putAll(generateCustomEntity(keys624, "#0.0000"));
    } else {
      // Any office matching neither code, including a null office number, ends up here.
      result.putAll(generateCustomEntity(keys624, "#0.0000"));
    }
    return result;
  }

  /**
   * Same output as CommonHandle's two-argument overload: the key is the field id and no scale is
   * set.
   */
  private Map<String, EntityField> generateCustomEntity(Set<String> keys, String precision) {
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

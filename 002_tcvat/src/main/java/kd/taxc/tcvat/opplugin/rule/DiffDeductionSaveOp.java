/*
 * Validates the save of a difference-deduction rule. When the rule's deduction type number is
 * VAT_CEKCLX_007 or VAT_CEKCLX_008, no row of its entry table may use one of the four data types
 * in special_datatype. A matching row adds a fatal message to that rule; other deduction types are
 * not checked.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description:差额扣除项目规则保存校验
 */
public class DiffDeductionSaveOp extends AbstractOperationServicePlugIn {
    private static final String VAT_CEKCLX_007 = "VAT_CEKCLX_007";
    private static final String VAT_CEKCLX_008 = "VAT_CEKCLX_008";
    /**
     * Deduction type numbers that trigger the data-type restriction; filled once in the static
     * block.
     */
    private static final List<String> zero_taxamounts = new ArrayList<>();
    private static final String jsflqs = "jsflqs";
    private static final String cysldsqs = "cysldsqs";
    private static final String sehshsj = "sehshsj";
    private static final String bhsjhshsj = "bhsjhshsj";
    /**
     * Data type values forbidden for the two deduction types above.
     */
    private static final List<String> special_datatype = new ArrayList<>();

    static {
        zero_taxamounts.add(VAT_CEKCLX_007);
        zero_taxamounts.add(VAT_CEKCLX_008);

        special_datatype.add(jsflqs);
        special_datatype.add(cysldsqs);
        special_datatype.add(sehshsj);
        special_datatype.add(bhsjhshsj);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    /*
                     *      差额扣除类型为 VAT_CEKCLX_007 或 VAT_CEKCLX_008 时，
                     *      分录的【取数方式】不能为 special_datatype 中的任一取数方式
                     */
                    String diffType = rule.getDynamicObject("difftype").getString("number");
                    if (zero_taxamounts.contains(diffType)) {
                        DynamicObjectCollection entitys = rule.getDynamicObjectCollection("entryentity");
                        entitys.forEach(entity->{
                            if(special_datatype.contains(entity.getString("datatype"))) {
                                addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                                        "差额扣除类型是免抵退税的项目/免税的项目，取数方式不能选择含税价换算不含税价；税额换算不含税价；税额换算含税价；不含税价换算含税价。",
                                        "DiffDeductionSaveOp_0", "taxc-tcvat"));
                                // Returns from the lambda for this row only; forEach moves on to
                                // the next row, so each forbidden row adds the message.
                                return;
                            }
                        });
                    }
                }
            }
        });
    }
}

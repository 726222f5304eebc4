/*
 * Prefills a new period-initialisation bill. The org comes from the model, and the period comes
 * from the custom parameters skssqq and skssqz. It fills billno from DeclareServiceHelper, amount
 * from the service's period-end credit lookup on "qmldse", and increbackamount from its lookup on
 * item "22"; when any of the three inputs is missing, nothing is filled.
 */
package kd.taxc.tcvat.formplugin.taxrefund;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.taxrefund.StateInitDataService;

/**
 * 
 * @Description  留抵期初税额按税款所属期初始化
 */
public class TaxStateInitInfoPlugin extends AbstractRefundInfoPlugin {

    /**
     * Each plugin instance creates its own service, used only while building new data.
     */
    private StateInitDataService stateInitDataService=new StateInitDataService();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        autoSetQmldData();
    }

    /**
     * 账簿期末留抵税额和进项税额转出期初留抵税额自动获取并录入界面
     */
    private void autoSetQmldData() {
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        Date skssqq = DateUtils.stringToDate((String)getView().getFormShowParameter().getCustomParam ("skssqq"));
        Date skssqz= DateUtils.stringToDate((String)getView().getFormShowParameter().getCustomParam ("skssqz"));
        // All three inputs are needed for the service lookups, so a missing org or period date
        // leaves the bill blank instead of partly filled.
        if(null==skssqq||null==skssqz||null==org){
            return;
        }
        Long orgId = org.getLong("id");
        String billno=DeclareServiceHelper.generateSBBNo("tcvat_statet_init");
        //期末留抵税额
        BigDecimal qmldtse = stateInitDataService.getQmldtse(orgId, skssqq, skssqz,"qmldse");
        //进项税额转出债务重组抵债资产及接受捐赠非货币性资产金额
        BigDecimal jybfnsjcybjse = stateInitDataService.getJybfnsjcybjse(orgId, skssqq, skssqz,"22");

        getModel().setValue("billno", billno);
        //账簿期末留抵税额
        getModel().setValue("amount", qmldtse);
        //进项税额转出债务重组抵债资产及接受捐赠非货币性资产金额
        getModel().setValue("increbackamount", jybfnsjcybjse);

    }

}

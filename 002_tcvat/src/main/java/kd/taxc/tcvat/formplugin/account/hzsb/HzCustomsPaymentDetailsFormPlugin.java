/*
 * Opens a deprecated edit pop-up whose right-hand list query does nothing and whose check only
 * defers to the superclass.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.util.Map;

import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

/**
 * title:杭州本地化申报-海关缴款书明细FormPlugin，强制下线
 */
@Deprecated
public class HzCustomsPaymentDetailsFormPlugin extends AbstractEditPopFormPlugin {

    @Override
    public void queryRightList(Map<String, Object> customParams) {

    }

    @Override
    protected boolean check( Map<String, Object> customParams) {
        boolean result = super.check(customParams);
        return result;
    }
}

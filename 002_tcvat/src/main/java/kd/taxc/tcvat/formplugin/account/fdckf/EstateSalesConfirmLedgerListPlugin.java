/*
 * List plugin for the same ledger that shows the skssqq column as a period range, formatting each
 * row's skssqq and skssqz with DateUtils.YYYYMMDD_CHINESE and joining them with a hyphen.
 */
package kd.taxc.tcvat.formplugin.account.fdckf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 房地产销售确认台账 列表插件
 */
public class EstateSalesConfirmLedgerListPlugin extends AbstractListPlugin {

    /**
     * Left empty, so this plugin adds no checks before operations run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    }
    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data =  (DynamicObject) e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("skssqq".equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq + "-" + skssqz);
        }
    }
}

/*
 * On a new bill, takes the organization from the orgid parameter, falling back to the login
 * organization. It sets org only when TcvatCommonUtil.isYbnsr succeeds, then copies the skssqq and
 * skssqz parameters into the period fields. When the user changes org, the same check runs; if it
 * fails, its message is shown and the previous value is written back.
 */
package kd.taxc.tcvat.formplugin.taxrefund;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.common.dto.base.ResponseDto;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 留抵退税初始化单据的基类：新建时带出组织与属期，组织须为增值税一般纳税人
 */
public abstract class AbstractRefundInfoPlugin extends AbstractBillPlugIn {

    protected static final String ORG = "org";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgid");
        // The login organization is used only when neither the parameter nor the model supplies
        // one, so an org already set by defaults is kept.
        if (orgId == null && this.getModel().getValue(ORG) == null) {
            orgId = RequestContext.get().getOrgId();
        }
        // An organization that fails the taxpayer check is dropped without a message and org stays
        // empty, while the period fields are still filled.
        if (orgId != null && StringUtils.isNotBlank(orgId.toString()) && TcvatCommonUtil.isYbnsr(orgId).getSuccess()) {
            // The id is stored as a Long parsed from its text form, so "100" becomes 100L.
            this.getModel().setValue(ORG, Long.valueOf(orgId.toString()));
        }
        setPeriod("skssqq");
        setPeriod("skssqz");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!ORG.equals(e.getProperty().getName())) {
            return;
        }
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject org = (DynamicObject) changeData.getNewValue();
        if (org == null) {
            return;
        }
        ResponseDto<String> response = TcvatCommonUtil.isYbnsr(org.getPkValue());
        if (!response.getSuccess()) {
            TcvatCommonUtil.showDtoMsg(this.getView(), response);
            this.getModel().setValue(ORG, changeData.getOldValue());
        }
    }

    private void setPeriod(String key) {
        Object value = this.getView().getFormShowParameter().getCustomParam(key);
        // Only a non-blank String parameter is used, and only when the bill has that field; values
        // of other types are ignored.
        if (value instanceof String && StringUtils.isNotBlank((String) value) && this.getModel().getDataEntity().containsProperty(key)) {
            this.getModel().setValue(key, DateUtils.stringToDate((String) value));
        }
    }
}

/*
 * Customizes a list of comparison results by narrowing and unsetting the org filter, showing date
 * pairs as one range, and handling export results. The filter hooks limit the org lookup to tax
 * main org ids and clear the org filter's default. packageData rewrites two date columns for
 * display. afterDoOperation acts only on a successful exportsheet, opening a returned url or
 * showing its message.
 */
package kd.taxc.tcvat.formplugin.account.wfrecord;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AccInvCompareResultListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only the org lookup is narrowed; the ids from the tax main data service become an "in"
        // condition on id.
        if ("bos_org".equals(args.getRefEntityId())) {
            TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIds();
            args.getCustomQFilters().add(new QFilter("id", "in", listTaxResult.getData()));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> cmmFilters = args.getCommonFilterColumns();
        for (FilterColumn cmmFilter : cmmFilters) {
            String fieldName = cmmFilter.getFieldName();
            // Clearing the default on the org common filter makes the list open with no org
            // preselected.
            if ("org.id".equals(fieldName)) {
                cmmFilter.setDefaultValue(null);
            }
        }
    }


    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // The startdate column displays the whole period: the formatted start and end dates joined
        // by a hyphen, so two dates render as "start-end".
        if ("startdate".equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate("startdate"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format( data.getDate("enddate"), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq+"-"+skssqz);
        }else if("wfstartdate".equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate("wfstartdate"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format( data.getDate("wfenddate"), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq+"-"+skssqz);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A null result or a failed exportsheet falls through with no follow-up.
        if ("exportsheet".equals(operateKey) && operationResult!=null && operationResult.isSuccess()) {
            // A blank message means the url is read from the interaction context's custom show
            // parameters and opened; otherwise the message is shown as a tip.
            if(StringUtils.isBlank(operationResult.getMessage())) {
                String url = (String) operationResult.getInteractionContext().getCustShowParameter().get("url");
                if (StringUtils.isNotBlank(url)) {
                    this.getView().openUrl(url);
                }
            }else {
                this.getView().showTipNotification(operationResult.getMessage());
            }
        }
    }
}

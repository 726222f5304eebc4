/*
 * Supplies the data set behind the report list. It first checks the filters for an "is empty"
 * condition on a known field that does not allow empty filtering. If one is found, it queries with
 * the service's initial filter map plus an id = -1 condition on sim_vatinvoice; otherwise it
 * builds the filter map from the FilterInfo. Any exception is logged and rethrown as a
 * KDBizException with a generic message.
 */
package kd.taxc.tcvat.formplugin.identification.output;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.business.service.identification.output.OuputInvoiceJzjtSignQueryService;
import kd.taxc.tcvat.common.enums.OutputJzjtSignFieldEnum;

/**
 * 销项发票标识报表查询插件
 */
public class OuputInvoiceJzjtSignQueryPlugin extends AbstractReportListDataPlugin {

    private static Log logger = LogFactory.getLog(OuputInvoiceJzjtSignQueryPlugin.class);

    private  OuputInvoiceJzjtSignQueryService ouputInvoiceJzjtSignQueryService = new OuputInvoiceJzjtSignQueryService();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        try {
            // Same rule as the list plugin's search check: true when any filter holds the empty
            // marker on a known field without scheme empty-filter support.
            boolean b = filterInfo.getQFilters().stream().anyMatch(e -> {
                OutputJzjtSignFieldEnum fieldEnum = OutputJzjtSignFieldEnum.getInstance(e.getProperty());
                if ((e.getValue() instanceof QEmptyValue) && (OutputJzjtSignFieldEnum.DEFAULT != fieldEnum)) {
                    if(!fieldEnum.hasSchemeEmptyFilter()){
                        return true;
                    }
                }
                return false;
            });
            Map<String, List<QFilter>> filterMap = ouputInvoiceJzjtSignQueryService.getInitFilterMap();
            // Added before the check. When b is false, getFilterMap replaces the whole map, so the
            // id = -1 condition is only kept when b is true.
            filterMap.get("sim_vatinvoice").add(new QFilter("id", "=", -1L));
            if (!b) {
                filterMap = ouputInvoiceJzjtSignQueryService.getFilterMap(filterInfo);
            }
            return ouputInvoiceJzjtSignQueryService.collectDataSet(filterMap);
        } catch (Exception e) {
            // Only the exception message is logged, at info level; the user sees the generic
            // message.
            logger.info("OuputInvoiceJzjtSignQueryPluginError:" + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("查询条件错误，请重新选择", "OuputInvoiceJzjtSignQueryPlugin_0", "taxc-tcvat", new Object[0]));
        }
    }

}

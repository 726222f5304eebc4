// Stand-in for the platform's AbstractReportListDataPlugin: computes a report's rows as a DataSet.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}

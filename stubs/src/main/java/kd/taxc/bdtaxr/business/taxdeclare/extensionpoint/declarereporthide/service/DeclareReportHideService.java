// Stand-in for the tax base module's extension point that hides rows and columns of a declaration report.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service;

import java.util.List;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public interface DeclareReportHideService {

    List<String> hideRow(List<DynamicRowModel> dynRowList);

    List<String> hideCol(DeclareRequestModel requestModel);
}

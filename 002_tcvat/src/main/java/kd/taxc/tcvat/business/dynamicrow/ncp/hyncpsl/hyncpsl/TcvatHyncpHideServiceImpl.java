/*
 * Declares which columns of the agricultural-product declaration report are hidden, and names no
 * rows.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.hyncpsl;

import java.util.Arrays;
import java.util.List;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 申报表列隐藏控制
 */
public class TcvatHyncpHideServiceImpl implements DeclareReportHideService {

    /**
     * Returns null instead of a list of row names, whatever rows are passed in.
     */
    public List<String> hideRow(List<DynamicRowModel> dynRowList) {
        return null;
    }

    /**
     * 返回需要隐藏的列名（hy_slsjzb、hy_dhzsfs）
     *
     * @param requestModel
     * @return
     */
    public List<String> hideCol(DeclareRequestModel requestModel) {
        // A fixed-size list, identical for every request; these are the two columns that the
        // quantity-method list plugin fills from each rule's slsjzb and dhzsfs.
        return Arrays.asList("hy_slsjzb","hy_dhzsfs");
    }
}

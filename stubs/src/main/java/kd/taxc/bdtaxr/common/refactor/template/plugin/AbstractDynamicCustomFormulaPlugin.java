// Stand-in for the tax base module's custom formula plugin base: given the template's dynamic rows, it returns extra
// or replacing cell formulas.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public abstract class AbstractDynamicCustomFormulaPlugin {

    public abstract Map<String, FormulaVo> query(List<DynamicRowModel> dynList);
}

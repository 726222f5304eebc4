/*
 * Supplies no rows for this dynamic list: query ignores its parameters and returns a new, empty,
 * mutable list on every call.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.sjgdg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class TcvatSjgdgDefaultFetchDataPlugin extends AbstractDynamicListBasePlugin {

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> list = new ArrayList<>();
        return list;
    }
}

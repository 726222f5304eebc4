// Stand-in for the supply chain's manual write-off extension point: a form adds bill filters and fills row values.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;

public interface IWfManualExtService {

    void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap);

    void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey);
}

package kd.taxc.tcvat.business.service.subplugin.inputjzjztag;

import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.AfterQueryDataSetFieldDataArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQuerySetFieldsAndDataTypesArgs;

/**
 * 进项即征即退标记列表查询的扩展点：列与类型、每行数据
 */
public interface IInputJzjtTagListQuerySubPlugin {

    /**
     * 查询前设置结果集的列名与类型
     */
    void beforeQuerySetFieldsAndDataTypes(BeforeQuerySetFieldsAndDataTypesArgs args);

    /**
     * 每行数据组装后，可追加扩展列的值
     */
    void afterQueryDataSetFieldData(AfterQueryDataSetFieldDataArgs args);
}

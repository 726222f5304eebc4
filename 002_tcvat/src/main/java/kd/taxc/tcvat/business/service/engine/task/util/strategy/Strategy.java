package kd.taxc.tcvat.business.service.engine.task.util.strategy;

public interface Strategy<R,T,F,J,P,U,M> {
    /**
     * 查询发票数据
     * @param setting
     * @param filterList
     * @param jzjtTag
     * @param pkFieldName
     * @param taxPayerType
     * @param customParams
     * @return
     */
    R queryInvoice(T setting, F filterList, J jzjtTag, P pkFieldName, U taxPayerType, M customParams);
}

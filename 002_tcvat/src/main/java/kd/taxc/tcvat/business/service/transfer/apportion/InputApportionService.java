/*
 * Records apportionment confirmations for input VAT rollout registrations and builds the report
 * data set that lists them. saveApportionCalcData turns each incoming row into a new apportion
 * detail record and updates the rollout register that has the same id, saving both groups in one
 * transaction. getFilterListByField maps report filter items onto rollout register fields and adds
 * fixed conditions. collectDateSet runs the query with that filter list and passes the rows to
 * getSumDataSetByAlgo, which appends a single totals row built from the FIELDS and DATATYPES
 * schema.
 */
package kd.taxc.tcvat.business.service.transfer.apportion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * 进项转出分摊确认服务
 */
public class InputApportionService {

    private static final String APPORTION_DETAIL_ENTITY = "tcvat_apportion_detail";
    private static final String ROLLOUT_DETAIL_ENTITY = "tcvat_rollout_register";
    /**
     * Column names of the appended totals row, paired by index with DATATYPES and ordered like
     * QUERY_FIELDS so the union lines up; FIELDS[0] is also the column counted to detect empty
     * data sets.
     */
    private static String[] FIELDS = {"id","org","invoicecode","invoiceno","createtime","creator",
            "rollouttaxperiod","consumertype","rollouttype","remark","currentregistertaxamount",
            "projectincome","incomesummary","apportionrate","apportiontaxamount", "apportionstatus"};
    /**
     * Sixteen types, one per FIELDS entry; reordering either array without the other breaks the
     * row meta.
     */
    private static DataType[] DATATYPES = {DataType.LongType,DataType.LongType,DataType.StringType,
            DataType.StringType,DataType.DateType, DataType.LongType,DataType.StringType,DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType,DataType.BigDecimalType,
            DataType.BigDecimalType,DataType.BigDecimalType, DataType.StringType};
    /**
     * Columns summed for the totals row; the summed id is computed but the row uses 0 as its id
     * instead.
     */
    private static String[] SUM_FIELDS = {"id","currentregistertaxamount","apportiontaxamount"};

    private static String QUERY_FIELDS =
            "id, org,invoicecode,invoiceno,createtime,creator,rollouttaxperiod,consumertype,rollouttype," +
                    "apportionremark,currentregistertaxamount,projectincome,incomesummary,apportionrate," +
                    "apportiontaxamount,apportionstatus";

    /**
     * 保存分摊计算数据
     */
    public static void saveApportionCalcData(List<DynamicObject> list) {
        // 处理待保存数据
        List<DynamicObject> mainList = new ArrayList<>();
        // Gets exactly one detail per input row, while mainList only gets the registers that were
        // found.
        List<DynamicObject> insertDynamicObjects = new ArrayList<>(list.size());
        for (DynamicObject obj : list) {
            DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject(APPORTION_DETAIL_ENTITY);
            dObj.set("apportioncreatetime", new Date());
            dObj.set("apportionmodifytime", new Date());
            dObj.set("modifier", RequestContext.get().getUserId());
            dObj.set("creator", RequestContext.get().getUserId());
            // The input row's org must be a loaded object; only its id is stored on the detail.
            dObj.set("org", obj.getDynamicObject("org").get("id"));
            dObj.set("rollouttaxperiod", obj.get("rollouttaxperiod"));
            dObj.set("consumertype", obj.get("consumertype"));
            dObj.set("rollouttype", obj.get("rollouttype"));
            dObj.set("apportionremark", obj.get("apportionremark"));
            dObj.set("apportionstatus", "1");
            dObj.set("apportiontype", "1");
            dObj.set("currentregistertaxamount", obj.getBigDecimal("currentregistertaxamount"));
            dObj.set("projectincome", obj.getBigDecimal("projectincome"));
            dObj.set("incomesummary", obj.getBigDecimal("incomesummary"));
            // The rate arrives as percentage text, for example "12.5%" becomes 12.5 and then
            // 0.125000 (six decimals, half up); a null rate throws before anything is saved.
            BigDecimal apportionRate = new BigDecimal(obj.getString("apportionrate").replaceAll("%", "")).
                    divide(new BigDecimal(100),6, BigDecimal.ROUND_HALF_UP);
            dObj.set("apportionrate", apportionRate);
            dObj.set("apportiontaxamount", obj.getBigDecimal("apportiontaxamount"));
            dObj.set("registercoshareid", obj.getString("registercoshareid"));
            // The detail's shareid keeps the input row id, which is the same id used below to load
            // the register.
            dObj.set("shareid", obj.getString("id"));
            // 查询分摊明细对应的进项转出登记
            DynamicObject rolloutRegister = BusinessDataServiceHelper.loadSingle(obj.getLong("id"), ROLLOUT_DETAIL_ENTITY, "id,projectincome,incomesummary,apportionrate,apportionstatus,apportiontype,apportiontaxamount,rollouttaxamount,apportionmodifytime,modifier");
            // A missing register is skipped silently; its detail record is still inserted.
            if (null != rolloutRegister) {
                rolloutRegister.set("apportiontaxamount", obj.getBigDecimal("apportiontaxamount"));
                // The register's rollout tax amount is overwritten with the apportioned amount, so
                // both fields end up equal.
                rolloutRegister.set("rollouttaxamount", obj.getBigDecimal("apportiontaxamount"));
                rolloutRegister.set("projectincome", obj.getBigDecimal("projectincome"));
                rolloutRegister.set("incomesummary", obj.getBigDecimal("incomesummary"));
                rolloutRegister.set("apportionrate", apportionRate);
                rolloutRegister.set("apportionstatus", "1");
                rolloutRegister.set("apportiontype", "1");
                rolloutRegister.set("apportionmodifytime", new Date());
                rolloutRegister.set("modifier", RequestContext.get().getUserId());
                mainList.add(rolloutRegister);
            }
            insertDynamicObjects.add(dObj);
        }

        // Both saves run inside one required transaction, so a failure in either one marks it for
        // rollback and rethrows; neither the details nor the register updates are kept on their
        // own.
        try(TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(insertDynamicObjects.toArray(new DynamicObject[insertDynamicObjects.size()]));
                SaveServiceHelper.save(mainList.toArray(new DynamicObject[mainList.size()]));
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 取查询参数
     *
     * @param reportQueryParam 查询条件
     * @return List<QFilter>
     */
    public static List<QFilter> getFilterListByField(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // 查询属性字段
        List<FilterItemInfo> list = filterInfo.getFilterItems();
        List<QFilter> qFilterList = new ArrayList<>();
        // With no filter items the list stays empty, so the four fixed conditions below are not
        // added either.
        if (null != list && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                FilterItemInfo item = list.get(i);
                String name = item.getPropName();
                Object value = item.getValue();
                String compareType = item.getCompareType();
                // Report field names are renamed to register fields; any other property name is
                // ignored.
                if (StringUtils.equals("type", name)) {
                    name = "rollouttype";
                    qFilterList.add(new QFilter(name, compareType, value));
                } else if(StringUtils.equals("period", name)) {
                    name = "rolloutperiod";
                    qFilterList.add(new QFilter(name, compareType, value));
                } else if (StringUtils.equals("orgs.id", name) || StringUtils.equals("orgs.name", name)) {
                    if(StringUtils.equals("orgs.name", name)) {
                        // A name is resolved to the id of the first matching org; if nothing
                        // matches, the raw name is compared against org as it is.
                        DynamicObjectCollection orgCollection = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name", value));
                        if(null != orgCollection && orgCollection.size() > 0) {
                            value = orgCollection.get(0).getString("id");
                        }
                    }
                    name = "org";
                    qFilterList.add(new QFilter(name, compareType, value));
                } else if (StringUtils.equals("status", name)) {
                    name = "apportionstatus";
                    qFilterList.add(new QFilter(name, compareType, value));
                }
            }
            // The fixed register status, register type, consumer type and summary flag conditions
            // are added only after at least one filter item exists.
            qFilterList.add(new QFilter("registerstatus", "=", "1"));
            qFilterList.add(new QFilter("registertype", "=", "1"));//确认登记
            qFilterList.add(new QFilter("consumertype", "=", "7"));
            qFilterList.add(new QFilter("summaryflag", "=", "0"));//汇总标记为否
        }
        return qFilterList;
    }

    public static DataSet collectDateSet(List<QFilter> qFilterList, String algoKey) {
        // Rows come back newest first, so the totals row appended afterwards ends up last.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, ROLLOUT_DETAIL_ENTITY, QUERY_FIELDS, qFilterList.toArray(new QFilter[qFilterList.size()]), "createtime desc");
        return getSumDataSetByAlgo(dataSet, SUM_FIELDS, algoKey);
    }

    // 在数据集后追加一行汇总数据
    public static DataSet getSumDataSetByAlgo(DataSet dataSet, String[] sumFields, String algoKey) {
        // Counting works on a copy so the original data set can still be used in the later union;
        // an empty result is returned unchanged with no totals row.
        if (dataSet.copy().count(FIELDS[0], true) > 0) {
            // groupBy with no key columns puts all rows into one group, so the sums cover the
            // whole result.
            GroupbyDataSet groupbyDataSet = dataSet.copy().groupBy();
            for(String sumField: sumFields) {
                groupbyDataSet.sum(sumField);
            }
            DataSet dataSetSum = groupbyDataSet.finish();
            // 用id为0标识汇总行
            Long primaryId = 0L;
            // -1 为非空的默认标识
            Long defaultLongId = -1L;
            Collection<Object[]> coll = new ArrayList<>();
            // 创建新的行，放置汇总数据
            if (dataSetSum.copy().count(FIELDS[0], true) > 0) {
                Iterator<Row> iterator = dataSetSum.copy().iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    // Sums are read as text and rescaled; for example 100.00 and 50.50 give a
                    // register total of 150.50.
                    BigDecimal currentregistertaxamount = BigDecimalUtil.setScale(row.getString("currentregistertaxamount"));
                    BigDecimal apportiontaxamount = BigDecimalUtil.setScale(row.getString("apportiontaxamount"));
                    // The rollout type column carries the label "count" to mark the totals line;
                    // the income and rate columns stay null.
                    coll.add(new Object[] {primaryId, defaultLongId, "", "", null, defaultLongId, "", "", "count", "",
                            currentregistertaxamount, null, null, null, apportiontaxamount, ""});
                }
                // 将collection创建一个RowMeta和CollectionInput
                RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
                CollectionInput inputs = new CollectionInput(rowMeta, coll);
                // 将汇总行合并到原数据集
                DataSet dataSetCount = Algo.create(algoKey).createDataSet(new Input[] {inputs});
                // The one-row totals set is appended after the queried rows, and the combined data
                // set replaces the original.
                dataSet = dataSet.union(dataSetCount);
            }
        }
        return dataSet;
    }

}

/*
 * Builds a prepayment declaration ledger record for one project over the engine model's period,
 * either from an existing standalone prepayment application or by running the project's prepayment
 * rules. execute loads the project and asks queryPrepayApplication for a matching application;
 * without one, executeRule clears earlier ledger and detail rows for the same org, period and
 * declare serial number, then runs each selected rule's sales and deduction entries as
 * RuleSettingTask jobs. The resulting details and the ledger are handed to PartitionSaveTask on
 * the shared thread pool. A random serialno ties each ledger to the detail rows built for it.
 */
package kd.taxc.tcvat.business.service.prepay.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.history.BaseDataHistoryService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.RuleSettingTask;
import kd.taxc.tcvat.common.util.PrepayRuleUtils;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Engine task whose result value is always null; its output is the saved ledger and detail
 * records.
 */
public class AccountEngine extends EngineTask<TcvatEngineModel, DynamicObject>{

    /**
     * Entity that holds the rule snapshots written by saveHistory.
     */
    private static final String HISTORY_ENTRY = "tctb_history_record";

    /**
     * Org field name shared by the ledger delete filter and the history delete filter.
     */
    private static final String ORGID_KEY = "orgid";
    
    private static final String TCVAT_PROJECT_ACCOUNT = "tcvat_project_account"; //申报台账

    /**
     * Detail entity for both sales and deduction rows; the detailtype value "sales" or "deduction"
     * tells them apart.
     */
    private static final String PAGE_SALES_DETAIL = "tcvat_prepay_account_deta";

    /**
     * Chooses between the application path and the rule path; the project and application IDs come
     * from the model's custom map.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        //1.获取项目
        TcvatEngineModel model = getEngineModel();
        // The project supplies prepaytype, which decides whether an application is looked up, plus
        // the descriptive fields copied onto the ledger.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(model.getCustom().get("projectid"),"tcvat_prepay_project_info");
        //2.获取预缴类型，判斷是否单独预繳
        String applyid = (String)model.getCustom().get("applyid");
        // Null unless the project's prepay type is one of the two codes accepted in
        // queryPrepayApplication and an applyid was passed.
        DynamicObject application = queryPrepayApplication(project.getString("prepaytype"),applyid);
        //3.如果不是单独预缴，进入合建分建预缴规则计算
        if(application == null){
            return executeRule(project);
        }
        //4.如果是单独预缴，按现有单据取数
        return executeApplication(project,application);
    }

    /**
     * 根据新规则计算新增台账
     * @param project
     * @return
     * @throws Exception 
     */
    private DynamicObject executeRule(DynamicObject project) throws Exception {
        // Recomputes the ledger from scratch, so rows from an earlier run of the same declaration
        // are removed before new ones are built.
        TcvatEngineModel model = getEngineModel();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        String declareSerialno = (String)model.getCustom().get("declareserialno");
        QFilter qFilter = new QFilter(ORGID_KEY,QCP.equals,Long.parseLong(model.getOrgId()));
        QFilter orgFilter = new QFilter("org",QCP.equals,Long.parseLong(model.getOrgId()));
        QFilter qFilter1 = new QFilter("startdate",QCP.equals,startDate).and(new QFilter("enddate",QCP.equals,endDate));
        QFilter qFilter2 = new QFilter("skssqq",QCP.equals,startDate).and(new QFilter("skssqz",QCP.equals,endDate));
        QFilter qFilter3 = new QFilter("declareserialno",QCP.equals,declareSerialno);
        // Ledger rows match on orgid, startdate/enddate and declareserialno, while detail rows use
        // org, skssqq/skssqz and declareserialno; the field names differ per entity.
        DeleteServiceHelper.delete(TCVAT_PROJECT_ACCOUNT, new QFilter[]{qFilter,qFilter1,qFilter3});
        DeleteServiceHelper.delete(PAGE_SALES_DETAIL, new QFilter[]{orgFilter,qFilter2,qFilter3});
        
        //2.获得参与合建分建的预缴规则列表
        List<DynamicObject> prepayRuleList = PrepayRuleUtils.getSharingAndProjectRules(Collections.singletonList(project.getLong("id")),null,false);
        //声明返回结果集
        List<DynamicObject> salesAmountDetailResult = new ArrayList<>(16);
        List<DynamicObject> deductionAmountDetailResult = new ArrayList<>(16);
        List<DynamicObject> accountList = new ArrayList<>();
        //2.过滤与项目预缴类型一样的合建分建规则，以及筛选出项目预缴
        List<DynamicObject> rules = prepayRuleList.stream().filter(p ->{
            // A private rule is kept only when it belongs to this project; a public rule is kept
            // when its project's prepay type equals this project's. Any other rule type is
            // dropped.
            String prepaytype = p.getString("prepayproject.prepaytype");
            String ruletype = p.getString("ruletype");
            //按照项目缴纳和预缴类型过滤
            return "private".equals(ruletype)&&model.getCustom().get("projectid").equals(p.getDynamicObject("prepayproject").getString("id"))||
                    "public".equals(ruletype)&&StringUtils.equals(project.getString("prepaytype"),prepaytype);
        }).collect(Collectors.toList());

        //申报台账
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(TCVAT_PROJECT_ACCOUNT);
        DynamicObject account = new DynamicObject(entityType);
        // Fresh ID for this ledger, passed to every RuleSettingTask so the detail rows can refer
        // back to it.
        String serialno = UUID.randomUUID();
        account.set("declareserialno",declareSerialno);
        account.set("orgid",Long.valueOf(model.getOrgId()));
        account.set("serialno",serialno);
        account.set("projectid",project.getLong("id"));
        account.set("number",project.getString("number"));
        account.set("name",project.getString("name"));
        account.set("licensecode",project.getString("licensecode"));
        // Stores the tax office ID when the project has one, and "0" when it does not.
        account.set("taxoffice",null != project.getDynamicObject("taxoffice")?Long.valueOf(project.getDynamicObject("taxoffice").getLong("id")):"0");
        account.set("levytype",project.getString("levytype"));
        account.set("prepaytype",project.getString("prepaytype"));
        account.set("startdate",startDate);
        account.set("enddate",endDate);
        account.set("projectzone",project.getString("projectzone"));
        //获取销售额，扣除额
        BigDecimal totalSalesAmount = BigDecimal.ZERO;
        BigDecimal totalDeductionAmount = BigDecimal.ZERO;
        // Each rule adds to the running totals. For example, sales of 100.005 and 50.10 from two
        // rules give 150.105 before rounding.
        for(DynamicObject rule : rules){
            // The rate number is passed to RuleSettingTask and is null when the rule has no tax
            // rate.
            String taxrate = null == rule.getDynamicObject("taxrate")?null:rule.getDynamicObject("taxrate").getString("number");
            //1.查销售额
            //1.1多线程查明细
            List<DynamicObject> salesAmountListDetail = getAmountDetail(rule, rule.getDynamicObjectCollection("entryentity"), PAGE_SALES_DETAIL, model, serialno, taxrate);
            //1.2给销售额打上标记
            salesAmountListDetail.stream().forEach(s ->{s.set("detailtype", "sales"); s.set("declareserialno", declareSerialno);});
            // Details from every rule are pooled so that each kind is saved in one batch after the
            // loop.
            salesAmountDetailResult.addAll(salesAmountListDetail);
            //1.3查总
            BigDecimal salesAmount = AccountEngineService.getAccountingAmount(salesAmountListDetail);
            totalSalesAmount = totalSalesAmount.add(salesAmount);
            //2.查扣除额
            //2.1多线程查明细
            List<DynamicObject> deductionAmountListDetail = getAmountDetail(rule, transferKey(rule.getDynamicObjectCollection("deductionentry")), PAGE_SALES_DETAIL, model, serialno, taxrate);
            //2.2给扣除额打上标记
            deductionAmountListDetail.stream().forEach(d -> {d.set("detailtype", "deduction"); d.set("declareserialno", declareSerialno);});
            deductionAmountDetailResult.addAll(deductionAmountListDetail);
            //2.3查总
            BigDecimal deductionAmount = AccountEngineService.getAccountingAmount(deductionAmountListDetail);
            totalDeductionAmount = totalDeductionAmount.add(deductionAmount);
            //3.记录当期规则
            saveHistory(rule,model);
        }
        //设置台账的销售额，扣除额
        account.set("salesamount",totalSalesAmount.setScale(2, RoundingMode.HALF_UP));
        // Both totals are rounded to two decimals with HALF_UP, so 150.105 is stored as 150.11.
        account.set("deductionamount",totalDeductionAmount.setScale(2, RoundingMode.HALF_UP));
        //3.3查明细 查分录
        AccountEngineService.getEntryEntity(entityType,account,project,model);

        // 台账拆分保存
        accountList.add(account);
        //4.保存数据
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(salesAmountDetailResult));
        // The three saves are submitted without waiting on their futures, so the method returns
        // before the rows are written and save errors do not reach the caller.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductionAmountDetailResult));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(accountList));
        return null;
    }

    /**
     * 根据单独申请单计算新增台账
     * @param project
     * @param application
     * @return
     */
    private DynamicObject executeApplication(DynamicObject project, DynamicObject application) {
        // Ledger built from an approved application: the header fields match the rule path, but
        // the amounts and tax lines are copied instead of computed.
        TcvatEngineModel model = getEngineModel();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        //申报台账
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(TCVAT_PROJECT_ACCOUNT);
        DynamicObject account = new DynamicObject(entityType);
        String serialno = UUID.randomUUID();
        String declareSerialno = (String)model.getCustom().get("declareserialno");
        account.set("declareserialno",declareSerialno);
        account.set("orgid",Long.valueOf(model.getOrgId()));
        account.set("serialno",serialno);
        account.set("projectid",project.getLong("id"));
        account.set("number",project.getString("number"));
        account.set("name",project.getString("name"));
        account.set("licensecode",project.getString("licensecode"));
        account.set("taxoffice",null != project.getDynamicObject("taxoffice")?Long.valueOf(project.getDynamicObject("taxoffice").getLong("id")):"0");
        account.set("levytype",project.getString("levytype"));
        account.set("prepaytype",project.getString("prepaytype"));
        account.set("startdate",startDate);
        account.set("enddate",endDate);
        account.set("projectzone",project.getString("projectzone"));
        //申请单
        account.set("applicationno", application.getString("billno"));
        //销售额，扣除额
        account.set("salesamount",application.getString("salesamount"));
        // Amounts are read as strings from the application and set directly on the ledger fields.
        account.set("deductionamount",application.getString("deductionamount"));
        
        //增值税预缴和其他预缴分录，覆盖方式
        EntityType subEntity = (EntityType)entityType.getAllEntities().get("entryentity"); // 子单据体标识
        DynamicObjectCollection entryCollection =  new DynamicObjectCollection();
        //增值税预缴
        DynamicObject tcvatObject = new DynamicObject(subEntity);
        // The VAT line always takes seq 1, and the application's other tax rows follow from seq 2.
        tcvatObject.set("seq",1);
        tcvatObject.set("taxtype",AccountEngineService.prepayTaxType.get("tcvat"));
        tcvatObject.set("prepaybase",application.get("taxbase"));
        String prepayrate =  application.getString("prepayrate");
        IDataEntityProperty prepayrateProp = application.getDynamicObjectType().getProperties().get("prepayrate");
        // The application stores the rate as a combo value, so it is resolved through the
        // property's item lookup by that value before being set on the line.
        tcvatObject.set("prepayrate",((ComboProp)prepayrateProp).getItemByName(prepayrate));
        tcvatObject.set("prepayamount",application.get("zzsprepay"));
        entryCollection.add(tcvatObject);
        //其他预缴税种
        DynamicObjectCollection entryentity = application.getDynamicObjectCollection("entryentity");
        for(int i = 0;i<entryentity.size();i++) {
            DynamicObject other = (DynamicObject)entryentity.get(i);
            DynamicObject obj = new DynamicObject(subEntity);
            // The offset of 2 keeps seq numbers after the VAT line: row 0 becomes seq 2, row 1
            // becomes seq 3.
            obj.set("seq",i+2);
            // Maps the application's tax type code to the ledger's tax type through the shared
            // prepayTaxType lookup; a code missing from it gives a null tax type.
            obj.set("taxtype",AccountEngineService.prepayTaxType.get(other.getString("taxtype")));
            obj.set("prepaybase",other.get("basetax"));
            obj.set("prepayrate",other.get("rate"));
            obj.set("prepayamount",other.get("taxamount"));
            entryCollection.add(obj);
        }
        account.set("entryentity",entryCollection);
        //保存数据
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Collections.singletonList(account)));
        // Like the rule path, the save runs on the pool and null is returned.
        return null;
    }

    /**
     * 根据传入的规则类型去选中具体执行的任务，多线程创建，返回明细
     * @param rule 规则
     * @param subRulecollection 子规则集合
     * @param pageName 待保存实体
     * @param model 引擎实体
     * @param serialno 台账id
     * @param taxrate 税率
     * @return
     * @throws Exception 
     */
    private List<DynamicObject> getAmountDetail(DynamicObject rule, DynamicObjectCollection subRulecollection, String pageName, EngineModel model, String serialno, String taxrate) throws Exception {
        //多线程查明细
        RuleSettingTask ruleSettingTask = new RuleSettingTask(rule, model, subRulecollection, serialno, pageName, taxrate);
        // The task may yield several futures; getFutureList merges their results into one detail
        // list.
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
        List<DynamicObject> accountingList =  getFutureList(futures);
        return accountingList;
    }

    /**
     * Returns a new entry collection from a blank tcvat_rule_prepay object, with one row per
     * deduction entry and each deduction* field copied to the matching sales field name. An empty
     * input gives an empty collection.
     */
    private DynamicObjectCollection transferKey(DynamicObjectCollection subRulecollection) {
        DynamicObject standObject = BusinessDataServiceHelper.newDynamicObject("tcvat_rule_prepay");
        DynamicObjectCollection standEntryCollention = standObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : subRulecollection) {
            DynamicObject transferResult = standEntryCollention.addNew();
            transferResult.set("bizname", object.get("deductionbizname"));
            transferResult.set("table", object.get("deductiontable"));
            transferResult.set("amountfield", object.get("deductionamountfield"));
            transferResult.set("absolute", object.get("deductionabsolute"));
            transferResult.set("datatype", object.get("deductiondatatype"));
            transferResult.set("datadirection", object.get("deductiondatadirection"));
            transferResult.set("filtercondition", object.get("deductionfiltercondition"));
            transferResult.set("conditionjson", object.get("deductionconditionjson"));
        }
        return standEntryCollention;
    }

    /**
     * 记录应用规则
     */
    private void saveHistory(DynamicObject rule, TcvatEngineModel model) {
        // Snapshots the whole rule as JSON for the model's org and period, keyed by the declare
        // serial number.
        DynamicObject historyObject = BaseDataHistoryService.createDynamicObject(Long.parseLong(model.getOrgId()), DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()),"tcvat_prepay", SerializationUtils.toJsonString(rule));
        historyObject.set("serialno", model.getCustom().get("declareserialno"));
        // Removes any history record for the same org, period, serial number and type before
        // saving the new snapshot.
        DeleteServiceHelper.delete(HISTORY_ENTRY,new QFilter[]{new QFilter(ORGID_KEY,QCP.equals,model.getOrgId())
                .and("startdate",QCP.equals,DateUtils.stringToDate(model.getStartDate()))
                .and("enddate",QCP.equals,DateUtils.stringToDate(model.getEndDate()))
                .and("serialno", QCP.equals, model.getCustom().get("declareserialno"))
                .and("type",QCP.equals,"tcvat_prepay")});
        SaveServiceHelper.save(new DynamicObject[]{historyObject});
    }

    /**
     * applicationno is the record ID passed to loadSingle, not the bill number.
     */
    private DynamicObject queryPrepayApplication(String prepaytype, String applicationno) {
        DynamicObject result = null;
        // For any other prepay type the applyid is ignored and the rule path runs.
        if("VAT_YJXMLX_001".equals(prepaytype)||"VAT_YJXMLX_002".equals(prepaytype)) {
            if(applicationno != null) {
                result =BusinessDataServiceHelper.loadSingle(applicationno, "tcvat_prepay_application");
            }
        }
        return result;
    }

}

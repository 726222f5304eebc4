/*
 * Builds, reads and deletes VAT refund ledger records (entity tcvat_tax_refund_manage_a) and their
 * result log rows (tcvat_taxrefund_result), and starts the refund recalculation engine. The main
 * path is createAccount. It takes an org and a period, stamps identity fields on an audit, and
 * fills production, declaration-derived and cumulative amounts from the assist and init-data
 * services. It saves once, then adds enterprise scale, type, refund ratio and refundable amounts
 * to the returned object. The query methods read ledgers by bill number, by the period of a
 * declaration, or from a start period onward, and taxRefundRecaleEngine runs the engine for one
 * org.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.util.TaxRefundEngineUtils;
import kd.taxc.tcvat.common.enums.TaxRefundStatusEnum;

/**
 * @Description: 该类定义了 退税台账相关的一些方法
 */
public class TaxRefundAccountService {

    /**
     * Instance helper used only for getBqqmldse and getClldse; every other assist call in this
     * class is static.
     */
    private TaxRefundAssistService taxRefundAssistService=new TaxRefundAssistService();

    public DynamicObject queryTaxRefundAccountByBillNo(String billno){
        // Matches on bill number alone, and the query below selects only the ldtssqbbm column, so
        // the returned object carries no other ledger fields.
        QFilter billnoFilter=new QFilter("billno","=",billno);

        DynamicObject dyo= QueryServiceHelper.queryOne("tcvat_tax_refund_manage_a",
                "ldtssqbbm", new QFilter[]{billnoFilter});
        return  dyo;
    }

    /**
     * 获取从初始化期间到最近期间之间的退税台账
     */
    public DynamicObject[] getAllTaxRefundFromSkssqqToNow(Long orgId, Date skssqq){
        // 1.构建查询条件
        QFilter q1 = new QFilter("org", "=", orgId);
        // Only a lower bound on the period start, so every later ledger of the org is loaded; the
        // trailing "skssqq" argument sorts them in ascending period order.
        QFilter q2 = new QFilter("skssqq", ">=", skssqq);

        // 2.加载服务
        DynamicObject[] taxRefundAccounts = BusinessDataServiceHelper.load(
                "tcvat_tax_refund_manage_a",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,"
                        + "org,snmzcze,sshydl,skssqq,skssqz,nsxydj,clldse,ktsbl,bqrzxfdzpse,zzszyfpse,"
                        + "amount,bqsqthclldtse,startqmldse,bqksqthldtse,bqsqthzlldtse,"
                        + "sqthxm,ldtssqbbm,tsbljd,zytssj,tsqylx,"
                        + "zzssbbbh,bqdkhgzyjksse,bqjjskwspzse,bqsbdkjxsehj,"
                        + "bqmdtytse,sqmdsedjqs,sqldsets,dqxzkyytcdldtse,"
                        + "ldtsbqkce,sqjckyykcdldtse,jzxqkyykcdldtse,hgzyjksse,"
                        + "ljdkjjkwspzse,ljdkjxse,inputrate,bndzzsysxsehj,sndzzsysxsehj,"
                        + "qygm,summonth,bqksqthzlldse,bqksqthclldse,zlldtserq",
                new QFilter[]{q1,q2}, "skssqq"); // 按所属期起排序

        return taxRefundAccounts;
    }


    /**
     * 根据申报表，查询退税台账
     */
    public DynamicObject queryTaxRefundAccount(DynamicObject declare) {

        // The declaration must carry an org reference and both period dates; the ledger is matched
        // to periods lying inside [skssqq, skssqz].
        Long orgId=declare.getDynamicObject("org").getLong("id");
        Date skssqq=declare.getDate("skssqq");
        Date skssqz=declare.getDate("skssqz");
        // 查询所属期内的退税台账
        DynamicObject query=QueryServiceHelper.queryOne("tcvat_tax_refund_manage_a",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,"
                        + "org,snmzcze,sshydl,skssqq,skssqz,nsxydj,clldse,ktsbl,bqrzxfdzpse,zzszyfpse,"
                        + "amount,bqsqthclldtse,startqmldse,bqksqthldtse,bqsqthzlldtse,"
                        + "sqthxm,ldtssqbbm,tsbljd,zytssj,tsqylx,"
                        + "zzssbbbh,bqdkhgzyjksse,bqjjskwspzse,bqsbdkjxsehj,"
                        + "bqmdtytse,sqmdsedjqs,sqldsets,dqxzkyytcdldtse,"
                        + "ldtsbqkce,sqjckyykcdldtse,jzxqkyykcdldtse,hgzyjksse,"
                        + "ljdkjjkwspzse,ljdkjxse,inputrate,bndzzsysxsehj,sndzzsysxsehj,"
                        + "qygm,summonth,bqksqthzlldse,bqksqthclldse,zlldtserq",
                new QFilter[]{
                        new QFilter("org", "=", orgId),
                        new QFilter("skssqq", ">=", skssqq),
                          new QFilter("skssqz", "<=", skssqz)});

        // queryOne yields a single row, so if several ledgers fall inside the period only one of
        // them comes back.
        return query;
    }

    /**
     * 创建台账
     */
    public DynamicObject createAccount(DynamicObject account, DynamicObject declare,String operateName){
        // Convenience overload that takes org and period from the declaration and delegates to the
        // full createAccount.
        Long orgId=declare.getDynamicObject("org").getLong("id");
        Date skssqq=declare.getDate("skssqq");
        Date skssqz=declare.getDate("skssqz");
        return createAccount(account,orgId,skssqq,skssqz,operateName);
    }

    /**
     * Fills the given ledger object for org and period, saves it, then adds fields derived from
     * the saved values. operateName must be non-null because it is compared with equals; "audit"
     * marks a new ledger, and anything else treats the ledger as existing and runs the write-back
     * step.
     */
    public DynamicObject createAccount(DynamicObject account, Long orgId, Date skssqq, Date skssqz,String operateName){

        // Checked before this ledger is saved, so it reflects only ledgers that already existed;
        // the cumulative getters below receive this flag.
        boolean existAccountData=TaxRefundAssistService.existAccountData(orgId,skssqq,skssqz);

        String taxlimit= TaxRefundAssistService.getLimit(DateUtils.getTaxLimit(skssqq,skssqz));
		// Identity fields (bill number, org, creator, period) are stamped only on audit; on other
		// operations the incoming account is expected to hold them already.
		if(operateName.equals("audit")) {
			account.set("billno",DeclareServiceHelper.generateSBBNo("tcvat_tax_refund_manage_a"));
			account.set("org",orgId);
			account.set("creator", RequestContext.get().getCurrUserId());
			account.set("createtime",new Date());
			account.set("skssqq",skssqq);
			account.set("skssqz",skssqz);
		}
        // Status is reset to "A" on every call, whether the ledger is new or being rebuilt.
        account.set("billstatus","A");
        // --------------------------------------------------------生产信息----------------------------------------------------
        // 1.0 确定所属行业大类
        String sshydl=TaxRefundAssistService.getEnterpriseClass(orgId,skssqq,skssqz);
        account.set("sshydl",sshydl);

        // 1.1 纳税信用等级
        String nsxydj=TaxRefundAssistService.getEnterpriseCredit(orgId,skssqq);
        account.set("nsxydj",nsxydj);

        // 2.1 获取本期期末留抵税额
        BigDecimal bqqmldse=taxRefundAssistService.getBqqmldse(orgId,skssqq,skssqz);
        account.set("amount",bqqmldse);

        // 2.3 计算初始留抵税额
        BigDecimal startQmldse= AccountServiceHelper.getInitBqqmldse( "tcvat_statet_init",
                orgId, DateUtils.stringToDate("2019-03-01"));
        // The opening retained tax is always read from the init table at the fixed date
        // 2019-03-01, regardless of the period being built.
        account.set("startqmldse",startQmldse);

        // 2.2 计算累计留抵额
        BigDecimal clldse=taxRefundAssistService.getClldse(orgId,skssqq,skssqz,startQmldse);
        // Must run after startqmldse is computed, since that value is passed in as the base for
        // the cumulative amount.
        account.set("clldse",clldse);

        if(!operateName.equals("audit")) {
            // Write-back runs only for non-audit calls, after amount and cumulative values are set
            // and before the declaration-derived fields below.
            WriteBackToAccountService.writeBack(account,orgId,skssqq,skssqz);
        }

        // ---------------------------------------------------基础信息选择----------------------------------------------------
        // 3、根据所属月份，在初始化数据查找对应主表信息，带入基础信息
        // 3.1 获取增值税申报表（主表）
        DynamicObject declareDyo=StateInitDataService.getDeclareDyo(orgId,skssqq,skssqz);
        // The declaration may be absent; only zzssbbbh is guarded here, while the getters below
        // receive declareDyo unchanged.
        if(null!=declareDyo) {
            String billno=TaxRefundAssistService.getZzsSbbNo(declareDyo);
            account.set("zzssbbbh",billno);
        }

        // 3.2 本期认证相符的抵扣凭证税额合计
        BigDecimal bqrzxfdzpse=TaxRefundAssistService.getFbSecondSe(declareDyo,"35");
        account.set("bqrzxfdzpse",bqrzxfdzpse);

        // 3.3本期海关缴款书抵扣税额
        BigDecimal bqdkhgzyjksse=TaxRefundAssistService.getFbSecondSe(declareDyo,"5");
        account.set("bqdkhgzyjksse",bqdkhgzyjksse);

        // 3.4 本期金税盘完税凭证抵扣税额
        BigDecimal bqjjskwspzse=TaxRefundAssistService.getFbSecondSe(declareDyo,"36");
        account.set("bqjjskwspzse",bqjjskwspzse);

        // 3.5本期申报抵扣进项税额合计
        BigDecimal bqsbdkjxsehj=StateInitDataService.getZbDyoSe(declareDyo,"jxse");
        account.set("bqsbdkjxsehj",bqsbdkjxsehj);

        // 3.6 本期免抵退额合计
        BigDecimal bqmdtytse=StateInitDataService.getZbDyoSe(declareDyo,"mdtytse");
        account.set("bqmdtytse",bqmdtytse);

        // 3.7按适用税率计算的纳税检查应补缴和退回的增值税额
        BigDecimal sqmdsedjqs=TaxRefundAssistService.getFbSecondSe(declareDyo,"21");
        account.set("sqmdsedjqs",sqmdsedjqs);

        // 3.8 按简易方法征收的纳税检查应补缴和退回的增值税额
        BigDecimal sqldsets=TaxRefundAssistService.getFbSecondSe(declareDyo,"22");
        account.set("sqldsets",sqldsets);

        // 3.9 当期续留抵可用于出口抵劳的留抵额
        BigDecimal dqxzkyytcdldtse=TaxRefundAssistService.getFbFiveData(declareDyo,"dqxzkyytcdldtse");
        account.set("dqxzkyytcdldtse",dqxzkyytcdldtse);

        // 3.10确定累计留抵税额
        BigDecimal ldtsbqkce=TaxRefundAssistService.getLdtsbqkce(declareDyo);
        account.set("ldtsbqkce",ldtsbqkce);

        // 3.11 上期出口抵减内销产品应纳税额
        BigDecimal sqjckyykcdldtse=TaxRefundAssistService.getFbFiveData(declareDyo,"sqjckyykcdldtse");
        account.set("sqjckyykcdldtse",sqjckyykcdldtse);

        // 3.12 计算本期可以用于抵减应纳税额
        BigDecimal jzxqkyykcdldtse=TaxRefundAssistService.getFbFiveData(declareDyo,"jzxqkyykcdldtse");
        account.set("jzxqkyykcdldtse",jzxqkyykcdldtse);


        // ----------------------------------------------------计算的基础上填入----------------------------------------------------

        // 3.13 累计已抵扣的增值税专用发票税额
        BigDecimal ljydkzzszyfpse=TaxRefundAssistService.getYdkfpse(orgId,skssqq,skssqz,existAccountData,"zzszyfpse",bqrzxfdzpse);
        // Each cumulative getter receives the current-period value from the matching step above
        // plus existAccountData; the field names passed in are the ledger columns being
        // accumulated.
        account.set("zzszyfpse",ljydkzzszyfpse);

        // 3.14 累计已抵扣的海关缴款书抵扣税额
        BigDecimal ljydkhgzyjksse=TaxRefundAssistService.getYdkfpse(orgId,skssqq,skssqz,existAccountData,"hgzyjksse",bqdkhgzyjksse);
        account.set("hgzyjksse",ljydkhgzyjksse);
        // 3.15 累计已抵扣的金税盘完税凭证抵扣税额
        BigDecimal ljydkjjskwspzse=TaxRefundAssistService.getYdkfpse(orgId,skssqq,skssqz,existAccountData,"ljdkjjkwspzse",bqjjskwspzse);
        account.set("ljdkjjkwspzse",ljydkjjskwspzse);
        // 3.16 累计申报抵扣的进项税额
        BigDecimal ljysbdkjxsehj=TaxRefundAssistService.getYdkfpse(orgId,skssqq,skssqz,existAccountData,"ljdkjxse",bqsbdkjxsehj);
        account.set("ljdkjxse",ljysbdkjxsehj);
        // 3.17 累计已抵扣的进项进税额占比
        BigDecimal inputRate=BigDecimal.ZERO;
        // The guard skips the division when the denominator is zero or negative; inputrate is then
        // left unset on the account. Example: 30 + 10 + 0 = 40, times 100 = 4000, divided by 80
        // gives 50.0000 (scale 4, rounding mode 4 = HALF_UP).
        if(ljysbdkjxsehj.compareTo(BigDecimal.ZERO)>0) {
            inputRate = ljydkzzszyfpse.add(ljydkhgzyjksse).add(ljydkjjskwspzse)
                    .multiply(BigDecimal.valueOf(100))
                    .divide(ljysbdkjxsehj, 4, 4);
            account.set("inputrate", inputRate);
        }
        // 3.18 本年度增值税应税销售额合计
        BigDecimal bndzzsysxsehj=TaxRefundAssistService.getBndzzsysxsehj(orgId,skssqq,skssqz,existAccountData);
        account.set("bndzzsysxsehj",bndzzsysxsehj);
        // 3.19 计算合并月份
        int sumMonth=TaxRefundAssistService.getSumMonth(orgId,skssqq,skssqz,taxlimit);
        // Computed before the prior-year sales total, which takes sumMonth as an input.
        account.set("summonth",sumMonth);

        // 3.20 计算上年度增值税应税销售额合计
        BigDecimal sndzzsysxsehj=TaxRefundAssistService.getSndzzsysxsehj(orgId,skssqq,skssqz,taxlimit,sumMonth,existAccountData);
        account.set("sndzzsysxsehj",sndzzsysxsehj);
        // 3.21 设置上年末免折抵余额
        BigDecimal snmzcze=TaxRefundAssistService.getSnmzcze(orgId,skssqq,skssqz,taxlimit,existAccountData);
        account.set("snmzcze",snmzcze);

        // 暂存
        SaveServiceHelper.save(new DynamicObject[]{account});

        // 填充企业规模、企业类型及可退税比例
        setEnterPrise(account,orgId);

        // 设置本期可出口货物劳务当期可申请退税额
        setBqksqthldtse(account,taxlimit,orgId);

        // 填充修改人和修改时间
        account.set("modifier",RequestContext.get().getCurrUserId());
        // Fields set after the save above (enterprise data, refundable amounts, modifier) exist
        // only on the returned object until the caller saves it again.
        account.set("modifytime",new Date());
        return account;

    }

    /**
     * 设置企业规模等信息, 填充新的参数
     */
    public  void setEnterPrise(DynamicObject account, Long orgId){
        // 设置企业规模
        String qygm= TaxRefundAssistService.getEnterpriseScale(account,orgId);
        // Each value is set on the account before the next helper, which receives the account,
        // runs; the refund ratio is therefore computed last, with scale and type already present.
        account.set("qygm",qygm);

        // 确定企业类型
        String tsqylx=TaxRefundAssistService.getEnterpriseType(account,orgId);
        account.set("tsqylx",tsqylx);

        // 确定可退税比例
        BigDecimal ktsbl=TaxRefundAssistService.getKtsbl(account);
        account.set("ktsbl",ktsbl);
    }

    /**
     * 设置该期可出口货物劳务当期可申请退税额
     */
    public void setBqksqthldtse(DynamicObject account,String taxlimit,Long orgId){

        // 本期可以退税的增值税零税率应税服务退补税额
        BigDecimal bqksqthzlldse=TaxRefundAssistService.getBqksqthzlldse(account,taxlimit,orgId);
        // The two component amounts are set first, so the account already holds them when the
        // total helper reads it.
        account.set("bqksqthzlldse",bqksqthzlldse);
        // 本期可以退税的出口抵退税创补税额
        BigDecimal bqksqthclldse=TaxRefundAssistService.getBqksqthclldse(account);
        account.set("bqksqthclldse",bqksqthclldse);
        // 当期可以退税的理论退税额合计
        BigDecimal bqksqthldtse=TaxRefundAssistService.getBqksqthldtse(account);
        account.set("bqksqthldtse",bqksqthldtse);
    }

    /**
     * 生成退税台账日志
     */
    public void  createTaxRefundDetail(List<DynamicObject> collection, DynamicObject declare, String taxRefundStatus){

        // Builds one unsaved log row linking the declaration id to the title and content texts of
        // the status enum, and appends it to the caller's list for the caller to persist.
        TaxRefundStatusEnum enumByTaxRefundStatus = TaxRefundStatusEnum.getEnumByTaxRefundStatus( taxRefundStatus);
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvat_taxrefund_result"));
        dynamicObject.set("sbbid",declare.getLong("id"));
        dynamicObject.set("name",enumByTaxRefundStatus.getTitle().getDescription());
        dynamicObject.set("detail",enumByTaxRefundStatus.getContent().getDescription());
        collection.add(dynamicObject);



    }
    
    /**
     * 删除台账日志
     */
    public void deleteTaxRefundDetail(List<Long> sbbid){
        // Removes every log row whose sbbid is in the given list.
        DeleteServiceHelper.delete("tcvat_taxrefund_result",new QFilter[]{
                new QFilter("sbbid", "in", sbbid)
        });
    }

    /**
     * 删除退税台账
     */
    public void deleteTaxRefundAccount(Long id){
        // Deletes the single ledger with this primary key; no log rows are removed here.
        DeleteServiceHelper.delete("tcvat_tax_refund_manage_a",new QFilter[]{
                new QFilter("id", "=", id)
        });
    }

    /**
     * 让台账重新计算的核心方法
     */
    public void taxRefundRecaleEngine(Date skssqq, Date skssqz, String orgId) throws ExecutionException, TimeoutException, InterruptedException {
        // 构建引擎模型
        TcvatEngineModel engineModel = new TcvatEngineModel(orgId, DateUtils.format(skssqq), DateUtils.format(skssqz));
        // 获取组织范围
        List<Long>orgid=Collections.singletonList(Long.parseLong(orgId));
        // 获取映射集合
        Map<String, List<Long>> orgRelationMap =
                TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgid,
                        DateUtils.trunc(skssqq),
                        DateUtils.trunc(skssqz));
        // The engine model is given the org relation map, computed for this single org over the
        // truncated period dates, under the key "OrgRelationMap" before execution; orgId must
        // parse as a long or parseLong throws.
        engineModel.addCustom("OrgRelationMap", orgRelationMap);
        // Runs the engine for the current request context; execution, timeout and interrupt
        // exceptions propagate to the caller.
        TaxRefundEngineUtils.execute(RequestContext.getOrCreate(), engineModel);

    }
}

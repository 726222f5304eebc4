/*
 * Builds and refreshes VAT opening-balance records of form tcvat_statet_init from filed
 * declarations in tcvat_zzs_declare_list. setInitData loads an organization's declarations from
 * March 2019 to the end of the current month and matches each one against existing opening records
 * by org, start month and end month. A declaration that finds a record has that record's id added
 * to the caller's conflict list and map. A declaration with no record gets a new unsaved record,
 * filled from main-table field qmldse and schedule-two row 22. updateConfilctData then reloads the
 * conflict ids, recomputes those two amounts and saves them, while new records stay in the
 * caller's list for the caller to save. The static helpers supply the declaration, main-table and
 * schedule queries and the organization suitability checks.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.common.util.ZzsOrgCheckUtil;

import org.apache.commons.collections.CollectionUtils;

public class StateInitDataService {

    /**
     * Every declaration query in this class filters type in this list, so declarations of other
     * types never reach the opening-balance logic.
     */
    public static final List<String> TYPELIST = Lists.newArrayList("zzsybnsr", "zzsybnsr_zjg","zzsybnsr_ybhz","zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg");
    /**
     * 设置期初数据
     * @param stateInitList 保存的对象集合
     * @param orgId 组织
     * @param conflictIdList 冲突数据
     * @param confilctMap 冲突数据Map
     */
    public void setInitData(List<DynamicObject> stateInitList,Long orgId,List<Long> conflictIdList,Map<Long,String> confilctMap){
       //设置申报表上日期的范围
        Date startDate = DateUtils.stringToDate("2019-03-01");
        // March 1 is already a month start, so the window opens on 2019-03-01 and closes on the
        // last day of the current month.
        Date skssqq = DateUtils.getFirstDateOfMonth(startDate);
        Date skssqz = DateUtils.trunc(DateUtils.getLastDateOfMonth1(new Date()));

        // Declarations are filtered with the end date widened by getDayLast, while the opening
        // records below use the end date as it is.
        DynamicObject[] declareDyoArray = getAllDeclareReport(orgId,skssqq,skssqz);
        DynamicObjectCollection initDataCollection = getAllInitData(orgId,skssqq,skssqz,"tcvat_statet_init");
        //按组织和所属期分组的期初数据
        Map<String, List<DynamicObject>> initDataMap = initDataCollection.stream().collect(Collectors.groupingBy(s->String.format("%s_%s_%s",s.getString("org"), DateUtils.format(s.getDate("skssqq"), "yyyyMM"),DateUtils.format(s.getDate("skssqz"), "yyyyMM"))));
        for (DynamicObject object : declareDyoArray) {
            // Same key shape as the grouping above, e.g. "100_201903_201903" for a one-month
            // period or "100_202301_202303" for a quarter, so matching is by month and ignores the
            // day. Loaded declarations hold org as a referenced object, hence
            // getDynamicObject("org"), while the queried opening rows expose org directly as a
            // value.
            List<DynamicObject> dynamicObjectList = initDataMap.get(String.format("%s_%s_%s",object.getDynamicObject("org").getString("id"),DateUtils.format(object.getDate("skssqq"), "yyyyMM"),DateUtils.format(object.getDate("skssqz"), "yyyyMM")));
            // Only the first record of a matching group is reported; further records with the same
            // key are not looked at.
            if (null!=dynamicObjectList && dynamicObjectList.size()>0){  //冲突数据
                DynamicObject initData = dynamicObjectList.get(0);
                // The existing record is not changed here; its id is passed on so that
                // updateConfilctData can recompute it later.
                doConfictDate(conflictIdList,confilctMap,initData);
            }else {  //无冲突数据
                // Each declaration without a match produces one new record in stateInitList;
                // nothing is saved at this point.
                setStateInitData(stateInitList,object.getDynamicObject("org").getLong("id"),object.getDate("skssqq"),object.getDate("skssqz"));
            }
        }
    }

    /**
     * 处理冲突对象
     * @param conflictIdList 冲突集合
     * @param confilctMap 冲突Map
     * @param initData
     */
    private void doConfictDate(List<Long> conflictIdList,Map<Long,String> confilctMap,DynamicObject initData){
        //记录所有冲突数据的Id
        long id = initData.getLong("id");
        // Two declarations with the same org and months (for example of different types in
        // TYPELIST) add the same id twice to the list, while the map keeps a single entry.
        conflictIdList.add(id);
        //记录所有冲突数据的列表
        String start = DateUtils.format(initData.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
        String end = DateUtils.format(initData.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
        // Map value is the period in Chinese date format joined by a hyphen, for display to the
        // user.
        confilctMap.put(id,start+"-"+end);
    }

    /**
     * 构建期初对象
     * @param stateInitList  期初对象list
     * @param orgId
     * @param skssqq
     * @param skssqz
     */
    private void setStateInitData(List<DynamicObject> stateInitList,Long orgId,Date skssqq,Date skssqz){
        // Needs a live request context; the same user id fills both creator and modifier.
        long operator = RequestContext.get().getCurrUserId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_statet_init");
        // Each new record gets its own generated bill number before it is saved.
        dynamicObject.set("billno", DeclareServiceHelper.generateSBBNo("tcvat_statet_init"));
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq",skssqq);
        dynamicObject.set("skssqz",skssqz);
        dynamicObject.set("datasource", "0");
        // amount comes from the main-table row of the matching declaration, increbackamount from
        // schedule-two row 22, and stockbackamount always starts at zero; each lookup falls back
        // to zero when no declaration or row is found.
        dynamicObject.set("amount",getQmldtse(orgId,skssqq,skssqz,"qmldse"));
        dynamicObject.set("increbackamount",getJybfnsjcybjse(orgId,skssqq,skssqz,"22"));
        dynamicObject.set("stockbackamount",BigDecimal.ZERO);
        dynamicObject.set("creator",operator);
        dynamicObject.set("modifier",operator);
        dynamicObject.set("createtime",new Date());
        dynamicObject.set("modifytime",new Date());
        stateInitList.add(dynamicObject);
    }

    /**
     * 更新期初
     * @param orgId
     * @param conflictIdList
     */
    public void updateConfilctData(Long orgId,List<Long> conflictIdList){
        // Recomputes the amounts with the orgId argument, not with the org stored on each record,
        // so the ids must belong to that organization.
        List<DynamicObject> coverStateInitList = new ArrayList<>();
        conflictIdList.forEach(id->{
            // Full entity load, so the save below writes back every other field unchanged.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "tcvat_statet_init");
            Date skssqq = dynamicObject.getDate("skssqq");
            Date skssqz = dynamicObject.getDate("skssqz");
            dynamicObject.set("amount",getQmldtse(orgId,skssqq,skssqz,"qmldse"));
            dynamicObject.set("increbackamount",getJybfnsjcybjse(orgId,skssqq,skssqz,"22"));
            coverStateInitList.add(dynamicObject);
        });
        // One batch save for all conflicts; an empty id list saves an empty array.
        SaveServiceHelper.save(coverStateInitList.toArray(new DynamicObject[coverStateInitList.size()]));
    }

    /**
     * 获取主表中指定的税额
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param seName 字段名称，如qmldse
     * @return
     */
    public BigDecimal getQmldtse(Long orgId, Date skssqq, Date skssqz,String seName){
        // Finds a declaration whose period lies inside [skssqq, end of day skssqz]; if several
        // match, only one of them is used.
        DynamicObject declareDyo = getDeclareReport(orgId, skssqq, skssqz);
        return getZbDyoSe(declareDyo,seName);
    }

    /**
     * 获取附表二中指定行的税额
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param ewblxh  行序号
     * @return
     */
    public BigDecimal getJybfnsjcybjse(Long orgId, Date skssqq, Date skssqz,String ewblxh){
        // Uses a flat query row rather than a loaded entity; only its id is read afterwards.
        DynamicObject declareDyo = getDeclareDyo(orgId, skssqq, skssqz);
        return getFbSecondDyo(declareDyo,ewblxh);
    }

    /**
     * 获取申报表的数据
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static DynamicObject getDeclareDyo(Long orgId,Date skssqq,Date skssqz){
        // Single flat row; the range filter means a quarter passed in can also match a monthly
        // declaration inside it.
        return QueryServiceHelper.queryOne("tcvat_zzs_declare_list", "billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,datatype,taxlimit,declaretype,paytype,paydate,paystatus,declarer,payer,declarestatus,sbrq,type,skssqq,skssqz,bqybtse,org,riskcontent,ismodified,archivestatus,archivetime,taxrefundstatus,entryentity.taxtypes,entryentity.bqdybtse,entryentity.deferpayapply,entryentity.sjje,entryentity.qjje,id,entryentity.id,entryentity.seq",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("skssqq", ">=", skssqq), new QFilter("skssqz", "<=", DateUtils.getDayLast(skssqz)), new QFilter("type", "in", TYPELIST)});
    }

    /**
     * 获取申报表的数据（审核通过状态）
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static DynamicObject getAuditDeclareDyo(Long orgId,Date skssqq,Date skssqz){
        // Same query as getDeclareDyo plus billstatus = "C".
        return QueryServiceHelper.queryOne("tcvat_zzs_declare_list", "billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,datatype,taxlimit,declaretype,paytype,paydate,paystatus,declarer,payer,declarestatus,sbrq,type,skssqq,skssqz,bqybtse,org,riskcontent,ismodified,archivestatus,archivetime,taxrefundstatus,entryentity.taxtypes,entryentity.bqdybtse,entryentity.deferpayapply,entryentity.sjje,entryentity.qjje,id,entryentity.id,entryentity.seq",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("skssqq", ">=", skssqq), new QFilter("skssqz", "<=", DateUtils.getDayLast(skssqz)), new QFilter("billstatus", "=", "C"), new QFilter("type", "in", TYPELIST)});
    }

    /**
     * 获取主表申报数据
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static DynamicObject getDeclareReport(Long orgId,Date skssqq,Date skssqz){
        // Unlike getDeclareDyo, this returns a loaded entity, in which org is a referenced object.
        return BusinessDataServiceHelper.loadSingle("tcvat_zzs_declare_list", "billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,datatype,taxlimit,declaretype,paytype,paydate,paystatus,declarer,payer,declarestatus,sbrq,type,skssqq,skssqz,bqybtse,org,riskcontent,ismodified,archivestatus,archivetime,taxrefundstatus,entryentity.taxtypes,entryentity.bqdybtse,entryentity.deferpayapply,entryentity.sjje,entryentity.qjje,id,entryentity.id,entryentity.seq",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("skssqq", ">=", skssqq), new QFilter("skssqz", "<=", DateUtils.getDayLast(skssqz)), new QFilter("type", "in", TYPELIST)});
    }

    /**
     * 获取审核通过的申报数据
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static DynamicObject[] getAllDeclareReportByCondition(Long orgId,Date skssqq,Date skssqz){
        // Bulk form of the status "C" query; returns every matching declaration rather than one.
        return BusinessDataServiceHelper.load("tcvat_zzs_declare_list", "billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,datatype,taxlimit,declaretype,paytype,paydate,paystatus,declarer,payer,declarestatus,sbrq,type,skssqq,skssqz,bqybtse,org,riskcontent,ismodified,archivestatus,archivetime,taxrefundstatus,entryentity.taxtypes,entryentity.bqdybtse,entryentity.deferpayapply,entryentity.sjje,entryentity.qjje,id,entryentity.id,entryentity.seq",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("skssqq", ">=", skssqq), new QFilter("skssqz", "<=", DateUtils.getDayLast(skssqz)),
                        new QFilter("billstatus", "=", "C"),  new QFilter("type", "in", TYPELIST)});
    }

    /**
     * 获取所有的申报数据
     * @param orgId 组织id
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     * @return 申报的数据集
     */
    public static DynamicObject[] getAllDeclareReport(Long orgId,Date skssqq,Date skssqz){
        // Returns all declarations in range whatever their status; setInitData relies on this to
        // cover unsubmitted ones too.
        return  BusinessDataServiceHelper.load("tcvat_zzs_declare_list", "billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,datatype,taxlimit,declaretype,paytype,paydate,paystatus,declarer,payer,declarestatus,sbrq,type,skssqq,skssqz,bqybtse,org,riskcontent,ismodified,archivestatus,archivetime,taxrefundstatus,entryentity.taxtypes,entryentity.bqdybtse,entryentity.deferpayapply,entryentity.sjje,entryentity.qjje,id,entryentity.id,entryentity.seq",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("skssqq", ">=", skssqq), new QFilter("skssqz", "<=", DateUtils.getDayLast(skssqz)),
                        new QFilter("type", "in", TYPELIST)});
    }

    /**
     * 获取主表数据
     * @param declareDyo
     * @param seName 字段名称
     * @return
     */
    public static BigDecimal getZbDyoSe(DynamicObject declareDyo,String seName){
        // A missing declaration gives zero, so callers never need their own null check.
        if(null==declareDyo){
            return BigDecimal.ZERO;
        }
        // Only qmldse, jxse and mdtytse are selected, so seName must be one of these three; row 1
        // of the main table is the one read.
        DynamicObject zbDyo = QueryServiceHelper.queryOne("tcvat_ybnsr_zb", "qmldse,jxse,mdtytse", new QFilter[]{new QFilter("sbbid", "=", declareDyo.getString("id")), new QFilter("ewblxh", "=", "1")});
        return null==zbDyo?BigDecimal.ZERO:zbDyo.getBigDecimal(seName);
    }

    /**
     * 获取附表二
     * @param declareDyo 申报表
     * @param ewblxh 行序号
     * @return
     */
    public static BigDecimal getFbSecondDyo(DynamicObject declareDyo,String ewblxh){
        if(declareDyo==null){
            return BigDecimal.ZERO;
        }
        // Reads the se column of the given schedule-two row; setStateInitData and
        // updateConfilctData pass row "22".
        DynamicObject fbDyo = QueryServiceHelper.queryOne("tcvat_ybnsr_fb2", "se", new QFilter[]{new QFilter("sbbid", "=", declareDyo.getString("id")), new QFilter("ewblxh", "=", ewblxh)});
        return fbDyo==null?BigDecimal.ZERO:fbDyo.getBigDecimal("se");
    }

    /**
     * 获取附加税费减征数据
     * @param declareDyo
     * @return
     */
    public static DynamicObject getFbFiveDyo(DynamicObject declareDyo){
        // getString is called on declareDyo without a check, so callers must pass a non-null
        // declaration; returns null when no row 1 exists.
        return QueryServiceHelper.queryOne("tcvat_sb_fjsf_jz","id,ewblxh,ewblname,sbbid,sfysxgmjzzzc,cswhjssjzbl,jyffjjzbl,dfjyfjjzbl,sfyssdjsqydmzc,djxztze,sqldkdmje,jzxqkdmje,jzxqkyykcdldtse,dqxzkyytcdldtse,sqjckyykcdldtse,skssqq,skssqz,bqsfsyjzzc,gtgsh,xxwlqy", new QFilter[]{new QFilter("sbbid", "=", declareDyo.getString("id")), new QFilter("ewblxh", "=", "1")});
    }

    /**
     * 获取初始化数据
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param formId
     * @return
     */
    public static DynamicObject getInitData(Long orgId,Date skssqq,Date skssqz,String formId){
        // With both dates null, any record of the organization is returned, which allows a check
        // for whether the org has opening data at all.
        if(null==skssqq&&null==skssqz){
            return  QueryServiceHelper.queryOne(formId,
                    "id,skssqq,skssqz", new QFilter[]{new QFilter("org", "=", orgId)});
        }
        return  QueryServiceHelper.queryOne(formId,
                "id,skssqq,skssqz", new QFilter[]{new QFilter("org", "=", orgId),new QFilter("skssqq","=",skssqq),new QFilter("skssqz","=",skssqz)});
    }

    /**
     * 获取所有的期初数据
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param formId
     * @return
     */
    public static DynamicObjectCollection getAllInitData(Long orgId,Date skssqq,Date skssqz,String formId){
        // Returns records whose whole period lies inside the range; the end is compared as given,
        // without widening to end of day.
        return  QueryServiceHelper.query(formId,
                "id,org,skssqq,skssqz", new QFilter[]{new QFilter("org", "=", orgId),new QFilter("skssqq",">=",skssqq),new QFilter("skssqz","<=",skssqz)});

    }
	/**
     * 获取适用的组织：当前组织校验通过则取当前组织，否则取有权限且校验通过的其他组织
     * @param entityName
     * @return
     */
	public Long suitOrg(String entityName) {
		// The current organization is tried first, so it wins whenever it passes the check.
		Long orgId = RequestContext.get().getOrgId();
		if (isSuit(orgId, entityName)) {
			return orgId;
		}
		// Permission is checked against the tcvat_statet_init form of the tcvat application.
		HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs("tcvat", "tcvat_statet_init", "47150e89000000ac");
		// With all-org permission the full permitted org tree is scanned in returned order,
		// skipping the current org that has already failed.
		if (hasPermOrgs.hasAllOrgPerm()) {
			DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
			if (CollectionUtils.isEmpty(col)) {
				return null;
			}
			for (DynamicObject orgDyo : col) {
				// orgId is unboxed-compared through equals with the boxed long, so the current org
				// is skipped by value.
				if(!orgId.equals(orgDyo.getLong("id"))) {
					if (isSuit(orgDyo.getLong("id"), entityName)) {
						return orgDyo.getLong("id");
					}
				}
				
			}
			// No permitted organization passed the check.
			return null;
		} else {
			// orgId is a Long, so List.remove(Object) runs and drops the current org by value
			// rather than by index; the list inside hasPermOrgs is changed in place.
			hasPermOrgs.getHasPermOrgs().remove(orgId);
			Long suitOrg = getSuitOrg(hasPermOrgs, entityName);
			return suitOrg;
		}
	}

	/**
	 * Returns the first organization in list order that passes isSuit, or null for an empty list
	 * or no match.
	 */
	private static Long getSuitOrg(HasPermOrgResult hasPermOrgs, String entityName) {
		List<Long> allPermOrgs = hasPermOrgs.getHasPermOrgs();
		if (!CollectionUtils.isEmpty(allPermOrgs)) {
			for (Long orgId : allPermOrgs) {
				if (isSuit(orgId, entityName)) {
					return orgId;
				}
			}
		}
		return null;
	}

    /**
     * 组织是否适合
     * @param orgId,entityName
     * @return
     */
	private static boolean isSuit(Long orgId, String entityName) {
		// The check util reports problems as text; an empty result means the organization passes.
		String checkResult = ZzsOrgCheckUtil.getCheckResult(String.valueOf(orgId), entityName);
		if (StringUtil.isEmpty(checkResult)) {
			return true;
		}
		return false;
	}
    /**
     * 校验合法性
     * @param orgId,skssqq,skssqz,entityName
     * @return
     */
    public static String doVerifyValid(Long orgId,Date skssqq,Date skssqz,String entityName){
        // The organization check runs first, and its message is returned without checking the tax
        // period limit.
        String checkResult = ZzsOrgCheckUtil.getCheckResult(String.valueOf(orgId),
                entityName);
        if (!StringUtil.isEmpty(checkResult)) {
            return checkResult;
        }
        //校验纳税期限
        Map<String,String> taxLimitCheck = ZzsOrgCheckUtil.checkTaxLimit(orgId,skssqq,skssqz);
        // Here a code of "true" marks a failed limit check, and its failInfo becomes the returned
        // message.
        if (StringUtils.equalsIgnoreCase(taxLimitCheck.get("code"),"true")){
            return taxLimitCheck.get("failInfo");
        }
        // An empty string means both checks passed.
        return "";
    }

    /**
     * 获取组织id根据组织编码
     * @param orgNumber
     * @return
     */
    public static Long getOrgIdByOrgNumber(String orgNumber){
        // Returns null when the query fails or finds nothing; otherwise the id of the linked tax
        // organization, not of the main-data record.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(orgNumber);
        if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())){
            return result.getData().getLong("taxorg.id");
        }
        return null;
    }

    /**
     * 删除汇总期初数据
     * @param pkIds
     */
    public static void delteTotalInitData(Object[] pkIds){
        // Deletes every tcvat_totaldata_init record whose id is in pkIds in one call.
        DeleteServiceHelper.delete("tcvat_totaldata_init", new QFilter[]{new QFilter("id", "in", pkIds)});
    }
}

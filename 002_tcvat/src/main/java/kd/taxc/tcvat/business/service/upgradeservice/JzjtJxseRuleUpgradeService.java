/*
 * Seeds two input-tax rules for each tax organization that has a VAT general-taxpayer draft but no
 * rule yet, then stores the highest rule number it used as a serial counter.
 * beforeExecuteSqlWithResult reads the existing rule numbers and organizations and drops
 * organizations that already have rules. It then sends the rest to insertRules in batches of 200.
 * insertRules numbers each rule through createNumber and getNumberAdd, writes the rows in its own
 * transaction, and returns the last number it used. That number is passed to the next batch and
 * finally to updateMaxSerialNo.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class JzjtJxseRuleUpgradeService extends AbstractUpgradeFormPlugin {
	private static final String T_TCVAT_RULE_JZJT_JXSE = "t_tcvat_rule_jzjt_jxse";
	private static final String T_TCVAT_RULE_JZJT_JXSE_L = "t_tcvat_rule_jzjt_jxse_l";
	private static final String T_TCVAT_RULE_JZJT_ENTJ = "t_tcvat_rule_jzjt_entj";
	private static final String T_TCVAT_RULE_JZJT_ENTN = "t_tcvat_rule_jzjt_entn";
	/**
	 * Shared with the base class through getLogger.
	 */
	private Log    LOGGER     = LogFactory.getLog(JzjtJxseRuleUpgradeService.class);
    private String TAXC       = "taxc";

    @Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    	UpgradeResult result = new UpgradeResult();
        // The result is marked successful up front. The catch block below replaces only the log
        // text, so success is reported on every path.
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("增值税：即征即退进项税额规则预置处理成功！", "JzjtJxseRuleUpgradeService_0", "taxc-tcvat"));
		try {
			LOGGER.info("开始执行增值税：即征即退进项税额规则预置处理===>>>>>>");
	        // If either table is absent, the method returns early and writes nothing.
	        if(!DB.exitsTable(DBRoute.of(TAXC), T_TCVAT_RULE_JZJT_JXSE) || !DB.exitsTable(DBRoute.of(TAXC), "t_tctb_draft_main")) {
	            result.setLog("Not exist "+T_TCVAT_RULE_JZJT_JXSE+" or t_tctb_draft_main,no run process");
	            return result;
	        }
	        LOGGER.info(">>>>>>开始预置");
	        
	        List<Long> allorg = queryAllTaxorg();
	        
	        //最后编号
	        String numbersql = "select fnumber,forgid from t_tcvat_rule_jzjt_jxse where fid > 0 order by fnumber desc;";
	        List<Map<String, Object>> query = DBUtils.query(numbersql);
	        String maxNumber = null;
	        if(query != null && query.size() > 0) {
	        	maxNumber = (String)query.get(0).get("FNUMBER");
	        }
	        //已存在的编号
	        Set<String> existnumbers = query == null ? new HashSet<>(16) 
	        		: query.stream().map(row -> (String) row.get("FNUMBER")).collect(Collectors.toSet());
	        //已存在的组织
	        Set<Long> existOrgids = query == null ? new HashSet<>(16) 
	        		: query.stream().map(row -> (Long) row.get("FORGID")).collect(Collectors.toSet());
	        // Any organization with at least one existing rule row is skipped, so a rerun adds
	        // nothing for it.
	        allorg.removeIf(orgid -> existOrgids.contains(orgid));
	        
	        // Each batch of up to 200 organizations yields up to 400 rules in one transaction. A
	        // failing batch throws into the catch below, which stops the remaining batches;
	        // earlier batches stay committed.
	        List<List<Long>> partition = Lists.partition(allorg, 200);
	        for (List<Long> orgids : partition) {
	        	maxNumber = insertRules(orgids, maxNumber, existnumbers);
			}
	        
	        // If no organization needed rules, this receives the existing maximum, or null when
	        // the table has no rows.
	        updateMaxSerialNo(maxNumber);
		} catch (Exception e) {
			result.setLog(ResManager.loadKDString("即征即退进项税额规则预置处理失败！", "JzjtJxseRuleUpgradeService_1", "taxc-tcvat"));
			LOGGER.error("JzjtJxseRuleUpgradeService FAILURE", e);
		}
		return result;
	}
    
    /**
     * 重置编号资源中的最大序列号
     * @param maxNumber
     */
    private void updateMaxSerialNo(String maxNumber){
		// Errors are only logged, so a failure here leaves the upgrade result unchanged.
		try {
			// 修改最大序号
			Integer serialNo = 0;
            Object[] par = new Object[2];
            // This generated id is used only when no counter row exists and one is inserted.
            Object fid = DB.genStringId("t_cr_intermitno");
			// "VAT-RULE-JZJT-000041" splits into four parts, giving 41 and a stored serial of 42.
			// Any other shape counts as 0, giving 1.
			if(maxNumber != null) {
				String[] split = maxNumber.split("-");
				String suffix = split.length == 4 ? split[3] : "000000";
				serialNo = Integer.valueOf(suffix);
			}
			Integer currentSerial = serialNo;
			serialNo +=1;//起始+1
            List<Map<String, Object>> query = DBUtils.query("sys",
                    "SELECT fid,fcoderuleid,fserial FROM t_cr_intermitno WHERE fcoderuleid ='43T71Z2C5V/L'");
            // An existing counter row is updated in place; otherwise a new one is inserted.
            if (query != null && query.size() > 0) {
                fid = query.get(0).get("FID");
                par[0] = serialNo;
                par[1] = fid;
                DB.execute(DBRoute.of("sys"), "update t_cr_intermitno set fserial= ? where fid=? ", par);
            } else {
                par[0] = fid;
                par[1] = serialNo;
                DB.execute(DBRoute.of("sys"),
						"INSERT INTO t_cr_intermitno (fid,fcoderuleid,fseqsegmententryid,fsortitemvalue,fserial,fcreatorid,fcreatetime,fmodifierid,fmodifytime) VALUES (?,'43T71Z2C5V/L',' ','_split_',?,1370985810567965696,'2024-06-12 00:00:00.000',1370985810567965696,'2024-06-12 00:00:00.000');",par);
            }
		}catch (Exception e){
			LOGGER.error("JzjtJxseRuleUpgradeService updateMaxSerialNo",e);
		}

    }
	
	private String insertRules(List<Long> orgids, String maxNumber, Set<String> existnumbers) {
		String jzjtname = ResManager.loadKDString("即征即退进项税额", "JzjtJxseRuleUpgradeService_2", "taxc-tcvat");
		String jzjtnametw = ResManager.loadKDString("即征即退進項稅額", "JzjtJxseRuleUpgradeService_3", "taxc-tcvat");
		String wfhfname = ResManager.loadKDString("无法划分的进项税额", "JzjtJxseRuleUpgradeService_4", "taxc-tcvat");
		String wfhfnametw = ResManager.loadKDString("無法劃分的進項稅額", "JzjtJxseRuleUpgradeService_5", "taxc-tcvat");
		String jzjtjson = ResManager.loadKDString("用途标识 等于 即征即退标识  ", "JzjtJxseRuleUpgradeService_6", "taxc-tcvat");
		String wfhfjson = ResManager.loadKDString("用途标识 等于 无法划分标识  ", "JzjtJxseRuleUpgradeService_7", "taxc-tcvat");
		
		String curMaxNumber = maxNumber;
		List<Object[]> paramList0 = new ArrayList<>(16);
		List<Object[]> paramList01 = new ArrayList<>(16);
		List<Object[]> paramList = new ArrayList<>(16);
		List<Object[]> paramList1 = new ArrayList<>(16);
		List<Object[]> paramList2 = new ArrayList<>(16);
		List<Object[]> paramList3 = new ArrayList<>(16);
		// An empty string splits into a single part, so createNumber starts from "000000" and
		// yields "...-000001".
		if(curMaxNumber == null) {
			curMaxNumber = "";
		}
		
		int size = orgids.size();
		// One id is created per organization for each rule set. ids1 is twice as long: index i
		// holds the zh_CN row and index i+size the zh_TW row, so with three organizations,
		// organization 0 uses ids1[0] and ids1[3].
		long[] ids = DB.genLongIds(T_TCVAT_RULE_JZJT_JXSE, size);
		String[] ids1 = DB.genStringIds(T_TCVAT_RULE_JZJT_JXSE_L, size * 2);
		long[]  ids2 = DB.genLongIds(T_TCVAT_RULE_JZJT_ENTJ, size);
        //即征即退进项税额规则
        for (int i = 0; i < size; i++) {
        	Long orgid = orgids.get(i);
        	// curMaxNumber runs across both loops. With two organizations and a start of 000005,
        	// the "jzjt" rules get 000006 and 000007 and the "wfhf" rules get 000008 and 000009.
        	String newMaxNumber = createNumber(orgid, curMaxNumber, existnumbers);
        	curMaxNumber = newMaxNumber;
			// Adding each new number here keeps later calls, including those in later batches,
			// from reusing it.
			existnumbers.add(newMaxNumber);
			
			// The same values go to the combined rule table (paramList0) and the rule table itself
			// (paramList). The id is also used as the master id.
			paramList0.add(new Object[]{
                    ids[i],newMaxNumber,jzjtname,
                    ids[i],orgid,"jzjt"
            }
			);
			paramList.add(new Object[]{
                    ids[i],newMaxNumber,jzjtname,
                    ids[i],orgid,"jzjt"
            }
			);
			paramList01.add(new Object[]{ids[i],ids1[i],"zh_CN",jzjtname});
			paramList01.add(new Object[]{ids[i],ids1[i+size],"zh_TW",jzjtnametw});
			paramList1.add(new Object[]{ids[i],ids1[i],"zh_CN",jzjtname});
			paramList1.add(new Object[]{ids[i],ids1[i+size],"zh_TW",jzjtnametw});
			paramList2.add(new Object[]{ids[i],ids2[i],jzjtname,jzjtjson});
		}
        
        //无法划分的进项税额
        ids = DB.genLongIds(T_TCVAT_RULE_JZJT_JXSE, size);
        ids1 = DB.genStringIds(T_TCVAT_RULE_JZJT_JXSE_L, size * 2);
        long[] ids3 = DB.genLongIds(T_TCVAT_RULE_JZJT_ENTN, size);
        for (int i = 0; i < size; i++) {
        	Long orgid = orgids.get(i);
        	String newMaxNumber = createNumber(orgid, curMaxNumber, existnumbers);
        	curMaxNumber = newMaxNumber;
			existnumbers.add(newMaxNumber);
			
			paramList0.add(new Object[]{
                    ids[i],newMaxNumber,wfhfname,
                    ids[i],orgid,"wfhf"
            }
			);
			paramList.add(new Object[]{
                    ids[i],newMaxNumber,wfhfname,
                    ids[i],orgid,"wfhf"
            }
			);
			paramList01.add(new Object[]{ids[i],ids1[i],"zh_CN",wfhfname});
			paramList01.add(new Object[]{ids[i],ids1[i+size],"zh_TW",wfhfnametw});
			paramList1.add(new Object[]{ids[i],ids1[i],"zh_CN",wfhfname});
			paramList1.add(new Object[]{ids[i],ids1[i+size],"zh_TW",wfhfnametw});
			paramList3.add(new Object[]{ids[i],ids3[i],wfhfname,wfhfjson});
		}
        
        // Both rule sets for the batch are committed together or rolled back together. The error
        // is rethrown to the caller after rollback.
        TXHandle txHandle = TX.requiresNew("JzjtJxseRuleUpgradeService");
        try {
        	// Main rows are written before their language and entry rows.
        	if(EmptyCheckUtils.isNotEmpty(paramList0)){
        		DBUtils.executeBatch(TAXC,insertMainTable_SYNC_SQL,paramList0);
        	}
            if(EmptyCheckUtils.isNotEmpty(paramList01)){
            	DBUtils.executeBatch(TAXC,insertMainTable_SYNC_LANG_SQL,paramList01);
            }
            if(EmptyCheckUtils.isNotEmpty(paramList)){
            	DBUtils.executeBatch(TAXC,insertMainTable_SQL,paramList);
            }
            if(EmptyCheckUtils.isNotEmpty(paramList1)){
            	DBUtils.executeBatch(TAXC,insertMainTable_LANG_SQL,paramList1);
            }
            if(EmptyCheckUtils.isNotEmpty(paramList2)){
            	DBUtils.executeBatch(TAXC,insertMainTable_ENTRY_SQL,paramList2);
            }
            if(EmptyCheckUtils.isNotEmpty(paramList3)){
            	DBUtils.executeBatch(TAXC,insertMainTable_ENTRY1_SQL,paramList3);
            }
        } catch (Throwable saveError) {
			txHandle.markRollback();
			LOGGER.error("save error", saveError);
			throw saveError;
		} finally {
			txHandle.close();
		}
        
        return curMaxNumber;
	}
	
	private String createNumber(Long orgid, String maxNumber, Set<String> existnumbers) {
		// 前缀VAT-RULE-JZJT-XXXXXX,后6位按序递增
		String prefix = "VAT-RULE-JZJT-";
		// Only the suffix of the previous number is used. The loop keeps incrementing past any
		// number already taken.
		String[] split = maxNumber.split("-");
		String suffix = split.length == 4 ? split[3] : "000000";
		String number = "";
		do {
			suffix = getNumberAdd(suffix);
			number = prefix + suffix;
		}while(existnumbers.contains(number));
		return number;
	}
	
	private String getNumberAdd(String suffix) {
		Integer seq = 0;
		try {
			// A suffix that is not numeric counts as 0, so it yields "000001".
			seq = Integer.valueOf(suffix);
		}catch (NumberFormatException nfe){}
		
		seq += 1;
		String text = seq.toString();
		int length = text.length();
		// Left-pads to six digits, so "000009" becomes "000010". Values above 999999 stay unpadded
		// at seven digits.
		for (int i = 0; i < 6-length; i++) {
			text = "0" + text;
		}
		return text;
	}

	private List<Long> queryAllTaxorg() {
		// Returns each distinct organization that has a draft of any of the four listed template
		// types.
		String numbersql = "select distinct forgid from t_tctb_draft_main where ftemplatetype in "
        		+ "('draft_zzsybnsr_yz_zjg','draft_zzsybnsr_hz_zjg','draft_zzsybnsr_ybhz','draft_zzsybnsr');";
		List<Map<String, Object>> query = DBUtils.query(numbersql);
		List<Long> orgs = query.stream().map(row -> (Long) row.get("FORGID")).collect(Collectors.toList());
		return orgs;
	}
	/**
	 * The five leading placeholders take fid, fnumber, fname, fmasterid and forg. The last one
	 * takes the type "jzjt" or "wfhf". All other columns are fixed literals.
	 */
	private static final String insertMainTable_SYNC_SQL = "INSERT INTO t_tcvat_all_rule_config (fid, fnumber, fname, fmasterid, forg, fstatus, fcreatorid, " +
            "fmodifierid, fenable, fcreatetime, fmodifytime, fgroupid, frulepurpose, fruletype, fissystem, ftaxationid, ftaxrateid, frollouttype, fjzjt, " +
            "fdifftype, fperpreproduct, freductiontype, fdeducttype, fmdtype, ftaxpayertype, fprepayproject, fwfhfzclx, frulename, fcpmc, frate, fhyncp, fylfl, " +
            "frefundtype, fsign, fdhzsfs,  fjzjtlx) VALUES(?, ?, ?, ?, ?, 'A', 0, 0, '1', '2024-05-23 00:00:00.000', '2024-05-23 00:00:00.000', 1952160271401603072, ',nssb,sjjt,', " +
            "'private', '1', 0, 0, 0, ' ', 0, 0, ' ', 0, ' ', 'ybnsr', 0, ' ', 0, 0, ' ', 0, ' ', 0, ' ', ' ', ?);" ;

    /**
     * Bound as (rule id, language row id, locale, localized name).
     */
    private static final String insertMainTable_SYNC_LANG_SQL = "INSERT INTO t_tcvat_all_rule_config_l (fid,fpkid,flocaleid,fname) VALUES (?,?,?,?);";

	/**
	 * Placeholder order matches the parameter arrays: id, number, name, master id, organization id
	 * and type.
	 */
	private static final String insertMainTable_SQL = "INSERT INTO t_tcvat_rule_jzjt_jxse (fid,fnumber,fname,fstatus,fcreatorid,fmodifierid," +
			"fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forgid,frulepurpose,fissystem,ftaxpayertype,fjzjtlx) " +
			"VALUES (?,?,?,'A',0,0,'1','2024-05-23 00:00:00.000','2024-05-23 00:00:00.000',?,'private',?,',nssb,sjjt,','1','ybnsr',?)";

	/**
	 * Shares its parameter rows with the combined language table.
	 */
	private static final String insertMainTable_LANG_SQL = "INSERT INTO t_tcvat_rule_jzjt_jxse_l (fid,fpkid,flocaleid,fname) " +
			"VALUES (?,?,?,?);";

	/**
	 * The placeholders take the parent rule id, entry id, business name and the readable filter
	 * text. The JSON filter on consumertype is fixed.
	 */
	private static final String insertMainTable_ENTRY_SQL = "INSERT INTO t_tcvat_rule_jzjt_entj (fid,fentryid,fseq,fdatadirection,fbizname,fdatatype," +
			"famountfield,ftable,fabsolute,fvatrate,fconditionjson,ffiltercondition) VALUES (?,?,1,'positive',?,'zjqs'," +
			"1956445991037303811,1956445990735313920,'0',0.0000," +
			"'{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\"," +
			"\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"4\",\"Id\":\"44B/W7RA20D0\"}]," +
			"\"CompareType\":\"105\",\"Id\":\"44B/W7RA66MU\",\"Logic\":\"0\",\"FieldName\":\"consumertype\"}]}',?);";

	/**
	 * Same shape as the previous entry insert, with a different filter value and its own entry
	 * table.
	 */
	private static final String insertMainTable_ENTRY1_SQL = "INSERT INTO t_tcvat_rule_jzjt_entn (fid,fentryid,fseq,fbizname,ftable,famountfield," +
			"fabsolute,fdatatype,fdatadirection,fvatrate,fconditionjson,ffiltercondition) VALUES (?,?,1,?,1956445990735313920,1956445991037303811," +
			"'0','zjqs','positive',0.0000," +
			"'{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\"," +
			"\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"5\",\"Id\":\"44B0+99JEON4\"}]," +
			"\"CompareType\":\"105\",\"Id\":\"44B0+99JIUWY\",\"Logic\":\"0\",\"FieldName\":\"consumertype\"}]}',?);";

	/**
	 * The base upgrade plugin obtains this class as its IUpgradeService through this method.
	 */
	protected IUpgradeService getService(){
		return this;
	}
	@Override
	protected Log getLogger() {
		return LOGGER;
	}
	
}

/*
 * Collects string constants only: tcvat_ identifiers, single field names, action keys and
 * comma-separated field lists. There is no logic and no state, and each value is a compile-time
 * constant, so Java inlines it into callers and a changed value takes effect only after those
 * callers are recompiled. Each ALL_FIELDS string lists the fields for one identifier, and many
 * single-field constants repeat names that appear inside those lists.
 */
package kd.taxc.tcvat.common.constant;

public class TaxrefundConstant {

	public static final String SKSSQQ = "skssqq";
	public static final String SKSSQZ = "skssqz";
	public static final String DATE = "date";
	public static final String ID = "id";
	public static final String SAVE = "save";
	public static final String ORG = "org";
	public static final String ORGID = "orgid";
	public static final String CODE = "code";
	/**
	 * Kept as text in year-month-day layout, so it must be parsed before any date arithmetic; as a
	 * plain string it orders correctly only against values in the same layout.
	 */
	public static final String STARTDATE = "2019-03-01";
	/**
	 * Unlike most keys here, the value is camel case, failInfo, and lookups by this key are case
	 * sensitive.
	 */
	public static final String FAILINFO = "failInfo";
	public static final String TAXLIMIT = "taxlimit";
	public static final String ZZS = "zzs";
	public static final String TCVAT = "tcvat";
	public static final String QMLDSE = "qmldse";
	public static final String JXSE = "jxse";
	public static final String MDTYTSE = "mdtytse";
	public static final String TCVAT_ZZS_DECLARE_LIST = "tcvat_zzs_declare_list";
	/**
	 * Comma-separated with no spaces; names prefixed with entryentity. are fields of that entry,
	 * and the list ends with id, entryentity.id and entryentity.seq, so both header and entry rows
	 * carry their keys.
	 */
	public static final String TCVAT_ZZS_DECLARE_LIST_ALL_FIELDS = "billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,"
			+ "nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,datatype,taxlimit,declaretype,paytype,paydate,"
			+ "paystatus,declarer,payer,declarestatus,sbrq,type,skssqq,skssqz,bqybtse,org,riskcontent,ismodified,archivestatus,archivetime,"
			+ "taxrefundstatus,entryentity.taxtypes,entryentity.bqdybtse,entryentity.deferpayapply,entryentity.sjje,entryentity.qjje,id,entryentity.id,entryentity.seq";
	public static final String TCVAT_STATET_INIT = "tcvat_statet_init";
	public static final String TCVAT_YBNSR_ZB = "tcvat_ybnsr_zb";
	public static final String SBBID = "sbbid";
	public static final String EWBLXH = "ewblxh";
	public static final String TYPE = "type";
	public static final String NUMBER = "number";
	public static final String BILLNO = "billno";
	public static final String AMOUNT = "amount";
	public static final String INCREBACKAMOUNT = "increbackamount";
	public static final String BILLLISTAP = "billlistap";
	public static final String CONFLICTIDLIST = "conflictIdList";
	public static final String SYSADD = "sysadd";
	public static final String COVER = "cover";
	/**
	 * Capitalised Yes, so a check against lowercase yes will not match it.
	 */
	public static final String YES = "Yes";
	public static final String AYSB = "aysb";
	public static final String AJSB = "ajsb";
	public static final String STOCKBACKAMOUNT = "stockbackamount";
	public static final String CREATOR = "creator";
	public static final String CREATETIME = "createtime";
	public static final String MODIFIER = "modifier";
	public static final String MODIFYTIME = "modifytime";
	public static final String DATASOURCE = "datasource";
	public static final String BILLSTATUS = "billstatus";
	public static final String BLJD = "bljd";
	/**
	 * Holds a single line-feed character, not a tab, so joining text with it starts a new line.
	 */
	public static final String tabLine = "\n";
	public static final String ZZSZYFPSE = "zzszyfpse";
	public static final String HGZYJKSSE = "hgzyjksse";
	public static final String LJDKJJKWSPZSE = "ljdkjjkwspzse";
	public static final String LJDKJXSE = "ljdkjxse";
	public static final String INPUTRATE = "inputrate";

	public static final String TCVAT_TOTALDATA_INIT = "tcvat_totaldata_init";
	public static final String TCVAT_TAXREFUND_EDIT = "tcvat_taxrefund_edit";
	public static final String TCVAT_TAX_REFUND_APPLY = "tcvat_tax_refund_apply";
	/**
	 * Same layout as the declare list above: entry fields use the entryentity. prefix and the ids
	 * and seq come last; here bljd and sqthxm appear only as entry fields, while BLJD and SQTHXM
	 * hold the bare names.
	 */
	public static final String TCVAT_TAX_REFUND_APPLY_ALL_FIELDS = "billno,billstatus,auditor,templatetype,templateid,datatype,nsrsbh,nsrmc,taxtype,org,taxsystem,skssqq,skssqz,remarks,modifier,"
														   + "auditdate,createtime,modifytime,creator,type,generatebusinessdoc,entryentity.bqsqthdclldse,entryentity.bqsqthdzlldse,entryentity.sqthxm,"
														   + "entryentity.bljd,entryentity.zytssj,id,entryentity.id,entryentity.seq";
	public static final String TOTALMONTH = "totalmonth";
	public static final String SNDCXQJXSE = "sndcxqjxse";
	/**
	 * The value is btnok, not ok, so it has to be matched against that exact key.
	 */
	public static final String OK = "btnok";
	public static final String USERADD = "useradd";
	public static final String RECALC = "recalc";
	public static final String FORMID = "formid";
	public static final String TCVAT_INIT_ADD ="tcvat_init_add";
	public static final String TCVAT_TAXREFUND_RECALC = "tcvat_taxrefund_recalc";
	/**
	 * Camel-case value billFormId, and exact case matters when it is used as a key.
	 */
	public static final String BILLFORMID   = "billFormId";
	/**
	 * A one-character string, not an int, so it is equal only to values that are also the string
	 * 1.
	 */
	public static final String IMPORTADD = "1";
	public static final String AUDIT = "audit";
	public static final String TCVAT_YBNSR_FB2 = "tcvat_ybnsr_fb2";
	public static final String TCVAT_YBNSR_FB1 = "tcvat_ybnsr_fb1";
	public static final String SE = "se";
	public static final String MONTH = "month";

	/**
	 * The value ends in manage_a and does not match the constant name, so search by the value when
	 * tracing where it is used.
	 */
	public static final String TCVAT_TAX_REFUND_ACCOUNT = "tcvat_tax_refund_manage_a";
	/**
	 * Has no entry fields and ends with a single id; from SSHYDL down, many constants name one
	 * field in this list, so renaming a field means editing both places.
	 */
	public static final String TCVAT_TAX_REFUND_ACCOUNT_ALL_FIELDS = "billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,snmzcze,sshydl,skssqq,skssqz,nsxydj,clldse,ktsbl,"
														+"bqrzxfdzpse,zzszyfpse,amount,bqsqthclldtse,startqmldse,bqksqthldtse,bqsqthzlldtse,sqthxm,ldtssqbbm,tsbljd,zytssj,tsqylx,zzssbbbh,"
														+"bqdkhgzyjksse,bqjjskwspzse,bqsbdkjxsehj,bqmdtytse,sqmdsedjqs,sqldsets,dqxzkyytcdldtse,ldtsbqkce,sqjckyykcdldtse,"
														+"jzxqkyykcdldtse,hgzyjksse,ljdkjjkwspzse,ljdkjxse,inputrate,bndzzsysxsehj,sndzzsysxsehj,qygm,summonth,bqksqthzlldse,bqksqthclldse,"
														+"zlldtserq,id";
	public static final String TCVAT_SB_FJSF = "tcvat_sb_fjsf";
	public static final String TCVAT_SB_FJSF_JZ = "tcvat_sb_fjsf_jz";
	public static final String SSHYDL = "sshydl";
	public static final String NSXYDJ = "nsxydj";
	public static final String CLLDSE = "clldse";
	public static final String STARTQMLDSE = "startqmldse";
	public static final String SNDZZSYSXSEHJ = "sndzzsysxsehj";
	public static final String CREDITLEVEL = "creditlevel";
	/**
	 * A dotted path whose first part is taxcreditrating, in the same style as the entryentity.
	 * names in the field lists above.
	 */
	public static final String CREDITYEAR = "taxcreditrating.year";
	public static final String BQSQTHCLLDTSE = "bqsqthclldtse";
	/**
	 * The value zzssbbbh is the name used in the account field list, not the constant's own name.
	 */
	public static final String ZZSSBBNO = "zzssbbbh";
	public static final String BQRZXFDZPSE = "bqrzxfdzpse";
	public static final String BQDKHGZYJKSSE = "bqdkhgzyjksse";
	public static final String BQJJSKWSPZSE = "bqjjskwspzse";
	public static final String BQSBDKJXSEHJ = "bqsbdkjxsehj";
	public static final String BQMDTYTSE = "bqmdtytse";
	public static final String SQMDSEDJQS = "sqmdsedjqs";
	public static final String SQLDSETS = "sqldsets";
	public static final String LDTSBQKCE = "ldtsbqkce";
	public static final String DQXZKYYKCDLDTSE = "dqxzkyytcdldtse";
	public static final String SQJCKYYKCDLDTSE = "sqjckyykcdldtse";
	public static final String JZXQKYYKCDLDTSE = "jzxqkyykcdldtse";
	public static final String XSE = "xse";
	public static final String KCHHSMSXSE = "kchhsmsxse";
	public static final String KCHXXYNSE = "kchxxynse";
	public static final String BNDZZSYSXSEHJ = "bndzzsysxsehj";
	public static final String SNMZCZE = "snmzcze";
	public static final String BQKSQTHLDTSE = "bqksqthldtse";
	public static final String TSQYLX = "tsqylx";
	public static final String KTSBL = "ktsbl";
	public static final String BQKSQTHZLLDSE = "bqksqthzlldse";
	public static final String BQKSQTHCLLDSE = "bqksqthclldse";
	public static final String ZLLDTSERQ = "zlldtserq";
	/**
	 * YBQY, XXQY and WXQY are three short values declared beside QYGM, whose name qygm appears in
	 * the account field list.
	 */
	public static final String YBQY = "ybqy";
	public static final String XXQY = "xxqy";
	public static final String WXQY = "wxqy";
	public static final String QYGM = "qygm";
	public static final String SUMMONTH = "summonth";
	/**
	 * Upper camel case OrgRelationMap, unlike the lower-case field names around it.
	 */
	public static final String ORGRELATIONMAP = "OrgRelationMap";
	/**
	 * The value is deletedata, longer than the constant name.
	 */
	public static final String DELETE = "deletedata";
	public static final String YBNSR = "ybnsr";
	public static final String SQTHXM = "sqthxm";
	public static final String BQSQTHZLLDTSE = "bqsqthzlldtse";
	public static final String LDTSSQBBM = "ldtssqbbm";
	public static final String TSBLJD = "tsbljd";
	public static final String ZYTSSJ = "zytssj";
	/**
	 * WSQ and YSQ, and ZYTS and YTS below, are bare value strings declared in pairs, and nothing
	 * in this class links them to a field.
	 */
	public static final String WSQ = "wsq";
	public static final String YSQ = "ysq";
	public static final String ZYTS = "zyts";
	public static final String YTS = "yts";

}

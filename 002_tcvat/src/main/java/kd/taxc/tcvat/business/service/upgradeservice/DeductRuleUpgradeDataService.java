/*
 * Seeds and removes the preset VAT input-deduction rules used for tax declaration. During an
 * upgrade, beforeExecuteSqlWithResult checks that organizations exist and that the
 * t_tcvat_rule_deduct table exists, then calls addRuleData. addRuleData stops if the withholding
 * rule is already present. Otherwise six builder methods fill five shared buffer lists with one
 * header row per organization, its localized name rows and its entry rows, and insertDatas writes
 * and clears the buffers after each builder, except that the withholding and toll builders share
 * one write. From the form, the delete button runs deleteData, which removes the matching system
 * rules through the ORM and shows the counts.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

/**
 * Form plugin that also serves as its own upgrade service, as getService shows. It holds no
 * instance state, so each upgrade call and each button click works only from its arguments, the
 * request context and the database.
 */
public class DeductRuleUpgradeDataService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(DeductRuleUpgradeDataService.class);
    /**
     * Button key: registerListener registers clicks for it, and click compares the source key with
     * it before deleting preset rules.
     */
    private static final String DELETERULE = "deleterule";
    private static final String TAXC = "taxc";


    /**
     * Subscribes the delete button to click events after the parent's registration. Without this
     * call, the click handler never sees the deleterule button.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{DELETERULE});
    }

    /**
     * Runs the parent handling first, then deletes preset rules only when the clicked control's
     * key equals DELETERULE.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes every clicked source reaching this handler is a Button. That holds for
        // the key registered here.
        Button source = (Button)evt.getSource();
        if (Objects.equals(DELETERULE, source.getKey())) {
            deleteData();
        }
    }
    /**
     * Upgrade hook that seeds the preset rules before the SQL file runs. The version, iteration,
     * database key and file name are not used in choosing what to insert. The result starts as a
     * success and is changed only on the failure paths below, so a normal run or a run with no
     * organizations reports success with an explanatory log.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The default log set next is replaced on every path that returns. It survives only if a
        // step replaces it with a different message.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("增值税：进项抵扣规则中开放代扣代缴规则配置 预制数据处理成功！", "DeductRuleUpgradeDataService_0", "taxc-tcvat", new Object[0]));
        try {
            LOGGER.info("开始执行增值税：进项抵扣规则中开放代扣代缴预制规则配置===>>>>>>");
            // The builders call orgList.get(0) and size the id arrays from this list, so an empty
            // list must stop the run here. It returns success with a "no usable organization" log
            // rather than a failure.
            List<Long> orgList = getOrgList();
            if (CollectionUtils.isEmpty(orgList)) {
                result.setLog(ResManager.loadKDString("查询不到可用的组织！", "DeductRuleUpgradeDataService_1", "taxc-tcvat", new Object[0]));
                return result;
            }
            // The inserts target t_tcvat_rule_deduct and its child tables on the taxc route. If
            // the main table is not there yet, the run is marked failed instead of letting the
            // batch inserts throw.
            boolean exitsTable = DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_deduct");
            if (!exitsTable) {
                result.setLog(ResManager.loadKDString("表还未生成！", "DeductRuleUpgradeDataService_2", "taxc-tcvat", new Object[0]));
                result.setSuccess(false);
                return result;
            }
            // Only the "private" rule type is seeded. addRuleData's summary string becomes the
            // upgrade log.
            String ruleData = addRuleData(orgList, "private");
            result.setLog(ruleData);
        } catch (Exception e) {
            result.setLog(ResManager.loadKDString("进项抵扣预制规则数据失败！", "DeductRuleUpgradeDataService_3", "taxc-tcvat", new Object[0]));
            LOGGER.error("DeductRuleUpgrade FAILURE", e);
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Builds and writes the preset rules for each organization in orgList under ruletype, and
     * returns a summary of the inserted header counts. orgList must be non-empty, because every
     * builder numbers its rules using the first organization. The duplicate guard looks only at
     * the withholding rule. If that rule exists, none of the six kinds is inserted again.
     */
    private String addRuleData(List<Long> orgList, String ruletype) {
        StringBuilder sb = new StringBuilder();
      //代扣代缴
        String nameStr = ResManager.loadKDString("代扣代缴税收缴款凭证（申报）", "DeductRuleUpgradeDataService_4", "taxc-tcvat", new Object[0]);
        // Looks up the localized name rows whose text equals the withholding rule's resource
        // string. Their fid values point at rule headers, and the next query narrows those headers
        // to the exact preset attributes.
        String nameExists ="select fid from t_tcvat_rule_deduct_l where fname = '"+nameStr+"'";
        List<Map<String, Object>> rules = DBUtils.query(nameExists);
        if (CollectionUtils.isNotEmpty(rules)) {
            //规则表数据ID
            Set<Object> ids = rules.stream().flatMap(map -> map.values().stream()).collect(Collectors.toSet());
            //查询规则表数据
            String ruleexists = "select fid from t_tcvat_rule_deduct where fid in (" +StringUtil.join(ids,",")+ ") and fenable = '1' " +
                    "and fruletype = '" + ruletype + "' " +
                    "and fdeducttype =1377424673628775424 "
                    + "and fjzjt ='0' " +
                    "and ftaxpayertype='ybnsr' " +
                    "and frulepurpose = ',nssb,' " +
                    "and fissystem = '1'";

            // Checks whether any of those headers is an enabled system rule of this rule type with
            // the withholding deduct type and the fixed flags the builders write. The query
            // selects only fid, so every value collected above is a header id.
            List<Map<String, Object>> list = DBUtils.query(ruleexists);
            if (CollectionUtils.isNotEmpty(list)) {
                LOGGER.info("规则预制配置数据已经存在，{}",ruletype);
                return ResManager.loadKDString("规则预制配置数据已经存在", "DeductRuleUpgradeDataService_5", "taxc-tcvat", new Object[0]);
            }
        }
        // Five buffers matching the five insert statements in insertDatas: headers, localized
        // names, deduction-amount entries, tax-amount entries and count entries. Builders only
        // append to them, and insertDatas empties them after writing, so rows from one kind are
        // never written twice.
        List<Object[]> params = new ArrayList();
        List<Object[]> paramsL = new ArrayList<>();
        List<Object[]> paramsdeduct = new ArrayList<>();
        List<Object[]> paramstax = new ArrayList<>();
        List<Object[]> paramsnum = new ArrayList<>();

        // One timestamp and one user id are shared by every row created in this run. They serve as
        // both creator and modifier, and as both create and modify times.
        Date date = new Date();
        Long userid = RequestContext.get().getCurrUserId();
        //代扣代缴及通行费发票预制规则数据
        dealDatas(ruletype, date, userid, orgList, params, paramsL, paramstax,paramsnum);
        // The withholding builder ran just before this line without a flush, so this call appends
        // the toll rows on top of it. The next insert writes both kinds together.
        dealTxfDatas(ruletype, date, userid, orgList, params, paramsL, paramsdeduct, paramstax,paramsnum);
        // txf counts the headers of both the withholding and the toll rules. For example, with
        // three organizations the header batch holds 3 + 3 = 6 rows.
        int txf = insertDatas(params, paramsL, paramsdeduct, paramstax,paramsnum);
        //预制增值税专用发票规则数据
        dealZzsDatas(ruletype, date, userid, orgList, params, paramsL, paramsdeduct, paramstax,paramsnum);
        // Each later kind gets its own flush, so zzs, jdc, hgjk and ncpsg each reflect only that
        // kind's header batch.
        int zzs = insertDatas(params, paramsL, paramsdeduct, paramstax,paramsnum);
        //机动车销售预制规则数据
        dealJdcDatas(ruletype, date, userid, orgList, params, paramsL, paramsdeduct, paramstax,paramsnum);
        // The motor-vehicle invoice rules are written in their own batch after the special-invoice
        // batch has cleared the buffers.
        int jdc = insertDatas(params, paramsL, paramsdeduct, paramstax,paramsnum);
        //旅客运输预制规则数据
        int lkys = 0;
        //海关缴款书预制规则数据
        dealHgjkDatas(ruletype, date, userid, orgList, params, paramsL, paramsdeduct, paramstax,paramsnum);
        // Customs payment certificate rules follow the same build-then-flush pattern. The
        // passenger-transport count stays at the zero set just above.
        int hgjk= insertDatas(params, paramsL, paramsdeduct, paramstax,paramsnum);
        //农产品收购预制规则数据
        dealNcpsgDatas(ruletype, date, userid, orgList, params, paramsL, paramsdeduct, paramstax,paramsnum);
        // The agricultural purchase/sales invoice rules are the last batch. After this, all five
        // buffers are empty again.
        int ncpsg= insertDatas(params, paramsL, paramsdeduct, paramstax,paramsnum);

        // The summary starts with the rule type, then alternates a localized label with its count
        // in insertion order. The passenger-transport count is always 0 because nothing is built
        // for that kind.
        sb.append(ruletype).append(ResManager.loadKDString("中insert 预制通行费发票", "DeductRuleUpgradeDataService_6", "taxc-tcvat", new Object[0])).append(txf)
                .append(ResManager.loadKDString("预制增值税专用发票", "DeductRuleUpgradeDataService_7", "taxc-tcvat", new Object[0])).append(zzs)
                .append(ResManager.loadKDString("机动车销售", "DeductRuleUpgradeDataService_8", "taxc-tcvat", new Object[0])).append(jdc)
                .append(ResManager.loadKDString("旅客运输", "DeductRuleUpgradeDataService_9", "taxc-tcvat", new Object[0])).append(lkys)
                .append(ResManager.loadKDString("海关进口增值税", "DeductRuleUpgradeDataService_10", "taxc-tcvat", new Object[0])).append(hgjk)
                .append(ResManager.loadKDString("农产品收购", "DeductRuleUpgradeDataService_11", "taxc-tcvat", new Object[0])).append(ncpsg);
        // This string becomes the upgrade result log in beforeExecuteSqlWithResult.
        return sb.toString();
    }
    /**
     * Appends, for each organization, a customs payment certificate (declaration) rule. Each rule
     * gets one header, zh_TW and zh_CN names, and one amount entry, one tax entry and one count
     * entry, all tied to the header by ids[i]. It writes nothing itself; the caller's insertDatas
     * does.
     */
    private void dealHgjkDatas(String ruletype, Date date, Long userid, List<Long> orgList, List<Object[]> params, List<Object[]> paramsL, List<Object[]> paramsdeduct, List<Object[]> paramstax, List<Object[]> paramsnum) {
        // Draws one header id per organization from the rule entity's id sequence. Index i of this
        // array, of ruleNumber and of orgList all describe the same rule.
        long[] ids = DBUtils.getLongIds("tcvat_rule_deduct", orgList.size());
        // Generates all rule numbers in one call with the first organization as the numbering
        // organization. This is why an empty orgList would fail here, and why every organization's
        // rule numbers come from that same call.
        String[] ruleNumber = DeclareServiceHelper.batchGenerateSBBNos("tcvat_rule_deduct", orgList.get(0).toString(), orgList.size());

        // One iteration per organization. Each iteration also draws its own child ids, so no two
        // rules share entry or name ids.
        for (int i =0;i<orgList.size();i++) {
            // Header values follow the INSERT column order in insertDatas: id, number, status "A",
            // creator, modifier, enabled "1", create and modify time, master id (the same id as
            // fid), rule type, organization, deduct type, jzjt "0", invoice "0", taxpayer type
            // "ybnsr", purpose ",nssb," and system flag "1". The deduct type is the only value
            // that differs between the builders.
            Object[] param = new Object[]{
                    ids[i],
                    ruleNumber[i],
                    "A",
                    userid,
                    userid,
                    "1",
                    date,
                    date,
                    ids[i],
                    ruletype,
                    orgList.get(i),
                    1377424194228324352L,
                    "0",
                    "0",
                    "ybnsr",
                    ",nssb,",
                    "1"
            };
            // The header goes in the same buffer position order as the organizations, which keeps
            // ids, numbers and organizations aligned in the batch.
            params.add(param);
            // Draws five child ids for this rule: indexes 0 and 1 for the two name rows, 2 for the
            // amount entry, 3 for the tax entry and 4 for the count entry.
            long[] idsL = DBUtils.getLongIds("tcvat_rule_deduct", 5);

            // Name rows are (pkid, header fid, locale, name). The zh_TW row carries the
            // traditional-Chinese label.
            Object[] paramL1 = new Object[]{
                    idsL[0],
                    ids[i],
                    "zh_TW",
                    ResManager.loadKDString("海關繳款書(申報)", "DeductRuleUpgradeDataService_12", "taxc-tcvat", new Object[0])
            };
            paramsL.add(paramL1);
            // The zh_CN name is the text deleteData later matches, through the "name" field, to
            // find this kind of rule.
            Object[] paramL2 = new Object[]{
                    idsL[1],
                    ids[i],
                    "zh_CN",
                    ResManager.loadKDString("海关缴款书(申报)", "DeductRuleUpgradeDataService_13", "taxc-tcvat", new Object[0])

            };
            paramsL.add(paramL2);
            // Amount-entry values follow the entry insert order: fid, entry id, sequence,
            // direction, business name, data type, condition JSON, readable condition, amount
            // field, table, absolute flag and two entry-config columns. In this table the amount
            // field comes before the table id, which is the reverse of the tax and count tables.
            Object[] paramLded1 = new Object[]{
                    ids[i],
                    idsL[2],
                    1,
                    "positive",
                    ResManager.loadKDString("进项抵扣金额取数配置", "DeductRuleUpgradeDataService_14", "taxc-tcvat", new Object[0]),
                    "zjqs",
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3J3/P0QDE/SU\"}],\"CompareType\":\"17\",\"Id\":\"3J3/P0Q=UR23\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3J3/P0QDE/SV\"}],\"CompareType\":\"105\",\"Id\":\"3J3/P0QDG59M\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"(\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"\",\"Id\":\"3J3/P0QDE/SW\"}],\"CompareType\":\"1103\",\"Id\":\"3J3/P0QDG59N\",\"Logic\":\"1\",\"FieldName\":\"manage_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\")\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3J3/P0QDE/SX\"}],\"CompareType\":\"105\",\"Id\":\"3J3/P0QDG59O\",\"Logic\":\"0\",\"FieldName\":\"manage_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3J3/P0QDE/SY\"}],\"CompareType\":\"105\",\"Id\":\"3J3/P0QDG59P\",\"Logic\":\"0\",\"FieldName\":\"delete\"}]}",
                    ResManager.loadKDString("认证状态 在……中 勾选认证  并且            抵扣用途 等于 抵扣  并且      ( 管理状态 为 为空  或者     管理状态 等于 正常 ) 并且            可用状态 等于 可用  ", "DeductRuleUpgradeDataService_15", "taxc-tcvat", new Object[0]),
                    1624673217690181688L,
                    1624673217673404416L,
                    "0",
                    "0",
                    ""
            };
            // One amount entry per customs rule, at sequence 1.
            paramsdeduct.add(paramLded1);
            // The tax entry uses the tax-table column order: fid, entry id, sequence, name, table,
            // amount field, absolute flag, data type, direction, readable condition, condition
            // JSON, entry config. So the readable text comes before the JSON here, unlike in the
            // amount entry. The table id matches the amount entry's table.
            Object[] paramLtax1 = new Object[]{
                    ids[i],
                    idsL[3],
                    1,
                    ResManager.loadKDString("税额取数配置", "DeductRuleUpgradeDataService_16", "taxc-tcvat", new Object[0]),
                    1624673217673404416L,
                    1624673217690181660L,
                    "0",
                    "zjqs",
                    "positive",
                    ResManager.loadKDString("认证状态 在……中 勾选认证  并且            抵扣用途 等于 抵扣  并且      ( 管理状态 为 为空  或者     管理状态 等于 正常 ) 并且            可用状态 等于 可用  ", "DeductRuleUpgradeDataService_15", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3J3/Y5+61+62\"}],\"CompareType\":\"17\",\"Id\":\"3J3/Y5+6+UP=\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3J3/Y5+61+63\"}],\"CompareType\":\"105\",\"Id\":\"3J3/Y5+6+UPA\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"(\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"\",\"Id\":\"3J3/Y5+61+64\"}],\"CompareType\":\"1103\",\"Id\":\"3J3/Y5+6+UPB\",\"Logic\":\"1\",\"FieldName\":\"manage_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\")\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3J3/Y5+61+65\"}],\"CompareType\":\"105\",\"Id\":\"3J3/Y5+6+UPC\",\"Logic\":\"0\",\"FieldName\":\"manage_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3J3/Y5+61+66\"}],\"CompareType\":\"105\",\"Id\":\"3J3/Y5+6+UPD\",\"Logic\":\"0\",\"FieldName\":\"delete\"}]}",
                    "0"
            };
            // The tax entry is buffered with the same header id, so it is written in the same
            // flush as its header.
            paramstax.add(paramLtax1);
            // Count entries have the tax-table layout without the trailing entry-config column, 11
            // values in all. They use data type "zjjs" where the amount and tax entries use
            // "zjqs".
            Object[] paramLnum1 = new Object[]{
                    ids[i],
                    idsL[4],
                    1,
                    ResManager.loadKDString("份数取数配置", "DeductRuleUpgradeDataService_17", "taxc-tcvat", new Object[0]),
                    1624673217673404416L,
                    1624673217690181632L,
                    "0",
                    "zjjs",
                    "positive",
                    ResManager.loadKDString("认证状态 在……中 勾选认证  并且            抵扣用途 等于 抵扣  并且      ( 管理状态 为 为空  或者     管理状态 等于 正常 ) 并且            可用状态 等于 可用  ", "DeductRuleUpgradeDataService_15", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3J3038QGP7ZD\"}],\"CompareType\":\"17\",\"Id\":\"3J3038QGN2GL\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3J3038QGP7ZE\"}],\"CompareType\":\"105\",\"Id\":\"3J3038QGN2GM\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"(\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"\",\"Id\":\"3J3038QGP7ZF\"}],\"CompareType\":\"1103\",\"Id\":\"3J3038QGN2GN\",\"Logic\":\"1\",\"FieldName\":\"manage_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\")\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3J3038QGP7ZG\"}],\"CompareType\":\"105\",\"Id\":\"3J3038QGN2GO\",\"Logic\":\"0\",\"FieldName\":\"manage_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3J3038QGP7ZH\"}],\"CompareType\":\"105\",\"Id\":\"3J3038QGN2GP\",\"Logic\":\"0\",\"FieldName\":\"delete\"}]}"
            };
            // One count entry per customs rule, so each organization adds 1 header, 2 name rows
            // and 1 row to each entry buffer.
            paramsnum.add(paramLnum1);
        }
    }
    /**
     * Appends, for each organization, an agricultural product purchase-or-sales invoice rule. It
     * has one amount entry, one tax entry and two count entries: one for rows from source invoices
     * and one for manually added rows.
     */
    private void dealNcpsgDatas(String ruletype, Date date, Long userid, List<Long> orgList, List<Object[]> params, List<Object[]> paramsL, List<Object[]> paramsdeduct, List<Object[]> paramstax, List<Object[]> paramsnum) {
        long[] ids = DBUtils.getLongIds("tcvat_rule_deduct", orgList.size());
        String[] ruleNumber = DeclareServiceHelper.batchGenerateSBBNos("tcvat_rule_deduct", orgList.get(0).toString(), orgList.size());

        for (int i =0;i<orgList.size();i++) {
            Object[] param = new Object[]{
                    ids[i],
                    ruleNumber[i],
                    "A",
                    userid,
                    userid,
                    "1",
                    date,
                    date,
                    ids[i],
                    ruletype,
                    orgList.get(i),
                    1377424440996005888L,
                    "0",
                    "0",
                    "ybnsr",
                    ",nssb,",
                    "1"
            };
            params.add(param);
            // Draws six child ids: 0 and 1 for the names, 2 for the amount entry, 3 for the tax
            // entry, and 4 and 5 for the two count entries.
            long[] idsL = DBUtils.getLongIds("tcvat_rule_deduct", 6);

            // Both name rows use the same resource key, so the zh_TW and zh_CN rows carry
            // identical text.
            Object[] paramL1 = new Object[]{
                    idsL[0],
                    ids[i],
                    "zh_TW",
                    ResManager.loadKDString("农产品收购发票或者销售发票", "DeductRuleUpgradeDataService_18", "taxc-tcvat", new Object[0])
            };
            paramsL.add(paramL1);
            Object[] paramL2 = new Object[]{
                    idsL[1],
                    ids[i],
                    "zh_CN",
                    ResManager.loadKDString("农产品收购发票或者销售发票", "DeductRuleUpgradeDataService_18", "taxc-tcvat", new Object[0])

            };
            paramsL.add(paramL2);
            // Unlike the other builders, this amount entry has an empty condition JSON, an empty
            // readable condition and empty entry-config values. Its absolute flag is "0".
            Object[] paramLded1 = new Object[]{
                    ids[i],
                    idsL[2],
                    1,
                    "positive",
                    ResManager.loadKDString("进项抵扣金额取数配置", "DeductRuleUpgradeDataService_14", "taxc-tcvat", new Object[0]),
                    "zjqs",
                    "",
                    "",
                    1624630098651225100L,
                    1624630098433121280L,
                    "0",
                    "",
                    ""
            };
            paramsdeduct.add(paramLded1);
            // The tax entry also has empty condition text and JSON. It reads from the same table
            // id as the amount entry.
            Object[] paramLtax1 = new Object[]{
                    ids[i],
                    idsL[3],
                    1,
                    ResManager.loadKDString("税额取数配置", "DeductRuleUpgradeDataService_16", "taxc-tcvat", new Object[0]),
                    1624630098433121280L,
                    1624630098651225101L,
                    "0",
                    "zjqs",
                    "positive",
                    "",
                    "",
                    "0"
            };
            paramstax.add(paramLtax1);
            // First count entry, limited by datasources to the four source-invoice values listed
            // in its JSON, with the readable text naming those invoice kinds.
            Object[] paramLnum1 = new Object[]{
                    ids[i],
                    idsL[4],
                    1,
                    ResManager.loadKDString("份数取数配置（来源发票）", "DeductRuleUpgradeDataService_19", "taxc-tcvat", new Object[0]),
                    1624630098433121280L,
                    1624630098651225104L,
                    "0",
                    "zjjs",
                    "positive",
                    ResManager.loadKDString("数据来源 在……中 增值税普通发票;小规模纳税人增值税专用发票;增值税全电普票;小规模纳税人增值税全电专票", "DeductRuleUpgradeDataService_20", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"32JO0LY68AOW\"},{\"_Type_\":\"FilterValue\",\"Value\":\"4\",\"Id\":\"32JO0LY6687W\"},{\"_Type_\":\"FilterValue\",\"Value\":\"26\",\"Id\":\"32JO0LY68AOX\"},{\"_Type_\":\"FilterValue\",\"Value\":\"27\",\"Id\":\"32JO0LY6687X\"}],\"CompareType\":\"17\",\"Id\":\"32JO0LY6687V\",\"Logic\":\"0\",\"FieldName\":\"datasources\"}]}"
            };
            // Second count entry, limited to datasources equal to "xz", which the readable text
            // labels as manually added. Both count entries share sequence 1 and the same table.
            Object[] paramLnum2 = new Object[]{
                    ids[i],
                    idsL[5],
                    1,
                    ResManager.loadKDString("份数取数配置（手工新增）", "DeductRuleUpgradeDataService_21", "taxc-tcvat", new Object[0]),
                    1624630098433121280L,
                    1624630098651225088L,
                    "0",
                    "zjjs",
                    "positive",
                    ResManager.loadKDString("数据来源 等于 手工新增", "DeductRuleUpgradeDataService_22", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"xz\",\"Id\":\"32JO8SIRENY8\"}],\"CompareType\":\"105\",\"Id\":\"32JO8SIRGRD9\",\"Logic\":\"0\",\"FieldName\":\"datasources\"}]}"
            };
            // Both count rows are buffered for this rule, so each organization adds two rows to
            // paramsnum here, against one in most other builders.
            paramsnum.add(paramLnum1);
            paramsnum.add(paramLnum2);
        }
    }

    /**
     * Writes whatever the builders buffered, in a fixed order: headers, names, amount entries, tax
     * entries, count entries. It then clears all five lists, so the next builder starts from empty
     * buffers. It returns the length of the header batch result, which is the count addRuleData
     * reports.
     */
    private int insertDatas(List<Object[]> params, List<Object[]> paramsL, List<Object[]> paramsdeduct, List<Object[]> paramstax, List<Object[]> paramsnum) {
        // 批量插入主表数据
        String insert = "INSERT INTO t_tcvat_rule_deduct (fid,fnumber,fstatus,fcreatorid,fmodifierid, fenable,fcreatetime,fmodifytime,fmasterid,fruletype,forgid,fdeducttype,fjzjt,finvoice,ftaxpayertype,frulepurpose,fissystem) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Only this batch result is kept. The child batches' results are not counted, so the
        // reported number reflects headers alone.
        int[] ints = DBUtils.executeBatch(insert, params);
        //批量插入多语言数据
        String insertl = "INSERT INTO t_tcvat_rule_deduct_l (fpkid,fid,flocaleid,fname) VALUES (?,?,?,?)";
        // The name rows reference header ids through fid and are written after the headers.
        DBUtils.executeBatch(insertl, paramsL);
        // 批量插入进项抵扣明细信息
        String insertded = "INSERT INTO t_tcvat_rule_deduct_entry (fid,fentryid,fseq,fdatadirection,fbizname,fdatatype,ffconditionjson,ffiltercondition,famountfield,ftable,fabsolute,fentryentityconfjson,fentryentityconf) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // The column list here matches the 13-value arrays built for amount entries, with
        // famountfield before ftable.
        DBUtils.executeBatch(insertded, paramsdeduct);
        // 批量插入税额配置信息数据
        String inserttax = "INSERT INTO t_tcvat_deduct_tax_entry (fid,fentryid,fseq,fbizname,ftable,famountfield,fabsolute,fdatatype,fdatadirection,ffiltercondition,fconditionjson,fentryentityconfjson) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
        // Twelve columns with ftable before famountfield. The builders place the table id and the
        // amount field id in this order for tax rows.
        DBUtils.executeBatch(inserttax, paramstax);
        // 批量插入份数配置信息数据
        String insertnum = "INSERT INTO t_tcvat_deduct_num_entry (fid,fentryid,fseq,fbizname,ftable,famountfield,fabsolute,fdatatype,fdatadirection,ffiltercondition,fconditionjson) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
        // Eleven columns for count rows, the tax layout minus the entry-config column.
        DBUtils.executeBatch(insertnum, paramsnum);
        // Clearing is what lets one set of lists be reused across the five flushes in addRuleData.
        // Without it, each later batch would insert every earlier row again under the same ids.
        params.clear();
        paramsL.clear();
        paramsdeduct.clear();
        paramstax.clear();
        paramsnum.clear();
        // For example, after the customs builder with two organizations, params held 2 rows, so
        // the count is 2 when the batch result has one entry per row.
        return ints.length;
    }

    /**
     * Appends, for each organization, a motor-vehicle invoice rule for invoices authenticated and
     * deducted in the period. It has one amount, one tax and one count entry. The filters check
     * authenticate_flag, deduction_purpose and invoice_status.
     */
    private void dealJdcDatas(String ruletype, Date date, Long userid, List<Long> orgList, List<Object[]> params, List<Object[]> paramsL, List<Object[]> paramsdeduct, List<Object[]> paramstax, List<Object[]> paramsnum) {
        long[] ids = DBUtils.getLongIds("tcvat_rule_deduct", orgList.size());
        String[] ruleNumber = DeclareServiceHelper.batchGenerateSBBNos("tcvat_rule_deduct", orgList.get(0).toString(), orgList.size());

        for (int i =0;i<orgList.size();i++) {
            Object[] param = new Object[]{
                    ids[i],
                    ruleNumber[i],
                    "A",
                    userid,
                    userid,
                    "1",
                    date,
                    date,
                    ids[i],
                    ruletype,
                    orgList.get(i),
                    1377423719802102784L,
                    "0",
                    "0",
                    "ybnsr",
                    ",nssb,",
                    "1"
            };
            params.add(param);
            // Five child ids, in the same layout as the customs builder: names at 0–1, then
            // amount, tax and count entries at 2, 3 and 4.
            long[] idsL = DBUtils.getLongIds("tcvat_rule_deduct", 5);

            Object[] paramL1 = new Object[]{
                    idsL[0],
                    ids[i],
                    "zh_TW",
                    ResManager.loadKDString("本期認證相符且抵扣的機動車發票(申報)", "DeductRuleUpgradeDataService_36", "taxc-tcvat", new Object[0])
            };
            paramsL.add(paramL1);
            Object[] paramL2 = new Object[]{
                    idsL[1],
                    ids[i],
                    "zh_CN",
                    ResManager.loadKDString("本期认证相符且抵扣的机动车发票(申报)", "DeductRuleUpgradeDataService_37", "taxc-tcvat", new Object[0])

            };
            paramsL.add(paramL2);
            // The amount entry puts the amount field id before the shared table id, following the
            // amount-entry column order.
            Object[] paramLded = new Object[]{
                    ids[i],
                    idsL[2],
                    1,
                    "positive",
                    ResManager.loadKDString("进项抵扣金额取数配置", "DeductRuleUpgradeDataService_14", "taxc-tcvat", new Object[0]),
                    "zjqs",
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3IHUT/=2W3D6\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3IHUT/=2W20O\"}],\"CompareType\":\"17\",\"Id\":\"3IHUT/=/8NV5\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IHUT/=2W20P\"}],\"CompareType\":\"105\",\"Id\":\"3IHUT/=2W3D7\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3IHUT/=2W20Q\"}],\"CompareType\":\"105\",\"Id\":\"3IHUT/=2W3D8\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}",
                    ResManager.loadKDString("认证状态 在……中 勾选认证;扫描认证  并且            抵扣用途 等于 抵扣  并且    发票状态 等于 正常  ", "DeductRuleUpgradeDataService_38", "taxc-tcvat", new Object[0]),
                    1381723694149174305L,
                    1381723694140785664L,
                    "0",
                    "0",
                    ""
            };
            paramsdeduct.add(paramLded);
            // The tax entry repeats the same readable condition and filter fields as the amount
            // entry, with the table id first as the tax columns require.
            Object[] paramLtax = new Object[]{
                    ids[i],
                    idsL[3],
                    1,
                    ResManager.loadKDString("税额取数配置", "DeductRuleUpgradeDataService_16", "taxc-tcvat", new Object[0]),
                    1381723694140785664L,
                    1381723694149174324L,
                    "0",
                    "zjqs",
                    "positive",
                    ResManager.loadKDString("认证状态 在……中 勾选认证;扫描认证  并且            抵扣用途 等于 抵扣  并且    发票状态 等于 正常  ", "DeductRuleUpgradeDataService_38", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3IHUX=524KC2\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3IHUX=524J/L\"}],\"CompareType\":\"17\",\"Id\":\"3IHUX=524J/K\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IHUX=524J/M\"}],\"CompareType\":\"105\",\"Id\":\"3IHUX=524KC3\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3IHUX=524J/N\"}],\"CompareType\":\"105\",\"Id\":\"3IHUX=524KC4\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}",
                    "0"
            };
            paramstax.add(paramLtax);
            // The count entry uses data type "zjjs" with the same three-part filter. Its table id
            // equals the one used by the amount and tax entries.
            Object[] paramLnum = new Object[]{
                    ids[i],
                    idsL[4],
                    1,
                    ResManager.loadKDString("份数取数配置", "DeductRuleUpgradeDataService_17", "taxc-tcvat", new Object[0]),
                    1381723694140785664L,
                    1381723694149174329L,
                    "0",
                    "zjjs",
                    "positive",
                    ResManager.loadKDString("认证状态 在……中 勾选认证;扫描认证  并且            抵扣用途 等于 抵扣  并且    发票状态 等于 正常  ", "DeductRuleUpgradeDataService_38", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3IHV/KAA59N0\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3IHV/KAA58=J\"}],\"CompareType\":\"17\",\"Id\":\"3IHV/KAA58=I\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IHV/KAA58=K\"}],\"CompareType\":\"105\",\"Id\":\"3IHV/KAA59N1\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3IHV/KADSNH0\"}],\"CompareType\":\"105\",\"Id\":\"3IHV/KAA59N2\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}"
            };
            paramsnum.add(paramLnum);
        }
    }

    /**
     * Appends, for each organization, a VAT special invoice rule with three entries in each entry
     * table. Sequence 1 covers the fully digital special invoice, matched by invoice_type.name,
     * plus authentication, purpose and status. Sequence 2 covers ordinary special invoices with
     * the authentication, purpose and status filters. Sequence 3 covers small-scale taxpayer
     * special invoices through datasources, in the reverse direction.
     */
    private void dealZzsDatas(String ruletype, Date date, Long userid, List<Long> orgList, List<Object[]> params, List<Object[]> paramsL, List<Object[]> paramsdeduct, List<Object[]> paramstax, List<Object[]> paramsnum) {
        long[] ids = DBUtils.getLongIds("tcvat_rule_deduct", orgList.size());
        String[] ruleNumber = DeclareServiceHelper.batchGenerateSBBNos("tcvat_rule_deduct", orgList.get(0).toString(), orgList.size());

        for (int i =0;i<orgList.size();i++) {
            Object[] param = new Object[]{
                    ids[i],
                    ruleNumber[i],
                    "A",
                    userid,
                    userid,
                    "1",
                    date,
                    date,
                    ids[i],
                    ruletype,
                    orgList.get(i),
                    1376813763545544704L,
                    "0",
                    "0",
                    "ybnsr",
                    ",nssb,",
                    "1"
            };
            params.add(param);
            // Draws eleven child ids: 0–1 names, 2–4 amount entries for sequences 1–3, 5–7 tax
            // entries, and 8–10 count entries. Changing how many entries are built requires
            // changing this count, or the indexes below go out of range.
            long[] idsL = DBUtils.getLongIds("tcvat_rule_deduct", 11);
            Object[] paramL1 = new Object[]{
                    idsL[0],
                    ids[i],
                    "zh_TW",
                    ResManager.loadKDString("本期認證相符且抵扣的增值稅專用發票(申報)", "DeductRuleUpgradeDataService_39", "taxc-tcvat", new Object[0])
            };
            paramsL.add(paramL1);
            Object[] paramL2 = new Object[]{
                    idsL[1],
                    ids[i],
                    "zh_CN",
                    ResManager.loadKDString("本期认证相符且抵扣的增值税专用发票(申报)", "DeductRuleUpgradeDataService_40", "taxc-tcvat", new Object[0])

            };
            paramsL.add(paramL2);
            // The digital special-invoice amount entry also pins the invoice type by a base-data
            // id under BaseDataIds, next to the displayed type name.
            Object[] paramLded1 = new Object[]{
                    ids[i],
                    idsL[2],
                    1,
                    "positive",
                    ResManager.loadKDString("数电专票", "DeductRuleUpgradeDataService_41", "taxc-tcvat", new Object[0]),
                    "zjqs",
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1376129725579325440\",\"Id\":\"3IHF05J3W898\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"数电票（增值税专用发票）\",\"Id\":\"3IHF05J3WAMI\"}],\"CompareType\":\"67\",\"Id\":\"3IHF05J08U1Q\",\"Logic\":\"0\",\"FieldName\":\"invoice_type.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3IHF05J3W899\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3IHF05J3WAMK\"}],\"CompareType\":\"17\",\"Id\":\"3IHF05J3WAMJ\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IHF05J3WAML\"}],\"CompareType\":\"105\",\"Id\":\"3IHF05J3W89=\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3IHF05J3WAMM\"}],\"CompareType\":\"105\",\"Id\":\"3IHF05J3W89A\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}",
                    ResManager.loadKDString("发票类型.名称 等于 数电票（增值税专用发票）  并且            认证状态 在……中 勾选认证;扫描认证  并且    抵扣用途 等于 抵扣  并且    发票状态 等于 正常  ", "DeductRuleUpgradeDataService_42", "taxc-tcvat", new Object[0]),
                    1407439936369483814L,
                    1407439936361095168L,
                    "0",
                    "0",
                    ""
            };
            // The ordinary special-invoice entry reads from a different table id than sequence 1,
            // and filters on authentication, purpose and status only.
            Object[] paramLded2 = new Object[]{
                    ids[i],
                    idsL[3],
                    2,
                    "positive",
                    ResManager.loadKDString("增值税专用发票", "DeductRuleUpgradeDataService_43", "taxc-tcvat", new Object[0]),
                    "zjqs",
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3IHF76ID23JY\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3IHF76ID206O\"}],\"CompareType\":\"17\",\"Id\":\"3IHF76ID206N\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IHF76ID206P\"}],\"CompareType\":\"105\",\"Id\":\"3IHF76ID23JZ\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3IHF76ID206Q\"}],\"CompareType\":\"105\",\"Id\":\"3IHF76ID23K+\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}",
                    ResManager.loadKDString("认证状态 在……中 勾选认证;扫描认证  并且            抵扣用途 等于 抵扣  并且    发票状态 等于 正常  ", "DeductRuleUpgradeDataService_38", "taxc-tcvat", new Object[0]),
                    1467494794627385364L,
                    1467494794577053696L,
                    "0",
                    "0",
                    ""
            };
            // The direction "reverse" sets this entry apart from the two "positive" ones. Its
            // table id is the same one the agricultural builder uses, and it is limited to the two
            // small-scale datasources values.
            Object[] paramLded3 = new Object[]{
                    ids[i],
                    idsL[4],
                    3,
                    "reverse",
                    ResManager.loadKDString("农产品计算抵扣-小规模纳税人专票", "DeductRuleUpgradeDataService_44", "taxc-tcvat", new Object[0]),
                    "zjqs",
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"4\",\"Id\":\"3IHFB1TCZPVF\"},{\"_Type_\":\"FilterValue\",\"Value\":\"27\",\"Id\":\"3IHFB1TCZT7R\"}],\"CompareType\":\"17\",\"Id\":\"3IHFB1TCZT7Q\",\"Logic\":\"0\",\"FieldName\":\"datasources\"}]}",
                    ResManager.loadKDString("数据来源 在……中 小规模纳税人增值税专用发票;小规模纳税人增值税全电专票  ", "DeductRuleUpgradeDataService_45", "taxc-tcvat", new Object[0]),
                    1624630098651225100L,
                    1624630098433121280L,
                    "0",
                    "0",
                    ""
            };

            // All three amount entries are buffered after they are built, in sequence order 1, 2,
            // 3.
            paramsdeduct.add(paramLded1);
            paramsdeduct.add(paramLded2);
            paramsdeduct.add(paramLded3);
            // Tax sequence 1 mirrors amount sequence 1: same table, same invoice-type and status
            // filters, different amount field.
            Object[] paramLtax1 = new Object[]{
                    ids[i],
                    idsL[5],
                    1,
                    ResManager.loadKDString("数电专票", "DeductRuleUpgradeDataService_41", "taxc-tcvat", new Object[0]),
                    1407439936361095168L,
                    1407439936369483798L,
                    "0",
                    "zjqs",
                    "positive",
                    ResManager.loadKDString("发票类型.名称 等于 数电票（增值税专用发票）  并且            认证状态 在……中 勾选认证;扫描认证  并且    抵扣用途 等于 抵扣  并且    发票状态 等于 正常  ", "DeductRuleUpgradeDataService_42", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1376129725579325440\",\"Id\":\"3IHFJA/VB6OX\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"数电票（增值税专用发票）\",\"Id\":\"3IHFJA/VB=15\"}],\"CompareType\":\"67\",\"Id\":\"3IHFJA/VB6OW\",\"Logic\":\"0\",\"FieldName\":\"invoice_type.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3IHFJA/VB6OY\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3IHFJA/VB=17\"}],\"CompareType\":\"17\",\"Id\":\"3IHFJA/VB=16\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IHFJA/YZP8O\"}],\"CompareType\":\"105\",\"Id\":\"3IHFJA/YZLWD\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3IHFJA/YZP8P\"}],\"CompareType\":\"105\",\"Id\":\"3IHFJA/YZLWE\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}",
                    "0"
            };
            // Tax sequence 2 lists its conditions in the order deduction_purpose, invoice_status,
            // authenticate_flag. Its readable text, resource key _46, follows that order.
            Object[] paramLtax2 = new Object[]{
                    ids[i],
                    idsL[6],
                    2,
                    ResManager.loadKDString("增值税专用发票", "DeductRuleUpgradeDataService_43", "taxc-tcvat", new Object[0]),
                    1467494794577053696L,
                    1467494794627385388L,
                    "0",
                    "zjqs",
                    "positive",
                    ResManager.loadKDString("抵扣用途 等于 抵扣  并且            发票状态 等于 正常  并且    认证状态 在……中 勾选认证;扫描认证  ", "DeductRuleUpgradeDataService_46", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IHFOYJUW8R=\"}],\"CompareType\":\"105\",\"Id\":\"3IHFOYJUW5D/\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3IHFOYJUW8RA\"}],\"CompareType\":\"105\",\"Id\":\"3IHFOYJUW5D0\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3IHFOYJUW8RB\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3IHFOYJUW5D2\"}],\"CompareType\":\"17\",\"Id\":\"3IHFOYJUW5D1\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"}]}",
                    "0"
            };
            // Tax sequence 3 reverses direction as its amount entry does. It takes its amount
            // field from the shared agricultural table.
            Object[] paramLtax3 = new Object[]{
                    ids[i],
                    idsL[7],
                    3,
                    ResManager.loadKDString("农产品计算抵扣-小规模纳税人专票", "DeductRuleUpgradeDataService_44", "taxc-tcvat", new Object[0]),
                    1624630098433121280L,
                    1637677098460306432L,
                    "0",
                    "zjqs",
                    "reverse",
                    ResManager.loadKDString("数据来源 在……中 小规模纳税人增值税专用发票;小规模纳税人增值税全电专票  ", "DeductRuleUpgradeDataService_45", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"4\",\"Id\":\"3IHFTAHMDVR2\"},{\"_Type_\":\"FilterValue\",\"Value\":\"27\",\"Id\":\"3IHFTAHMDSCT\"}],\"CompareType\":\"17\",\"Id\":\"3IHFTAHISC6=\",\"Logic\":\"0\",\"FieldName\":\"datasources\"}]}",
                    "0"
            };
            // The three tax entries are buffered in sequence order, in step with the amount
            // entries above.
            paramstax.add(paramLtax1);
            paramstax.add(paramLtax2);
            paramstax.add(paramLtax3);

            // Count sequence 1 repeats the digital special-invoice filter with data type "zjjs".
            Object[] paramLnum1 = new Object[]{
                    ids[i],
                    idsL[8],
                    1,
                    ResManager.loadKDString("数电专票", "DeductRuleUpgradeDataService_41", "taxc-tcvat", new Object[0]),
                    1407439936361095168L,
                    1407439936369483823L,
                    "0",
                    "zjjs",
                    "positive",
                    ResManager.loadKDString("发票类型.名称 等于 数电票（增值税专用发票）  并且            认证状态 在……中 勾选认证;扫描认证  并且    抵扣用途 等于 抵扣  并且    发票状态 等于 正常  ", "DeductRuleUpgradeDataService_42", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1376129725579325440\",\"Id\":\"3IKDUV1CQ78T\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"数电票（增值税专用发票）\",\"Id\":\"3IKDUV1CQ8LA\"}],\"CompareType\":\"67\",\"Id\":\"3IKDUV1=2T1=\",\"Logic\":\"0\",\"FieldName\":\"invoice_type.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3IKDUV1CQ78U\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3IKDUV1CQ8LC\"}],\"CompareType\":\"17\",\"Id\":\"3IKDUV1CQ8LB\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IKDUV1CQ8LD\"}],\"CompareType\":\"105\",\"Id\":\"3IKDUV1CQ78V\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3IKDUV1CQ8LE\"}],\"CompareType\":\"105\",\"Id\":\"3IKDUV1CQ78W\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}"
            };
            // Count sequence 2's readable text, key _47, lists purpose, authentication and status
            // in the order its JSON rows appear.
            Object[] paramLnum2 = new Object[]{
                    ids[i],
                    idsL[9],
                    2,
                    ResManager.loadKDString("增值税专用发票", "DeductRuleUpgradeDataService_43", "taxc-tcvat", new Object[0]),
                    1467494794577053696L,
                    1467494794627385353L,
                    "0",
                    "zjjs",
                    "positive",
                    ResManager.loadKDString("抵扣用途 等于 抵扣  并且            认证状态 在……中 勾选认证;扫描认证  并且    发票状态 等于 正常  ", "DeductRuleUpgradeDataService_47", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IKDZU2MC+Y9\"}],\"CompareType\":\"105\",\"Id\":\"3IKDZU2MC09S\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3IKDZU2MC+Y=\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3IKDZU2MC09U\"}],\"CompareType\":\"17\",\"Id\":\"3IKDZU2MC09T\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3IKDZU2MC09V\"}],\"CompareType\":\"105\",\"Id\":\"3IKDZU2MC+YA\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}"
            };
            // Count sequence 3 counts small-scale invoices in the reverse direction, using the
            // same amount field id as the agricultural builder's source-invoice count entry.
            Object[] paramLnum3 = new Object[]{
                    ids[i],
                    idsL[10],
                    3,
                    ResManager.loadKDString("农产品计算抵扣-小规模纳税人专票", "DeductRuleUpgradeDataService_44", "taxc-tcvat", new Object[0]),
                    1624630098433121280L,
                    1624630098651225104L,
                    "0",
                    "zjjs",
                    "reverse",
                    ResManager.loadKDString("数据来源 在……中 小规模纳税人增值税专用发票;小规模纳税人增值税全电专票  ", "DeductRuleUpgradeDataService_45", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"4\",\"Id\":\"3IKE0NJTQZGB\"},{\"_Type_\":\"FilterValue\",\"Value\":\"27\",\"Id\":\"3IKE0NJTQY3V\"}],\"CompareType\":\"17\",\"Id\":\"3IKE0NJTQY3U\",\"Logic\":\"0\",\"FieldName\":\"datasources\"}]}"
            };
            // Each organization thus adds three rows to each of the three entry buffers, nine
            // entry rows per rule.
            paramsnum.add(paramLnum1);
            paramsnum.add(paramLnum2);
            paramsnum.add(paramLnum3);
        }
    }


    /**
     * Appends, for each organization, a toll invoice rule for invoices authenticated and deducted
     * in the period. It has one amount, one tax and one count entry. Its rows stay in the buffers
     * together with the withholding rows until the first insertDatas call.
     */
    private void dealTxfDatas(String ruletype, Date date, Long userid, List<Long> orgList, List<Object[]> params, List<Object[]> paramsL, List<Object[]> paramsdeduct, List<Object[]> paramstax, List<Object[]> paramsnum) {
        long[] ids = DBUtils.getLongIds("tcvat_rule_deduct", orgList.size());
        String[] ruleNumber = DeclareServiceHelper.batchGenerateSBBNos("tcvat_rule_deduct", orgList.get(0).toString(), orgList.size());

        for (int i =0;i<orgList.size();i++) {
            Object[] param = new Object[]{
                    ids[i],
                    ruleNumber[i],
                    "A",
                    userid,
                    userid,
                    "1",
                    date,
                    date,
                    ids[i],
                    ruletype,
                    orgList.get(i),
                    1377423028203316224L,
                    "0",
                    "0",
                    "ybnsr",
                    ",nssb,",
                    "1"
            };
            params.add(param);
            // Five child ids: names at 0–1, then amount, tax and count entries at 2, 3 and 4.
            long[] idsL = DBUtils.getLongIds("tcvat_rule_deduct", 5);

            Object[] paramL1 = new Object[]{
                    idsL[0],
                    ids[i],
                    "zh_TW",
                    ResManager.loadKDString("本期認證相符且抵扣的通行費發票(申報)", "DeductRuleUpgradeDataService_48", "taxc-tcvat", new Object[0])
            };
            paramsL.add(paramL1);
            Object[] paramL2 = new Object[]{
                    idsL[1],
                    ids[i],
                    "zh_CN",
                    ResManager.loadKDString("本期认证相符且抵扣的通行费发票(申报)", "DeductRuleUpgradeDataService_49", "taxc-tcvat", new Object[0])

            };
            paramsL.add(paramL2);
            // The amount entry's JSON lists deduction_purpose first, matching the order of its
            // readable condition text.
            Object[] paramLded = new Object[]{
                    ids[i],
                    idsL[2],
                    1,
                    "positive",
                    ResManager.loadKDString("进项抵扣金额取数配置", "DeductRuleUpgradeDataService_14", "taxc-tcvat", new Object[0]),
                    "zjqs",
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IH/MDT4G0HW\"}],\"CompareType\":\"105\",\"Id\":\"3IH/MDT4FZ4L\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3IH/MDT4G0HX\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3IH/MDT4FZ4N\"}],\"CompareType\":\"17\",\"Id\":\"3IH/MDT4FZ4M\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3IH/MDT4FZ4O\"}],\"CompareType\":\"105\",\"Id\":\"3IH/MDT4G0HY\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}",
                    ResManager.loadKDString("抵扣用途 等于 抵扣  并且            认证状态 在……中 勾选认证;扫描认证  并且    发票状态 等于 正常  ", "DeductRuleUpgradeDataService_47", "taxc-tcvat", new Object[0]),
                    1381723198575378456L,
                    1381723198575378432L,
                    "0",
                    "0",
                    ""
            };
            paramsdeduct.add(paramLded);
            // The tax entry reuses the amount entry's table id and condition text, with its own
            // amount field.
            Object[] paramLtax = new Object[]{
                    ids[i],
                    idsL[3],
                    1,
                    ResManager.loadKDString("税额配置取数", "DeductRuleUpgradeDataService_50", "taxc-tcvat", new Object[0]),
                    1381723198575378432L,
                    1381723198575378476L,
                    "0",
                    "zjqs",
                    "positive",
                    ResManager.loadKDString("抵扣用途 等于 抵扣  并且            认证状态 在……中 勾选认证;扫描认证  并且    发票状态 等于 正常  ", "DeductRuleUpgradeDataService_47", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IKFQ26PWM=+\"}],\"CompareType\":\"105\",\"Id\":\"3IKFQ26PWNMH\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3IKFQ26PWM=/\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3IKFQ26PWNMJ\"}],\"CompareType\":\"17\",\"Id\":\"3IKFQ26PWNMI\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3IKFQ26PWNMK\"}],\"CompareType\":\"105\",\"Id\":\"3IKFQ26PWM=0\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}",
                    "0"
            };
            paramstax.add(paramLtax);
            // The count entry uses data type "zjjs" with the same purpose, authentication and
            // status filter.
            Object[] paramLnum = new Object[]{
                    ids[i],
                    idsL[4],
                    1,
                    ResManager.loadKDString("份数取数配置", "DeductRuleUpgradeDataService_17", "taxc-tcvat", new Object[0]),
                    1381723198575378432L,
                    1381723198575378443L,
                    "0",
                    "zjjs",
                    "positive",
                    ResManager.loadKDString("抵扣用途 等于 抵扣  并且            认证状态 在……中 勾选认证;扫描认证  并且    发票状态 等于 正常  ", "DeductRuleUpgradeDataService_47", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IKFTRE3141O\"}],\"CompareType\":\"105\",\"Id\":\"3IKFTRE312Q5\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"3IKFTRE6OJ96\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3IKFTRE6OHXO\"}],\"CompareType\":\"17\",\"Id\":\"3IKFTRE312Q6\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3IKFTRE==Y36\"}],\"CompareType\":\"105\",\"Id\":\"3IKFTRE6OJ97\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}"
            };
            paramsnum.add(paramLnum);
        }
    }

    /**
     * Appends, for each organization, the withholding tax payment certificate (declaration) rule,
     * the one addRuleData's existence check looks for. It takes no amount-entry buffer, so this
     * kind gets a header, two names and only one tax entry and one count entry. Its deduct type is
     * the one the existence query in addRuleData filters on.
     */
    private void dealDatas(String ruletype, Date date, Long userid, List<Long> orgList, List<Object[]> params, List<Object[]> paramsL, List<Object[]> paramstax, List<Object[]> paramsnum) {
        long[] ids = DBUtils.getLongIds("tcvat_rule_deduct", orgList.size());
        String[] ruleNumber = DeclareServiceHelper.batchGenerateSBBNos("tcvat_rule_deduct", orgList.get(0).toString(), orgList.size());

        for (int i =0;i<orgList.size();i++) {
            Object[] param = new Object[]{
                    ids[i],
                    ruleNumber[i],
                    "A",
                    userid,
                    userid,
                    "1",
                    date,
                    date,
                    ids[i],
                    ruletype,
                    orgList.get(i),
                    1377424673628775424L,
                    "0",
                    "0",
                    "ybnsr",
                    ",nssb,",
                    "1"
            };
            params.add(param);
            // Only four child ids are needed here: two names, one tax entry and one count entry.
            long[] idsL = DBUtils.getLongIds("tcvat_rule_deduct", 4);

            Object[] paramL1 = new Object[]{
                    idsL[0],
                    ids[i],
                    "zh_TW",
                    ResManager.loadKDString("代扣代繳稅收繳款憑證（申報）", "DeductRuleUpgradeDataService_51", "taxc-tcvat", new Object[0])
            };
            paramsL.add(paramL1);
            // This zh_CN name uses the same resource key that addRuleData's existence query and
            // deleteData use to find the withholding rule.
            Object[] paramL2 = new Object[]{
                    idsL[1],
                    ids[i],
                    "zh_CN",
                    ResManager.loadKDString("代扣代缴税收缴款凭证（申报）", "DeductRuleUpgradeDataService_4", "taxc-tcvat", new Object[0])

            };
            paramsL.add(paramL2);
            // The tax entry filters on the detail line's tax category name equal to VAT, and also
            // pins it by a base-data id.
            Object[] paramLtax1 = new Object[]{
                    ids[i],
                    idsL[2],
                    1,
                    ResManager.loadKDString("税额配置取数", "DeductRuleUpgradeDataService_50", "taxc-tcvat", new Object[0]),
                    1057932119981961216L,
                    1057932120015515672L,
                    "0",
                    "zjqs",
                    "positive",
                    ResManager.loadKDString("明细行.税种.名称 等于 增值税  ", "DeductRuleUpgradeDataService_52", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IFT1W2J34QP\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"增值税\",\"Id\":\"3IFT1W2J6ZIC\"}],\"CompareType\":\"67\",\"Id\":\"3IFT1W2FGQJ6\",\"Logic\":\"0\",\"FieldName\":\"taxcategory.name\"}]}",
                    "0"
            };
            paramstax.add(paramLtax1);
            // The count entry uses the same tax-category filter and table id as the tax entry,
            // with data type "zjjs".
            Object[] paramLnum = new Object[]{
                    ids[i],
                    idsL[3],
                    1,
                    ResManager.loadKDString("份数配置取数", "DeductRuleUpgradeDataService_53", "taxc-tcvat", new Object[0]),
                    1057932119981961216L,
                    1057932120015515657L,
                    "0",
                    "zjjs",
                    "positive",
                    ResManager.loadKDString("明细行.税种.名称 等于 增值税  ", "DeductRuleUpgradeDataService_52", "taxc-tcvat", new Object[0]),
                    "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3IFT4ME=/97X\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"增值税\",\"Id\":\"3IFT4ME=32/J\"}],\"CompareType\":\"67\",\"Id\":\"3IFT4ME=/97W\",\"Logic\":\"0\",\"FieldName\":\"taxcategory.name\"}]}"
            };
            paramsnum.add(paramLnum);
        }
    }

    /**
     * 删除数据
     */
    private void deleteData() {
        // Removes each preset kind by its zh_CN name and deduct type, matching what the builders
        // wrote. Each call counts its own deletions. The withholding kind is deleted first, but
        // the order does not matter because the kinds do not overlap in name and deduct type.
        int delete = deleteTemplate(ResManager.loadKDString("代扣代缴税收缴款凭证（申报）", "DeductRuleUpgradeDataService_4", "taxc-tcvat", new Object[0]), 1377424673628775424L);
        int deletetxf = deleteTemplate(
                ResManager.loadKDString("本期认证相符且抵扣的通行费发票(申报)", "DeductRuleUpgradeDataService_49", "taxc-tcvat", new Object[0]),
                1377423028203316224L);
        int deletezzs = deleteTemplate(
                ResManager.loadKDString("本期认证相符且抵扣的增值税专用发票(申报)", "DeductRuleUpgradeDataService_40", "taxc-tcvat", new Object[0]),
                1376813763545544704L);
        int deletejdc = deleteTemplate(
                ResManager.loadKDString("本期认证相符且抵扣的机动车发票(申报)", "DeductRuleUpgradeDataService_37", "taxc-tcvat", new Object[0]),
                1377423719802102784L);
        // The passenger-transport count is fixed at zero, in step with addRuleData, which builds
        // no rules of that kind.
        int deletelkys = 0;
        int deletehgjk = deleteTemplate(
                ResManager.loadKDString("海关缴款书(申报)", "DeductRuleUpgradeDataService_13", "taxc-tcvat", new Object[0]),
                1377424194228324352L);
        int deletencpsg = deleteTemplate(
                ResManager.loadKDString("农产品收购发票或者销售发票", "DeductRuleUpgradeDataService_18", "taxc-tcvat", new Object[0]),
                1377424440996005888L);

        // The view is checked because there is nothing to show the result in without one. The
        // deletions above happen either way.
        if (this.getView() != null) {
            // Looks up the code editor control keyed "ksqltext" to display the result. The cast
            // assumes that control is a CodeEdit.
            CodeEdit codeSQLshow = (CodeEdit)this.getView().getControl("ksqltext");
            // The format's numbered placeholders take the seven counts in argument order. For
            // example, deleting two withholding and two toll rules with nothing else shows 2, 2
            // and then zeros.
            codeSQLshow.setText(String.format(ResManager.loadKDString("规则预制配置数据的个数为%1$s,txf=%2$s,zzs=%3$s,jdc=%4$s,lkys=%5$s,hgjk=%6$s,ncpsg=%7$s", "DeductRuleUpgradeDataService_54", "taxc-tcvat", new Object[0]), delete, deletetxf, deletezzs, deletejdc, deletelkys, deletehgjk, deletencpsg));
        }
    }

    /**
     * Deletes the enabled system rules whose name and deduct type match, along with the other
     * fixed attributes the builders set. It returns how many were deleted, or 0 when nothing
     * matches.
     */
    private int deleteTemplate(String name, long deducttype) {
        // The filter uses the ORM field names of tcvat_rule_deduct, not table columns. "name" is
        // the localized name field, which the rules' name rows supply. The char '1' and '0'
        // literals are compared against the flag fields as the builders store them.
        QFilter filter = new QFilter("name", "=", name)
                .and(new QFilter("enable", "=", '1'))
                .and(new QFilter("deducttype", "=", deducttype))
                .and(new QFilter("jzjt", "=", '0'))
                .and(new QFilter("taxpayertype", "=", "ybnsr"))
                .and(new QFilter("rulepurpose", "=", ",nssb,"))
                .and(new QFilter("issystem", "=", '1'));
        // Selects only ids first, so the delete can be limited to exactly these records and the
        // matched set can be logged.
        DynamicObjectCollection query = QueryServiceHelper.query("tcvat_rule_deduct", "id", new QFilter[]{filter});
        // Collecting into a set removes duplicate ids, which a multi-language name match could
        // otherwise return more than once.
        Set<Long> ids = query.stream().map(one -> one.getLong("id")).collect(Collectors.toSet());
        int delete=0;
        // With no matches, no delete call is made and the method returns 0.
        if(CollectionUtils.isNotEmpty(ids)){
            LOGGER.info("即将移除的规则预制配置数据为{}",ids);
            // Deletes by id through the ORM delete service rather than raw SQL. The returned count
            // is what gets logged and reported.
            delete = DeleteServiceHelper.delete("tcvat_rule_deduct", new QFilter[]{new QFilter("id", "in", ids)});
            LOGGER.info("移除的规则预制配置数据的个数为{},成功移除的个数为{}",ids.size(),delete);
        }
        // The count returned here feeds the summary that deleteData shows in the form.
        return delete;

    }

    /**
     * Hands the upgrade framework this plugin as its IUpgradeService, so the upgrade hook above
     * runs on this instance.
     */
    protected IUpgradeService getService() {
        return this;
    }

    /**
     * Gives the parent class this class's logger, so messages from shared upgrade code appear
     * under this class.
     */
    protected Log getLogger() {
        return LOGGER;
    }
}

/*
 * Fills this form with stored apportionment data for one organisation and tax period, and on save
 * checks the edited tree rows and writes them back to their stored records. On creation, custom
 * parameters build a single filter that three queries share: a ratio header, a flat entry of
 * sub-organisations and a tree entry of second- and third-level rows. Each tree row keeps its
 * stored record id in "dataid", and the save handler reloads records by that id. The tree also
 * gets "id" and "pid" values that the save handler later uses to group rows. The flat entry's
 * "normaltaxamount" per sub-organisation is the target that each tree row's four tax amounts must
 * add up to.
 */
package kd.taxc.tcvat.formplugin.account.hzsb.ybqy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbhzYZTaxApportionFormPlugin extends AbstractFormPlugin {

    private static final String TCVAT_ZLB_YZ_APPORTION = "tcvat_zlb_yz_apportion";
    private static final String TCVAT_ZLB_YZ_SHARE_RATIO = "tcvat_zlb_yz_share_ratio";

    /**
     * Runs when the form's data is created and copies stored records into the header and the two
     * entries; any query that finds nothing leaves its part of the form untouched.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // "orgid" must be present as a numeric string; a missing value reaches Long.parseLong as
        // null and throws NumberFormatException.
        long orgId = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        // Exact match on organisation, start date and end date; the same filter is reused by all
        // three queries below.
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("startdate", "=", skssqq)).and(new QFilter("enddate", "=", skssqz));
        // queryOne yields null when no ratio record matches, in which case ynse, ysxse and fpbl
        // keep their defaults.
        DynamicObject fpblObject = QueryServiceHelper.queryOne(TCVAT_ZLB_YZ_SHARE_RATIO, "ynse,ysxse,fpbl", new QFilter[]{filter});
        if (null != fpblObject) {
            getModel().beginInit();
            getModel().setValue("ynse", fpblObject.getBigDecimal("ynse"));
            getModel().setValue("ysxse", fpblObject.getBigDecimal("ysxse"));
            getModel().setValue("fpbl", fpblObject.getBigDecimal("fpbl"));
            getModel().endInit();
        }

        // Sorting by levelname then suborg fixes the row order shown in the flat entry.
        DynamicObjectCollection list = QueryServiceHelper.query(TCVAT_ZLB_YZ_APPORTION, "suborg,levelname,declaretype,normaltaxsale,normaltaxamount,simpletaxamount,totaltaxamount", new QFilter[]{filter}, "levelname,suborg");
        if (!list.isEmpty()) {
            getModel().beginInit();
            // Existing rows are cleared first, so that after creating exactly list.size() rows,
            // row index i holds record i.
            getModel().deleteEntryData("entryentity");
            getModel().batchCreateNewEntryRow("entryentity", list.size());
            for (int i = 0; i < list.size(); ++i) {
                DynamicObject dyo = list.get(i);
                getModel().setValue("suborg", dyo.getLong("suborg"), i);
                getModel().setValue("levelname", dyo.getString("levelname"), i);
                getModel().setValue("declaretype", dyo.getString("declaretype"), i);
                getModel().setValue("normaltaxsale", dyo.getBigDecimal("normaltaxsale"), i);
                getModel().setValue("normaltaxamount", dyo.getBigDecimal("normaltaxamount"), i);
                getModel().setValue("simpletaxamount", dyo.getBigDecimal("simpletaxamount"), i);
                getModel().setValue("totaltaxamount", dyo.getBigDecimal("totaltaxamount"), i);
            }
            getModel().endInit();
            getView().updateView("entryentity");
        }

        // Sorted by parentid and levelname; rows are then written by index, so row i always
        // mirrors record i.
        DynamicObjectCollection list1 = QueryServiceHelper.query("tcvat_zlb_yz_ejjgseft", "id,org,parentid,levelname,xssr,fpbl,fpse,jzjtfpbl,jzjtfpse,jzjtxssr,ysfwxssr,ysfwfpbl,ysfwfpse,ysfwjzjtxssr,ysfwjzjtfpbl,ysfwjzjtfpse,masterid,suborg,startdate,enddate", new QFilter[]{filter}, "parentid,levelname");
        if (!list1.isEmpty()) {
            getModel().beginInit();
            getModel().deleteEntryData("treeentryentity");
            getModel().batchCreateNewEntryRow("treeentryentity", list1.size());
            // The entry collection is read after the rows exist, so that "id" and "pid" can be set
            // on each row object directly through its property, which setValue is not used for
            // here.
            DynamicObjectCollection treeentryentity = getModel().getEntryEntity("treeentryentity");
            DynamicObjectType dot = treeentryentity.getDynamicObjectType();
            for (int i = 0; i < list1.size(); ++i) {
                DynamicObject dyo = list1.get(i);
                DynamicObject entry = treeentryentity.get(i);
                getModel().setValue("suborg1", dyo.getLong("suborg"), i);
                String levelname = dyo.getString("levelname");
                getModel().setValue("levelname1", levelname, i);
                getModel().setValue("xssr", dyo.getBigDecimal("xssr"), i);
                getModel().setValue("fpbl1", dyo.getBigDecimal("fpbl"), i);
                getModel().setValue("fpse", dyo.getBigDecimal("fpse"), i);
                getModel().setValue("jzjtxssr", dyo.getBigDecimal("jzjtxssr"), i);
                getModel().setValue("jzjtfpbl", dyo.getBigDecimal("jzjtfpbl"), i);
                getModel().setValue("jzjtfpse", dyo.getBigDecimal("jzjtfpse"), i);
                getModel().setValue("ysfwxssr", dyo.getBigDecimal("ysfwxssr"), i);
                getModel().setValue("ysfwfpbl", dyo.getBigDecimal("ysfwfpbl"), i);
                getModel().setValue("ysfwfpse", dyo.getBigDecimal("ysfwfpse"), i);
                getModel().setValue("ysfwjzjtxssr", dyo.getBigDecimal("ysfwjzjtxssr"), i);
                getModel().setValue("ysfwjzjtfpbl", dyo.getBigDecimal("ysfwjzjtfpbl"), i);
                getModel().setValue("ysfwjzjtfpse", dyo.getBigDecimal("ysfwjzjtfpse"), i);
                getModel().setValue("parentid", dyo.get("parentid"), i);
                // Each row's tree id is its sub-organisation, not its record id; a level "3" row
                // gets pid = parentid and so nests under the row whose suborg equals that parent.
                // For example, a level-2 row for org 100 and a level-3 row with parentid 100 form
                // one branch.
                dot.getProperty("id").setValueFast(entry, dyo.get("suborg"));
                if ("3".equals(levelname)) {
                    dot.getProperty("pid").setValueFast(entry, dyo.get("parentid"));
                }
                // Links the screen row to its stored record; the save handler loads records by
                // this value.
                getModel().setValue("dataid", dyo.get("id"), i);

                // The edit flag is read only when both a parent and a grandparent view exist;
                // otherwise field enablement is left as the form defines it.
                if (getView().getParentView() != null && getView().getParentView().getParentView() != null) {
                    String edit = getView().getParentView().getParentView().getPageCache().get("edit");
                    // Only the exact string "true" enables the row's four ratio fields and four
                    // tax-amount fields; null or any other value disables them.
                    getView().setEnable("true".equals(edit) ? Boolean.TRUE : Boolean.FALSE, i, "fpbl1", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl");
                    getView().setEnable("true".equals(edit) ? Boolean.TRUE : Boolean.FALSE, i, "fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse");
                }
            }
            getModel().endInit();
            getView().updateView("treeentryentity");
        }
    }

    /**
     * After a "save" operation, copies the tree rows' edited ratios and amounts onto their stored
     * records, checks them per second-level group, and saves only if every check passes.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            DynamicObjectCollection treeentryentity = getModel().getEntryEntity("treeentryentity");
            Object[] dataids = treeentryentity.stream().map(o -> o.get("dataid")).toArray();
            DynamicObject[] dbDatas = BusinessDataServiceHelper.load(dataids, MetadataServiceHelper.getDataEntityType("tcvat_zlb_yz_ejjgseft"));
            // Loaded records are keyed by id as a string so they can be looked up by each row's
            // "dataid".
            Map<String, DynamicObject> dbDataMap = Stream.of(dbDatas).collect(Collectors.toMap(o -> o.getString("id"), o -> o));

            Map<String, List<DynamicObject>> groupMap = new HashMap<>();
            for (DynamicObject dyo : treeentryentity) {
                String dataid = dyo.getString("dataid");
                DynamicObject obj = dbDataMap.get(dataid);
                // A row whose dataid matched no loaded record is left out of both the checks and
                // the save.
                if (obj == null) {
                    continue;
                }
                obj.set("id", dataid);
                obj.set("fpbl", dyo.get("fpbl1"));
                obj.set("fpse", dyo.get("fpse"));
                obj.set("jzjtfpbl", dyo.get("jzjtfpbl"));
                obj.set("jzjtfpse", dyo.get("jzjtfpse"));

                obj.set("ysfwfpbl", dyo.get("ysfwfpbl"));
                obj.set("ysfwfpse", dyo.get("ysfwfpse"));
                obj.set("ysfwjzjtfpbl", dyo.get("ysfwjzjtfpbl"));
                obj.set("ysfwjzjtfpse", dyo.get("ysfwjzjtfpse"));

                //需要按照二级机构分组
                String levelname1 = dyo.getString("levelname1");
                // A level "2" row groups under its own id (its suborg), and any other row under
                // its pid. So a second-level organisation and its third-level children share one
                // group, keyed by the second-level suborg.
                String groupId;
                if ("2".equals(levelname1)) {
                    groupId = dyo.getString("id");
                } else {
                    groupId = dyo.getString("pid");
                }
                List<DynamicObject> collect = groupMap.computeIfAbsent(groupId, s -> new ArrayList<>(treeentryentity.size()));
                collect.add(obj);
            }
            DynamicObjectCollection list = getModel().getEntryEntity("entryentity");
            // Maps each flat-entry sub-organisation to its normaltaxamount; two rows with the same
            // suborg would make Collectors.toMap throw IllegalStateException.
            Map<String, BigDecimal> map = list.stream().collect(Collectors.toMap(dyo -> dyo.getString("suborg.id"), dyo -> dyo.getBigDecimal("normaltaxamount")));

            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                String orgId = entry.getKey();
                List<DynamicObject> values = entry.getValue();
                BigDecimal one = BigDecimal.ONE;
                BigDecimal fpblHj = BigDecimal.ZERO;
                BigDecimal jzjtfpblHj = BigDecimal.ZERO;
                BigDecimal ysfwfpblHj = BigDecimal.ZERO;
                BigDecimal ysfwjzjtfpblHj = BigDecimal.ZERO;
                for (DynamicObject value : values) {
                    fpblHj = fpblHj.add(value.getBigDecimal("fpbl"));
                    jzjtfpblHj = jzjtfpblHj.add(value.getBigDecimal("jzjtfpbl"));
                    ysfwfpblHj = ysfwfpblHj.add(value.getBigDecimal("ysfwfpbl"));
                    ysfwjzjtfpblHj = ysfwjzjtfpblHj.add(value.getBigDecimal("ysfwjzjtfpbl"));

                    //一般货物及劳务(包括即征即退)和应税服务(包括即征即退)的税额,加总后 = 分公司一般计税分配税额, 如果不相等报错
                    BigDecimal seHj = value.getBigDecimal("fpse").add(value.getBigDecimal("jzjtfpse")).add(value.getBigDecimal("ysfwfpse")).add(value.getBigDecimal("ysfwjzjtfpse"));
                    String subOrg = value.getString("suborg.id");
                    // compareTo ignores scale, so 100.0 equals 100.00. A suborg absent from the
                    // flat entry must sum to zero. For example, 30 + 0 + 70 + 0 = 100 passes only
                    // if normaltaxamount is 100. The first mismatch throws before anything is
                    // saved.
                    if (seHj.compareTo(map.getOrDefault(subOrg, BigDecimal.ZERO)) != 0) {
                        String orgName = OrgUtils.getOrgNameById(subOrg);
                        throw new KDBizException(String.format(ResManager.loadKDString("%s的一般货物及劳务（包括即征即退）和应税服务（包括即征即退）的税额加总后不等于一般计税分配税额，请重新编辑。",
                                "YbhzYZTaxApportionFormPlugin_2", "taxc-tcvat"), orgName));
                    }
                }
                //对于相同的二级机构，需要汇总计算 二级机构,或者三级机构 各字段分配比例
                if ((BigDecimal.ZERO.compareTo(fpblHj) == 0 || one.compareTo(fpblHj) == 0)
                        && (BigDecimal.ZERO.compareTo(jzjtfpblHj) == 0 || one.compareTo(jzjtfpblHj) == 0)
                        && (BigDecimal.ZERO.compareTo(ysfwfpblHj) == 0 || one.compareTo(ysfwfpblHj) == 0)
                        && (BigDecimal.ZERO.compareTo(ysfwjzjtfpblHj) == 0 || one.compareTo(ysfwjzjtfpblHj) == 0)) {
                    // Each of the four ratio sums in the group must be exactly 0 or exactly 1 for
                    // the group to pass. For example, 0.4 + 0.6 = 1 passes, while 0.4 + 0.5 = 0.9
                    // reaches the error below.
                    continue;
                }
                // The group key is the second-level suborg id, so the error names that
                // organisation, and the exception stops the save before any record is written.
                String orgName = OrgUtils.getOrgNameById(orgId);
                throw new KDBizException(String.format(ResManager.loadKDString("%s二级机构及其下属三级机构分配比例汇总后不等于1，请再次确认。",
                        "YbhzYZTaxApportionFormPlugin_3", "taxc-tcvat"), orgName));
            }
            // Reached only after every group has passed both checks, and writes all loaded records
            // in a single call.
            SaveServiceHelper.save(dbDatas);
        }
    }
}

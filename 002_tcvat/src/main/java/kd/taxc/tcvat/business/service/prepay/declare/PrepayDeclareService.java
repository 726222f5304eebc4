/*
 * Helpers for prepayment declaration bills. They send declaration messages for selected bills, set
 * the payment status on the linked prepayment application and its output invoices, look up bills
 * by serial number or by period, and run small checks used by forms. refreshElement maps bills to
 * their tcvat_nsrxx records through sbbid and sends one MQ message per record. updateVatinvoice
 * takes one of two paths. If an application carries the bill's serial number, it updates that
 * application and its invoices in one transaction. Otherwise it updates, one by one, the invoices
 * issued in the bill's period for its org and project. The methods share no state; each call reads
 * and writes through the data services.
 */
package kd.taxc.tcvat.business.service.prepay.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class PrepayDeclareService {
    public static void refreshElement(ListSelectedRowCollection list) {
        // Duplicate selections are dropped so each bill is processed once; this overload always
        // sends the "audit" operation.
        List<Object> pklist = (List) list.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().collect(Collectors.toList());
        refreshElement(pklist, "audit");
    }

    public static void refreshElement(List<Object> pklist, String operate) {
        DynamicObject[] prepayList = BusinessDataServiceHelper.load("tcvat_prepay_declare_bill", "sbbid", new QFilter[]{new QFilter("id", "in", pklist.toArray())});
        // sbbid links each bill to its tcvat_nsrxx record, and only those records get messages.
        List<Long> sbbidList = (List) Arrays.stream(prepayList).map(p -> p.getLong("sbbid")).collect(Collectors.toList());
        DynamicObject[] loadResult = BusinessDataServiceHelper.load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING, new QFilter[]{new QFilter("id", "in", sbbidList)});

        for (DynamicObject entity : loadResult) {
            // The operate value is passed through unchanged as the message operation.
            DeclareMQSender.sendMQ(entity, null, DeclareMQType.DECLARE.name(), operate, "tcvat_prepay_declare_bill");
        }
    }

    /**
     * isApply chooses between two sets of status values. True gives application status "4" and
     * invoice status "40"; false gives "2" and "30".
     */
    public static void updateVatinvoice(DynamicObject declare, boolean isApply) {
        String declareserialno = declare.getString("declareserialno");
        DynamicObject prepay = BusinessDataServiceHelper.loadSingle("tcvat_prepay_application", "prepaystatus,salesentry.sadvancepaymentstatus,salesentry.sinvoiceid", new QFilter[]{new QFilter("declarenumber", "=", declareserialno)});
        if (prepay != null) {
            if (isApply) {
                prepay.set("prepaystatus", "4");
            } else {
                prepay.set("prepaystatus", "2");
            }
            DynamicObjectCollection salesentry = prepay.getDynamicObjectCollection("salesentry");
            ArrayList<Long> sinvoiceidlist = new ArrayList<Long>();

            // Each sales entry's status is set and its invoice id collected, so all invoices load
            // in one batch.
            for (DynamicObject dyo : salesentry) {
                if (isApply) {
                    dyo.set("sadvancepaymentstatus", "40");
                } else {
                    dyo.set("sadvancepaymentstatus", "30");
                }
                sinvoiceidlist.add(dyo.getLong("sinvoiceid"));
            }
            DynamicObject[] sim_vatinvoice_output_sigs = BusinessDataServiceHelper.load(sinvoiceidlist.toArray(), MetadataServiceHelper.getDataEntityType("sim_vatinvoice_output_sig"));
            if (sim_vatinvoice_output_sigs != null) {
                for (DynamicObject sinvoice : sim_vatinvoice_output_sigs) {
                    if (isApply) {
                        sinvoice.set("advancepaymentstatus", "40");
                    } else {
                        sinvoice.set("advancepaymentstatus", "30");
                    }
                }
            }

            // TX.required makes the application save and the invoice save share one transaction.
            TXHandle h = TX.required();
            Throwable primaryError = null;

            try {
                try {
                    SaveServiceHelper.update(prepay);
                    SaveServiceHelper.update(sim_vatinvoice_output_sigs);
                } catch (Throwable saveError) {
                    // Marking rollback before rethrowing keeps the application update from
                    // committing without the invoice update.
                    h.markRollback();
                    throw saveError;
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (h != null) {
                    // If closing fails after an earlier error, the close failure is attached as
                    // suppressed, so the original error is the one thrown.
                    if (primaryError != null) {
                        try {
                            h.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        h.close();
                    }
                }

            }
        } else {
            // With no application for this serial number, invoices are found by the bill's period,
            // org and project instead of by id.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill", "prepayproject,skssqq,skssqz,org", new QFilter[]{new QFilter("declareserialno", "=", declareserialno)});
            long prepayproject = dynamicObject.getLong("prepayproject");
            // The bill stores the project's masterid; this lookup turns it into the project info
            // id that invoices reference.
            DynamicObject projectInfo = QueryServiceHelper.queryOne("tcvat_prepay_project_info", "id", new QFilter[]{new QFilter("masterid", "=", prepayproject)});
            long projectid = projectInfo.getLong("id");
            long org = dynamicObject.getLong("org");
            Date skssqq = dynamicObject.getDate("skssqq");
            Date skssqz = dynamicObject.getDate("skssqz");
            // Day bounds make the range cover whole days. For example, the range runs from the
            // first moment of skssqq to the last moment of skssqz.
            QFilter skssqzFilter = new QFilter("issuetime", "<=", DateUtils.getDayLast(skssqz));
            QFilter skssqqFilter = new QFilter("issuetime", ">=", DateUtils.getDayFirst(skssqq));
            QFilter orgFilter = new QFilter("orgid", "=", org);
            QFilter projectidFilter = new QFilter("project", "=", projectid);
            DynamicObject[] dyos = BusinessDataServiceHelper.load("sim_vatinvoice_output_sig", "advancepaymentstatus", new QFilter[]{skssqzFilter, skssqqFilter, orgFilter, projectidFilter});

            for (DynamicObject dyo : dyos) {
                if (isApply) {
                    dyo.set("advancepaymentstatus", "40");
                } else {
                    dyo.set("advancepaymentstatus", "30");
                }
                // Invoices on this path are saved one at a time.
                SaveServiceHelper.update(dyo);
            }
        }

    }

    /**
     * True when any bill has this serial number.
     */
    public static Boolean checkDeclareSerialno(String declareserialno) {
        DynamicObject serialno = BusinessDataServiceHelper.loadSingle("tcvat_prepay_declare_bill", "id,declareserialno", new QFilter[]{new QFilter("declareserialno", "=", declareserialno)});
        if (null != serialno) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null date string leaves its period filter comparing against null. orgId and projectid must
     * parse as longs, or Long.parseLong throws NumberFormatException.
     */
    public static DynamicObject queryNsrxx(String orgId, String startdate, String enddate, String declareSerialno, String projectid) {
        Date start = null;
        Date end = null;
        if (null!=startdate)
            start = DateUtils.stringToDate(startdate);
        if (null!=enddate)
            end = DateUtils.stringToDate(enddate);
        QFilter q1 = new QFilter("accountorg", "=", Long.parseLong(orgId));
        QFilter q2 = new QFilter("skssqq", "=", start);
        QFilter q3 = new QFilter("skssqz", "=", end);
        QFilter q5 = new QFilter("declareserialno", "=", declareSerialno);
        QFilter q6 = new QFilter("prepayproject", "=", Long.parseLong(projectid));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tcvat_prepay_declare_bill",
                "id,billstatus,declarestatus", new QFilter[]{q1, q2, q3, q5, q6});
        return dynamicObject;
    }

    /**
     * An empty key array skips both the load and the save.
     */
    public static void syncBillstatus(Object[] collect, String status) {
        if (collect.length > 0) {
            DynamicObject[] nsrxx = BusinessDataServiceHelper.load(collect, EntityMetadataCache.getDataEntityType("tcvat_nsrxx"));
            Arrays.stream(nsrxx).forEach(e -> {
                e.set("billstatus", status);
            });
            SaveServiceHelper.save(nsrxx);
        }
    }

    public static String createCodeNumber() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_prepay_declare_bill");
        return DeclareServiceHelper.generateSBBNo("tcvat_prepay_declare_bill", dynamicObject, null);
    }

    /**
     * Account rows are deleted only when no bill uses the serial number, so the rows of a saved
     * declaration are kept.
     */
    public static void deletePrepayDeclareAccount(String declareserialno) {
        boolean isExist = QueryServiceHelper.exists("tcvat_prepay_declare_bill",
                new QFilter[]{new QFilter("declareserialno", "=", declareserialno)});
        if (!isExist) {
            DeleteServiceHelper.delete("tcvat_project_account",
                    new QFilter[]{new QFilter("declareserialno", "=", declareserialno)});
        }

    }

    /**
     * True if any loaded bill has no entry rows. Ids with no bill do not count, so an empty id
     * array gives false.
     */
    public static boolean hasEmptyCollection(Object[] primaryKeyValues) {
        DynamicObject[] query = BusinessDataServiceHelper.load("tcvat_prepay_declare_bill", "entryentity", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
        return Arrays.stream(query).anyMatch(e -> e.getDynamicObjectCollection("entryentity").size() == 0);
    }

    /**
     * Same pass and fail rule as CheckParemsService.checkCard. On failure, though, it shows an
     * error notification naming the taxpayer and the tax type. When it passes, it writes the
     * deadline and taxpayer type into the page cache instead of a DTO.
     */
    public static Boolean checkCard(String orgID, IFormView view, IPageCache pageCache) {
        TaxAppEnum taxEnum = TaxAppEnum.getEnumInstanceByAppid("tcvat");
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgID)));
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            if (EmptyCheckUtils.isNotEmpty(((DynamicObject) ((List) result.getData()).get(0)).getDynamicObjectCollection("categoryentryentity"))) {
                DynamicObject object = (DynamicObject) ((DynamicObject) ((List) result.getData()).get(0)).getDynamicObjectCollection("categoryentryentity").get(0);
                if (Objects.equals("0", object.getString("enable"))) {
                    view.showErrorNotification(String.format(ResManager.loadKDString("“%1$s”组织“%2$s”税种尚未启用，如需操作,请前往税务云-基础资料-税务信息进行启用。","PrepayDeclarationPlugin_3", "taxc-tcvat"), ((DynamicObject) ((List)
                            result.getData()).get(0)).getString("taxorg.taxpayer"), taxEnum.getName()));
                    return Boolean.FALSE;
                }
                // The cache is written only when a first category entry exists and is not
                // disabled.
                pageCache.put("deadline", object.getString("deadline"));
                pageCache.put("taxpayertype", object.getString("taxpayertype"));
            }
        }

        return Boolean.TRUE;
    }
}

/*
 * Creates missing land-price deduction records in bulk for one tax period, and runs as a scheduled
 * task. It reads comma-separated org and project ids and the period bounds from params, then loads
 * the stages of those projects. Stages that already have a record for exactly that period are
 * skipped. For each remaining stage, LandPriceDeductOutputService.createOne builds a record, and
 * all records are saved in a single save operation. Progress is reported per stage, and the
 * outcome is written back into params and sent through feedbackCustomdata.
 */
package kd.taxc.tcvat.business.service.outputtax.fdckf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * projectids, orgids
 */
public class LandPriceDeductBatchCalcTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(LandPriceDeductBatchCalcTask.class);

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        // This text is shown with every in-progress update. The msg below is used for the final
        // update and as the default result message.
        String desc =ResManager.loadKDString("批量生成任务运行中，请稍后。","LandPriceDeductBatchCalcTask_0","taxc-tcvat",new Object[0]);

        // Sends 1% before any query runs, so the caller sees the task has started.
        feedbackProgress(1,desc,null);

        String msg = ResManager.loadKDString("批量生成任务运行结束。","LandPriceDeductBatchCalcTask_1","taxc-tcvat",new Object[0]);
        try {
            // A missing id list defaults to an empty string, and its single empty segment is
            // dropped by the filter below, giving an empty list. The period strings have no
            // default and are parsed by DateUtils.stringToDate2.
            String orgids = (String) params.getOrDefault("orgids", "");
            String projectids = (String) params.getOrDefault("projectids", "");
            String skssqq = (String) params.get("skssqq");
            String skssqz = (String) params.get("skssqz");

            Date qq = DateUtils.stringToDate2(skssqq);
            Date qz = DateUtils.stringToDate2(skssqz);

            // Empty segments, as in "1,,2" or a trailing comma, are skipped. A non-numeric segment
            // throws NumberFormatException, which the catch block turns into a failed run.
            List<Long> orgs = Arrays.stream(orgids.split(",")).filter(a->a!=null && a.length()>0).map(a -> Long.parseLong(a))
                    .collect(Collectors.toList());
            List<Long> projects = Arrays.stream(projectids.split(",")).filter(a->a!=null && a.length()>0).map(a -> Long.parseLong(a))
                    .collect(Collectors.toList());

            DynamicObjectCollection stageCollection = EstateSalesConfirmLedgerService
                    .queryStageByProjectIds(projects);

            // Grouping by taxproject lets the loop walk stages project by project, in the order of
            // the projects list.
            Map<Long, List<DynamicObject>> projectToStage = stageCollection.stream()
                    .collect(Collectors.groupingBy(a -> a.getLong("taxproject")));

            List<Long> stages = stageCollection.stream()
                    .map(a -> a.getLong("id"))
                    .collect(Collectors.toList());

            DynamicObjectCollection extisData = LandPriceDeductOutputService
                    .queryAllStage(stages, qq, qz);

            // These stages already have a record whose skssqq and skssqz equal qq and qz. Skipping
            // them keeps a rerun for the same period from creating duplicates.
            Set<Long> existStage = extisData.stream()
                    .map(a -> a.getLong("stage"))
                    .collect(Collectors.toSet());

            Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache(orgs.toArray(), "bos_org");
            Map<Object, DynamicObject> projectObjMap = BusinessDataServiceHelper.loadFromCache(projects.toArray(), "bastax_taxproject");
            Map<Object, DynamicObject> stagesObjMap = BusinessDataServiceHelper.loadFromCache(stages.toArray(), "bastax_stage");
            int i=0;
            // Adding 1 keeps in-loop progress below 100. With 3 stages, total is 4 and the updates
            // are 25, 50 and 75; 100 is sent only after the save.
            int total = stageCollection.size()+1;
            ArrayList<DynamicObject> arrayList = new ArrayList<>();
            for (Long project : projects) {
                if(projectToStage.containsKey(project)){
                    List<DynamicObject> stageObjList = projectToStage.get(project);
                    for (DynamicObject stageObj : stageObjList) {
                        long id = stageObj.getLong("id");
                        // Skipped stages still advance i below, so progress counts every stage.
                        if(!existStage.contains(id)){
                            long taxorg = stageObj.getLong("taxorg");
                            DynamicObject one = LandPriceDeductOutputService.createOne(orgObjMap.get(taxorg),
                                    projectObjMap.get(project), stagesObjMap.get(id), qq, qz);
                            // createOne returns null when the stage has no development land info
                            // record. Such stages are dropped without appearing in the detail
                            // message.
                            if(one!=null){
                                arrayList.add(one);
                            }
                        }
                        i++;
                        feedbackProgress(i*100/total,desc,null);
                    }

                }
            }
            OperationResult save;
            // With nothing to save, a successful empty result is built so that buildResultMessage
            // still has a result to read.
            if(arrayList.size()==0){
                save = new OperationResult();
                save.setMessage(msg);
                save.setSuccess(true);
            }else{
                // All new records go through one save operation. Each record's outcome is later
                // read from the result's success PK list.
                save = OperationServiceHelper.executeOperate("save", LandPriceDeductOutputService.FDC_DJDJXX_TZ, arrayList.toArray(new DynamicObject[]{}), OperateOption.create());
                if(StringUtil.isEmpty(save.getMessage())){
                    save.setMessage(msg);
                }
            }
            // success is "true" even if some records failed to save. Per-record outcomes appear
            // only in totalmsg, detailmsg and successNOs.
            params.put("success","true");
            params.put("message",msg);
            Map<String, Object> buildResultMessage = buildResultMessage(save, arrayList);
            params.putAll(buildResultMessage);
        }catch (Exception t){
            params.put("success","false");
            params.put("message",ResManager.loadKDString("批量生成任务运行失败。","LandPriceDeductBatchCalcTask_2","taxc-tcvat",new Object[0]));
            logger.error(t);
        }

        // Both the normal and the exception path reach these calls, so the caller always gets a
        // 100% update and the params map.
        feedbackProgress(100,msg,null);
        feedbackCustomdata(params);
    }

    /**
     * Builds three entries from the save result: totalmsg with the counts, detailmsg with one line
     * per record, and successNOs.
     */
    private Map<String, Object> buildResultMessage(OperationResult opresult, ArrayList<DynamicObject> saveObjs) {
        Map<String, Object> msgMap = new HashMap<>(4);
        int billCount = opresult.getBillCount();
        List<Object> successPkIds = opresult.getSuccessPkIds();
        // Failures are derived rather than counted: 5 bills with 3 successful PKs gives failcount
        // 2.
        int failcount = billCount - successPkIds.size();
        StringBuilder stringBuilder = new StringBuilder();
        List<String> billnosb =new ArrayList<>();
        for (DynamicObject saveObj : saveObjs) {
            long id = saveObj.getLong("id");
            // project.name and stage.name are read through the references that createOne set on
            // the record.
            String projectname = saveObj.getString("project.name");
            String stagename = saveObj.getString("stage.name");

            stringBuilder.append(ResManager.loadKDString("税务项目","LandPriceDeductBatchCalcTask_3","taxc-tcvat",new Object[0])).append(projectname).append(ResManager.loadKDString("工程项目分期","LandPriceDeductBatchCalcTask_4","taxc-tcvat",new Object[0]))
                    .append(stagename).append(ResManager.loadKDString("数据生成","LandPriceDeductBatchCalcTask_5","taxc-tcvat",new Object[0]));
            // A record counts as saved only if its id is positive and appears in the success PK
            // list. Otherwise its line ends with the failure text.
            if(id>0 && successPkIds.contains(id)){
                String billno = saveObj.getString("billno");
                billnosb.add(billno==null?"":billno);
                stringBuilder.append(ResManager.loadKDString("成功；","LandPriceDeductBatchCalcTask_6","taxc-tcvat",new Object[0]));
            }else{
                stringBuilder.append(ResManager.loadKDString("失败；","LandPriceDeductBatchCalcTask_7","taxc-tcvat",new Object[0]));
            }
            stringBuilder.append("\n");
        }
        // The format string takes the success count as %1$d and failcount as %2$d.
        msgMap.put("totalmsg",String.format(ResManager.loadKDString("成功%1$d条，失败%2$d条","LandPriceDeductBatchCalcTask_8","taxc-tcvat",new Object[0]),successPkIds.size(),failcount));
        msgMap.put("detailmsg",stringBuilder.toString());
        // Bill numbers of successful records are joined with commas; a null billno contributes an
        // empty string.
        String successNOs = billnosb.stream().collect(Collectors.joining(","));
        msgMap.put("successNOs",successNOs);
        return msgMap;
    }

}

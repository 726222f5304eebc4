/*
 * Queries draft headers for tax-calculation drafts and accrual drafts, and the running scheduler
 * tasks of a draft calculation job. Each method either builds its own filters or takes the
 * caller's, and returns plain query rows.
 */
package kd.taxc.tcvat.business.dao.draft;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * 底稿主表查询：计税底稿（tctb_draft_main）、计提底稿（tcvat_sjjt_draft_query）与底稿计算任务
 */
public class DraftDao {

    private static final String DRAFT_MAIN = "tctb_draft_main";
    private static final String SJJT_DRAFT = "tcvat_sjjt_draft_query";

    public DynamicObject queryOneDraft(List<QFilter> filterList) {
        return QueryServiceHelper.queryOne(DRAFT_MAIN, "id,billno,billstatus,org,templatetype,startdate,enddate,draftpurpose",
                filterList.toArray(new QFilter[0]));
    }

    /**
     * Returns every matching draft sorted by startdate ascending. It selects fewer fields than
     * queryOneDraft, leaving out org and draftpurpose.
     */
    public DynamicObjectCollection querAllDraft(List<QFilter> filterList) {
        return QueryServiceHelper.query(DRAFT_MAIN, "id,billno,billstatus,templatetype,startdate,enddate",
                filterList.toArray(new QFilter[0]), "startdate");
    }

    /**
     * Keeps only accrual drafts whose whole period lies inside the DTO range: skssqq on or after
     * the start and skssqz on or before the end. Results are sorted by skssqq.
     */
    public DynamicObjectCollection querAllSjjtDraft(DraftDto draftDto) {
        QFilter filter = new QFilter("org", "=", draftDto.getOrgId())
                .and(new QFilter("skssqq", ">=", draftDto.getStartDate()))
                .and(new QFilter("skssqz", "<=", draftDto.getEndDate()));
        return QueryServiceHelper.query(SJJT_DRAFT, "id,billno,templatetype,skssqq,skssqz", new QFilter[]{filter}, "skssqq");
    }

    /**
     * 该底稿计算调度作业下正在执行的任务
     */
    public DynamicObjectCollection queryRunninSchTaskByJobId(String jobId) {
        // Status "1" is the only status matched here, so an empty result means the job has no task
        // in that status.
        QFilter filter = new QFilter("job", "=", jobId).and(new QFilter("status", "=", "1"));
        return QueryServiceHelper.query("sch_task", "id,status", new QFilter[]{filter});
    }
}

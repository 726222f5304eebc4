/*
 * Embeds the shared declaration form for the small-scale taxpayer sheet and fills this form's
 * summary fields from it. On data creation it picks a template type from the draft purpose, adds
 * display flags to the custom parameters and opens the declaration form in a panel. It records
 * that page's id and template type in the parent view's page cache. On client callback it reads
 * cached data results from the same parent cache, totals fixed cells into the model and derives
 * the tax burden rate. For editable "sjjt" drafts it writes the summed tax payable back through
 * ZlbService.
 */
package kd.taxc.tcvat.formplugin.zlb;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.zlb.ZlbService;

/**
 * desc: 小规模纳税人
 */
public class TcvatZlbXgmnsrPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        // A missing draft purpose defaults to "nssb", which keeps the plain template; only "sjjt"
        // switches to the sjjt variant.
        String draftpurpose = (String) param.getOrDefault("draftpurpose", "nssb");
        String templateType = "draft_zzsxgmnsr";
        if ("sjjt".equals(draftpurpose)) {
            templateType = "draft_zzsxgmnsr_sjjt";
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        param.put("needwarn", "true");
        param.put("needremark", "false");
        param.put("ParentCache", "true");
        param.put("changedsave", "false");
        param.put("templatetype", templateType);
        formShowParameter.setCustomParams(param);
        formShowParameter.setFormId("bdtaxr_declare_old");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("splitpanelap1");
        // The page id is taken before showForm and cached in the parent so the embedded
        // declaration page can be located later.
        String pageid = formShowParameter.getPageId();
        IPageCache parCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        parCache.put("declarepageid", pageid);
        parCache.put("templatetype", templateType);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // 取缓存
        IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);

        Map<String, String> allDataResult = CacheUtils.getInstance().getDataResult(pageCache);
        // 传入参数： 取数规则 ： 项次1 ： 列 hj 的数据
        BigDecimal bhsxse = ZlbService.calcTotalAmount(allDataResult, "tcvat_zlb_xgmnsr#1#hj");
        this.getModel().setValue("bhsxse", bhsxse);
        BigDecimal msxse = ZlbService.calcTotalAmount(allDataResult, "tcvat_zlb_xgmnsr#2#hj");
        this.getModel().setValue("msxse", msxse);
        BigDecimal ynsehj = ZlbService.calcTotalAmount(allDataResult, "tcvat_zlb_xgmnsr#8#hj");
        this.getModel().setValue("ynsehj", ynsehj);

        // 税负率 = 应纳税额 / 销售额
        BigDecimal xsehj = bhsxse.add(msxse);
        // compareTo ignores scale, so a total of 0 or 0.000 also takes the zero branch and no
        // division by zero happens.
        if (xsehj.compareTo(new BigDecimal("0.00")) != 0) {
            // The quotient is kept to four places, then turned into a percentage with two places;
            // for example tax 3 over sales 100 gives 0.0300, then 3.00, shown as "3.00%".
            BigDecimal sfl = BigDecimalUtil.divideObject(ynsehj, bhsxse.add(msxse), 4).multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP);
            this.getModel().setValue("sfl", sfl.toPlainString() + "%");
        } else {
            this.getModel().setValue("sfl", "0.00%");
        }


        String draftpurpose = (String) getView().getFormShowParameter().getCustomParam("draftpurpose");

        // Only editable drafts whose purpose is "sjjt" push the summed tax back; here a missing
        // draft purpose reads as null and skips this step.
        if(!"true".equals(getView().getFormShowParameter().getCustomParam("readonly")) && "sjjt".equals(draftpurpose)){
            String templatetype = (String) getView().getFormShowParameter().getCustomParam("templatetype");
            BigDecimal jtynsesum = ZlbService.calcXgmSjjtYnseSum(allDataResult);
            String orgid = (String) getView().getFormShowParameter().getCustomParam("orgid");
            String skssqq = (String) getView().getFormShowParameter().getCustomParam("skssqq");
            String skssqz = (String) getView().getFormShowParameter().getCustomParam("skssqz");
            ZlbService.updateJtynse(draftpurpose, templatetype, jtynsesum, orgid, skssqq, skssqz);
        }


    }
}

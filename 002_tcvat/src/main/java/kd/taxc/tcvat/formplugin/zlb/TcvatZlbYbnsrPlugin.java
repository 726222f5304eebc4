/*
 * Embeds the shared declaration form for the general taxpayer sheet and fills this form's summary
 * fields from it. afterCreateNewData adds display flags to the custom parameters, opens the
 * declaration form inside a panel and stores its page id in the parent view's page cache; unlike
 * the small-scale plugin it sets no template type there. clientCallBack later reads the cached
 * data results from that parent cache, sums each listed row over its ybxm and jzjtxm columns into
 * model fields, and derives the tax burden rate. For editable "sjjt" drafts it writes the summed
 * tax payable back through ZlbService.
 */
package kd.taxc.tcvat.formplugin.zlb;

import java.math.BigDecimal;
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
 * desc: 一般纳税人
 */
public class TcvatZlbYbnsrPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        FormShowParameter formShowParameter = new FormShowParameter();
        param.put("needwarn", "true");
        param.put("needremark", "false");
        param.put("ParentCache", "true");
        param.put("changedsave", "false");
        formShowParameter.setCustomParams(param);
        formShowParameter.setFormId("bdtaxr_declare_old");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("splitpanelap1");
        String pageid = formShowParameter.getPageId();
        IPageCache parCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        parCache.put("declarepageid", pageid);
        // The page id is cached before the form is shown so the parent view can locate the
        // embedded declaration page.
        this.getView().showForm(formShowParameter);
    }



    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // 取缓存
        IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        Map<String, String> allDataResult = CacheUtils.getInstance().getDataResult(pageCache);
        // Each total combines two cells of one row, the ybxm and jzjtxm columns; row 5 gives the
        // sales total that later serves as the divisor of the tax burden rate.
        BigDecimal xsehj = ZlbService.calcTotalAmount(allDataResult, "tcvat_zlb_ybnsr#5#ybxm","tcvat_zlb_ybnsr#5#jzjtxm");
        this.getModel().setValue("xsehj", xsehj);
        //销项税额小计
        BigDecimal couxiaoxse = ZlbService.calcTotalAmount(allDataResult, "tcvat_zlb_ybnsr#8#ybxm","tcvat_zlb_ybnsr#8#jzjtxm");
        this.getModel().setValue("xxsehj", couxiaoxse);
        //进项税额小计
        BigDecimal jinxiaoxse = ZlbService.calcTotalAmount(allDataResult, "tcvat_zlb_ybnsr#9#ybxm","tcvat_zlb_ybnsr#9#jzjtxm");
        this.getModel().setValue("jxsehj", jinxiaoxse);
        //进项税额转出
        BigDecimal jxsezc = ZlbService.calcTotalAmount(allDataResult, "tcvat_zlb_ybnsr#10#ybxm","tcvat_zlb_ybnsr#10#jzjtxm");
        this.getModel().setValue("jxsezc", jxsezc);
        //减免税额小计
        BigDecimal jmsejxj= ZlbService.calcTotalAmount(allDataResult, "tcvat_zlb_ybnsr#19#ybxm","tcvat_zlb_ybnsr#19#jzjtxm");
        this.getModel().setValue("jjdjse", jmsejxj);
        //已缴税额小计
        BigDecimal yijiaosej= ZlbService.calcTotalAmount(allDataResult, "tcvat_zlb_ybnsr#24#ybxm","tcvat_zlb_ybnsr#24#jzjtxm");
        this.getModel().setValue("jzse", yijiaosej);

        //应纳/应退税额
        BigDecimal yingnashuie= ZlbService.calcTotalAmount(allDataResult, "tcvat_zlb_ybnsr#29#ybxm","tcvat_zlb_ybnsr#29#jzjtxm");
        this.getModel().setValue("ynse", yingnashuie);


        //税负率
        if(xsehj.intValue()!=0){
            // Tax is multiplied by 100 before dividing to two places, which gives the percentage
            // directly; for example tax 13 over sales 100 gives 1300 / 100 = 13.00, shown as
            // "13.00%".
            BigDecimal sfl = BigDecimalUtil.divideObject(yingnashuie.multiply(new BigDecimal(100)),xsehj, 2);
            this.getModel().setValue("sfl", sfl.toPlainString()+"%");
        }else{
            this.getModel().setValue("sfl", "0.00%");
        }

        // 传入参数： 取数规则 ： 项次5 ： 列 ybxm 的数据
        ZlbService.calcTotalAmount(allDataResult, "tcvat_zlb_ybnsr#5#ybxm");


        String draftpurpose = (String) getView().getFormShowParameter().getCustomParam("draftpurpose");

        // Only when the form is not read-only and the draft purpose is "sjjt" is the summed tax
        // payable computed and written back for the org and tax period taken from the custom
        // parameters.
        if(!"true".equals(getView().getFormShowParameter().getCustomParam("readonly")) && "sjjt".equals(draftpurpose)){
            String templatetype = (String) getView().getFormShowParameter().getCustomParam("templatetype");
            BigDecimal jtynsesum = ZlbService.calcYbnsrSjjtYnseSum(allDataResult);
            String orgid = (String) getView().getFormShowParameter().getCustomParam("orgid");
            String skssqq = (String) getView().getFormShowParameter().getCustomParam("skssqq");
            String skssqz = (String) getView().getFormShowParameter().getCustomParam("skssqz");
            ZlbService.updateJtynse(draftpurpose, templatetype, jtynsesum, orgid, skssqq, skssqz);
        }

    }


}

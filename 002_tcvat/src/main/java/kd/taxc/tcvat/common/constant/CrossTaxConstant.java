/*
 * Collects the string keys used by the cross-region tax report and contract info code: form
 * identifiers, field names, check-status values, operation keys and the module name, plus one
 * shared list of two field keys. The delay, feedback and trash status values hold the same strings
 * as the operation keys of those names, so a bare string cannot tell a status from an operation.
 */
package kd.taxc.tcvat.common.constant;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * As an interface, every field here is implicitly public, static and final, and a class that
 * implements it can use the names without qualifying them.
 */
public interface CrossTaxConstant {

    /**
     * 合同信息
     * */
    String TCVAT_BASE_CONTRACT_INFO = "tcvat_base_contract_info";

    /**
     * 跨区域涉税报告单
     * */
    String TCVAT_CROSS_TAX_REPORT = "tcvat_cross_tax_report";

    /**
     * 项目
     */
    String BASEPROJECT = "baseproject";
    /**
     * 合同编号
     */
    String CONTRACTNO = "contractno";

    /**
     * Only the reference is final. The ArrayList made by Lists.newArrayList stays modifiable and
     * is a single instance shared by every user, so an add or remove here changes it everywhere.
     * It holds BASEPROJECT first, then CONTRACTNO.
     */
    List<String> pops = Lists.newArrayList(BASEPROJECT, CONTRACTNO);
    /**
     * 所属组织
     */
    String ORG = "org";
    /**
     * 组织
     */
    String ORGID = "orgid";

    /**
     * 纳税主体
     */
    String TAXORG = "taxorg";
    /**
     * 项目状态
     */
    String PROJECTSTATUS = "projectstatus";
    /**
     * 在建
     */
    String PROJECTSTATUS_GOING = "going";

    /**
     * 审核状态
     */
    String CHECKSTATUS = "checkstatus";
    /**
     * 未审核
     */
    String CHECKSTATUS_NOCHECK = "nocheck";
    /**
     * 已审核
     */
    String CHECKSTATUS_CHECKED = "checked";
    /**
     * 延期
     */
    String CHECKSTATUS_DELAY = "delay";
    /**
     * 退回
     */
    String CHECKSTATUS_FEEDBACK = "feedback";
    /**
     * 作废
     */
    String CHECKSTATUS_TRASH = "trash";

    String CHECKNO = "checkno";
    /**
     * 本期确认收入
     */
    String CURRENTAMOUNT = "currentamount";
    /**
     * 金额
     */
    String AMOUNT = "amount";
    /**
     * 合同总价
     */
    String TOTALAMOUNT = "totalamount";

    /**
     * 起始日期
     */
    String DATESTART = "datestart";
    /**
     * 结束日期
     */
    String DATEEND = "dateend";
    /**
     * 预计结束日期
     */
    String NEWDATEEND = "newdateend";

    /**
     * 备注
     */
    String REMARK = "remark";
    /**
     * 经办人座机
     */
    String HANDLERLANDLINE = "handlerlandline";
    /**
     * 经办人电话
     */
    String HANDLERPHONE = "handlerphone";
    /**
     * 联系人座机
     */
    String LINKLANDLINE = "linklandline";
    /**
     * 联系人电话
     */
    String LINKPHONE = "linkphone";

    /**
     * 审核
     * */
    String CHECK = "check";

    /**
     * 反审核
     * */
    String CANCEL_CHECK = "cancel_check";

    /**
     * 退回
     * */
    String FEEDBACK = "feedback";
    /**
     * 取消退回
     * */
    String CANCEL_FEEDBACK = "cancel_feedback";
    /**
     * 延期
     * */
    String DELAY = "delay";
    /**
     * 取消延期
     * */
    String CANCEL_DELAY = "cancel_delay";
    /**
     * 作废
     * */
    String TRASH = "trash";
    /**
     * 取消作废
     * */
    String CANCEL_TRASH = "cancel_trash";

    /**
     * 应用标识
     * */
    String TCVAT = "tcvat";

    String ID = "id";

    String MASTERID = "masterid";

    /**
     * 插件所在模块
     */
    String TAXC_TCVAT_FORMPLUGIN = "taxc-tcvat";
    String F7 = "f7";
}

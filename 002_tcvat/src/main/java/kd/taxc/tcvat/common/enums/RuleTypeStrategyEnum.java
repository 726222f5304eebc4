/*
 * Maps each VAT rule category to its rule form id, rule number and numeric group id, and to the
 * extra list columns shown for that category. Each constant overrides getListColumnByRuleType: it
 * builds a map from field key to caption and hands it to the shared getiListColumnsList, which
 * turns every entry into a ListColumn. The three static lookups scan values() in declaration
 * order, matching by group id, rule number or form id, and fall back to DEFAULT when nothing
 * matches. The constants have public setters, so a value changed on one constant is seen by every
 * caller.
 */
package kd.taxc.tcvat.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

/**
 * @Description 规则类型策略枚举类
 **/
public enum  RuleTypeStrategyEnum {
    /**
     * 收入类型
     */
    INCOME("income","tcvat_rule_income","VAT-RULE-INCOME",1870263476069751808L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            // A new map is built on each call through double-brace initialization, which makes an
            // anonymous HashMap subclass. Keys are list field paths and values are captions,
            // resolved by ResManager each time the method runs.
            Map<String,String> columnMap = new HashMap<String,String>(){
                {
                    put("taxation.name",ResManager.loadKDString("征收方式","",""));
                    put("taxrate.name", ResManager.loadKDString("税率/征收率","",""));
                    put("jzjt",ResManager.loadKDString("即征即退业务","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * 转出
     */
    ROLLOUT("rollout","tcvat_rule_rollout","VAT-RULE-TOIT",1870265525532515328L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String,String> columnMap = new HashMap<String,String>(){
                {
                    put("rollouttype.value",ResManager.loadKDString("转出类型","",""));
                    put("jzjt",ResManager.loadKDString("即征即退业务","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * 抵扣
     */
    DEDUCT("deduct","tcvat_rule_deduct","VAT-RULE-INPUT",1870264820906220544L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String,String> columnMap = new HashMap<String,String>(){
                {
                    put("deducttype.name",ResManager.loadKDString("抵扣类型","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * 即征即退进项税额
     */
    JZJTJXSE("jzjtintax","tcvat_rule_jzjt_jxse","VAT-RULE-JZJT",1952160271401603072L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String,String> columnMap = new HashMap<String,String>(){
                {
                    put("jzjtlx",ResManager.loadKDString("即征即退类型","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * 差额表
     */
    DIFF("diff","tcvat_rule_diff","VAT-RULE-DIFF",1870264280101051392L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String,String> columnMap = new HashMap<String,String>(){
                {
                    put("difftype.value",ResManager.loadKDString("差额扣除类型","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * 分次预缴
     */
    PERPRE("perpre","tcvat_rule_perpre","VAT-RULE-PERPRE",1870265821113505792L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String,String> columnMap = new HashMap<String,String>(){
                {
                    put("perpreproduct.value",ResManager.loadKDString("分次预缴项目类型","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * 减免
     */
    DEDUCTION("deduction","tcvat_rule_deduction","VAT-RULE-RELIEFS",1870266078643771392L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String,String> columnMap = new HashMap<String,String>(){
                {
                    put("reductiontype",ResManager.loadKDString("减税项目类型","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * 免抵退
     */
    MDTS("mdts","tcvat_rule_mdts","VAT-RULE-ExportRefund",1870266309020112896L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String,String> columnMap = new HashMap<String,String>(){
                {
                    put("mdtype",ResManager.loadKDString("免抵类型","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * 预缴
     */
    PREPAY("prepay","tcvat_rule_prepay","VAT-RULE-PRE",1889922790833095680L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            // Prepayment rules add no columns, and each call returns a new, empty and mutable
            // list.
            return new ArrayList<IListColumn>(0);
        }
    },

    /**
     * 无法划分转出
     */
    APPORTION("apportion","tcvat_rule_apportion","VAT-Prorate",1890543755803520000L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String,String> columnMap = new HashMap<String,String>(){
                {
                    put("wfhfzclx", ResManager.loadKDString("无法划分转出类型","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },

    /**
     * 未开票收入
     */
    WKPSR("wkpsr","tcvat_rule_wkpsr","VAT-UNINRE",1890632930188217344L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String,String> columnMap = new HashMap<String,String>(){
                {

                    // Uses the same captions as INCOME, but each field path is reached through the
                    // rulename field.
                    put("rulename.taxation.name",ResManager.loadKDString("征收方式","",""));
                    put("rulename.taxrate.name", ResManager.loadKDString("税率/征收率","",""));
                    put("rulename.jzjt",ResManager.loadKDString("即征即退业务","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },

    PRODUCT("product","tcvat_ncp_product_rule","VAT-RULE-FP",1891260790015877120L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String,String> columnMap = new HashMap<String,String>(){
                {

                    put("cpmc",ResManager.loadKDString("产品名称","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },

    NCP("ncp","tcvat_ncp_rule","VAT-RULE-AP",1891260951278477312L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String,String> columnMap = new HashMap<String,String>(){
                {

                    put("ylfl",ResManager.loadKDString("用途","",""));
                    put("hyncp", ResManager.loadKDString("耗用农产品名称","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },

    /**
     * 留抵退税
     * */
    LDTS("ldts","tcvat_rule_refund","VAT-RULE-LDTS",1891379881984783360L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String,String> columnMap = new HashMap<String,String>(){
                {

                    put("refundtype", ResManager.loadKDString("退税企业类型","",""));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * 收入项目
     * */
    refund("refund","tcvat_rule_incomeproject","VAT-RULE-refund",1891408507782290432L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
                return new ArrayList<IListColumn>(0);
        }
    },
    /**
     * 即征即退销项
     * */
    JZJTXX("JZJTXX","tcvat_rule_outputproject","VAT-RULE-JZJTX",1891408824250915840L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<IListColumn>(0);
        }
    },


    /**
     * Fallback returned by every static lookup below, and it adds no columns. It is declared last,
     * so the scans reach it only after all other constants have failed to match.
     */
    DEFAULT("default","","",0L){
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<IListColumn>(0);
        }
    };

    /**
     * Key of the rule category, such as income or rollout.
     */
    private String ruleType;

    /**
     * Form id returned by getFormIdByBillNumber and matched by getGroupIdByFormId.
     */
    private String formId;

    /**
     * Rule number matched by getFormIdByBillNumber.
     */
    private String ruleNumber;

    /**
     * Boxed Long: getStrategyByGroupId calls toString() on it for every constant, so it must not
     * be set to null.
     */
    private Long groupId;

    /**
     * Turns every map entry into one ListColumn. The key becomes the list field key, the value
     * becomes the caption wrapped in a LocaleString, and blank-field ordering and filtering is
     * switched on. Returns a new list, which is empty for an empty map; a null map throws
     * NullPointerException.
     */
    public static List<IListColumn> getiListColumnsList(Map<String, String> columnMap) {
        // The capacity of 5 is only a sizing hint, and the list grows for larger maps.
        List<IListColumn> list = new ArrayList<IListColumn>(5);
        // HashMap iteration order decides the column order, so it can differ from the order in
        // which the entries were put.
        for (Map.Entry<String, String> entry : columnMap.entrySet()) {
            ListColumn taxationColumn = new ListColumn();
            taxationColumn.setListFieldKey(entry.getKey());
            taxationColumn.setBlankFieldCanOrderAndFilter(true);
            taxationColumn.setCaption(new LocaleString(entry.getValue()));
            list.add(taxationColumn);
        }
        return list;
    }

    public String getRuleType() {
        return ruleType;
    }

    /**
     * Setters write to the single shared constant instance, so a change affects every later lookup
     * and caller.
     */
    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    RuleTypeStrategyEnum(String ruleType, String formId, String ruleNumber, Long groupId) {
        this.ruleType = ruleType;
        this.formId = formId;
        this.ruleNumber = ruleNumber;
        this.groupId = groupId;
    }

    /**
     * Compares the text form of each groupId with the argument. For example, "1870263476069751808"
     * gives INCOME. A null or unknown id gives DEFAULT, and "0" matches DEFAULT itself.
     */
    public static RuleTypeStrategyEnum getStrategyByGroupId(String groupId) {
        for (RuleTypeStrategyEnum value : RuleTypeStrategyEnum.values()) {
            if (value.groupId.toString().equals(groupId)){
                return value;
            }
        }
        return DEFAULT;
    }

    /**
     * Matches the argument against ruleNumber, not against a form id. For example,
     * "VAT-RULE-INCOME" returns tcvat_rule_income, and a null or unknown number returns DEFAULT's
     * form id.
     */
    public static String getFormIdByBillNumber(String ruleNumber) {
        for (RuleTypeStrategyEnum value : RuleTypeStrategyEnum.values()) {
            if (value.ruleNumber.equals(ruleNumber)){
                return value.formId;
            }
        }
        return DEFAULT.formId;
    }

    /**
     * Matches by formId. For example, tcvat_rule_deduct returns 1870264820906220544L, and a null
     * or unknown form id returns DEFAULT's group id, 0.
     */
    public static Long getGroupIdByFormId(String formId) {
        for (RuleTypeStrategyEnum value : RuleTypeStrategyEnum.values()) {
            if (value.formId.equals(formId)){
                return value.groupId;
            }
        }
        return DEFAULT.groupId;
    }

    /**
     * Implemented by every constant; constants that have no extra columns return a new empty list.
     */
    public abstract List<IListColumn> getListColumnByRuleType();
}

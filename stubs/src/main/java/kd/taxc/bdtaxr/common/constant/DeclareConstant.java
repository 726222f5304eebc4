// Stand-in for the tax base module's declaration constants: main-table field list and status captions.
package kd.taxc.bdtaxr.common.constant;

public class DeclareConstant {

    public static final String ENTITY_MAIN_ALL_FIELD_STRING = "id,billno,org,type,templatetype,skssqq,skssqz,"
            + "declarestatus,paystatus,billstatus,datatype,declareserialno,bqybtse,zerodeclare,sbbid,createtime,modifytime";

    public static String getDeclaredDatdCn() {
        return "（已申报）";
    }

    public static String getDeclaredEditingCn() {
        return "（更正申报）";
    }

    public static String getTaxDeclareCn() {
        return "（申报）";
    }
}

// Stand-in for the tax base module's tax method constants: the Chinese method names and their method numbers.
package kd.taxc.bdtaxr.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxRateConstant {

    public static String getExcludeTaxCN() {
        return "免税";
    }

    public static String getExportMsTaxCN() {
        return "出口免税";
    }

    public static String getExportTsTaxCN() {
        return "免抵退税";
    }

    public static String getNullDataString() {
        return "--";
    }

    public static Map<String, String> getTaxmethodMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("一般计税", "YBJS");
        map.put("简易征收5%", "JYZS_5");
        map.put("简易征收3%", "JYZS_3");
        map.put(getExcludeTaxCN(), "MS");
        map.put(getExportMsTaxCN(), "Export_01");
        map.put(getExportTsTaxCN(), "Export_02");
        return map;
    }
}

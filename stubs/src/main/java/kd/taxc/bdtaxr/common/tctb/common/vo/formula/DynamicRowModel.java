// Stand-in for the tax base module's dynamic-row data of a declaration: row key and its rows of cell values.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.List;
import java.util.Map;

public class DynamicRowModel implements java.io.Serializable {

    private Long templateId;
    private String dynRowNo;
    private List<Map<String, String>> rowList;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }

    public void setRowList(List<Map<String, String>> rowList) {
        this.rowList = rowList;
    }
}

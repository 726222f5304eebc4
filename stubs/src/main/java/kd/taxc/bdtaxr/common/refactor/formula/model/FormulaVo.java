// Stand-in for the tax base module's formula definition of one cell: key (table#row#field), formula text and types.
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.io.Serializable;

public class FormulaVo implements Serializable {

    private String formulaKey;
    private String formula;
    private String formulaType;
    private String datatype;
    private String title;
    private String content;

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaType() {
        return formulaType;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

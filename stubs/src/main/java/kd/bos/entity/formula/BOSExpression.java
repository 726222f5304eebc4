// Stand-in for the platform's BOS expression: an expression text and the variables (field keys) it reads.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {

    private final String expr;
    private final Set<String> vars;

    public BOSExpression(String expr) {
        this.expr = expr;
        this.vars = expr == null ? new LinkedHashSet<>() : FormulaEngine.extractVariables(expr);
    }

    public String getExpr() {
        return expr;
    }

    public Set<String> getVars() {
        return vars;
    }
}

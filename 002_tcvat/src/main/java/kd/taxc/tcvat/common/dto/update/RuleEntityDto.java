/*
 * Bundles six strings: a table name, two field names, a source and a target content, and a
 * table-ids string. Only the constructor assigns them, and there are no setters, so an instance
 * keeps the values it was built with.
 */
package kd.taxc.tcvat.common.dto.update;

public class RuleEntityDto {

    private String tableName;
    private String conditionjsonField;
    private String filterconditionField;
    private String sourceContent;
    private String targetContent;
    private String tableIds;

    /**
     * All six parameters are Strings, so swapped arguments still compile and come back from the
     * wrong getter. None is checked, and a null is stored and returned as is.
     */
    public RuleEntityDto(String tableName, String conditionjsonField, String filterconditionField, String sourceContent, String targetContent, String tableIds) {
        this.tableName = tableName;
        this.conditionjsonField = conditionjsonField;
        this.filterconditionField = filterconditionField;
        this.sourceContent = sourceContent;
        this.targetContent = targetContent;
        this.tableIds = tableIds;
    }

    public String getTableName() {
        return tableName;
    }

    public String getConditionjsonField() {
        return conditionjsonField;
    }

    public String getFilterconditionField() {
        return filterconditionField;
    }

    public String getSourceContent() {
        return sourceContent;
    }

    public String getTargetContent() {
        return targetContent;
    }

    public String getTableIds() {
        return tableIds;
    }
}

// Stand-in for the tax base module's multi-table declarations: model number, main and detail entities.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    TSD001("TSD001", "tpo_declare_main_tsd", "tpo_declare_detail_tsd");

    private final String model;
    private final String declareMainTable;
    private final String declareDetailTabled;

    MultiTableEnum(String model, String declareMainTable, String declareDetailTabled) {
        this.model = model;
        this.declareMainTable = declareMainTable;
        this.declareDetailTabled = declareDetailTabled;
    }

    public String getModel() {
        return model;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public String getDeclareDetailTabled() {
        return declareDetailTabled;
    }

    public static MultiTableEnum getMultiTableByModelNumber(String model) {
        for (MultiTableEnum value : values()) {
            if (value.model.equals(model)) {
                return value;
            }
        }
        return null;
    }
}

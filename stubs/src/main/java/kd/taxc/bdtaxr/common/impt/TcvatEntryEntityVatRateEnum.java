// Stand-in for the tax base module's list of VAT rule entries holding a VAT rate: entry key, its data-type field and
// its rate field.
package kd.taxc.bdtaxr.common.impt;

public enum TcvatEntryEntityVatRateEnum {
    ENTRY("entryentity", "datatype", "vatrate", "分录"),
    ENTRY1("entryentity1", "datatype1", "vatrate1", "分录1");

    private final String entryEntity;
    private final String dataTypeField;
    private final String vatRateField;
    private final EntryName entryEntityName;

    TcvatEntryEntityVatRateEnum(String entryEntity, String dataTypeField, String vatRateField, String name) {
        this.entryEntity = entryEntity;
        this.dataTypeField = dataTypeField;
        this.vatRateField = vatRateField;
        this.entryEntityName = new EntryName(name);
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public String getDataTypeField() {
        return dataTypeField;
    }

    public String getVatRateField() {
        return vatRateField;
    }

    public EntryName getEntryEntityName() {
        return entryEntityName;
    }

    public static class EntryName {
        private final String description;

        EntryName(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}

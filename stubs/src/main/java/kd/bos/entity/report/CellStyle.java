// Stand-in for the platform's CellStyle: the look of one grid cell (row, field, colours).
package kd.bos.entity.report;

public class CellStyle {

    private int row;
    private String fieldKey;
    private String backColor;

    public void setRow(int row) {
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    @Override
    public String toString() {
        return fieldKey + "[" + row + "]" + (backColor == null ? "" : " bg " + backColor);
    }
}

// Stand-in for the platform's DecimalListColumn: a number column that may show zeros.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {

    private boolean zeroShow;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}

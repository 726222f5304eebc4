// Stand-in for the platform's ListUserOption: a list's user options (how many rows it returns at most).
package kd.bos.entity.list.option;

public class ListUserOption {

    private int maxReturnData = 10000;

    public int getMaxReturnData() {
        return maxReturnData;
    }

    public void setMaxReturnData(int maxReturnData) {
        this.maxReturnData = maxReturnData;
    }
}

// Stand-in for the platform's OperateOption: the options passed to an operation (none are read here).
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}

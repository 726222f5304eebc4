// Stand-in for the platform's AbstractOperate: an operation of a form, by key.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    @Override
    public String toString() {
        return operateKey;
    }
}

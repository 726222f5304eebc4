// Stand-in for the platform's domain model binder: tells the JSON serializer which model it writes and whether inherited values are written.
package kd.bos.metadata.domainmodel;

import kd.bos.dataentity.serialization.DcBinder;

public class DomainModelBinder extends DcBinder {

    private final DomainModelType domainModelType;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType domainModelType) {
        this.domainModelType = domainModelType;
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
        this.writeInheritFlag = writeInheritFlag;
    }

    @Override
    public String toString() {
        return "DomainModelBinder{" + domainModelType.getName() + ", writeInheritFlag=" + writeInheritFlag + "}";
    }
}

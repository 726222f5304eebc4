// Stand-in for the platform's domain model type: the kind of metadata model (e.g. DynamicFormModel) a serializer binds to.
package kd.bos.metadata.domainmodel;

public class DomainModelType {

    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    public static DomainModelType getDomainModelType(String name, boolean inherit) {
        return new DomainModelType(name);
    }

    public String getName() {
        return name;
    }
}

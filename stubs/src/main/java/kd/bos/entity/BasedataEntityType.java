// Stand-in for the platform's BasedataEntityType: a base-data type (with number and name fields).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }
}

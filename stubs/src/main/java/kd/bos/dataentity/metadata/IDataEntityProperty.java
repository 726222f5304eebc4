// Stand-in for the platform's IDataEntityProperty: one named property of a record type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);
}

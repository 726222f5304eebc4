// Stand-in for the platform's DynamicObjectCollection: the rows of an entry (or of a query result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    /** Adds a new row of the item type and gives it back. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType());
        add(row);
        return row;
    }

    private DynamicObjectType itemType() {
        if (type == null) {
            type = new DynamicObjectType("entryentity");
        }
        return type;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        if (row != null && type == null) {
            type = row.getDynamicObjectType();
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }

    public int getRowCount() {
        return size();
    }
}

// Stand-in for the platform's IDataModelListener: hears the model creating or loading its data.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public interface IDataModelListener {

    void createNewData(EventObject e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void afterCopyData(EventObject e);
}

// Stand-in for the platform's IDataModelChangeListener: hears field changes and entry rows added or deleted.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {

    void propertyChanged(PropertyChangedArgs e);

    void afterAddRow(AfterAddRowEventArgs e);

    void afterDeleteRow(AfterDeleteRowEventArgs e);

    void afterDeleteEntry(AfterDeleteEntryEventArgs e);

    void beforeImportData(BeforeImportDataEventArgs e);

    void afterImportData(ImportDataEventArgs e);
}

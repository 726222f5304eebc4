// Stand-in for the platform's ListShowParameter: opens the list of an entity (billFormId) with filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private final List<Object> linkQueryPkIds = new ArrayList<>();
    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private boolean showApproved = true;
    private Long useOrgId;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public List<Object> getLinkQueryPkIdCollection() {
        return linkQueryPkIds;
    }

    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection rows) {
        this.listSelectedRowCollection = rows;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }
}

// Stand-in for the platform's EntryGrid: the grid of an entry of the form's model, with selected rows,
// hyperlink/cell clicks, row selection and cell formatting events.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    private final EntryState entryState = new EntryState();
    private final String entryKey;

    public EntryGrid() {
        this(null);
    }

    public EntryGrid(String key) {
        super(key);
        this.entryKey = key;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    // A person selects rows: the grid keeps them (first is the focus) and selectRowsChange is fired.
    public void selectRows(int... rows) {
        List<Integer> old = toList(entryState.getSelectedRows());
        int[] now = rows.length == 1 && rows[0] < 0 ? new int[0] : rows;
        entryState.setSelectedRows(now);
        entryState.setFocusRow(now.length == 0 ? -1 : now[0]);
        if (view != null && entryKey != null && now.length > 0) {
            view.getModel().setEntryCurrentRowIndex(entryKey, now[0]);
        }
        selectRowsChanged(toList(now), old);
    }

    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        SelectRowsEvent evt = new SelectRowsEvent(this, newRows, oldRows);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(evt);
        }
    }

    // A person clicks a hyperlink cell of the field in the row.
    public void hyperLinkClick(String fieldName, int row) {
        entryState.setFocusRow(row);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    // A person clicks a cell of the field in the row.
    public void cellClick(String fieldKey, int row) {
        entryState.setFocusRow(row);
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(evt);
        }
    }

    public void summary() {
        show("summary", true);
    }

    public void setCollapse(boolean collapse) {
        show("collapse", collapse);
    }

    public void setCellStyle(List<CellStyle> styles) {
        show("cellStyle", styles);
    }

    public void setColumnProperty(String field, String property, Object value) {
        columnProperties.computeIfAbsent(field, k -> new LinkedHashMap<>()).put(property, value);
        show("columns", columnProperties);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        show("childVisible[" + row + "]" + Arrays.toString(keys), visible);
    }

    private static List<Integer> toList(int[] rows) {
        List<Integer> list = new ArrayList<>();
        for (int r : rows) {
            list.add(r);
        }
        return list;
    }

    // The column a package-data event is raised for.
    public static class CellColumn extends kd.bos.entity.list.column.AbstractColumnDesc {

        public CellColumn(String key) {
            super(key, key);
        }
    }
}

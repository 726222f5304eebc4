// Stand-in for the platform's ListColumn: a column of a list (key, field, caption, look).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {

    private String key;
    private String listFieldKey;
    private LocaleString caption;
    private String backColor;
    private String seqColumnType;
    private boolean blankFieldCanOrderAndFilter;
    private ListColumnContext context;
    private Object userConfigColumnSettings;

    @Override
    public String getKey() {
        return key != null ? key : listFieldKey;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setSeqColumnType(String seqColumnType) {
        this.seqColumnType = seqColumnType;
    }

    public void setBlankFieldCanOrderAndFilter(boolean value) {
        this.blankFieldCanOrderAndFilter = value;
    }

    public void setContext(ListColumnContext context) {
        this.context = context;
    }

    public void setUserConfigColumnSettings(Object settings) {
        this.userConfigColumnSettings = settings;
    }

    @Override
    public String toString() {
        return getKey() + (caption == null ? "" : "(" + caption + ")");
    }
}

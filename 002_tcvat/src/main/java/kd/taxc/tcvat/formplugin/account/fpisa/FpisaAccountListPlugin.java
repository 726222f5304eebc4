/*
 * List plugin that replaces the list's data provider with one that merges the fetched entry rows
 * sharing a bill id and an income type into a single display row. The provider adds an incometype
 * sort after the existing sort, or after a default id sort, so rows with the same key arrive
 * together. It then passes each fetched row to FpisaService.updateShowData along with that row's
 * merged row. packageData shows a dash in place of a zero untaxed revenue or cost on mssr rows.
 */
package kd.taxc.tcvat.formplugin.account.fpisa;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.taxc.tcvat.business.service.fpisa.FpisaService;

/**
 * 跨境应税行为-免税销售额台账
 */
public class FpisaAccountListPlugin extends AbstractListPlugin {

    /**
     * 按单据id和收入类型合并分录行后再显示
     * @see ListDataProvider#getData(int, int)
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                String orderByExpr = super.getOrderByExpr();
                String orderBy = "entryentity.incometype desc";
                // With no sort set, rows are ordered by id first. Otherwise the user's order is
                // kept and incometype only breaks ties.
                if (orderByExpr == null) {
                    super.setOrderByExpr("id desc," + orderBy);
                } else {
                    super.setOrderByExpr(orderByExpr + "," + orderBy);
                }
                // start and limit apply to the rows before they are merged, so one page can yield
                // fewer merged rows than limit.
                DynamicObjectCollection data = super.getData(start, limit);
                Map<String, DynamicObject> dataMap = new HashMap<>();
                DynamicObjectType dot = data.getDynamicObjectType();
                DynamicObjectCollection showData = new DynamicObjectCollection(dot,data.getParent());
                for (DynamicObject row : data) {
                    DataEntityPropertyCollection properties = row.getDynamicObjectType().getProperties();
                    // Rows whose type lacks the incometype property get no merged row and so are
                    // not shown.
                    if (properties.containsKey("entryentity.incometype")) {
                        // The key joins the two strings with no separator. For example, id 100
                        // with incometype mssr gives the key "100mssr".
                        String uniqueKey = row.getString("id") + row.getString("entryentity.incometype");
                        // The first row of each key creates an empty row of the same type and
                        // appends it to showData. Merged rows therefore keep the order in which
                        // their keys first appear.
                        DynamicObject show = dataMap.computeIfAbsent(uniqueKey, k -> {
                            DynamicObject d = new DynamicObject(dot);
                            showData.add(d);
                            return d;
                        });
                        FpisaService.updateShowData(row,show);
                    }
                }
                // The query result's count and collection are replaced with the merged rows, so
                // the list reports merged rows rather than raw rows.
                getQueryResult().setDataCount(showData.size());
                getQueryResult().setCollection(showData);
                return showData;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();

        DataEntityPropertyCollection properties = data.getDynamicObjectType().getProperties();
        // The dash applies only to the two untaxed total columns. It also needs the row to carry
        // both the income type and the entry amount for that column.
        if ("totalrevenueexcltax".equals(fieldKey) || "totalcostexcltax".equals(fieldKey)) {
            if (properties.containsKey("entryentity.incometype") && properties.containsKey("entryentity." + fieldKey)) {
                String incometype = data.getString("entryentity.incometype");
                BigDecimal amt = data.getBigDecimal("entryentity." + fieldKey);
                // compareTo is used so that 0 and 0.00 both count as zero.
                if ("mssr".equals(incometype) && BigDecimal.ZERO.compareTo(amt) == 0) {
                    e.setFormatValue("——");
                }
            }
        }
    }
}

// Stand-in for the platform's QueryServiceHelper: flat rows of selected paths ("org.id, entryentity.amount as amt")
// from the in-memory store, one row per record or per entry row.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * The algoKey is ignored in this stub, while the platform's QueryServiceHelper passes it to
     * the ORM query it runs; here the call ends in the five-argument query below with no row
     * limit.
     */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * The algoKey is ignored here too, unlike in the platform; only the top limit is passed on.
     */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DataStore.Result result = DataStore.query(entityName, selectFields, filters, orderBys, top);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (int i = 0; i < result.columns.size(); i++) {
            String name = result.columns.get(i);
            Class<?> t = result.types.get(i);
            type.addProperty(BigDecimal.class.equals(t) ? new DecimalProp(name)
                    : Date.class.isAssignableFrom(t) ? new DateTimeProp(name)
                    : Boolean.class.equals(t) ? new BooleanProp(name)
                    : Long.class.equals(t) || Integer.class.equals(t) ? new LongProp(name) : new TextProp(name));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : result.rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.getValueMap().put(result.columns.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.load(entityName, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, QFilter filter) {
        return exists(entityName, new QFilter[]{filter});
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.find(entityName, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DataStore.Result result = DataStore.query(entityName, selectFields, filters, orderBys, top);
        DataType[] types = new DataType[result.columns.size()];
        for (int i = 0; i < types.length; i++) {
            Class<?> t = result.types.get(i);
            types[i] = BigDecimal.class.equals(t) ? DataType.BigDecimalType
                    : Timestamp.class.equals(t) ? DataType.TimestampType
                    : Date.class.isAssignableFrom(t) ? DataType.DateType
                    : Boolean.class.equals(t) ? DataType.BooleanType
                    : Integer.class.equals(t) ? DataType.IntegerType
                    : Long.class.equals(t) ? DataType.LongType : DataType.StringType;
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(
                RowMetaFactory.createRowMeta(result.columns.toArray(new String[0]), types));
        for (Object[] row : result.rows) {
            Object[] values = new Object[row.length];
            for (int i = 0; i < row.length; i++) {
                values[i] = convert(row[i], types[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }

    private static Object convert(Object v, DataType type) {
        if (v == null) {
            return null;
        }
        if (type == DataType.BigDecimalType) {
            return DataStore.toBigDecimal(v);
        }
        if (type == DataType.LongType) {
            return DataStore.toLong(v);
        }
        if (type == DataType.IntegerType) {
            return (int) DataStore.toLong(v);
        }
        if (type == DataType.BooleanType) {
            return DataStore.toBoolean(v);
        }
        if (type == DataType.StringType) {
            return DataStore.asString(v);
        }
        return v;
    }
}

/*
 * Builds the data set behind an input-invoice certification report for one tax organization, one
 * project and a range of tax periods. query turns its arguments into filters. collectDateSet
 * separates the invoice-type and project filters, loads the project's invoice links, and queries
 * one invoice entity per requested type through queryDataSet, narrowing each result to
 * COMPATIBLE_FIELDS and unioning them. dealOtherColumn then rebuilds each row in the
 * FIELDS/DATATYPES layout, adding joined project names and ids and the split and divide state read
 * from two further entities.
 */
package kd.taxc.tcvat.business.service.identification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description:进项发票认证清单服务
 */
public class InputInvoiceSignRptQueryService {
	private static final Log logger = LogFactory.getLog(InputInvoiceSignRptQueryService.class);
	/**
	 * Values of the devidestate column: "1" when a divide-detail record exists for the invoice,
	 * "0" when there is none but the invoice has more than one project link, otherwise an empty
	 * string.
	 */
	public static final String DEVIDESTATE_UNDEVIDE ="0";
	public static final String DEVIDESTATE_DEVIDED  ="1";
	/**
	 * splitsign becomes SPLIT_DO only when an invoice has exactly one project link whose split
	 * field is the string "true".
	 */
	public static final String SPLIT_DO   = "true";
	public static final String SPLIT_UNDO = "false";
	public static final String COMMA = ",";
	/**
	 * Each per-entity data set is narrowed to these columns before the union, so every union
	 * operand has the same columns in the same order; id is cast to a string here.
	 */
	public static final String COMPATIBLE_FIELDS = "Cast(id as String) id,org,baseinvoicetype,invoicecode,invoiceno,"
			+ "authenticateflag,taxperiod,salername,salertaxno,invoiceamount,totalamount,taxamount, "
			+ "selectstatus,selectresult, certstatus,remark,invoicedate";

	public static final String ENTITY_DEVIDE_DETAIL = "tcvat_devide_detail";	
	/**
	 * Project-link entity read in dealOtherColumn; collectDateSet reads a different link entity,
	 * til_in_invoice_project, to restrict the invoice ids.
	 */
	public static final String ENTITY_INVOICE_PROJECT = "tcvat_in_invoice_project";	
	/**
	 * Output column names of the report. Position i pairs with DATATYPES[i] and with the i-th
	 * element of the Object[] built in dealOtherColumn, so all three must change together (24
	 * entries each).
	 */
	private static String[] FIELDS = {"id","org","baseinvoicetype.number","baseinvoicetype.name", "projectname"
    		,"splitsign","invoicecode","invoiceno", "authenticateflag","taxperiod",
    		"salername","salertaxno","totalamount","invoiceamount","taxamount",
    		"selectstatus","selectresult", "certstatus","remark","devidestate",
    		"projectid","fids","devideid","invoicedate"};
    
    
    /**
     * devideid is the only Long column and the three amounts the only BigDecimal ones; every other
     * column is a string.
     */
    private static DataType[] DATATYPES = {DataType.StringType,DataType.StringType, DataType.StringType,DataType.StringType,DataType.StringType,
		    		DataType.StringType, DataType.StringType,DataType.StringType, DataType.StringType, DataType.StringType,
		    		DataType.StringType,DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
		    		DataType.StringType,DataType.StringType, DataType.StringType, DataType.StringType,DataType.StringType,
		    		DataType.StringType,DataType.StringType, DataType.LongType,DataType.StringType};
    
    /**
     * Type numbers that query looks up in bd_invoicetype; each one has a key in INVOICE_TYPE_MAP,
     * which picks the entity to query.
     */
    private static final String TYPEARRAY = "1,2,3,4,5,15";
    
    /**
     * Maps an invoice type number to the entity holding invoices of that type; numbers 2 and 4
     * share one entity, as do 1, 3 and 5.
     */
    private static final Map<String, String> INVOICE_TYPE_MAP =new LinkedHashMap<>();
    //发票实体与查询字段映射
    private static final Map<String, String> FILTER_MAP =new HashMap<>();
    static {
        INVOICE_TYPE_MAP.put("4","rim_inv_special" );
        INVOICE_TYPE_MAP.put("2","rim_inv_special" );
        INVOICE_TYPE_MAP.put("15","rim_inv_toll" );
        INVOICE_TYPE_MAP.put("1","rim_inv_ordinary" );
        INVOICE_TYPE_MAP.put("3","rim_inv_ordinary" );
        INVOICE_TYPE_MAP.put("5","rim_inv_ordinary" );
        //各实体字段统一别名为报表字段
        FILTER_MAP.put("rim_inv_special", "id,org," +"invoice_type as baseinvoicetype,"
        		+"invoice_code as invoicecode,"+"invoice_no as invoiceno,"
        		+"authenticate_flag as authenticateflag,"+"tax_period as taxperiod,"
        		+ "saler_name as salername,"+"saler_tax_no as salertaxno,"+"total_amount as totalamount,"
        		+"invoice_amount as invoiceamount,"+"total_tax_amount as taxamount,"
        		+"authenticate_flag as selectstatus," +"deduction_purpose as selectresult,"
        		+"authenticate_flag as certstatus,"+"remark,invoice_date as invoicedate");
        // Same aliases as the special-invoice list, so both entities yield identical column names.
        FILTER_MAP.put("rim_inv_toll", "id,org,"+"invoice_type as baseinvoicetype,"
        		+"invoice_code as invoicecode,"+"invoice_no as invoiceno,"
        		+"authenticate_flag as authenticateflag,"+"tax_period as taxperiod,"
        		+ "saler_name as salername,"+"saler_tax_no as salertaxno,"+"total_amount as totalamount,"
        		+"invoice_amount as invoiceamount,"+"total_tax_amount as taxamount,"
        		+"authenticate_flag as selectstatus," +"deduction_purpose as selectresult,"
        		+"authenticate_flag as certstatus,"+"remark,invoice_date as invoicedate");
        // The ordinary-invoice entity takes authenticateflag from transport_deduction and fills
        // the three status columns with the constant '0'.
        FILTER_MAP.put("rim_inv_ordinary", "id,org,"+"invoice_type as baseinvoicetype,"
        		+"invoice_code as invoicecode,"+"invoice_no as invoiceno,"
        		+"transport_deduction  as authenticateflag,"+"tax_period as taxperiod,"
        		+ "saler_name as salername,"+"saler_tax_no as salertaxno,"+"total_amount as totalamount,"
        		+"invoice_amount as invoiceamount,"+"total_tax_amount as taxamount,"
        		+" '0' as selectstatus," +" '0' as selectresult,"
        		+" '0' as certstatus,"+"remark,invoice_date as invoicedate");
    }

    public static DataSet query(Object orgid, Long projectid,Date startDate,Date endDate)
    {
    	// Converts the type numbers in TYPEARRAY into bd_invoicetype ids, because the type filter
    	// built below holds ids, not numbers.
    	QFilter qFilterType = new QFilter("number", "in", TYPEARRAY.split(","));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{qFilterType});
    	List<String> ids = Arrays.stream(dynamicObjects).map(o -> o.getString("id")).collect(Collectors.toList());
    	List<QFilter> qFilters = new ArrayList();
        qFilters.add(new QFilter("tax_org", "=", orgid));
        // The upper bound is moved to the last day of endDate's month, so an endDate in the middle
        // of a month still includes the whole month.
        qFilters.add(new QFilter("tax_period", ">=", startDate)
    	.and("tax_period", "<=", DateUtils.getLastDateOfMonth(endDate)));
        qFilters.add(new QFilter("invoicetype", "in", ids));
        // collectDateSet removes this filter and the type filter from the list; the remaining org
        // and period filters go to every invoice query.
        qFilters.add(new QFilter("project", "=", projectid));
        
		DataSet dataSet = collectDateSet(qFilters);
		// collectDateSet returns null when the project has no invoice links or no type filter was
		// supplied.
		if (dataSet == null) {
			// An empty data set with the report's column layout, so callers handle no data the
			// same way as real results.
			RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
			Algo algo = Algo.create(InputInvoiceSignRptQueryService.class.getName() + ".query");
			DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
			return builder.build();
		}
		return dataSet;
    	
    }
    
    public static DataSet collectDateSet(List<QFilter> qFilterList) {
		DataSet dataSet = null;
		List<QFilter> fieldQFilter = new ArrayList<>(16);
		QFilter typeQfilter = null;
		QFilter projectQfilter = null;
		// If the list held two type or two project filters, the later one would replace the
		// earlier.
		for (QFilter qFilter : qFilterList) {
			if(StringUtil.equals(qFilter.getProperty(),"invoicetype")) {
				typeQfilter = qFilter;
				continue;
			}
			if(StringUtil.equals(qFilter.getProperty(),"project")) {
				projectQfilter = qFilter;
				continue;
			}
			fieldQFilter.add(qFilter);
		}
		
		// The project filter is applied only here, to the link entity; its invoiceid values later
		// restrict which invoices are read.
		DynamicObjectCollection invoice_project = QueryServiceHelper.query("til_in_invoice_project", "id,invoiceid", new QFilter[] {projectQfilter});
		if(invoice_project.size()==0) {
			return null;			
		}

        
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
        // Id-to-number map over system invoice types, used to go from a type id in the filter to a
        // number and then to an entity.
        Map<String, String> invoiceTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
        if(typeQfilter != null) {
        	if (typeQfilter.getCP().equals("in")) {
        		Object qfilterValue = typeQfilter.getValue();
        		// The "in" value arrives either as a List (as built by query) or as a String[];
        		// both are turned into a String[] of type ids.
        		String[] types = qfilterValue instanceof List ? ((String[]) ((List) typeQfilter.getValue()).toArray(new String[0])) : (( String[]) typeQfilter.getValue());
        		for (int i = 0; i < types.length; i++) {
        			// For example, a type id whose number is "4" resolves to rim_inv_special, and
        			// that entity's alias list from FILTER_MAP is used.
        			String entity = INVOICE_TYPE_MAP.get(invoiceTypeMap.get(types[i]));
        			DataSet newDateSet = queryDataSet(fieldQFilter, entity, types[i], FILTER_MAP.get(entity),invoice_project);
        			newDateSet = newDateSet.select(COMPATIBLE_FIELDS);
        			if (null == dataSet) {
        				dataSet = newDateSet;
        			} else {
        				// Results of each type are stacked with union, which depends on the
        				// identical column list produced by select.
        				dataSet=dataSet.union(newDateSet);
        			}
        		}
        	} else if (typeQfilter.getCP().equals("=")) {
        		String value = INVOICE_TYPE_MAP.get(invoiceTypeMap.get(typeQfilter.getValue()));
        		DataSet newDateSet = queryDataSet(fieldQFilter, value, String.valueOf(typeQfilter.getValue()), FILTER_MAP.get(value),invoice_project);
        		dataSet = newDateSet.select(COMPATIBLE_FIELDS);
        	}
        }
        return null == dataSet ? null : dealOtherColumn(dataSet);
	}

	/**
	 * Walks the input data set twice via copy(): the first pass collects invoice ids, the second
	 * builds the output rows.
	 */
	public static DataSet dealOtherColumn(DataSet dataSet) {
		//收集id，用于筛选主项目信息
		DataSet copy = dataSet.copy();
		List<String> idsList = new ArrayList(16);
		while (copy.hasNext()) {
			idsList.add(copy.next().get("id").toString());
		}
		//过滤主项目信息
		DynamicObjectCollection query =QueryServiceHelper.query(ENTITY_INVOICE_PROJECT, "id,project.id,project.name,split,invoiceid,baseinvoicetype", new QFilter[] {new QFilter("invoiceid", "in", idsList),QFilter.isNotNull("project.name")});
		// Links are grouped by invoice id joined with the base invoice type, for example id "100"
		// and type "7" give "1007"; idtype below builds the key the same way.
		Map<String, List<DynamicObject>> invoiceProjectMap = query.stream().collect(Collectors.groupingBy(v -> v.getString("invoiceid")+v.getString("baseinvoicetype")));
		//筛选拆分信息
		DynamicObjectCollection devideQuery = QueryServiceHelper.query(ENTITY_DEVIDE_DETAIL, "id,baseinvoicetype,devidetype,sumtaxamount,invoiceid", new QFilter[] {new QFilter("invoiceid", "in", idsList)});
		// The merge function keeps the first divide-detail record when several share a key.
		Map<String, DynamicObject> devideDetailMap = devideQuery.stream().collect(Collectors.toMap(v -> v.getString("invoiceid")+v.getString("baseinvoicetype"),a->a,(k1,k2)->k1));
		
		// Number and name maps are keyed by type id, since the row's baseinvoicetype column holds
		// an id.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
        Map<String, String> invoiceTypeNumberMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
        Map<String, String> invoiceTypeNameMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("name")));
        Collection<Object[]> coll = new ArrayList<>(16);
		copy = dataSet.copy();
		while (copy.hasNext()) {
			Row row = copy.next();
			String id = String.valueOf(row.get("id"));
			String idtype = id+row.getString("baseinvoicetype");
			String orgName = row.getString("org");
			Object baseinvoicetypeName = invoiceTypeNameMap.get(String.valueOf(row.get("baseinvoicetype")));
			Object baseinvoicetypeNumber = invoiceTypeNumberMap.get(String.valueOf(row.get("baseinvoicetype")));
			String invoiceCode = row.getString("invoicecode");
			String invoiceNo = row.getString("invoiceno");
			String authenticateflag = row.getString("authenticateflag");
			String selectstatus = row.getString("selectstatus");
			String selectresult = row.getString("selectresult");
			String certstatus = row.getString("certstatus");
			// Only the first seven characters of taxperiod are kept (the year-month part); a null
			// value stays null.
			String taxPeriod = (null!=row.getString("taxperiod"))?row.getString("taxperiod").substring(0,7):row.getString("taxperiod");
			String salerName = row.getString("salername");
			String salertaxno = row.getString("salertaxno");
			String remark = row.getString("remark");
			// The amounts come from the row as strings and are rescaled through
			// BigDecimalUtil.setScale.
			BigDecimal invoiceamount = BigDecimalUtil.setScale(row.getString("invoiceamount"));
			BigDecimal taxamount = BigDecimalUtil.setScale(row.getString("taxamount"));
			BigDecimal totalamount = BigDecimalUtil.setScale(row.getString("totalamount"));
			//计算projectName
			String projectName = "";
			List<DynamicObject> projects = invoiceProjectMap.get(idtype);
			String splitsign = SPLIT_UNDO;
			String projectids = "";
			String fids = "";
			if(projects != null && projects.size()>0) {
				// Names, project ids and link ids are comma-joined in the same link order; get()
				// is reached only with a non-empty list.
				projectName = projects.stream().map(a->a.getString("project.name")).reduce((acc,item)->acc+COMMA+item).get();
				projectids = projects.stream().map(a->a.getString("project.id")).reduce((acc,item)->acc+COMMA+item).get();
				fids = projects.stream().map(a->a.getString("id")).reduce((acc,item)->acc+COMMA+item).get();
				// With several links splitsign stays "false" regardless of their split values.
				if(projects.size()==1) {
					DynamicObject project = projects.get(0);
					String split = project.getString("split");
					if(SPLIT_DO.equals(split)) {
						splitsign = split;
					}
				}
			}
			DynamicObject devideDetail = devideDetailMap.get(idtype);
			String devidestate = "";
			// A divide-detail record takes precedence; with one link or none and no divide detail,
			// devidestate stays empty.
			if(devideDetail!=null) {
				devidestate = DEVIDESTATE_DEVIDED;
			}else if(projects != null && projects.size() > 1) {
				devidestate = DEVIDESTATE_UNDEVIDE;
			}
			// 0 marks an invoice without a divide-detail record.
			Long devideid = devideDetail!=null ? devideDetail.getLong("id") : 0;
			String invoicedate = row.getString("invoicedate");
			// Element order must match FIELDS and DATATYPES exactly.
			coll.add(new Object[] { id, orgName, baseinvoicetypeNumber, baseinvoicetypeName, projectName, splitsign, invoiceCode,
					invoiceNo, authenticateflag, taxPeriod, salerName, salertaxno,totalamount ,invoiceamount, taxamount,
					selectstatus,selectresult, certstatus,remark,devidestate,projectids,fids,devideid,invoicedate});
		}
		
		
		RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);
		CollectionInput inputs = new CollectionInput(rowMeta, coll);
		// Wraps the collected rows in an in-memory data set with the report's row layout.
		return Algo.create("utils").createDataSet(new Input[] {inputs});
	}

	/**
	 * Queries one invoice entity for a single type id, restricted to the invoices linked to the
	 * project. The caller's filter list is copied, so the list shared across types is not changed.
	 */
	public static DataSet queryDataSet(List<QFilter> qFilterList, String entity, String type, String selectFields,DynamicObjectCollection invoice_project) {
		List<QFilter> newlist = new ArrayList<>();
		newlist.addAll(qFilterList);
		// The type id must be a numeric string, because it is parsed to a long.
		newlist.add(new QFilter("invoice_type", "=",Long.parseLong(type)));
		if(invoice_project.size()>0) {
			// For the toll entity, link rows whose invoiceid is not numeric are logged and left
			// out; for the other entities every invoiceid is parsed directly.
			if ("rim_inv_toll".equals(entity)) {
				List<Long> invoiceid = invoice_project.stream().filter(a ->{
					try {
						Long.valueOf(a.getString("invoiceid"));
						return true;
					}catch(Exception e) {
						logger.error(e);
						return false;
					}
				}
				).map(v->Long.parseLong(v.getString("invoiceid"))).collect(Collectors.toList());
				newlist.add(new QFilter("id", "in", invoiceid));
			}else {
				List<Long> invoiceid = invoice_project.stream().map(a->Long.parseLong(a.getString("invoiceid"))).collect(Collectors.toList());
				newlist.add(new QFilter("id", "in", invoiceid));
			}
		}
		// No ordering is requested, so rows come back in whatever order the query returns them.
		return QueryServiceHelper.queryDataSet(InputInvoiceSignRptQueryService.class.getSimpleName(), entity, selectFields,
				newlist.toArray(new QFilter[newlist.size()]), null);
	}

}

/*
 * Fills a form's data model from JSON holding historical rule and tax-registration data. setValue
 * and setTcvatRule turn each object of a JSON array into a new row of an entry grid, building
 * every field key from a prefix. setTcvatRule also stores each raw rule object in the page cache.
 * initPolicy reads an organization's base-data history over a date range and writes value-added
 * tax settings and identity fields into header fields, using three code-to-label maps.
 */
package kd.taxc.tcvat.business.service.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.history.BaseDataHistoryService;

/**
 * 附加规则历史数据导入
 *
 */
public class RuleHistoryService {
	
	/**
	 * The grid key is entryRow plus "entryentity", and every field key is prefex plus a field name
	 * in both the model and the JSON; the array named by entryName must exist, because a missing
	 * one gives null and size() then fails.
	 */
	public static void setValue(IDataModel model,JSONObject object,String entryName,String prefex,String entryRow) {
		JSONArray entryentity = object.getJSONArray(entryName);
		for (int i = 0; i < entryentity.size(); i++) {
			// The returned row index routes all of this iteration's setValue calls to the row just
			// created.
			int index = model.createNewEntryRow(entryRow + "entryentity");
			//分录 规则名称
			JSONObject entry = entryentity.getJSONObject(i);
			model.setValue(prefex + "bizname", entry.getString(prefex + "bizname"), index);
			//分录 表
			model.setValue(prefex + "table", entry.getJSONObject(prefex + "table").getString("bizname"), index);
			//分录 取值字段
			model.setValue(prefex + "amountfield", entry.getJSONObject(prefex + "amountfield").getString("bizsubname"),
					index);
			//分录 绝对值
			model.setValue(prefex + "absolute", entry.getString(prefex + "absolute"), index);
			//分录 数据类型
			model.setValue(prefex + "datatype", entry.getString(prefex + "datatype"), index);
			//分录 数据方向
			model.setValue(prefex + "datadirection", entry.getString(prefex + "datadirection"), index);
			//分录 过滤条件
			model.setValue(prefex + "filtercondition", entry.getString(prefex + "filtercondition"), index);
		}
	}

	public static void setTcvatRule(IDataModel model,IPageCache pageCache,JSONObject object,String prefex,Map<String, String> jzjtMap) {
		// The array key is the upper-cased prefix; for prefix "ab_cd", rules come from "AB_CD" and
		// are cached under "AB_CD" plus each id.
		JSONArray rulesArray = object.getJSONArray(prefex.toUpperCase());
		if (rulesArray != null && rulesArray.size() > 0) {
			//需要将rule中内容缓存
			for (int i = 0; i < rulesArray.size(); i++) {
				JSONObject jsonObject = rulesArray.getJSONObject(i);
				// The whole rule object is kept as a JSON string, so it can be fetched again by
				// its id.
				pageCache.put(prefex.toUpperCase() + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
				// Underscores are dropped for model keys, so prefix "ab_cd" fills grid "abcdentry"
				// and fields such as "abcdentryid".
				String replacePreFex = prefex.replace("_", "");
				int index = model.createNewEntryRow(replacePreFex + "entry");
				//分录 id
				model.setValue(replacePreFex + "entryid", jsonObject.getLong("id"), index);
				//分录 适用范围
				model.setValue(replacePreFex + "type", jsonObject.getJSONObject(replacePreFex + "type").getString("value"), index);
				//分录 规则名称
				model.setValue(replacePreFex + "rulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
				//分录 使用组织
				model.setValue(replacePreFex + "org", jsonObject.getJSONObject("org").getString("name"), index);
				//分录 适用集团
				model.setValue(replacePreFex + "jzjt", jzjtMap.get(jsonObject.getString("jzjt")), index);
				//分录 规则类型
				model.setValue(replacePreFex + "ruletype", jsonObject.getString("ruletype"), index);
				//分录 启用状态
				model.setValue(replacePreFex + "enable", jsonObject.getString("enable"), index);
			}
			
		}
	}
	
	/**
	 * A new map is built on each call and maps taxpayer-qualification codes to localized labels;
	 * ResManager falls back to the given Chinese text under the listed resource key.
	 */
	private static java.util.Map<String, String> getTaxerTypeMap() {
		return new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("ybnsr", ResManager.loadKDString("一般纳税人", "RuleHistoryService_0", "taxc-tcvat"));
				put("xgmnsr", ResManager.loadKDString("小规模纳税人", "RuleHistoryService_1", "taxc-tcvat"));
				put("zzsybnsr_zjg", ResManager.loadKDString("一般纳税人总机构汇总申报", "RuleHistoryService_2", "taxc-tcvat"));
				put("zzsybnsr_fzjg", ResManager.loadKDString("一般纳税人分支机构汇总申报", "RuleHistoryService_3", "taxc-tcvat"));
				put("zzsybnsr_ybhz", ResManager.loadKDString("一般纳税人总机构一般企业汇总申报", "RuleHistoryService_4", "taxc-tcvat"));
			}

		};

	}

	/**
	 * 申报期限 map
	 * 
	 * @return 申报期限 map
	 */
	private static java.util.Map<String, String> getDeadlineMap() {
		// Filing-period codes map to localized labels; an unknown code looks up to null.
		return new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			{
				put("aysb",ResManager.loadKDString("按月申报", "RuleHistoryService_5", "taxc-tcvat"));
				put("ajsb", ResManager.loadKDString("按季申报", "RuleHistoryService_6", "taxc-tcvat"));
				put("acsb", ResManager.loadKDString("按次申报", "RuleHistoryService_7", "taxc-tcvat"));
			}
		};
	}
	
	/**
	 * Levy-method codes map to localized labels, built the same way as the other two maps.
	 */
	private static java.util.Map<String, String> getLevyTypeMap(){
		return new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
			{
				put("czzs",ResManager.loadKDString("查账征收", "RuleHistoryService_8", "taxc-tcvat"));
				put("hdzs",ResManager.loadKDString("核定征收", "RuleHistoryService_9", "taxc-tcvat"));
				put("aqhz",ResManager.loadKDString("按期汇总", "RuleHistoryService_10", "taxc-tcvat"));
			}
		};
	}
	
	/**
	 * 纳税人资格
	 * 申报期限
	 * 征收方式
	 * 注册地址
	 * 纳税人名称
	 */
	public static void initPolicy(String orgId, Date startDate,Date endDate, IDataModel model) {
		// orgId must be a decimal number, or Long.parseLong throws before any query runs.
		String json = BaseDataHistoryService.queryBaseDataHistory(Long.parseLong(orgId), "tctb_tax_main", startDate, endDate);
		
		// An empty result leaves the model unchanged; non-empty text that does not parse to an
		// array sets all five fields to empty strings.
		if(!json.isEmpty()) {
			//纳税人资格
			String taxpayertype = "";
			//申报期限
			String deadline = "";
			//征收方式
			String levytype = "";
			//注册地址
			String registeraddress = "";
			//纳税人名称
			String codeandname = "";
			//JSON解析
			Object object = JSONObject.parse(json);
			
			if(object instanceof JSONArray) {
				JSONArray array = (JSONArray) object;
				// Each record overwrites the earlier values, so the last record's address wins,
				// while the qualification, period and levy values come from the last record that
				// has a VAT category.
				for (Object obj : array) {
					JSONObject jsobj = (JSONObject) obj;
					JSONArray categoryentryentity = jsobj.getJSONArray("categoryentryentity");
					for (Object cate : categoryentryentity) {
						JSONObject catev = (JSONObject) cate;
						// Only the first category whose tax type is "zzs" is used; codes missing
						// from a map give null.
						if("zzs".equals(catev.get("taxtype"))) {
							taxpayertype = getTaxerTypeMap().get(catev.get("taxpayertype"));
							deadline = getDeadlineMap().get(catev.get("deadline"));
							levytype = getLevyTypeMap().get(catev.get("levytype"));
							break;
						}
					}
					registeraddress = (String) jsobj.get("registeraddress");
					JSONObject codeObj = jsobj.getJSONObject("codeandname");
					// The name changes only when a record has a nested name object, so otherwise
					// the previous record's name is kept.
					if (null !=codeObj&&null!=codeObj.getJSONObject("name")) {
						codeandname = codeObj.getJSONObject("name").getString("zh_CN");
					}
				}
			}
			//model赋值
			//纳税人资格
			model.setValue("taxpayertype", taxpayertype);
			//申报期限
			model.setValue("deadline", deadline);
			//征收方式
			model.setValue("levytype", levytype);
			//注册地址
			model.setValue("registeraddress", registeraddress);
			//纳税人名称
			model.setValue("codeandname", codeandname);
		}
		
	}
}

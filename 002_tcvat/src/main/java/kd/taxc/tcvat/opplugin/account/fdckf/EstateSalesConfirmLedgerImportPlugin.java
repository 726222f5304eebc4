/*
 * Batch import plugin for the sales confirmation ledger. Before saving, it fills derived amount
 * fields on every entryentity line of each bill and collects the stage numbers. One query then
 * loads all bastax_stage records with those numbers, grouped by number. A second pass keeps a bill
 * only if its stage number exists and one of those stages has a taxproject.number equal to the
 * bill's project number, writing that stage's id back. Bills that fail are logged as failed and
 * removed before the base beforeSave runs.
 */
package kd.taxc.tcvat.opplugin.account.fdckf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开发产品销售确认清单 导入插件
 */
public class EstateSalesConfirmLedgerImportPlugin extends BatchImportPlugin {
	@Override
	public String getDefaultKeyFields() {
		// Imported bills are matched to existing ones by org, project, stage and the skssqq and
		// skssqz fields.
		return "org,project,stage,skssqq,skssqz";
	}

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

		ApiResult saveResult = super.save(rowdatas, logger);

		return saveResult;
	}

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		HashSet<String> stageNumbers = new HashSet<>();
		Iterator<ImportBillData> iterator = billdatas.iterator();
		while (iterator.hasNext()) {
			ImportBillData importBillData = iterator.next();
			JSONArray entryentity = (JSONArray) importBillData.getData().get("entryentity");
			for (Object data : entryentity) {
				JSONObject dataObj = (JSONObject)data;
				//如果导入模板的dqqrxse(本期确认销售额/收入-总)字段存在值则取该值作为本期确认销售额/收入-总，否则该字段值=0
				BigDecimal dqqrxse = dataObj.getString("dqqrxse")==null?BigDecimal.ZERO: new BigDecimal(dataObj.getString("dqqrxse"));
				//如果导入模板的qyjebhs(全盘总价/建安造价-不含税)字段存在值则取该值作为全盘总价/建安造价-不含税，否则该字段值=0，
				BigDecimal qyjebhs = dataObj.getString("qyjebhs")==null?BigDecimal.ZERO:new BigDecimal(dataObj.getString("qyjebhs"));
				//dqqrxsebl(本期确认销售额比例)=dqqrxse/qyjebhs(若qyjebhs=0，则为0)，保留4位小数，四舍五入
				BigDecimal dqqrxsebl = qyjebhs.compareTo(BigDecimal.ZERO)>0?dqqrxse.divide(qyjebhs,4,RoundingMode.HALF_UP):BigDecimal.ZERO;
				// Derived values go back into the row as plain strings, which keeps them free of
				// exponent notation.
				dataObj.put("dqqrxsebl",dqqrxsebl.toPlainString());
				//如果导入模板的dqkpxse(本期开票销售额-总)字段存在值则取该值作为本期开票销售额-总，否则该字段值=0
				BigDecimal dqkpxse = dataObj.getString("dqkpxse")==null?BigDecimal.ZERO:new BigDecimal(dataObj.getString("dqkpxse"));
				//dqwkpxse(本期未开票销售额-总)=dqqrxse-dqkpxse
				BigDecimal dqwkpxse = dqqrxse.subtract(dqkpxse);
				dataObj.put("dqwkpxse",dqwkpxse.toPlainString());
				//如果导入模板的wqkpxse(往期已开票销售额-总)字段存在值则取该值作为往期已开票销售额-总，否则该字段值=0
				BigDecimal wqkpxse = dataObj.getString("wqkpxse")==null?BigDecimal.ZERO:new BigDecimal(dataObj.getString("wqkpxse"));
				//ljkpxse(累计开票销售额-总)=wqkpxse+dqkpxse
				dataObj.put("ljkpxse",wqkpxse.add(dqkpxse).toPlainString());
				//如果导入模板的wqwkpxse(往期未开票销售额-总)字段存在值则取该值作为往期未开票销售额-总，否则该字段值=0
				BigDecimal wqwkpxse = dataObj.getString("wqwkpxse")==null?BigDecimal.ZERO:new BigDecimal(dataObj.getString("wqwkpxse"));
				//ljwkpxse(累计未开票销售额-总)=wqwkpxse+dqwkpxse
				dataObj.put("ljwkpxse",wqwkpxse.add(dqwkpxse).toPlainString());
			}
			JSONObject stage = (JSONObject) importBillData.getData().get("stage");
			if(stage != null){
				// Stage numbers from all bills are gathered so the stage lookup below runs as a
				// single query.
				stageNumbers.add(stage.getString("number"));
			}
		}
		DynamicObjectCollection stageQuery = QueryServiceHelper.query("bastax_stage","number,name,id,taxproject.number",
				new QFilter[]{new QFilter("number","in",stageNumbers)});
		//视图：根据分期编码分组，一个编码对应多个分期行记录
		Map<String, List<DynamicObject>> stagenumberGroup = stageQuery.stream().collect(
				Collectors.groupingBy(a -> a.getString("number")));
		iterator = billdatas.iterator();
		while (iterator.hasNext()) {
			ImportBillData importBillData = iterator.next();
			// The start index ties log messages to the bill's row in the import file.
			int index = importBillData.getStartIndex();
			JSONObject project = (JSONObject) importBillData.getData().get("project");
			JSONObject stage = (JSONObject) importBillData.getData().get("stage");
			// Bills lacking either project or stage skip this check and are kept unchanged.
			if(stage != null && project != null){
				String projectnumber = project.getString("number");
				String stagenumber = stage.getString("number");
				List<DynamicObject> projects = stagenumberGroup.get(stagenumber);
				if(projects != null){
					// If several stages with this number belong to the same tax project, only the
					// first returned is used.
					Optional<DynamicObject> first = projects.stream().filter(
							a -> Objects.equals(a.getString("taxproject.number"), projectnumber)).findFirst();
					if(first.isPresent()){
						//将匹配到的分期id回写到模板的分期，使分期按税务项目唯一确定
						stage.put("id",first.get().getLong("id"));
					}else{
						logger.log(index,
								String.format(ResManager.loadKDString("此工程项目分期与填写的税务项目不匹配，请检查。","EstateSalesConfirmLedgerImportPlugin_0", "taxc-tcvat"))).fail();
						// Removing through the iterator drops the bill from billdatas, so neither
						// super.beforeSave nor the save sees it. Removing from the list directly
						// during iteration would throw ConcurrentModificationException.
						iterator.remove();
					}
				}else{
					logger.log(index,
							String.format(ResManager.loadKDString("此工程项目分期编码在系统中不存在，请检查。","EstateSalesConfirmLedgerImportPlugin_1", "taxc-tcvat"))).fail();
					iterator.remove();
				}
			}
		}
		// The base class receives only the bills that passed, with their stage ids resolved.
		super.beforeSave(billdatas, logger);
    }
}

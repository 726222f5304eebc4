/*
 * Validates real-estate sales confirmation ledger bills on delete and save, then fills derived
 * values before a save is written. On delete, a bill whose tax period is already declared is
 * blocked. On save, each bill is checked in turn: its organisation must be an available tax main
 * organisation, the project must belong to that organisation, the stage must belong to that
 * project, the tax period must be valid, and the period must not be declared. Both the validator
 * and the transaction step query all bills' ids in one batch and build maps before looping. Before
 * saving, each entry row gets its converted room area, and three bill-level totals are summed from
 * the entry amounts.
 */
package kd.taxc.tcvat.opplugin.account.fdckf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcvat.business.service.outputtax.fdckf.EstateSalesConfirmLedgerService;

/**
 * @description: 开发产品销售确认清单 保存校验组织
 */
public class EstateSalesConfirmLedgerOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads the fields that the validator and the save step read from each bill.
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("project");
		e.getFieldKeys().add("stage");
		e.getFieldKeys().add("skssqz");
		e.getFieldKeys().add("skssqq");
		e.getFieldKeys().add("entryentity");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				// Bills without an organisation skip the declared check and can be deleted.
				if("delete".equals(this.getOperateKey())){
					for (ExtendedDataEntity dataEntity : this.dataEntities) {
						DynamicObject org = (DynamicObject) dataEntity.getValue("org");
						if (org != null) {
							Date skssqq = (Date) dataEntity.getValue("skssqq");
							Date skssqz = (Date) dataEntity.getValue("skssqz");
							String orgid = org.getString("id");
							// The organisation is passed as the string form of its id.
							boolean isDeclared = EstateSalesConfirmLedgerService.isDeclared(skssqq, skssqz, orgid);
							if (isDeclared){
								addFatalErrorMessage(dataEntity,ResManager.loadKDString("该期数据已申报，无法删除。","EstateSalesConfirmLedgerOpPlugin_0", "taxc-tcvat"));
							}
						}

					}
				}else if("save".equals(this.getOperateKey())){
					// If the service returns no data, the set stays empty, so every save with
					// organisation, project and stage filled fails the first check.
					TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIds();
					HashSet<Long> set1 = listTaxResult.getData() != null ? new HashSet<>(
							(Collection<Long>) listTaxResult.getData()) : new HashSet<>(16);
					ArrayList<Long> projectids = new ArrayList<>(16);
					ArrayList<Long> stageids = new ArrayList<>(16);
					// Ids are gathered for all bills, nulls included, so that the projects and
					// stages can be fetched in one query each.
					for (ExtendedDataEntity dataEntity : dataEntities) {
						Long project = (Long)dataEntity.getDataEntity().get("project.id");
						Long stage = (Long)dataEntity.getDataEntity().get("stage.id");
						projectids.add(project);
						stageids.add(stage);
					}

					//查出对应的税务项目、分期，在后续进行校验
					DynamicObjectCollection dynamicObjectCollection = EstateSalesConfirmLedgerService.queryProjectByIds(projectids);
					// The merge function keeps the first row when an id repeats, which stops toMap
					// from throwing on duplicate keys.
					Map<Long, Long> proToOrgMap = dynamicObjectCollection.stream().collect(
							Collectors.toMap(a -> a.getLong("id"),b->b.getLong("taxorg"),(m, n)->m));

					DynamicObjectCollection queryStageByIds = EstateSalesConfirmLedgerService.queryStageByIds(stageids);
					Map<Long, Long> stageToProMap = queryStageByIds.stream().collect(
							Collectors.toMap(a -> a.getLong("id"),b->b.getLong("taxproject"),(m, n)->m));

					for (ExtendedDataEntity dataEntity : dataEntities) {
						// Only the first failing check is reported for each bill: the tax main
						// set, then project to organisation, then stage to project, then period
						// validity, then declared status.
						Long id = dataEntity.getDataEntity().getLong("id");
						Long org = (Long) dataEntity.getDataEntity().get("org.id");
						Long project = (Long)dataEntity.getDataEntity().get("project.id");
						Long stage = (Long)dataEntity.getDataEntity().get("stage.id");
						String billno = dataEntity.getDataEntity().getString("billno");
						Date skssqq = dataEntity.getDataEntity().getDate("skssqq");
						Date skssqz = dataEntity.getDataEntity().getDate("skssqz");
						//如果纳税主体、工程项目、工程项目分期有任意为空，则不校验
						if (org != null && project != null && stage != null) {
							// 校验组织在纳税主体中是否存在
							if (org != null && !set1.contains(org)) {
								addFatalErrorMessage(dataEntity,
										ResManager.loadKDString("该组织纳税主体未审核或不可用，请检查。","EstateSalesConfirmLedgerOpPlugin_1", "taxc-tcvat"));
							}else if(org != null && !org.equals(proToOrgMap.get(project))){
								// A project missing from the query result maps to null, so the
								// equals test fails and the error is raised.
								addFatalErrorMessage(dataEntity,
										ResManager.loadKDString("该税务项目不属于该税务组织，请检查。","EstateSalesConfirmLedgerOpPlugin_2", "taxc-tcvat"));
							}else if(project != null && !project.equals(stageToProMap.get(stage))){
								addFatalErrorMessage(dataEntity,
										ResManager.loadKDString("该工程项目分期不属于该税务项目，请检查。","EstateSalesConfirmLedgerOpPlugin_3", "taxc-tcvat"));
							}else{
								// 校验税款所属期间
								Map<String, Object> validSkssq = EstateSalesConfirmLedgerService.validSkssq(skssqq, skssqz, org);
								// The check fails when the result's success entry equals the text
								// false, and its msg entry becomes the error shown.
								if (Boolean.FALSE.toString().equals(validSkssq.get("success"))) {
									addFatalErrorMessage(dataEntity, (String) validSkssq.get("msg"));
								}else {
									// Unlike the delete branch, the id here comes from org.id and
									// is turned into a string.
									boolean isDeclared = EstateSalesConfirmLedgerService.isDeclared(skssqq, skssqz, org.toString());
									if (isDeclared){
										addFatalErrorMessage(dataEntity,ResManager.loadKDString("该期数据已申报，无法保存。","EstateSalesConfirmLedgerOpPlugin_4", "taxc-tcvat"));
									}
								}
							}
						}

					}
				}

			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		if ("save".equals(operationKey)){
			//获取单据对象
			DynamicObject[] dataEntities = e.getDataEntities();
			//将查询房源的三个条件分别收集起来，后续用于查询
			List<Long> orgs = new ArrayList<>(16);
			List<Long> projects = new ArrayList<>(16);
			List<Long> stages = new ArrayList<>(16);
			for (DynamicObject dataEntity : dataEntities) {
				orgs.add(dataEntity.getLong("org.id"));
				projects.add(dataEntity.getLong("project.id"));
				stages.add(dataEntity.getLong("stage.id"));
			}

			//一次性查询出所有折算房源面积数据，将其收集为一个map，便于后续设值
			List<DynamicObject> queryRooms = EstateSalesConfirmLedgerService.queryRooms(orgs, projects, stages);
			// Rooms are grouped by the key organisation_project_stage; for example organisation 1,
			// project 2 and stage 3 give "1_2_3", which must match the key built below.
			Map<String, List<DynamicObject>> roomMap = queryRooms.stream().collect(
					Collectors.groupingBy(a ->(a.getLong("taxorg") + "_" + a.getLong("taxproject") + "_" + a.getLong("stage"))));

			//设值折算房源面积、单据级的三个合计字段
			for (DynamicObject dataEntity : dataEntities) {
				//获取纳税主体、项目、分期三个条件
				long org = dataEntity.getLong("org.id");
				long project = dataEntity.getLong("project.id");
				long stage = dataEntity.getLong("stage.id");
				String key = org + "_" + project + "_" + stage;
				//根据 纳税主体_项目_分期的维度找出该单据的所有折算房源面积，放入map，以便后续匹配
				List<DynamicObject> roomMapOrDefault = roomMap.getOrDefault(
						key, new ArrayList<>());
				// Within a bill's group, rooms are indexed by id, and the first row is kept when
				// an id repeats.
				Map<Long, DynamicObject> roomMapping = roomMapOrDefault.stream().collect(
						Collectors.toMap(a -> a.getLong("id"),b->b,(m, n)->m));
				//获取明细分录行
				DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
				//初始化三个合计值
				BigDecimal dqkpxsehj = BigDecimal.ZERO;
				BigDecimal dqwkpxsehj = BigDecimal.ZERO;
				BigDecimal dqqrxsehj = BigDecimal.ZERO;
				//遍历明细分录设值折算房源面积，同时累加三个合计值
				for(DynamicObject dynamicObject : entryentity){
					long roomid = dynamicObject.getLong("room.id");
					// An entry whose room is not in the group gets an area of zero rather than
					// keeping its old value.
					Object dsjrksmj = roomMapping.containsKey(roomid) ?
							roomMapping.get(roomid).get("area") : BigDecimal.ZERO;
					dynamicObject.set("dsjrksmj",dsjrksmj);

					BigDecimal dqqrxse = dynamicObject.getBigDecimal("dqqrxse");
					BigDecimal dqkpxse = dynamicObject.getBigDecimal("dqkpxse");
					BigDecimal dqwkpxse = dynamicObject.getBigDecimal("dqwkpxse");

					// Each total is the sum over all rows; for example, rows with dqkpxse values
					// of 100 and 50 give a dqkpxsehj of 150.
					dqkpxsehj = dqkpxsehj.add(dqkpxse);
					dqwkpxsehj = dqwkpxsehj.add(dqwkpxse);
					dqqrxsehj = dqqrxsehj.add(dqqrxse);
				}
				//设值单据级三个合计值
				dataEntity.set("dqkpxsehj",dqkpxsehj);
				dataEntity.set("dqwkpxsehj",dqwkpxsehj);
				dataEntity.set("dqqrxsehj",dqqrxsehj);
			}
		}
	}

}

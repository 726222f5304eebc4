/*
 * Operation plugin for land price deduction data. It makes sure org, project, stage, skssqq,
 * skssqz and entryentity are loaded, then validates the delete and save operations. Both
 * operations ask EstateSalesConfirmLedgerService.isDeclared whether the org's skssqq to skssqz
 * period is already declared. If it is, a fatal error blocks the operation. Other operation keys
 * pass without checks.
 */
package kd.taxc.tcvat.opplugin.account.fdckf;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.tcvat.business.service.outputtax.fdckf.EstateSalesConfirmLedgerService;

/**
 * @description: 土地价款扣除 保存、删除时校验该期是否已申报
 */
public class LandPriceDeductOutputOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Listing these keys ensures the validator can read these fields from the loaded data
		// entities.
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
				if("delete".equals(this.getOperateKey())){
					for (ExtendedDataEntity dataEntity : this.dataEntities) {
						// Delete reads org as a referenced object and passes its id as a string.
						DynamicObject org = (DynamicObject) dataEntity.getValue("org");
						if (org != null) {
							Date skssqq = (Date) dataEntity.getValue("skssqq");
							Date skssqz = (Date) dataEntity.getValue("skssqz");
							String orgid = org.getString("id");
							boolean isDeclared = EstateSalesConfirmLedgerService.isDeclared(skssqq, skssqz, orgid);
							if (isDeclared){
								addFatalErrorMessage(dataEntity,ResManager.loadKDString("该期数据已申报，无法删除。","LandPriceDeductOutputOpPlugin_0", "taxc-tcvat"));
							}
						}

					}
				}else if("save".equals(this.getOperateKey())){
					for (ExtendedDataEntity dataEntity : dataEntities) {
						// Save reads the raw org_id value instead, converting the Long to a string
						// for the same service call.
						Long org = (Long) dataEntity.getDataEntity().get("org_id");
						Date skssqq = dataEntity.getDataEntity().getDate("skssqq");
						Date skssqz = dataEntity.getDataEntity().getDate("skssqz");
						// An entity with no org skips the declared check and is not blocked, in
						// both branches.
						if (org != null) {
							boolean isDeclared = EstateSalesConfirmLedgerService.isDeclared(skssqq, skssqz, org.toString());
							if (isDeclared){
								addFatalErrorMessage(dataEntity,ResManager.loadKDString("该期数据已申报，无法保存。","LandPriceDeductOutputOpPlugin_1", "taxc-tcvat"));
							}
						}

					}
				}

			}
		});
	}
}

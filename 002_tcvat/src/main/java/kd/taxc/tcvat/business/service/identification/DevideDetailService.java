/*
 * Replaces tcvat_devide_detail rows in one transaction, deleting rows that match any given filter
 * and then saving the given objects.
 */
package kd.taxc.tcvat.business.service.identification;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DevideDetailService {
	public static final String ENTITY_DEVIDE_DETAIL = "tcvat_devide_detail";	
	
	
	public void saveDevideDetail(ArrayList<DynamicObject> list,ArrayList<QFilter> deleteFilter) {
		//开启事务
		TXHandle txHandle = TX.required();
		try {
			// Filters are OR-ed into one delete, and an empty filter list deletes nothing;
			// deleting before saving keeps new rows from being removed.
			deleteFilter.stream().reduce((d1,d2)-> d1.or(d2)).ifPresent( qFilter -> DeleteServiceHelper.delete(ENTITY_DEVIDE_DETAIL, new QFilter[] {qFilter}));
			//批量保存
			SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
		}catch(Throwable ex) {
			// Undoes the delete and the save together, then rethrows.
			txHandle.markRollback();
			throw ex;
		}finally{
			if(txHandle!=null) {
				txHandle.close();
			}
		}
	}
}

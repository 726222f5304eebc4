/*
 * Answers lookups for a product edit screen. One part returns the leaf entries of a business
 * definition chosen by a project's number. The other part loads an organization's filing rows for
 * the current day through the shared QualityFillingDao, either for all projects or for one project
 * id.
 */
package kd.taxc.tcvat.business.service.identification.output.jzjtproduct;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.dao.jzjt.QualityFillingDao;
import kd.taxc.tcvat.common.dto.jzjt.JzjtDto;

/**
 * @Description : 集中缴退负表体商品编辑界面的服务类
 */

public class JzjtProductEditService {

	
	private QualityFillingDao qualityFillingDao=new QualityFillingDao();
	

    /***
    * @description: 查询业务定义分录中的叶子节点id
    * @param jzjtproject
    * @return: java.util.List<java.lang.Long>
    */
	public List<Long> getBizdefLeafNodeIds(DynamicObject jzjtproject) {

		// Only the project number checked below maps to a business definition; every other number
		// keeps this empty default.
		String bizdefnumber="";
		if("jmxmmc_jzjt_3".equals(jzjtproject.getString("number"))) {
			bizdefnumber="zyzhlymu2022";
		}
		
		DynamicObjectCollection bizdefEntityCollection = QueryServiceHelper.query("tpo_tcvat_bizdef_entity",
				"id,parent", new QFilter[] { new QFilter("bizdef.number", "=", bizdefnumber) });
		
		// Maps each entry id to its parent id; if an id repeats, the first parent is kept.
		Map<String, String> collectMap = bizdefEntityCollection.stream().collect(Collectors.toMap(k->k.getString("id"),v->v.getString("parent"),(k1,k2)->k1));
		
		//找叶子节点：不是任何节点父级的id
		List<Long> idList = new ArrayList<>(collectMap.size());
		// A leaf is an id that never appears as any entry's parent. For example, entries 1→0, 2→1
		// and 3→1 give leaves 2 and 3.
		for(String keystr:collectMap.keySet()) {
			if(!collectMap.values().contains(keystr)) {
				idList.add(Long.valueOf(keystr));
			}
		} 

		return idList;
	}



	/***
	 * 按组织查询当天有效的表体
	 * @param orgid
	 * @return
	 */
	public DynamicObjectCollection queryJzjtProject(Long orgid) {
		JzjtDto jzjtDto = new JzjtDto();
		jzjtDto.setOrgId(orgid);
		// Start and end both get the same getDayFirst value of the current date, so the DAO is
		// asked about today only.
		jzjtDto.setStartDate(DateUtils.getDayFirst(new Date()));
		jzjtDto.setEndDate(DateUtils.getDayFirst(new Date()));
		return qualityFillingDao.queryFillingByOrgAndDate(jzjtDto);
	}

	/***
	 * 根据jzjtProjectId查表体
	 * @param orgid
	 * @param jzjtProjectId
	 * @return
	 */
	public DynamicObjectCollection queryJzjtProject(Long orgid, Long jzjtProjectId) {
		JzjtDto jzjtDto = new JzjtDto();
		jzjtDto.setOrgId(orgid);
		jzjtDto.setStartDate(DateUtils.getDayFirst(new Date()));
		jzjtDto.setEndDate(DateUtils.getDayFirst(new Date()));
		// Adds the project id to the same one-day window and uses the DAO query that also filters
		// by it.
		jzjtDto.setJmxmmcid(jzjtProjectId);
		return qualityFillingDao.queryFillingByOrgAndDateAndJmxmmc(jzjtDto);
	}
}

package kd.taxc.tcvat.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface AccrualListQueryService {


 /**
  * 查询应计底稿清单
  * @param orgs 纳税组织
  * @param categoryIds 生效税种
  * @param accrualDate 应计时间
  * @return 应计底稿清单
  */
 List<Map<String, Object>> query(List<Long> orgs, List<Long> categoryIds, Date accrualDate);
}

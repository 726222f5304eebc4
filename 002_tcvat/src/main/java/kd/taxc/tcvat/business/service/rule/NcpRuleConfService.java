/*
 * Validates the organisation node chosen in a rule tree and lists rules for an organisation.
 * checkTreeNode rejects a blank or 0 node, then an organisation outside the user's permitted set,
 * then any organisation that TcvatCommonUtil.isYbnsr fails, returning the first failure as a
 * ResponseDto. The two query methods share buildFilters and return product rules or rules for one
 * organisation, most recently modified first.
 */
package kd.taxc.tcvat.business.service.rule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.common.dto.base.ResponseDto;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 农产品规则配置：组织节点校验、规则查询
 */
public class NcpRuleConfService {

    private static final String PRODUCT_RULE = "tcvat_ncp_product_rule";
    private static final String NCP_RULE = "tcvat_ncp_rule";

    /**
     * 组织节点：有权限且为增值税一般纳税人；根节点不是组织
     */
    @SuppressWarnings("unchecked")
    public ResponseDto<String> checkTreeNode(String nodeId, String nodeName, HasPermOrgResult hasPermOrgResult) {
        ResponseDto<String> response = new ResponseDto<>();
        // Both checks run before nodeId is parsed, so a blank id never reaches Long.valueOf. They
        // produce a tip-level response rather than an error.
        if (StringUtils.isBlank(nodeId) || "0".equals(nodeId)) {
            return response.build(Boolean.FALSE, ResponseDto.CODE_TIP,
                    ResManager.loadKDString("请选择组织。", "NcpRuleConfService_0", "taxc-tcvat", new Object[0]), null);
        }
        Long orgId = Long.valueOf(nodeId);
        // Permission is checked only when a result is given and it lacks all-organisation
        // permission. A null permitted list denies access, and the message falls back to the id
        // when nodeName is null.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            if (permOrgs == null || !permOrgs.contains(orgId)) {
                return response.build(Boolean.FALSE, ResponseDto.CODE_ERROR,
                        String.format(ResManager.loadKDString("无“%s”的组织权限。", "NcpRuleConfService_1", "taxc-tcvat", new Object[0]),
                                nodeName == null ? nodeId : nodeName), null);
            }
        }
        // A failing isYbnsr response is returned unchanged, so its own code and message reach the
        // caller.
        ResponseDto<String> ybnsr = TcvatCommonUtil.isYbnsr(orgId);
        if (!ybnsr.getSuccess()) {
            return ybnsr;
        }
        return response.buildOK();
    }

    public DynamicObjectCollection queryProductRules(long orgId, String ruleType) {
        return QueryServiceHelper.query(PRODUCT_RULE, "id,name,modifytime,enable,ruletype,cpmc,dhzsfs", buildFilters(orgId, ruleType), "modifytime desc");
    }

    public DynamicObjectCollection queryNcpRules(long orgId, String ruleType) {
        return QueryServiceHelper.query(NCP_RULE, "id,name,modifytime,enable,ruletype,hyncpmc,ylfl", buildFilters(orgId, ruleType), "modifytime desc");
    }

    private QFilter[] buildFilters(long orgId, String ruleType) {
        QFilter filter = new QFilter("org", "=", orgId);
        // A blank ruleType leaves only the organisation condition, so rules of every type are
        // returned.
        if (StringUtils.isNotBlank(ruleType)) {
            filter.and(new QFilter("ruletype", "=", ruleType));
        }
        return new QFilter[]{filter};
    }
}

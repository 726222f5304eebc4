// Stand-in for the tax base module's upgrade service base: an upgrade service that can also be driven from a form;
// it keeps the upgrade log and the data being worked on, and reports success when a step has nothing to do.
package kd.taxc.bdtaxr.common.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public abstract class AbstractUpgradeFormPlugin extends AbstractFormPlugin implements IUpgradeService {

    protected static final String SUCCESS_INFO = "SUCCESS";
    protected static final String ERROR_INFO = "ERROR";
    protected static final String INFO = "INFO";
    protected static final String ERROR = "ERROR";

    protected String currentData = "";
    protected StringBuilder logs = new StringBuilder();

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    protected void addLog(String level, String message) {
        logs.append(level).append(": ").append(message).append('\n');
        if (ERROR.equals(level)) {
            getLogger().error(message);
        } else {
            getLogger().info(message);
        }
    }

    protected String getStackTraceMessage(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The orgs an upgrade works on: the orgs holding an enabled tax main card. */
    protected List<Long> getOrgList() {
        return TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData();
    }

    protected Boolean metaIsExist(String entityName) {
        try {
            return MetadataServiceHelper.getDataEntityType(entityName) != null;
        } catch (RuntimeException e) {
            return Boolean.FALSE;
        }
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return success();
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return success();
    }

    private UpgradeResult success() {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(logs.toString());
        result.setErrorInfo("");
        result.setEl("");
        return result;
    }
}

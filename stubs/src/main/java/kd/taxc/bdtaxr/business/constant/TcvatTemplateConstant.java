// Stand-in for the tax base module's VAT template constants: the templates whose table 5 counts only the surtaxes of
// VAT itself, i.e. the general and small-scale taxpayer main templates (template types zzsybnsr / zzsxgmnsr).
package kd.taxc.bdtaxr.business.constant;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateEngine;

public class TcvatTemplateConstant {

    public static final java.util.Set<Long> FB5_WITHOUT_ZZS_XEJMJE_TEMPLATEID = new AbstractSet<Long>() {
        private List<Long> ids() {
            return QueryServiceHelper.query(TemplateEngine.TEMPLATE_ENTITY, "id",
                            new QFilter[]{new QFilter("type", "in", java.util.Arrays.asList("zzsybnsr", "zzsxgmnsr"))})
                    .stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }

        @Override
        public Iterator<Long> iterator() {
            return ids().iterator();
        }

        @Override
        public int size() {
            return ids().size();
        }
    };
}

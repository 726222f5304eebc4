// Stand-in for the tax base module's declaration handler factory: one handler per template.
package kd.taxc.bdtaxr.common.declare.handler;

public class QueryOrSaveDeclareServiceFactory {

    public static QueryOrSaveDeclareHandler create(Long templateId) {
        return new QueryOrSaveDeclareHandler(templateId);
    }
}

// Stand-in for the platform's in-process service factory: the implementation of a platform service interface.
package kd.bos.service;

import java.util.Map;
import java.util.function.Supplier;

import kd.bos.coderule.CodeRuleServiceImpl;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.exception.KDBizException;

public class ServiceFactory {

    /**
     * Only ICodeRuleService is served here; the platform factory serves many services.
     */
    private static final Map<Class<?>, Supplier<Object>> SERVICES = Map.of(ICodeRuleService.class, CodeRuleServiceImpl::new);

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Supplier<Object> supplier = SERVICES.get(type);
        if (supplier == null) {
            throw new KDBizException("no service implements " + type.getName());
        }
        return (T) supplier.get();
    }
}

// Stand-in for the platform's operation service: runs an entity operation's registered plugins and validators, then writes through the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.host.AppRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs an entity operation on records loaded by primary key or passed in directly. It creates each
 * class registered under "op.<entity>.<operation>" and sorts it into a validator or an operation
 * plugin. Plugins prepare properties and may add validators, and any validator error above warning
 * level fails the result with the joined messages. Next the plugins' before, begin and end hooks
 * run around a store write chosen by the operation key. A before-hook cancel or any runtime
 * exception fails the result, the exception also clearing the success ids, and the after hook runs
 * only on success.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        DynamicObject[] data = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType(entityNumber));
        return executeOperate(operationKey, entityNumber, data, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(data.length);
        for (DynamicObject obj : data) {
            if (hasPk(obj)) {
                result.getBillNos().put(obj.getPkValue(), billNo(obj));
            }
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String className : AppRegistry.list("op." + entityNumber + "." + operationKey)) {
            Object instance = AppRegistry.newInstance(className);
            if (instance instanceof AbstractValidator) {
                validators.add((AbstractValidator) instance);
            } else {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instance;
                plugin.setOperationResult(result);
                plugins.add(plugin);
            }
        }

        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));

        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(data);
        plugins.forEach(p -> p.onAddValidators(addValidators));
        validators.addAll(addValidators.getValidators());
        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            extended[i] = new ExtendedDataEntity(data[i], i, 0);
        }
        boolean valid = true;
        for (AbstractValidator validator : validators) {
            validator.initialize(operationKey, extended);
            validator.validate();
            for (ValidationErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                result.addErrorInfo(info);
                valid &= info.getLevel() == ErrorLevel.Warning;
            }
        }
        if (!valid) {
            return fail(result, result.getAllErrorOrValidateInfo().stream()
                    .filter(e -> e.getLevel() != ErrorLevel.Warning).map(e -> e.getMessage()).collect(Collectors.joining("\n")));
        }

        try {
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, data);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    return fail(result, before.getCancelMessage());
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, data);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            write(operationKey, entityNumber, data);
            for (DynamicObject obj : data) {
                result.getSuccessPkIds().add(obj.getPkValue());
                result.getBillNos().putIfAbsent(obj.getPkValue(), billNo(obj));
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, data);
            plugins.forEach(p -> p.endOperationTransaction(end));
        } catch (RuntimeException e) {
            result.getSuccessPkIds().clear();
            result.addErrorInfo(new OperateErrorInfo(null, operationKey, e.getMessage(), ErrorLevel.Error));
            return fail(result, e.getMessage());
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, data);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    private static void write(String operationKey, String entityNumber, DynamicObject[] data) {
        switch (operationKey) {
            case "delete":
                Object[] pks = Arrays.stream(data).map(DynamicObject::getPkValue).toArray();
                DeleteServiceHelper.delete(entityNumber, new QFilter[]{new QFilter("id", "in", pks)});
                break;
            case "enable":
            case "disable":
                for (DynamicObject obj : data) {
                    obj.set("enable", "enable".equals(operationKey) ? "1" : "0");
                }
                SaveServiceHelper.save(data);
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // a bill's status follows its workflow: submitted B, audited C, back to A when undone
                String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : "A";
                for (DynamicObject obj : data) {
                    if (obj.containsProperty("billstatus")) {
                        obj.set("billstatus", status);
                    }
                }
                SaveServiceHelper.save(data);
                break;
            case "save":
                SaveServiceHelper.save(data);
                break;
            default:
                break;
        }
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    private static boolean hasPk(DynamicObject obj) {
        Object pk = obj.getPkValue();
        return pk != null && !"0".equals(pk.toString()) && !pk.toString().isEmpty();
    }

    private static String billNo(DynamicObject obj) {
        for (String key : new String[]{"billno", "number"}) {
            if (obj.get(key) != null) {
                return obj.get(key).toString();
            }
        }
        return String.valueOf(obj.getPkValue());
    }
}

// Stand-in for the host platform's OperationServiceHelper (kd.bos): "save" saves, "delete"
// deletes; an operation that this project registers a plug-in for runs that plug-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

import java.util.HashMap;
import java.util.Map;

public class OperationServiceHelper {
    /** An operation as this project's plug-in for it carries it out. */
    public interface Operation {
        OperationResult execute(String entityName, DynamicObject[] objs, OperateOption option);
    }

    private static final Map<String, Operation> OPERATIONS = new HashMap<>();

    public static void register(String operation, String entityName, Operation op) {
        OPERATIONS.put(entityName + "/" + operation, op);
    }

    public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] objs,
                                                 OperateOption option) {
        Operation op = OPERATIONS.get(entityName + "/" + operation);
        if (op != null) {
            return op.execute(entityName, objs, option);
        }
        OperationResult result = new OperationResult();
        // Save and delete here write the store directly and report every object as a success,
        // unlike the host's operations, which also run the entity's validators and operation
        // plug-ins and can reject objects.
        if ("save".equals(operation)) {
            for (DynamicObject obj : objs) {
                DataStore.save(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        } else if ("delete".equals(operation)) {
            for (DynamicObject obj : objs) {
                DataStore.delete(entityName, new QFilter("id", "=", obj.getPkValue()).toArray());
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        } else {
            result.addError("operation " + operation + " of " + entityName + " is not available");
        }
        return result;
    }

    static {
        kd.bos.stub.BotpPush.register();
        register("openinvoice", "sim_vatinvoice_vehicles",
                kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator::openInvoice);
    }
}

// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: calls a service of another application.
// Each service is a small class in kd.bos.servicehelper.dispatch with one public static method per service method,
// taking the argument array.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.dispatch.CalGroupRecordService;
import kd.bos.servicehelper.dispatch.CalculateOutService;
import kd.bos.servicehelper.dispatch.CostObjectService;
import kd.bos.servicehelper.dispatch.CostPrice4CostRecordService;
import kd.bos.servicehelper.dispatch.CostRecordCostUpdateService;
import kd.bos.servicehelper.dispatch.FactnedOutPutService;
import kd.bos.servicehelper.dispatch.InproAlloStdValListService;
import kd.bos.servicehelper.dispatch.MasterDataStandardService;
import kd.bos.servicehelper.dispatch.MatUseService;
import kd.bos.servicehelper.dispatch.PlannedOutputService;
import kd.bos.servicehelper.dispatch.ReCalcBalance;
import kd.bos.servicehelper.dispatch.RefreshGroupRecordService;
import kd.bos.servicehelper.dispatch.ResourceUseService;
import kd.bos.servicehelper.dispatch.SubElementAndMatService;

public class DispatchServiceHelper {
    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("macc/cad/SubElementAndMatService", SubElementAndMatService.class);
        SERVICES.put("macc/cad/InproAlloStdValListService", InproAlloStdValListService.class);
        SERVICES.put("macc/cad/costObjectService", CostObjectService.class);
        SERVICES.put("macc/cad/plannedOutputService", PlannedOutputService.class);
        SERVICES.put("macc/cad/factnedOutPutService", FactnedOutPutService.class);
        SERVICES.put("macc/cad/resourceUseService", ResourceUseService.class);
        SERVICES.put("macc/cad/matUseService", MatUseService.class);
        SERVICES.put("fi/cal/CalGroupRecordService", CalGroupRecordService.class);
        SERVICES.put("fi/cal/CostRecordCostUpdateService", CostRecordCostUpdateService.class);
        SERVICES.put("fi/cal/CostPrice4CostRecordService", CostPrice4CostRecordService.class);
        SERVICES.put("fi/calx/CalculateOutService", CalculateOutService.class);
        SERVICES.put("fi/calx/ReCalcBalance", ReCalcBalance.class);
        SERVICES.put("fi/calx/RefreshGroupRecordService", RefreshGroupRecordService.class);
        SERVICES.put("bd/bd/IMasterDataStandardService", MasterDataStandardService.class);
    }

    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName,
            Object... args) {
        // Services resolve from the fixed local table instead of being dispatched to the named
        // application, so only these fourteen "appId/cloudId/serviceName" keys reach one.
        Class<?> service = SERVICES.get(appId + "/" + cloudId + "/" + serviceName);
        try {
            // The whole argument array goes in as one Object[] parameter, unlike the platform,
            // which calls the service method with its own parameter list; a target declared any
            // other way ends in the no-service-method KDBizException.
            return service.getMethod(methodName, Object[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException(serviceName + "." + methodName + ": " + cause);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no service method " + serviceName + "." + methodName);
        }
    }
}

// Stand-in for the platform's ServiceSvcFactory: hands out the platform services the plug-ins ask for.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.stub.Query;

public class ServiceSvcFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IParameterHelperService.class) {
            return (T) (IParameterHelperService) () -> {
                for (DynamicObject org : Query.load("bos_org", QFilter.isNull("parent").toArray(), "id")) {
                    return org.getLong("id");
                }
                return 0L;
            };
        }
        // Unlike the platform, other services throw here.
        throw new IllegalArgumentException("no stand-in service " + serviceClass.getName());
    }
}

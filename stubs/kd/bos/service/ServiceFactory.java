// Stand-in for the platform: the service registry; holds the stand-in services and finds those the module registers.
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleServiceImpl;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.InteServiceImpl;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogRecorder;
import kd.bos.mservice.attachment.AttachmentServiceImpl;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.AttachmentModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.PermissionServiceImpl;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceImpl;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(ILogService.class, new OpLogRecorder());
        register(MetadataService.class, new MetadataServiceImpl());
        register(IInteService.class, new InteServiceImpl());
        register(PermissionService.class, new PermissionServiceImpl());
        register(ICodeRuleService.class, new CodeRuleServiceImpl());
        register(IAttachmentService.class, new AttachmentServiceImpl());
        register(IAttachmentModelProxy.class, new AttachmentModelProxy());
    }

    private static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T getService(Class<T> type) {
        // a module registers its implementation as a Java service (META-INF/services/<interface>)
        Object service = SERVICES.computeIfAbsent(type, t -> ServiceLoader.load(t).findFirst().orElse(null));
        if (service == null) {
            throw new IllegalStateException("No service registered for " + type.getName());
        }
        return type.cast(service);
    }
}

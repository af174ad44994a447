package kd.bos.svc.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

/**
 * Checks that an entity declares an operation of the given type before an operation class acts for it.
 */
public class OpExistChecker {

    private static final Log log = LogFactory.getLog(OpExistChecker.class);

    private OpExistChecker() {
    }

    /** A null type passes; an entity without an operation of that type gets an error shown on the view. */
    public static Boolean check(String entityId, String opType, IFormView view) {
        if (opType == null) {
            log.warn("OpExistChecker.check opType is null ");
            return Boolean.TRUE;
        }
        List<String> opMetaList = ServiceFactory.getService(MetadataService.class).loadEntityAllOperationMeta(entityId);
        for (String opMetaString : opMetaList) {
            Map<?, ?> op = SerializationUtils.fromJsonString(opMetaString, Map.class);
            if (opType.equals(op.get("type"))) {
                return Boolean.TRUE;
            }
        }
        view.showErrorNotification(String.format(ResManager.loadKDString("实体%1$s上没有该操作", "OpExistChecker_0", "bos-export"), entityId));
        return Boolean.FALSE;
    }
}

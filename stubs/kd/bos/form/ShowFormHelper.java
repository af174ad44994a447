// Stand-in for the platform: the business application a form was opened in: the one named on its show parameter,
// else that of its (bill) form's entity.
package kd.bos.form;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class ShowFormHelper {
    public static String getBizAppId(FormShowParameter parameter) {
        if (StringUtils.isNotBlank(parameter.getAppId())) {
            return parameter.getAppId();
        }
        String formId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        FormConfig config = FormMetadataCache.getFormConfig(formId);
        return BizAppServiceHelp.getAppIdByFormNum(config != null && config.getEntityTypeId() != null ? config.getEntityTypeId() : formId);
    }
}

// Stand-in for the platform: the result of applying one file.
package kd.bos.i18n.api.model.dto.apply;

import kd.bos.i18n.api.model.dto.ExecuteFileResult;

public class ApplyFileResult extends ExecuteFileResult {
}

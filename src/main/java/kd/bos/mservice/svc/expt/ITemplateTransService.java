package kd.bos.mservice.svc.expt;

import java.util.List;

import kd.bos.i18n.api.model.dto.apply.ApplyFileResult;
import kd.bos.i18n.api.model.dto.apply.ApplyProcessParam;
import kd.bos.i18n.api.model.dto.build.BuildFileResult;
import kd.bos.i18n.api.model.dto.build.BuildProcessParam;
import kd.bos.i18n.api.model.dto.extract.ExtractFileResult;
import kd.bos.i18n.api.model.dto.extract.ExtractProcessParam;

/**
 * The translation pipeline's service for the descriptions of preset import templates: extract the words, apply
 * the translations, build the script that carries them.
 */
public interface ITemplateTransService {

    List<ExtractFileResult> extractProcess(ExtractProcessParam processParam);

    List<ApplyFileResult> applyProcess(ApplyProcessParam applyProcessParam);

    List<BuildFileResult> buildProcess(BuildProcessParam buildProcessParam);
}

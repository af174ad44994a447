package kd.bos.mservice.svc.expt;

import java.util.Map;
import java.util.Optional;

/**
 * The per-entity export options, as the export jobs read them.
 */
public interface IExportService {

    Optional<Map<String, String>> getSettingOfExportImg(String entityId);

    Optional<Map<String, String>> getSettingOfExportAtt(String entityId);

    boolean getSettingOfAutoLine(String entityId);

    Optional<Boolean> getSettingOfAutoFullSuperInfoAtImportTemplate(String entityId);

    Optional<Boolean> getSettingOfAutoFullSuperInfoAtExportTemplate(String entityId);

    Optional<Boolean> getSettingOfAutoFullSuperInfoAtList(String entityId);

    Optional<Boolean> getSettingOfIsCsvFileAtList(String entityId);

    Optional<Boolean> getSettingOfIsCsvFileAtExportTemplate(String entityId);

    /** Language number in lower case (no "lang_" prefix) to whether it is exported. */
    Map<String, Boolean> getSettingOfMultilang(String entityId);

    boolean getSettingOfExportSummaryLine(String entityId);
}

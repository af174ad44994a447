/*
 * Declares the export SDK module, including the import entry strategy package.
 */
package kd.bos.form.plugin;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.svc.export", desc = "单据导出模块", includePackages = { "kd.bos.form.plugin.importentry.strategy" })
public class ExportModule implements Module {
}

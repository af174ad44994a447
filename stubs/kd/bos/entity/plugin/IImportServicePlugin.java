// Stand-in for the platform: an import plugin of an import service (asked for the import entity alone).
package kd.bos.entity.plugin;

public interface IImportServicePlugin extends IImportPlugin {
}

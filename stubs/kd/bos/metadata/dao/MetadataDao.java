// Stand-in for the platform: reads designer metadata. An entity's metadata id is its number here; its metadata carries
// the application id of the entity (BizAppServiceHelp).
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return new AbstractMetadata(BizAppServiceHelp.getAppIdByFormNum(id)) {
        };
    }
}

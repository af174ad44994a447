// Stand-in for the platform: stored metadata by id; an entity's id is its number, its application the app's id of
// the world file (else the app number).
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return new AbstractMetadata(BizAppServiceHelp.getAppIdByFormNum(id));
    }
}

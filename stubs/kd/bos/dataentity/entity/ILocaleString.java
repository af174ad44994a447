// Stand-in for the platform: a text per language id (zh_CN, en_US ...).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();
}

// Stand-in for the platform: what the translation pipeline asks to extract (languages, diff mode, file versions it holds).
package kd.bos.i18n.api.model.dto.extract;

import java.util.List;
import java.util.Map;

public class ExtractProcessParam {
    private List<String> langs;
    private String diff;
    private Map<String, String> fileVer;

    public List<String> getLangs() {
        return langs;
    }

    public void setLangs(List<String> langs) {
        this.langs = langs;
    }

    public String getDiff() {
        return diff;
    }

    public void setDiff(String diff) {
        this.diff = diff;
    }

    public Map<String, String> getFileVer() {
        return fileVer;
    }

    public void setFileVer(Map<String, String> fileVer) {
        this.fileVer = fileVer;
    }
}

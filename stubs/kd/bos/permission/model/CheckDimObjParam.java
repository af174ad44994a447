// Stand-in for the platform: the organisations a row's rights are checked on (its main organisation).
package kd.bos.permission.model;

public class CheckDimObjParam {
    private final Long dimensionOrg;

    public CheckDimObjParam(Long dimensionOrg) {
        this.dimensionOrg = dimensionOrg;
    }

    public Long getDimensionOrg() {
        return dimensionOrg;
    }

    public Long getAssistDimensionOrg() {
        return null;
    }
}

// Stand-in for the platform: a field rule of one main organisation (and, when set, of its sub-organisations).
package kd.bos.permission.api;

import java.util.Collection;

public class FieldControlRuleDto {
    private final Long mainOrgId;
    private final boolean includeSubOrg;
    private final Collection<Long> subOrgId;
    private final FieldControlRule fieldControlRule;

    public FieldControlRuleDto(Long mainOrgId, boolean includeSubOrg, Collection<Long> subOrgId, FieldControlRule fieldControlRule) {
        this.mainOrgId = mainOrgId;
        this.includeSubOrg = includeSubOrg;
        this.subOrgId = subOrgId;
        this.fieldControlRule = fieldControlRule;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public Collection<Long> getSubOrgId() {
        return subOrgId;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}

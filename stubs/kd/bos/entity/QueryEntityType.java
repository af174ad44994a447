// Stand-in for the platform: a query entity joining a main entity with other entities (the world format builds none).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;

public class QueryEntityType extends BillEntityType {
    private MainEntityType mainEntityType;
    private final List<MainEntityType> joinEntityTypes = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public List<JoinEntity> getJoinEntitys() {
        return new ArrayList<>();
    }

    public List<MainEntityType> getAllJoinEntityType() {
        return joinEntityTypes;
    }
}

// Stand-in for the platform: how a list query is run.
package kd.bos.entity.datamodel;

public enum QueryType {
    SqlQuery
}

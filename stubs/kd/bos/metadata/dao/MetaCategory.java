// Stand-in for the platform: the kinds of designer metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}

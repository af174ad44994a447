// Stand-in for the platform: kinds of stored metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}

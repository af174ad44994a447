// Stand-in for the platform: whether a column is a sequence column.
package kd.bos.list;

public enum SeqColumnType {
    None, EntitySeq
}

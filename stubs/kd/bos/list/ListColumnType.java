// Stand-in for the platform: kinds of list columns with their codes (codes from 100 up, apart from value types).
package kd.bos.list;

public enum ListColumnType {
    DynamicTextList(100), MergeColumn(101), ListColumnGroup(102), VoucherNo(103);

    private final int value;

    ListColumnType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

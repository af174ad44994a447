// Stand-in for the platform: the fixed filter a list is opened with (a serialized QFilter).
package kd.bos.list;

public class ListFilterParameter {
    private String qFilter;

    public String getQFilter() {
        return qFilter;
    }

    public void setQFilter(String qFilter) {
        this.qFilter = qFilter;
    }
}

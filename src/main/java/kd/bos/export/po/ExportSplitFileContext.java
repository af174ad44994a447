package kd.bos.export.po;

import java.util.List;

import kd.bos.entity.list.SummaryResult;

/**
 * Carries, across the files a list export is split into, the count of bills exported and the totals of every page.
 */
public class ExportSplitFileContext {

    private int complete;
    private List<List<SummaryResult>> summaryResultsList;

    public ExportSplitFileContext(int complete, List<List<SummaryResult>> summaryResultsList) {
        this.complete = complete;
        this.summaryResultsList = summaryResultsList;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public List<List<SummaryResult>> getSummaryResultsList() {
        return summaryResultsList;
    }

    public void setSummaryResultsList(List<List<SummaryResult>> summaryResultsList) {
        this.summaryResultsList = summaryResultsList;
    }
}

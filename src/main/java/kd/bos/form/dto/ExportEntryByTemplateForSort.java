package kd.bos.form.dto;

import java.util.List;

/**
 * One template column of an entry export: the template field, its position in the grid's row data (null: not in the
 * grid, -1: the row key) and, for a field spread over several columns, the names of those columns.
 */
public class ExportEntryByTemplateForSort {

    private final Integer indexInEntry;
    private final String fieldName;
    private final List<String> flexColumns;

    private ExportEntryByTemplateForSort(Integer indexInEntry, String fieldName, List<String> flexColumns) {
        this.indexInEntry = indexInEntry;
        this.fieldName = fieldName;
        this.flexColumns = flexColumns;
    }

    public Integer getIndexInEntry() {
        return indexInEntry;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<String> getFlexColumns() {
        return flexColumns;
    }

    public static final class ExportEntryByTemplateForSortBuilder {
        private Integer indexInEntry;
        private String fieldName;
        private List<String> flexColumns;

        public static ExportEntryByTemplateForSortBuilder anExportEntryByTemplateForSort() {
            return new ExportEntryByTemplateForSortBuilder();
        }

        /** The row key column; its index in the entry (-1) says so already. */
        public ExportEntryByTemplateForSortBuilder withIsPk(boolean isPk) {
            return this;
        }

        public ExportEntryByTemplateForSortBuilder withIndexInEntry(Integer indexInEntry) {
            this.indexInEntry = indexInEntry;
            return this;
        }

        public ExportEntryByTemplateForSortBuilder withFieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public ExportEntryByTemplateForSortBuilder withFlexColumns(List<String> flexColumns) {
            this.flexColumns = flexColumns;
            return this;
        }

        public ExportEntryByTemplateForSort build() {
            return new ExportEntryByTemplateForSort(indexInEntry, fieldName, flexColumns);
        }
    }
}

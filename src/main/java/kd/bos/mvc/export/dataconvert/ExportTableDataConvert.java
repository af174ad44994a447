package kd.bos.mvc.export.dataconvert;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.service.metadata.export.ExportWriterFormat;

/**
 * Lays the bills of an export by template out as lines of cells, in the columns the template's layout gives: a bill
 * starts a line with its own fields, the rows of each entry go down from the bill's line and the rows of each
 * sub-entry down from their entry row's line, so a bill takes as many lines as its longest entry. With fill parent
 * on, the values of a bill (of an entry row) repeat on each of its lines. A bill's lines are kept until the bill ends;
 * the subclasses put the header and the lines into their file. The rows of entries the layout leaves out are refused
 * (so skipped); a subclass whose file is full refuses an entry row of the bill (isFull), and the bill then goes on in
 * a new file from that row (startNewFile).
 */
abstract class ExportTableDataConvert extends AbstractExportDataConvert {

    /** A bill or entry row being exported: its first line, the line after its last, its own cells, where each of its entries goes on. */
    private static final class Frame {
        private final DynamicObject row;
        private int line;
        private int end;
        private final Map<Integer, Object> cells = new HashMap<>();
        private final Map<String, Integer> entryLines = new HashMap<>();

        private Frame(DynamicObject row, int line) {
            this.row = row;
            this.line = line;
            this.end = line + 1;
        }
    }

    private final ExportFileType fileType;
    private final Deque<Frame> frames = new ArrayDeque<>();
    private final TreeMap<Integer, Map<Integer, Object>> lines = new TreeMap<>();
    private final Map<String, Integer> attachPanelCols = new HashMap<>();
    /** The bill and the entries the layout holds; the rows of other entries are left out. */
    private final Set<String> layoutEntities = new HashSet<>();
    /** The rows of each entry of the open bill written so far, and where a bill going on in a new file resumes them. */
    private final Map<String, Integer> entryRowsDone = new HashMap<>();
    private final Map<String, Integer> startEntryRowIndex = new HashMap<>();
    private Set<String> canNotReadFields = Collections.emptySet();
    private boolean headerWritten;
    private int batchStart;
    private int nextLine;

    protected ExportTableDataConvert(ExportFileType fileType) {
        this.fileType = fileType;
    }

    /** Puts the cells (column to value) of one line into the file. */
    protected abstract void writeLine(int line, Map<Integer, Object> cells);

    /** Whether an entry row of the given height no longer fits into the file from the given line. */
    protected boolean isFull(int line, int height) {
        return false;
    }

    @Override
    public boolean beginBatch(DynamicObject[] billObjs, int rowIndex) {
        if (!headerWritten) {
            writeHeader(getContext().getFormats().get(0));
            headerWritten = true;
        }
        batchStart = rowIndex;
        nextLine = rowIndex;
        return true;
    }

    /** Lays out the header: the fields of each node of the layout from the node's column, each in its converter's columns. */
    private void writeHeader(ExportWriterFormat format) {
        EntityType type = getContext().getSubMainType().getAllEntities().get(format.name);
        layoutEntities.add(format.name);
        int col = format.col;
        for (String field : format.fields) {
            String name = field.startsWith(format.name + ".") ? field.substring(format.name.length() + 1) : field;
            IDataEntityProperty prop = type == null ? null : type.getProperties().get(name);
            if (prop != null) {
                col = getPropConvert(prop).initColHeader(format, col);
            } else if (format.isAttachPanel()) {
                Map<String, Object> props = format.properties.get(field);
                attachPanelCols.put(field, col);
                writeColHeader(col++, (Boolean.TRUE.equals(props.get("MustInput")) ? "*" : "") + props.get("DisplayName") + " # " + field, props);
            }
        }
        format.next.forEach(this::writeHeader);
    }

    @Override
    public boolean beginBill(DynamicObject billObj) {
        super.beginBill(billObj);
        canNotReadFields = canNotReadFields(billObj);
        entryRowsDone.clear();
        startEntryRowIndex.clear();
        frames.push(new Frame(billObj, nextLine));
        return true;
    }

    /** The fields the user's field rules keep from being read in the bill's main organisation (in any, without one). */
    private Set<String> canNotReadFields(DynamicObject billObj) {
        FieldControlRules rules = getContext().getFieldControlRules();
        Set<String> fields = new HashSet<>();
        if (rules == null) {
            return fields;
        }
        String mainOrg = getContext().getMainEntityType().getMainOrg();
        DynamicObject org = StringUtils.isNotBlank(mainOrg) && billObj.containsProperty(mainOrg) ? billObj.getDynamicObject(mainOrg) : null;
        for (FieldControlRuleDto dto : rules.getFieldControlRuleDtos()) {
            if (dto.getFieldControlRule() != null && (org == null || Objects.equals(dto.getMainOrgId(), org.getPkValue())
                    || dto.getIncludeSubOrg() && dto.getSubOrgId().contains(org.getPkValue()))) {
                fields.addAll(dto.getFieldControlRule().getCanNotReadFields());
            }
        }
        return fields;
    }

    @Override
    public boolean isCanExport(String propName) {
        return !canNotReadFields.contains(propName);
    }

    @Override
    public void convertValue(IDataEntityProperty prop, Object propValue) {
        IExportPropConvert convert = getPropConvert(prop);
        DynamicObject row = frames.peek().row;
        convert.exportValue(row, convert.formatValue(row, propValue, fileType));
    }

    @Override
    public void writeValue(int col, Object value, Map<String, Object> props) {
        Frame frame = frames.peek();
        frame.cells.put(col, value);
        lines.computeIfAbsent(frame.line, l -> new HashMap<>()).put(col, value);
    }

    @Override
    public boolean beginEntryRow(IDataEntityType entryType, DynamicObject entryRow) {
        if (!layoutEntities.contains(entryType.getName())) {
            return false;
        }
        Frame parent = frames.peek();
        int line = parent.entryLines.getOrDefault(entryType.getName(), parent.line);
        if (frames.size() == 1 && line > parent.line && isFull(line, height(entryRow))) {
            startEntryRowIndex.put(entryType.getName(), entryRowsDone.getOrDefault(entryType.getName(), 0));
            return false;
        }
        frames.push(new Frame(entryRow, line));
        return true;
    }

    /** The lines an entry row takes: one, or as many as its longest sub-entry in the layout. */
    private int height(DynamicObject entryRow) {
        int height = 1;
        for (IDataEntityProperty prop : entryRow.getDataEntityType().getProperties()) {
            if (prop instanceof ICollectionProperty && layoutEntities.contains(prop.getName())) {
                height = Math.max(height, ((List<?>) prop.getValueFast(entryRow)).size());
            }
        }
        return height;
    }

    @Override
    public void endEntryRow(IDataEntityType entryType, DynamicObject entryRow) {
        Frame done = frames.pop();
        fillLines(done);
        Frame parent = frames.peek();
        parent.entryLines.put(entryType.getName(), done.end);
        parent.end = Math.max(parent.end, done.end);
        if (frames.size() == 1) {
            entryRowsDone.merge(entryType.getName(), 1, Integer::sum);
        }
    }

    /** With fill parent on, repeats the values of a bill or entry row on each of its lines. */
    private void fillLines(Frame frame) {
        if (getContext().isFillParent()) {
            for (int line = frame.line + 1; line < frame.end; line++) {
                lines.computeIfAbsent(line, l -> new HashMap<>()).putAll(frame.cells);
            }
        }
    }

    private void writeLines() {
        lines.forEach(this::writeLine);
        lines.clear();
    }

    @Override
    public Integer getStartEntryRowIndex(String entryName) {
        return startEntryRowIndex.get(entryName);
    }

    /** Writes, in each attachment panel's column, the names its files have in the attachments zip, one a line. */
    @Override
    public void writeAttachPanelMessage(Object pkValue) {
        List<Map<String, Object>> attachments = getContext().getAttachArr().get(String.valueOf(pkValue));
        if (attachments == null) {
            return;
        }
        attachPanelCols.forEach((panel, col) -> {
            List<String> names = new ArrayList<>();
            for (Map<String, Object> attachment : attachments) {
                if (panel.equals(attachment.get("panel"))) {
                    names.add(getContext().getExportAttMessageMap().getOrDefault(attachment.get("url"), String.valueOf(attachment.get("name"))));
                }
            }
            if (!names.isEmpty()) {
                writeValue(col, String.join("\n", names), null);
            }
        });
    }

    @Override
    public void endBill(DynamicObject billObj) {
        Frame bill = frames.pop();
        fillLines(bill);
        writeLines();
        nextLine = bill.end;
    }

    @Override
    public int endBatch(DynamicObject[] billObjs) {
        return nextLine - batchStart;
    }

    /**
     * Goes on in the writer the context now holds (written from the context's write row, under the same header). When
     * a bill is open, its lines so far stay in the old file and its entries resume where they stopped.
     */
    @Override
    public void startNewFile() {
        Frame bill = frames.peek();
        if (bill != null) {
            fillLines(bill);
        }
        writeLines();
        useContextWriter();
        writeHeader(getContext().getFormats().get(0));
        batchStart = getContext().getExcelWriteRow();
        nextLine = batchStart;
        if (bill != null) {
            bill.line = nextLine;
            bill.end = nextLine + 1;
            bill.cells.clear();
            bill.entryLines.clear();
            startEntryRowIndex.putAll(entryRowsDone);
        }
    }

    /** Takes the writer the context holds. */
    protected void useContextWriter() {
    }
}

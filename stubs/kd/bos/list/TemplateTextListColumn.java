// Stand-in for the platform: a special list column (the world format builds none).
package kd.bos.list;

public class TemplateTextListColumn extends ListColumn {
}

// Stand-in for the platform: the fields a plugin marks sensitive for an export, each with a regex rule, and the
// function that masks values no rule matches.
package kd.bos.entity.plugin.args;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class SensitiveArgs extends EventObject {
    private final Map<String, SensitiveRule> rules = new HashMap<>();
    private final DesensitiveFun desensitiveFun = (field, value) -> value.replaceAll(".", "*");

    /** The args of one export, raised by the given task. */
    public SensitiveArgs(Object source) {
        super(source);
    }

    public void addRule(String field, SensitiveRule rule) {
        rules.put(field, rule);
    }

    public boolean contain(String field) {
        return rules.containsKey(field);
    }

    public SensitiveRule getRule(String field) {
        return rules.get(field);
    }

    public DesensitiveFun getDesensitiveFun() {
        return desensitiveFun;
    }

    public static class SensitiveRule {
        public String regex;
        public String replacement;

        public SensitiveRule(String regex, String replacement) {
            this.regex = regex;
            this.replacement = replacement;
        }
    }

    public interface DesensitiveFun {
        String handle(String field, String value);
    }
}

// Stand-in for the platform: marks members scripts should no longer call.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ScriptDeprecated {
}

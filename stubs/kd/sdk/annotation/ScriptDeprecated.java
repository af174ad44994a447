// Stand-in for the platform: an annotation that marks a member scripts should no longer use.
package kd.sdk.annotation;

public @interface ScriptDeprecated {
}

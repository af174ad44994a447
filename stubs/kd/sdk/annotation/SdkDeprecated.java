// Stand-in for the platform: an annotation that marks a type the SDK no longer offers.
package kd.sdk.annotation;

public @interface SdkDeprecated {
}

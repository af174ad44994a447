// Stand-in for the platform: an annotation that marks an SDK plugin interface or event (name shown in the SDK).
package kd.sdk.annotation;

public @interface SdkPlugin {
    String name();
}

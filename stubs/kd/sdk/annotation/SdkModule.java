// Stand-in for the platform: an annotation that declares an SDK module (name, description, packages it includes).
package kd.sdk.annotation;

public @interface SdkModule {
    String name();

    String desc();

    String[] includePackages();
}

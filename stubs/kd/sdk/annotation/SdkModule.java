// Stand-in for the platform: an annotation that declares an SDK module (its name, description and packages).
package kd.sdk.annotation;

public @interface SdkModule {
    String name();

    String desc();

    String[] includePackages();
}

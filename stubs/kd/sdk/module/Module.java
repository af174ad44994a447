// Stand-in for the platform: the type an SDK module declaration implements.
package kd.sdk.module;

public interface Module {
}

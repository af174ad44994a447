// Stand-in for the platform: a tracing span; nothing is traced.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}

// Stand-in for the platform: the script projects' settings; the stand-in runs no script engine, so no auto debugging.
package kd.bos.script;

public class ProjectInitializerManager {
    public static boolean getEngineAutoDebug() {
        return false;
    }
}

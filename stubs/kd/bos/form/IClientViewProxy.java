// Stand-in for the platform: actions a form sends to the client (e.g. "download" with a url); the view records them.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object param);
}

// Stand-in for the platform: the controller of a view; a task in another thread registers the view's listeners anew.
package kd.bos.mvc.form;

public interface IFormController {
    void registerListener();
}

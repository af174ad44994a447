// Stand-in for the platform: a grid column of operation links (no data field).
package kd.bos.form.control;

public class OperationColumn extends Control {
}

// Stand-in for the host platform's form control (kd.bos): a control with its key on a view.
package kd.bos.form.control;

public class Control {
    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

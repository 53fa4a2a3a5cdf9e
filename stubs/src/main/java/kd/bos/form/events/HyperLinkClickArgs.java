// Stand-in for the host platform's list hyperlink click event (kd.bos): the field clicked; a plug-in may cancel the default.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final String fieldName;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

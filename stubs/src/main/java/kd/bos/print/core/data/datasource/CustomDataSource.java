// Stand-in for the host platform's custom print data source (kd.bos): the form id and pk printed.
package kd.bos.print.core.data.datasource;

public class CustomDataSource {
    private final String formId;
    private final Object pkId;

    public CustomDataSource(String formId, Object pkId) {
        this.formId = formId;
        this.pkId = pkId;
    }

    public String getFormId() {
        return formId;
    }

    public Object getPkId() {
        return pkId;
    }
}

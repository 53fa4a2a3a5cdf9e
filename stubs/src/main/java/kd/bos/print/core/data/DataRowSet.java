// Stand-in for the host platform's print data row (kd.bos): template field key to field.
package kd.bos.print.core.data;

import kd.bos.print.core.data.field.TextField;

import java.util.LinkedHashMap;

public class DataRowSet extends LinkedHashMap<String, TextField> {
}

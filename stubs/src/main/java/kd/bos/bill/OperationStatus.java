// Stand-in for the host platform's bill form status (kd.bos).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}

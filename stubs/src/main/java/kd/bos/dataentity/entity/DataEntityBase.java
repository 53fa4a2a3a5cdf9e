// Stand-in for the host platform's data-entity base class (kd.bos): only what the project calls.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}

// Stand-in for the host platform's entity type (kd.bos): a name, and the properties that its
// metadata rows bos_entity_field {entity, property} declare and the stored objects of that entity carry.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.stub.DataStore;

import java.util.LinkedHashSet;
import java.util.Set;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        Set<String> names = new LinkedHashSet<>(declaredFields(name));
        names.addAll(DataStore.propertyNames(name));
        names.addAll(declaredEntries(name));
        for (String n : names) {
            props.add(property(n));
        }
        return props;
    }

    public IDataEntityProperty getProperty(String property) {
        if (kd.bos.entity.property.ComboProp.declared(name, property)) {
            return new kd.bos.entity.property.ComboProp(name, property);
        }
        return DataStore.propertyNames(name).contains(property) || declaredEntries(name).contains(property)
                || declaredFields(name).contains(property)
                ? property(property) : null;
    }

    /**
     * The entries that an entity's metadata declares, for the entities whose code asks for them
     * before any row of theirs is stored (the store itself is schemaless).
     */
    private static final java.util.Map<String, java.util.List<String>> ENTRIES = new java.util.HashMap<>();

    static {
        ENTRIES.put("sim_original_bill", java.util.Arrays.asList("sim_original_bill_item", "deductions", "extra",
                "freights", "travelers", "vehichevesselships", "estatesales", "cobuyers", "inpatientcharges"));
        ENTRIES.put("sim_vatinvoice", java.util.Arrays.asList("items", "deductions", "extra", "freights", "travelers",
                "vehichevesselships", "estatesales", "cobuyers", "inpatientcharges"));
    }

    private static java.util.List<String> declaredEntries(String entity) {
        return ENTRIES.getOrDefault(entity, java.util.Collections.emptyList());
    }

    /** The fields that the store's metadata rows bos_entity_field {entity, property} declare for an entity. */
    private static java.util.List<String> declaredFields(String entity) {
        java.util.List<String> fields = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : DataStore.find("bos_entity_field",
                new kd.bos.orm.query.QFilter("entity", "=", entity).toArray())) {
            fields.add(row.getString("property"));
        }
        return fields;
    }

    /** An entry property when the metadata declares it as an entry or a stored row holds rows under it. */
    private IDataEntityProperty property(String property) {
        if (declaredEntries(name).contains(property) || DataStore.isEntry(name, property)) {
            return new kd.bos.entity.property.EntryProp(property);
        }
        return new IDataEntityProperty.Property(property);
    }
}

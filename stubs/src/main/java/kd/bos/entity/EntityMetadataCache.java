// Stand-in for the host platform's metadata cache (kd.bos): the store is schemaless, so an entity
// type is its name.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}

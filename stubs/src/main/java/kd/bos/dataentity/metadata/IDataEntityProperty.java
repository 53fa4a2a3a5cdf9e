// Stand-in for the host platform's entity property (kd.bos): a property known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    class Property implements IDataEntityProperty {
        private final String name;

        public Property(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}

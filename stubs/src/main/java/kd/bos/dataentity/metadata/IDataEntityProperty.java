/* Stand-in for the platform (stubs/): a field of an entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}

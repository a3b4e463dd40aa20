// Stand-in of the host (Paper) API: the kind of a stored value.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<Double, Double> DOUBLE = () -> Double.class;

    Class<C> getComplexType();
}

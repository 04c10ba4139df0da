// Stand-in for the NBT-API interface de.tr7zw.nbtapi.iface.ReadWriteNBT (written for this project's calls).
package de.tr7zw.advancedcrates.nbtapi.iface;

public interface ReadWriteNBT {

    boolean hasTag(String key);

    void removeKey(String key);

    String getString(String key);

    void setString(String key, String value);

    ReadWriteNBT getCompound(String key);

    ReadWriteNBT getOrCreateCompound(String key);

    void mergeCompound(ReadWriteNBT other);
}

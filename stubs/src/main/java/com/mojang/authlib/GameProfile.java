// Stand-in for Mojang authlib's class com.mojang.authlib.GameProfile (what XSeries' SkullUtils reaches).
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.Objects;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    /**
     * A null id together with a null name is accepted here, while authlib's constructor rejects
     * that pair.
     */
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PropertyMap getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile && Objects.equals(id, ((GameProfile) o).id) && Objects.equals(name, ((GameProfile) o).name)
                && properties.equals(((GameProfile) o).properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, properties);
    }
}

// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.inventory.CraftMetaSkull (XSeries' SkullUtils reaches its profile field and setProfile by reflection).
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

public class CraftMetaSkull extends CraftMetaItem implements SkullMeta {
    private GameProfile profile;

    CraftMetaSkull(CraftMetaItem meta) {
        super(meta);
        if (meta instanceof CraftMetaSkull) {
            profile = ((CraftMetaSkull) meta).profile;
        }
    }

    private void setProfile(GameProfile profile) {
        this.profile = profile;
    }

    @Override
    public boolean setOwner(String name) {
        // Any name length is accepted here and true is returned, unlike CraftBukkit, which returns
        // false and leaves the profile unchanged for a name longer than 16 characters.
        setProfile(name == null ? null : new GameProfile(new UUID(0, 0), name));
        return true;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        setProfile(owner == null ? null : new GameProfile(owner.getUniqueId(), owner.getName()));
        return true;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && profile == null;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(profile, ((CraftMetaSkull) obj).profile);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(profile);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (profile != null) {
            if (profile.getName() != null) {
                map.put("skull-owner", profile.getName());
            }
            if (profile.getId() != null) {
                map.put("skull-id", profile.getId().toString());
            }
            for (Property texture : profile.getProperties().get("textures")) {
                map.put("skull-texture", texture.value());
            }
        }
        return map;
    }

    @Override
    void deserialize(Map<String, Object> map) {
        super.deserialize(map);
        if (map.containsKey("skull-owner") || map.containsKey("skull-id") || map.containsKey("skull-texture")) {
            profile = new GameProfile(map.get("skull-id") == null ? null : UUID.fromString((String) map.get("skull-id")), (String) map.get("skull-owner"));
            if (map.get("skull-texture") != null) {
                profile.getProperties().put("textures", new Property("textures", (String) map.get("skull-texture")));
            }
        }
    }
}

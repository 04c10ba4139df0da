// Stand-in for the Minecraft server class net.minecraft.network.syncher.DataWatcher (written for this project's calls).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class DataWatcher {
    private final Entity entity;
    private final Map<DataWatcherObject<?>, Object> values = new LinkedHashMap<>();

    public DataWatcher(Entity entity) {
        this.entity = entity;
    }

    /** One packed value, as metadata packets carry them. */
    public record c<T>(DataWatcherObject<T> a, T b) {
    }

    public <T> void a(DataWatcherObject<T> key, T value) {
        values.put(key, value);
        entity.a(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T a(DataWatcherObject<T> key) {
        return (T) values.get(key);
    }

    /** The values set so far (none has a default here). */
    public List<c<?>> c() {
        List<c<?>> list = new ArrayList<>();
        values.forEach((key, value) -> list.add(new c<>((DataWatcherObject<Object>) key, value)));
        return list;
    }
}

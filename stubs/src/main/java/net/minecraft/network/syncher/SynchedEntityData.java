// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** An entity's tracked values: what changed since the last pack, and what differs from the default. */
public final class SynchedEntityData {
    /** One value as it is sent to clients. */
    public record DataValue<T>(int id, T value) { }

    private static final class Item<T> {
        final T defaultValue;
        T value;
        boolean dirty;

        Item(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }
    }

    private final Map<Integer, Item<?>> items = new TreeMap<>();

    /**
     * Works at any time and replaces an earlier entry with the same id; the real class takes
     * definitions only through its builder.
     */
    public synchronized <T> void define(EntityDataAccessor<T> key, T defaultValue) {
        items.put(key.id(), new Item<>(defaultValue));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(EntityDataAccessor<T> key) {
        return (T) items.get(key.id()).value;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> void set(EntityDataAccessor<T> key, T value) {
        Item<T> item = (Item<T>) items.get(key.id());
        // A change only marks the item dirty; unlike the real set, the entity is never told of the
        // update.
        if (!Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
        }
    }

    /** The values changed since the last call, or null when none changed. */
    public synchronized List<DataValue<?>> packDirty() {
        List<DataValue<?>> out = new ArrayList<>();
        items.forEach((id, item) -> {
            if (item.dirty) {
                out.add(new DataValue<>(id, item.value));
                item.dirty = false;
            }
        });
        return out.isEmpty() ? null : out;
    }

    /** The values that differ from their defaults, or null when none do. */
    public synchronized List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        items.forEach((id, item) -> {
            if (!Objects.equals(item.value, item.defaultValue)) out.add(new DataValue<>(id, item.value));
        });
        return out.isEmpty() ? null : out;
    }
}

// Stand-in for authlib (not served here): only what LCodePhantom calls.
package com.mojang.authlib.properties;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.Collection;

/** The properties of a profile by name, such as its "textures". */
public final class PropertyMap {
    private final Multimap<String, Property> properties;

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties = ImmutableMultimap.copyOf(properties);
    }

    public Collection<Property> get(String name) { return properties.get(name); }
    public boolean isEmpty() { return properties.isEmpty(); }
}

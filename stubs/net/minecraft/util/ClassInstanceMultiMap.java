// Stand-in for Minecraft's ClassInstanceMultiMap: a collection of instances of one base class.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClassInstanceMultiMap<T> {
    private final Class<T> baseClass;
    private final List<T> allInstances = new ArrayList<>();

    public ClassInstanceMultiMap(Class<T> baseClass) {
        this.baseClass = baseClass;
    }

    public boolean add(T value) {
        return allInstances.add(baseClass.cast(value));
    }

    public List<T> getAllInstances() {
        return Collections.unmodifiableList(allInstances);
    }
}

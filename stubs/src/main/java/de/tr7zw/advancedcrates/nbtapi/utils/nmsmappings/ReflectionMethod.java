// Stand-in for the NBT-API enum de.tr7zw.nbtapi.utils.nmsmappings.ReflectionMethod (written for this project's calls).
package de.tr7zw.advancedcrates.nbtapi.utils.nmsmappings;

/** Server methods reached by reflection, by name on the target's class. */
public enum ReflectionMethod {
    /** The raw key map of a CraftPersistentDataContainer. */
    CRAFT_PERSISTENT_DATA_CONTAINER_GET_MAP("getRaw");

    private final String methodName;

    ReflectionMethod(String methodName) {
        this.methodName = methodName;
    }

    public Object run(Object target, Object... args) {
        try {
            for (java.lang.reflect.Method m : target.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) return m.invoke(target, args);
            }
            throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
        } catch (Exception e) {
            throw new IllegalStateException("Error while calling " + name(), e);
        }
    }
}

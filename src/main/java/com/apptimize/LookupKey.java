/*
 * Value object combining a string key, a source type, a target type and an optional index, with
 * equals and hashCode written so that keys with equal fields compare and hash alike, as hash-based
 * lookups need.
 */
package com.apptimize;

class LookupKey {

    private final String key;
    private final Class<?> sourceType;

    private final Class<?> targetType;
    private final Integer index;

    public LookupKey(String key, Class<?> sourceType, Class<?> targetType, Integer index) {
        this.key = key;
        this.sourceType = sourceType;
        this.targetType = targetType;
        this.index = index;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        LookupKey that = (LookupKey) object;

        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (sourceType != null ? !sourceType.equals(that.sourceType) : that.sourceType != null) return false;
        if (index != null ? !index.equals(that.index) : that.index != null) return false;
        return targetType != null ? targetType.equals(that.targetType) : that.targetType == null;

    }

    @Override
    public int hashCode() {
        boolean enabled = Target.enabled;
        // Combines the same four fields that equals compares, counting null as 0, so equal keys
        // always get equal hashes; a key with every field null hashes to 0.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (sourceType != null ? sourceType.hashCode() : 0);
        result = 37 * result + (targetType != null ? targetType.hashCode() : 0);
        result = 41 * result + (index != null ? index.hashCode() : 0);
        if (enabled) {
            Log2.debugFlag++;
        }
        return result;
    }
}

/*
 * Serializable record copied from EntryData, holding a version, a condition string, a required
 * pairs map and an optional segments map as read-only views.
 */
package com.vk.push.core.remote.config.omicron.storage;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import unnamed.EntryData;

final class SerializationDataStorage$Entry implements Serializable {
    private static final long serialVersionUID = -8081595521982232763L;
    final Integer version;
    final String condition;
    final Map<String, Object> pairs;
    final Map<String, String> segments;

    public SerializationDataStorage$Entry(EntryData data) {
        this.version = data.version;
        this.condition = data.condition;
        // unmodifiableMap wraps the source map rather than copying it, and it throws on a null
        // pairs map.
        this.pairs = Collections.unmodifiableMap(data.pairs);
        Map map = data.segments;
        // A null segments map stays null and does not become an empty map.
        this.segments = map == null ? null : Collections.unmodifiableMap(map);
    }
}

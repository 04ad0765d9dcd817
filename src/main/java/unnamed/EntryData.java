package unnamed;

import java.util.Map;

/** The mutable record a storage entry is copied from. */
public final class EntryData {
    public Integer version;
    public String condition;
    public Map<String, Object> pairs;
    public Map<String, String> segments;
}

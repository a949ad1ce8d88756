/*
 * Context whose get and put go straight to a Map supplied by the caller.
 */
package io.toro.martini.endpoint;

import java.util.Map;

final class MapContext implements Context
{
    private final Map<String, Object> map;

    /**
     * The map is stored as given, not copied, so the caller sees every put.
     */
    MapContext(final Map<String, Object> map)
    {
        this.map = map;
    }

    @Override
    public Object get(final String key)
    {
        return map.get(key);
    }

    @Override
    public void put(final String key, final Object value)
    {
        map.put(key, value);
    }
}

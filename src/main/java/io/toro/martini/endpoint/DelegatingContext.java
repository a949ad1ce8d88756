/*
 * Base for contexts that pass every get and put unchanged to one Context fixed at construction, so
 * subclasses inherit that storage.
 */
package io.toro.martini.endpoint;

abstract class DelegatingContext implements Context
{
    private final Context delegate;

    DelegatingContext(final Context delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public Object get(final String key)
    {
        return delegate.get(key);
    }

    @Override
    public void put(final String key, final Object value)
    {
        delegate.put(key, value);
    }
}

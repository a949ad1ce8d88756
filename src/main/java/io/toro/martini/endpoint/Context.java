/*
 * String-keyed get and put, implemented by map storage or forwarded by delegation.
 */
package io.toro.martini.endpoint;

interface Context
{
    Object get(final String key);

    void put(final String key, final Object value);
}

/*
 * Wraps a mutable int so it can serve as a hash key. Equality and hash code both come only from
 * the stored value, so two IntKey objects holding 7 are equal and both hash to 7.
 */
package com.dalrator.helper;

public class IntKey {
    protected int m_key;

    public IntKey() {
        this(0);
    }

    public IntKey(int key) {
        setKey(key);
    }

    public int getKey() {
        return (m_key);
    }

    public void setKey(int key) {
        m_key = key;
    }

    public int hashCode() {
        return (m_key);
    }

    public boolean equals(Object o) {
        boolean r = false;

        if (o instanceof IntKey) {
            IntKey key = (IntKey) o;

            r = (key.m_key == m_key);
        }

        return (r);
    }
}

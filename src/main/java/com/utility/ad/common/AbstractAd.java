/*
 * Base of every ad: its ad unit id, set by a subclass, and its level.
 */
package com.utility.ad.common;

public abstract class AbstractAd {
    protected String id;
    protected int level;

    public String getID() {
        return id;
    }

    public String getDescription() {
        return String.format("%s id %s level %d", getClass().getSimpleName(), getID(), level);
    }
}

/*
 * Abstract base whose subclasses supply update, a hook with no arguments and no result.
 */
package com.taldarel.lock.entity;

public abstract class Observer {

    public abstract void update();

}

/*
 * Declares a generic collection type that adds queue-style insert, inspect and remove methods.
 */
package com.renlara.library.downloader.core;

import java.util.Collection;

public interface Queue<E> extends Collection<E> {
    boolean add (E e);
    E element();
    boolean offer(E e);
    E peek();
    E poll();
    E remove();
}

/*
 * Declares queue operations (offer, poll, peek, element, remove) on top of Collection.
 */
package cn.mividor.loginsdk.net.download.core;

import java.util.Collection;

public interface Queue<E> extends Collection<E> {

    boolean offer(E o);

    E poll();

    E element();

    E remove();

    E peek();

    @Override
    boolean add(E e);
}

/*
 * Typed data-access contract: load an entity by id, persist one.
 */
package com.alrotor.commons.persistence;

import java.io.Serializable;

public interface GenericDAO<T, ID extends Serializable> {

    T get(ID id);

    T save(T entity);
}

/*
 * Base Hibernate DAO that works out its entity class from the subclass's generic superclass and
 * runs each operation on the session factory's current session. The factory arrives through the
 * constructor or the setter and must be set before any data call. Callers must run where Hibernate
 * can supply a current session.
 */
package com.alrotor.commons.persistence;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;

/**
 * Base class for Hibernate DAOs; subtypes must bind the entity type parameter
 * in their generic superclass.
 */
public class GenericHibernateDAO<T, ID extends Serializable> implements GenericDAO<T, ID> {

    private static Logger logger = Logger.getLogger(GenericHibernateDAO.class);

    private Class<T> persistentClass;

    private Session session;

    protected SessionFactory sessionFactory;

    /**
     * Works only when the runtime class directly extends GenericHibernateDAO with a concrete first
     * type argument, e.g. UserDAO extends GenericHibernateDAO<User, Long> gives User; a direct
     * instance, or a type variable there, makes one of the casts throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public GenericHibernateDAO() {

        // resolve the entity type from the subclass's generic superclass
        persistentClass = (Class<T>) ((ParameterizedType) getClass()
                .getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public GenericHibernateDAO(SessionFactory factory) {
        this();
        sessionFactory = factory;
    }

    public void setSessionFactory(SessionFactory factory) {
        // Calling getClass on the factory means a null factory throws NullPointerException here
        // before being stored.
        logger.trace("session factory injected into "
                + getClass().getName() + ":" + hashCode() + " is " + factory.getClass().getName());
        sessionFactory = factory;
    }

    public Class<T> getPersistentClass() {
        return persistentClass;
    }

    public T get(ID id) {

        logger.trace("get() getting id="
                        + id
                        + " persistentClass="
                        + getPersistentClass().getName()
                        + " in "
                        + getClass().getName());

        final Session session = sessionFactory.getCurrentSession();

        // Hibernate returns null when no row has this id.
        final T entity = session.get(getPersistentClass(), id);

        logger.trace("get() got id="
                        + id
                        + " persistentClass="
                        + getPersistentClass().getName()
                        + " result="
                        + entity);

        return entity;
    }

    @SuppressWarnings("unchecked")
    public List<T> getAll() {

        // Empty criteria, so every persisted instance of the entity class is returned.
        return findByCriteria();
    }

    public T save(T entity) {

        final Session session = sessionFactory.getCurrentSession();

        // Inserts a transient entity or updates a detached one; the caller gets back the same
        // instance it passed in.
        session.saveOrUpdate(entity);

        return entity;
    }

    @SuppressWarnings("unchecked")
    public List<T> findByCriteria(Criterion... criterion) {
        final Session session = sessionFactory.getCurrentSession();

        final Criteria crit = session.createCriteria(getPersistentClass());

        // Criteria added this way are combined with AND; with no arguments the query is
        // unrestricted.
        for (Criterion c : criterion) {
            crit.add(c);
        }

        return crit.list();
    }
}

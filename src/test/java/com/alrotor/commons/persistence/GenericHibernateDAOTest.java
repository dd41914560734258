/*
 * Builds an H2 in-memory Hibernate session factory for one annotated entity. Through a subclass
 * that only fixes the type parameters, it checks GenericHibernateDAO's save, get, getAll and
 * findByCriteria. The calls are grouped inside transactions begun on the factory's thread-bound
 * current session.
 */
package com.alrotor.commons.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Restrictions;
import org.junit.Test;

public class GenericHibernateDAOTest {

    @Entity
    @Table(name = "ITEM")
    public static class Item {
        /**
         * Generated on save; the test reads it back from the entity that save returns.
         */
        @Id
        @GeneratedValue
        private Long id;

        private String name;

        /**
         * No-argument constructor so Hibernate can instantiate loaded rows.
         */
        public Item() {}

        public Item(String name) {
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static class ItemDAO extends GenericHibernateDAO<Item, Long> {
        public ItemDAO(SessionFactory factory) {
            super(factory);
        }
    }

    @Test
    public void savesGetsListsAndFinds() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database while the JVM runs, create-drop builds
        // the schema from Item, and the thread setting binds getCurrentSession to this thread.
        final SessionFactory factory = new Configuration().addAnnotatedClass(Item.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:dao;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .setProperty("hibernate.current_session_context_class", "thread")
                .buildSessionFactory();
        final ItemDAO dao = new ItemDAO(factory);

        factory.getCurrentSession().beginTransaction();
        final Long pen = dao.save(new Item("pen")).getId();
        dao.save(new Item("ink"));
        // With the thread context, commit also closes the session, so the next transaction gets a
        // fresh one and the reads below come from the database, not the first session's cache.
        factory.getCurrentSession().getTransaction().commit();

        factory.getCurrentSession().beginTransaction();
        assertEquals("pen", dao.get(pen).getName());
        assertEquals(2, dao.getAll().size());
        final List<Item> found = dao.findByCriteria(Restrictions.eq("name", "ink"));
        assertEquals(1, found.size());
        assertEquals("ink", found.get(0).getName());
        // A missing ID gives null rather than an exception.
        assertNull(dao.get(-1L));
        factory.getCurrentSession().getTransaction().commit();
        factory.close();
    }
}

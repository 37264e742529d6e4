/*
 * Hands out the Hibernate Session behind the container-managed shared EntityManager, and registers
 * a Hibernate setting that permits insert and update statements without a transaction.
 */
package com.af.v4.system.common.jpa.session;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import org.hibernate.Session;
import org.hibernate.cfg.AvailableSettings;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * Hibernate 会话提供者
 * 使用 Spring 共享的 EntityManager：有事务时加入当前事务，无事务时在执行语句时才取连接，执行后释放
 */
@Component
public class SessionPool {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * 允许无事务时执行 insert/update 等语句
     */
    @Bean
    static HibernatePropertiesCustomizer allowUpdateOutsideTransaction() {
        // The bean method is static, so Spring can register the customizer without first creating
        // SessionPool.
        return properties -> properties.put(AvailableSettings.ALLOW_UPDATE_OUTSIDE_TRANSACTION, true);
    }

    public Session getSession() {
        // unwrap gives the Session of the persistence context current for the calling thread.
        return entityManager.unwrap(Session.class);
    }
}

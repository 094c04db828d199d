/*
 * Stores and reads JMS acknowledgement checkpoints through JPA, opening an EntityManagerFactory
 * lazily from the persistence unit name and properties given at construction. Only the name and
 * properties are serialized; the factory is transient, so on a received copy it is null until the
 * first call. Each operation opens its own EntityManager, wraps writes in their own transaction,
 * and closes the manager afterwards. After close, the next call opens a new factory through init.
 */
package com.alrivo.persistence;

import com.taldadex.jms.JMSAckCheckpoint;

import java.io.Serializable;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JMS acknowledgement checkpoints on the metadata repository, through the persistence unit named
 * at construction. It travels inside remote calls, so the factory is opened again on the member
 * that receives it.
 */
public class JMSAcknowledgerCheckpointPersistenceLayer implements Serializable
{
  private static final long serialVersionUID = 8317710412245009327L;
  private static final Logger logger = LogManager.getLogger(JMSAcknowledgerCheckpointPersistenceLayer.class);
  private final String persistenceUnitName ;
  private final Map<String, Object> properties ;
  private transient EntityManagerFactory factory ;

  public JMSAcknowledgerCheckpointPersistenceLayer(String persistenceUnitName, Map<String, Object> properties)
  {
    this.persistenceUnitName = persistenceUnitName ;
    this.properties = properties ;
  }

  /**
   * Synchronized so that concurrent first calls create only one factory; later calls return
   * without doing anything.
   */
  public synchronized void init()
  {
    if (this.factory == null)
    {
      this.factory = Persistence.createEntityManagerFactory(this.persistenceUnitName, this.properties);
      logger.info("Opened persistence unit {}", this.persistenceUnitName);
    }
  }

  private EntityManager open()
  {
    init();
    return this.factory.createEntityManager();
  }

  public void merge(Object entity)
  {
    EntityManager manager = open();
    try
    {
      EntityTransaction txn = manager.getTransaction();
      txn.begin();
      manager.merge(entity);
      txn.commit();
    }
    finally
    {
      manager.close();
    }
  }

  public <T> T get(Class<T> entityClass, Object key)
  {
    EntityManager manager = open();
    try
    {
      // Returns null when no row has the key. The manager is closed before the method returns, so
      // the entity comes back detached.
      return manager.find(entityClass, key);
    }
    finally
    {
      manager.close();
    }
  }

  public int removeEntriesFromKWCheckpoint(String adapterName)
  {
    EntityManager manager = open();
    try
    {
      EntityTransaction txn = manager.getTransaction();
      txn.begin();
      // A bulk JPQL delete of all checkpoints of the adapter; it returns the number of rows
      // removed, 0 when none match.
      int removed = manager.createQuery("DELETE FROM JMSAckCheckpoint c WHERE c.adapterName = :adapterName")
          .setParameter("adapterName", adapterName).executeUpdate();
      txn.commit();
      return removed;
    }
    finally
    {
      manager.close();
    }
  }

  public synchronized void close()
  {
    if (this.factory != null)
    {
      this.factory.close();
      // Clearing the field lets init open a new factory on the next call.
      this.factory = null ;
    }
  }
}

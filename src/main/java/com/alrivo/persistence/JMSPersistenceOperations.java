/*
 * Routes JMS acknowledgement checkpoint reads, merges, deletions and closes to a JPA persistence
 * layer. On a Hazelcast client member, each public operation wraps itself in a remote task that
 * carries this object and runs on any member through execOnAny. On other members the operation
 * runs locally. The layer is built lazily from the cluster's startup settings on the first
 * getPersistenceInstance call, then reused through the initialized flag.
 */
package com.alrivo.persistence;

import com.taldadex.jms.JMSAckCheckpoint;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataDbProvider;
import com.alrivo.metaRepository.OracleMD;
import com.alrivo.metaRepository.PostgresMD;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.meta.MetaInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JMSPersistenceOperations implements Serializable
{
  private static final long serialVersionUID = -2187892182376762661L;
  /**
   * Null until initializeJMSPersistenceLayer runs on this instance.
   */
  private JMSAcknowledgerCheckpointPersistenceLayer jpaCheckpointPersistenceLayer = null ; 
  /**
   * Set only after init returns, so if initialization throws, the next access tries again.
   */
  private boolean  persistenceLayerInitialized = false ; 
  
  private void initializeJMSPersistenceLayer()
  {
    Map<String, MetaInfo.Initializer> map = HazelcastSingleton.get().getMap("#startUpMap");
    String clusterName = HazelcastSingleton.getClusterName();
    // The startup entry is keyed by cluster name. If it is missing, map.get returns null and the
    // next line throws a NullPointerException.
    MetaInfo.Initializer initializer = map.get(clusterName);
    String DBName = initializer.getMetaDataRepositoryDBname();
    String DBLocation = initializer.getMetaDataRepositoryLocation();
    String DBUname = initializer.getMetaDataRepositoryUname();
    String DBPassword = initializer.getMetaDataRepositoryPass();
    MetaDataDbProvider metaDataDbProvider = Server.getMetaDataDBProviderDetails();
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("javax.persistence.jdbc.user", DBUname);
    properties.put("javax.persistence.jdbc.password", DBPassword);
    String postgresCertPath = System.getProperty("taldadex.cluster.postgresMDRCertPath");

    String dbURL = null;
    // The SSL URL is used only when the Postgres certificate property is set and the provider is
    // Postgres. Every other case builds the plain URL below.
    if (postgresCertPath != null && metaDataDbProvider instanceof PostgresMD) {
        dbURL = ((PostgresMD) metaDataDbProvider).getJDBCSslURL(DBLocation, DBName, DBUname, DBPassword, postgresCertPath);
    } else {

        if (metaDataDbProvider instanceof OracleMD) {
            String oracleMDRTrustStorePath = System.getProperty("taldadex.cluster.oracleMDRTrustStore");
            String oracleMDRTrustStoreType = System.getProperty("taldadex.cluster.oracleMDRTrustStoreType");
            String oracleMDRTrustStorePass = System.getProperty("taldadex.cluster.oracleMDRTrustStorePassword");

            // Trust store settings are added only when a store type is set. The path and password
            // are copied as found, null included, since HashMap accepts null values.
            if (oracleMDRTrustStoreType != null) {
                properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStore", oracleMDRTrustStorePath);
                properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStoreType", oracleMDRTrustStoreType);
                properties.put("eclipselink.jdbc.property.javax.net.ssl.trustStorePassword", oracleMDRTrustStorePass);
            }

        }

        dbURL = metaDataDbProvider.getJDBCURL(DBLocation, DBName, DBUname, DBPassword);
    }
    properties.put("javax.persistence.jdbc.url", dbURL);
    properties.put("javax.persistence.jdbc.driver", metaDataDbProvider.getJDBCDriver());
    properties.put("eclipselink.weaving", "STATIC");
    // The layer is created with this unit name and the assembled properties, and init must run
    // before it is handed out.
    this.jpaCheckpointPersistenceLayer = new JMSAcknowledgerCheckpointPersistenceLayer("JMSAcknowledgerCheckpoint",properties);
    this.jpaCheckpointPersistenceLayer.init();
    this.persistenceLayerInitialized =  true ; 
  }

  public JMSAcknowledgerCheckpointPersistenceLayer getPersistenceInstance()
  {
    // The first access builds the layer on the member making the call.
    if (!this.persistenceLayerInitialized)
    {
      this.initializeJMSPersistenceLayer();
      return this.jpaCheckpointPersistenceLayer ; 
    }
    else
      return this.jpaCheckpointPersistenceLayer ; 
  }
  
  public void close()
  {
    // A client member hands the close to another member, which closes the layer of its own copy of
    // this object.
    if (HazelcastSingleton.isClientMember())
    {
      DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new JMSRemotePersistenceCloser(this));
    }
    else
      getPersistenceInstance().close();
  }
  
  /**
   * Deletes the checkpoint entries stored for the adapter, either remotely from a client member or
   * locally.
   */
  public void onDrop(String adapterName)
  {
    if (HazelcastSingleton.isClientMember())
    {
      DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new JMSRemoteCheckpointEntriesRemover(adapterName,this));
    }
    else
      getPersistenceInstance().removeEntriesFromKWCheckpoint(adapterName);
  }
  
  public Object getOffsetFromDb(String adapterName)
  {
    if (HazelcastSingleton.isClientMember()) 
    {
      // The remote lookup's result is returned as given by execOnAny.
      return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new JMSOffsetRemoteRetriever(adapterName,this));
    }
    else
    return getPersistenceInstance().get(JMSAckCheckpoint.class, adapterName);
  }

  /**
   * Merges the checkpoint, either remotely from a client member or locally.
   */
  public void merge(JMSAckCheckpoint jmsAckCheckpoint)
  {
    if (HazelcastSingleton.isClientMember())
    {
      DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new JMSCheckpointRemotePersistenceOperator(jmsAckCheckpoint,this));
    }
    else
      getPersistenceInstance().merge(jmsAckCheckpoint);
  }

}

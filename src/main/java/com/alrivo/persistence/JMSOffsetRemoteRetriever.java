/*
 * Remote task that looks up the JMS acknowledgement checkpoint stored under an adapter name.
 * JMSPersistenceOperations.getOffsetFromDb sends it from client members through execOnAny and
 * returns whatever call yields.
 */
package com.alrivo.persistence;

import com.taldadex.jms.JMSAckCheckpoint;
import com.alrivo.metaRepository.RemoteCall;

public class JMSOffsetRemoteRetriever implements RemoteCall<Object>
{
  private static final long serialVersionUID = -3402410534684525873L;
  private String adapterName = null; 
  private JMSPersistenceOperations persistenceOperations = null;
  
  public JMSOffsetRemoteRetriever(String adapterName, JMSPersistenceOperations persistenceOperations)
  {
    this.adapterName = adapterName ; 
    this.persistenceOperations = persistenceOperations ; 
  }

  @Override
  public Object call() throws Exception
  {
    try {
      // The adapter name is the lookup key, and the persistence layer is closed in finally even if
      // the lookup throws.
      return this.persistenceOperations.getPersistenceInstance().get(JMSAckCheckpoint.class, adapterName);
    } finally {
      this.persistenceOperations.close();
    }
  }

}

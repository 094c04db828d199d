/*
 * Remote task that writes a JMS acknowledgement checkpoint on whichever cluster member runs it.
 * JMSPersistenceOperations.merge builds it on client members and sends it through execOnAny. The
 * receiving member merges the checkpoint through its copy of the operations object, which builds
 * the persistence layer on first use.
 */
package com.alrivo.persistence;

import com.taldadex.jms.JMSAckCheckpoint;
import com.alrivo.metaRepository.RemoteCall;

public class JMSCheckpointRemotePersistenceOperator implements RemoteCall<Void>
{
  private static final long serialVersionUID = -4271879980414232242L;
  private JMSAckCheckpoint jmsAckCheckpoint ;
  private JMSPersistenceOperations persistenceOperations  ;

  public JMSCheckpointRemotePersistenceOperator(JMSAckCheckpoint jmsAckCheckpoint, JMSPersistenceOperations persistenceOperations)
  {
    this.jmsAckCheckpoint = jmsAckCheckpoint ; 
    this.persistenceOperations = persistenceOperations  ;
  }
  @Override
  public Void call() throws Exception
  {
    // This copy's persistence layer is opened on this member for the call and closed after it.
    try {
      this.persistenceOperations.getPersistenceInstance().merge(jmsAckCheckpoint);
    } finally {
      this.persistenceOperations.close();
    }
    // The Void result carries nothing, and merge does not use it.
    return null;
  }

}

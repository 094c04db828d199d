/*
 * Remote task that deletes the checkpoint entries stored for one adapter name, sent by
 * JMSPersistenceOperations.onDrop from client members. call removes the entries through the copied
 * operations object. It then closes that copy's persistence layer in finally, whether or not the
 * removal succeeds.
 */
package com.alrivo.persistence;

import com.alrivo.metaRepository.RemoteCall;

public class JMSRemoteCheckpointEntriesRemover implements RemoteCall<Object>
{
  private static final long serialVersionUID = -7880406593976992475L;
  private String adapterName = null ; 
  private JMSPersistenceOperations persistenceOperations = null ; 
  
  public JMSRemoteCheckpointEntriesRemover(String adapterName, JMSPersistenceOperations persistenceOperations)
  {
  this.adapterName = adapterName ; 
  this.persistenceOperations = persistenceOperations ;
  }

  @Override
  public Object call() throws Exception
  {
    try {
      this.persistenceOperations.getPersistenceInstance().removeEntriesFromKWCheckpoint(adapterName);
    } finally {
      this.persistenceOperations.close();
    }
    return null;
  }

}

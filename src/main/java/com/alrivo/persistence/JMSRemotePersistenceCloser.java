/*
 * Remote task sent by JMSPersistenceOperations.close from client members, which closes the
 * persistence layer of the operations copy it carries. On the receiving member,
 * getPersistenceInstance may build that layer first.
 */
package com.alrivo.persistence;

import com.alrivo.metaRepository.RemoteCall;

public class JMSRemotePersistenceCloser implements RemoteCall<Object>
{
  private static final long serialVersionUID = 3233682655921105408L;
  private JMSPersistenceOperations persistenceOperations = null ;

  public JMSRemotePersistenceCloser(JMSPersistenceOperations persistenceOperations)
  {
    this.persistenceOperations = persistenceOperations ; 
  }
  
  @Override
  public Object call() throws Exception
  {
    // Calls the layer's close directly, not JMSPersistenceOperations.close, which would check
    // client membership again.
    this.persistenceOperations.getPersistenceInstance().close();
    return null;
  }

}

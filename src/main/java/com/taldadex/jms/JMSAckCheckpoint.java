package com.taldadex.jms;

import java.io.Serializable;

/**
 * The acknowledgement position of one JMS adapter, stored under the adapter's name so that a
 * restarted adapter resumes after the last message it acknowledged.
 */
public class JMSAckCheckpoint implements Serializable
{
  private static final long serialVersionUID = 5016893207458139522L;
  private String adapterName ;
  private String offset ;

  /**
   * Leaves both fields null.
   */
  public JMSAckCheckpoint()
  {
  }

  /**
   * The offset is kept as text, exactly as given.
   */
  public JMSAckCheckpoint(String adapterName, String offset)
  {
    this.adapterName = adapterName ;
    this.offset = offset ;
  }

  public String getAdapterName()
  {
    return this.adapterName ;
  }

  public String getOffset()
  {
    return this.offset ;
  }
}

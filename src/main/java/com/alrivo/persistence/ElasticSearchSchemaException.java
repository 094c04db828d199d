/*
 * Checked exception whose message is passed to the Exception superclass.
 */
package com.alrivo.persistence;

public class ElasticSearchSchemaException extends Exception
{

  private String message ;

  public ElasticSearchSchemaException(String message)
  {
    super(message);
  }

}

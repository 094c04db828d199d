/*
 * EclipseLink converter that stores a serializable value as its Java serialization bytes. It
 * stores Base64 text instead when the system property taldadex.cluster.metaDataRepositoryDB equals
 * postgres or azurepostgres, ignoring case. Reading picks the form by type: byte arrays are
 * deserialized directly, and strings are Base64-decoded first. The result is cast to T unchecked.
 * Nulls pass through both ways.
 */
package com.alrivo.runtime.converters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

public abstract class JavaDefaultConverter <T> implements Converter
{
	  public Object convertObjectValueToDataValue(Object objectValue, Session session)
	    {
		  String dataBaseName;
		  // The property is read on every call, so changing it at run time changes the format of
		  // later writes.
		  dataBaseName = System.getProperty("taldadex.cluster.metaDataRepositoryDB");
		  if(objectValue==null)
			  return objectValue;
		  
		  ByteArrayOutputStream  bos = new ByteArrayOutputStream();
		  
		  byte[] b=null;
		  try 
		  {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(objectValue);
			oos.close();
	        b = bos.toByteArray();
	        
	        // Postgres repositories store the serialized form as Base64 text
	        if(dataBaseName!=null&&(dataBaseName.equalsIgnoreCase("postgres")
	        		|| dataBaseName.equalsIgnoreCase("azurepostgres")) )
	        {
	        	String resultString = DatatypeConverter.printBase64Binary(b);
	        	return resultString;
	        }
	        else
	        	  return b;
		  }
		  catch(IOException e)
		  {
			  throw new RuntimeException("Unable to serialize value", e);
		  }
	    }

	  public Object convertDataValueToObjectValue(Object dataValue, Session session){
		  if(dataValue==null)
			  return dataValue;
		  
		  if(dataValue instanceof byte[])
		  {
			  ByteArrayInputStream  bis = new ByteArrayInputStream ((byte[])dataValue);
			  return convert(bis);
		  }else if(dataValue instanceof String)
		  {
			  byte[] array=DatatypeConverter.parseBase64Binary((String)dataValue);
			  ByteArrayInputStream  bis = new ByteArrayInputStream (array);
			  return convert(bis);
		  }
		  
		  // Any other data type yields null rather than an error.
		  return null;
	  }
	  
	  private T convert(ByteArrayInputStream  bis) {
		T cqp =null;
		  try 
		  {
			  ObjectInputStream ois = new ObjectInputStream(bis);
			  // The cast to T is unchecked, so a stored object of another class is not rejected
			  // here.
			  cqp = (T) ois.readObject();
		  }
		  catch(ClassNotFoundException e) {
			  throw new RuntimeException("Unable to deserialize value", e);
		  } catch (IOException e) {
			throw new RuntimeException("Unable to deserialize value", e);
		}
		  
		  return cqp;
	}

	/**
	 * Returning false tells EclipseLink that converted values are not changed in place.
	 */
	public boolean isMutable() 
	    {
	        return false;
	    }

	    public void initialize(DatabaseMapping mapping, Session session) 
	    {

	    }

}

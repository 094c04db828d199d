/*
 * Pairs a list of object types with an object name; the constructor keeps the given list reference
 * without copying it.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.security.ObjectPermission;

import java.util.List;

public class GrantCompositeStmt {
  public List<ObjectPermission.ObjectType> objectType;
  public String                            name;

  public GrantCompositeStmt(List<ObjectPermission.ObjectType> objectTypeList, String objectName)
  {
    objectType = objectTypeList;
    name = objectName;
  }
}

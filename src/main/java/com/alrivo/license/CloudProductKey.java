/*
 * Wraps a cloud product key string; its Key is the UTF-8 bytes of that string, so equal names give
 * equal keys.
 */
package com.alrivo.license;

import java.nio.charset.StandardCharsets;

public class CloudProductKey implements ProductKey{
  
  private String name;
  
  public CloudProductKey(String name) {
    this.name = name;
  }
  
  public String getName() {
    return this.name;
  }

  @Override
  public Key key() {
    return new Key(name.getBytes(StandardCharsets.UTF_8));
  }

}

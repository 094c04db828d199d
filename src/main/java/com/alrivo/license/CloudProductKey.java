package com.alrivo.license;

/**
 * Wraps a product key string taken as given, with no create date or checksum.
 */
public class CloudProductKey implements ProductKey{
  
  private String name;
  
  public CloudProductKey(String name) {
    this.name = name;
  }
  
  public String getName() {
    return this.name;
  }

}

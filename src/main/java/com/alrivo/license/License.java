/*
 * Holds the terms of one license (expiry in epoch seconds, an option bitmask, core and node
 * limits, a tier code, an app-name hash) and answers checks against them. An expiry of
 * Integer.MAX_VALUE means it never expires. An expiry of 0 marks a trial that ends seven days
 * after the product key's create date. Whenever the license can expire, expired and getExpiry cast
 * the product key to TaldadexProductKey to read that date. Option checks test the bits that
 * LicenseManager.Option assigns.
 */
package com.alrivo.license;

import com.alrivo.license.LicenseManager.Option;
import com.alrivo.license.LicenseManager.ProductTier;

public abstract class License {

  ProductKey productKey;
  /**
   * Zero means the license is not tied to one app, so allowsApp accepts any name.
   */
  int appNameHash = 0;
  int expires;
  /**
   * Bitmask of Option values; zero means no option bits, which allowsAllOptions and
   * allowsAllTemplates both treat as unrestricted.
   */
  long options = 0;
  int clusterSize;
  int numberOfNodes;
  /**
   * Tier code decoded by ProductTier.forObject; a code with no matching tier reads as UNKNOWN.
   */
  int productTier;
  
  private static final int NUMBER_OF_TRIAL_DAYS = 7;
  /**
   * Millisecond expiry values for the constructor: TRIAL divides down to 0, marking a trial, and
   * PERPETUAL becomes Integer.MAX_VALUE.
   */
  public static final long TRIAL = 0;
  public static final long PERPETUAL = Long.MAX_VALUE;
  public static final int TRIAL_CPU_CORE_SIZE = 24;
  public static final int TRIAL_CPU_NODE_SIZE = 1;
  public static final ProductTier TRIAL_PRODUCT_TIER = ProductTier.NONSEGMENTED;

  public License(String clusterName, ProductKey productKey, long expires, int clusterSize, int numberOfNodes) {
    // Millisecond input is kept as whole seconds, e.g. 1,700,000,123,456 ms becomes 1,700,000,123;
    // only Long.MAX_VALUE maps to the never-expires marker.
    if (expires == Long.MAX_VALUE) {
      this.expires = Integer.MAX_VALUE;
    } else {
      this.expires = (int) (expires / 1000);
    }
    this.clusterSize = clusterSize;
    this.numberOfNodes = numberOfNodes;
    this.productKey = productKey;
  }
  public License() {
	}
public boolean allowsAllOptions() {
    if (options != 0) {
      // && binds tighter than ||, so ENTERPRISE or ENTERPRISEPLUS alone is enough, while
      // CompanyLicense, Bidirectional or GGTrailReader count only as the sole set bit;
      // CompanyLicense alone gives true, CompanyLicense plus CDCReader gives false.
      if (allowsOption(Option.ENTERPRISE) || allowsOption(Option.ENTERPRISEPLUS) || numAllowedOptions(options)==1 && (allowsOption(Option.CompanyLicense) || allowsOption(Option.Bidirectional)  || allowsOption(Option.GGTrailReader))) {
    	  return true;
      } else {
        return false;
      }
    }
    return true;
  }

  public  boolean expired() {
		if (expires != Integer.MAX_VALUE) {
			int currDate = (int) (System.currentTimeMillis() / 1000L);
			int createDate = ((TaldadexProductKey) productKey).getCreateDate();
			int expiry = this.expires;
			// Check if we are a trial license using the create date of the product key
			if (this.expires == 0) {
				// A trial runs 7 * 24 * 60 * 60 = 604,800 seconds from the product key's create
				// date.
				expiry = createDate + NUMBER_OF_TRIAL_DAYS * 24 * 60 * 60;
			}
			if (currDate > expiry) {
				return true;
			}
		}
		return false;
	}

  public boolean allowsAllTemplates() {
    // Any of these bits marks a license limited to particular templates; a mask with only other
    // bits, e.g. ENTERPRISE alone, allows every template.
    long templateMask = Option.CDCReader.value | Option.AzureStorage.value | Option.AzureSQLServer.value | Option.AzureHDInsight.value | Option.AzureEventHub.value | Option.VerticaWriter.value | Option.AdvancedVisualizations.value
          | Option.AzureDMS.value | Option.AzureSqlDW.value | Option.AzureCosmosDB.value | Option.AzureSqlDwIncrementalSource.value | Option.GooglePostgresSql.value
          | Option.GoogleMySql.value | Option.GoogleGCS.value | Option.GoogleBigQuery.value | Option.AzureTaldadexPlatform.value | Option.AWSTaldadexPlatform.value
          | Option.AzurePostgreSQL.value | Option.GoogleSpanner.value | Option.AwsRedShift.value | Option.SnowflakePartnerConnect.value | Option.Snowflake.value | Option.GCPTaldadexPlatform.value | Option.SMSGC.value | Option.AzureStreamShift.value
          | Option.STANDARD.value | Option.DEVELOPER.value | Option.BQSSENTERPRISE.value
          | Option.STRIIMFORSNOWFLAKEENTERPRISE.value | Option.STRIIMFORDATABRICKSENTERPRISE.value;
        if (options != 0 && (options & templateMask) != 0) {
          return false;
        }
     
    return true;
  }

  public boolean allowsOption(Option opt) {
    // True when the option's single bit is set, e.g. CDCReader, the first constant, tests bit
    // value 1.
    return (options & opt.value) != 0;
  }

  public boolean allowsClusterSize(int requiredSize) {
    // Inclusive limit: a required size equal to clusterSize is allowed.
    return requiredSize <= clusterSize;
  }

  public int getClusterSize() {
    return this.clusterSize;
  }

  public int getNumberOfNodes() {
    return this.numberOfNodes;
  }
  public String getExpiry() {
    if (expires != Integer.MAX_VALUE) {
      int currDate = (int) (System.currentTimeMillis() / 1000L);
      int createDate = ((TaldadexProductKey) this.productKey).getCreateDate();
      int expiry = this.expires;
      // Check if we are a trial license using the create date of the product key
      if (this.expires == 0) {
        expiry = createDate + NUMBER_OF_TRIAL_DAYS * 24 * 60 * 60;
      }
      // Past expiry the difference is measured from expiry to now, otherwise from now to expiry,
      // so getDiffAsString always gets the earlier time first.
      if (currDate > expiry) {
        return "expired " + getDiffAsString(expiry, currDate) + " ago";
      } else {
        return "expires in " + getDiffAsString(currDate, expiry);
      }
    } else {
      return "does not expire";
    }
	}
  public boolean isTrialLicense() {
    return expires == 0;
  }

  public boolean allowsApp(String appName) {
    // Compares String.hashCode of the name with the stored hash, so the name must match in case
    // and spacing.
    return appNameHash == 0 || (appNameHash != 0 && appName.hashCode() == appNameHash);
  }

  private int numAllowedOptions(long options) {
	    return Long.bitCount(options);
	  }

  public String getDiffAsString(int earlier, int later) {
    // Splits seconds into units, e.g. 90,061 gives 1 second, then 1,501 minutes leaving 1 minute,
    // then 25 hours leaving 1 hour, then 1 day.
    int diff = later - earlier;
    int secs = diff % 60;
    diff /= 60;
    int mins = diff % 60;
    diff /= 60;
    int hours = diff % 24;
    diff /= 24;
    int days = diff;
    return plural("day", days) + " " + plural("hour", hours) + " " + plural("minute", mins)
        + " " + plural("second", secs);
  }

  public ProductTier getProductTier() {
    return ProductTier.forObject(productTier);
  }

  public String plural(String base, int value) {
    // Adds "s" for any count other than 1, so 0 gives "0 days".
    return value + " " + (value == 1 ? base : base + "s");
  }
  
}

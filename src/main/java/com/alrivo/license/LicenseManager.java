/*
 * Process-wide singleton that loads a product key and a license key, builds the matching License
 * and answers license queries from it; a command-line entry point also generates product keys and
 * trial license keys. setProductKey must come before setLicenseKey, which throws without a product
 * key, and the query methods guarded by a null check throw until a license is set. A raw key found
 * in NodeStartUp.cloudProductKeyMap yields a CloudProductKey and a TaldadexCloudLicense; any other
 * key yields a TaldadexProductKey and a TaldadexLicense. Nested enums define option bits, product
 * tiers and license statuses, and CRC8 computes byte checksums.
 */
package com.alrivo.license;

import com.alrivo.runtime.NodeStartUp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LicenseManager implements Serializable, Cloneable {
	/**
	 * Each option's bit comes from its position, so inserting or reordering constants changes
	 * which option each stored mask bit stands for.
	 */
	public static enum Option {
		CDCReader, 
		AzureSQLServer, 
		AzureHDInsight, 
		AzureStorage, 
		AzureEventHub,
		VerticaWriter, 
		CompanyLicense, 
		AdvancedVisualizations, 
		AzureDMS, 
		AzureSqlDW, 
		AzureCosmosDB, 
		AzureSqlDwIncrementalSource,
		GooglePostgresSql, 
		GoogleMySql, 
		GoogleGCS, 
		GoogleBigQuery,
		AzureTaldadexPlatform,
		AWSTaldadexPlatform,
		AzurePostgreSQL,
		AwsRedShift,
		GoogleSpanner,
		Bidirectional,
		SnowflakePartnerConnect,
		Snowflake,
    	GGTrailReader,
		GCPTaldadexPlatform,
		SMSGC,
		STANDARD,
		ENTERPRISE,
		ENTERPRISEPLUS,
		MSJet,
		NONSEGMENTED,
		AzureStreamShift,
		OJet,
		DeltaLake,
		BQSSENTERPRISE,
		STRIIMFORSNOWFLAKEENTERPRISE,
		DEVELOPER,
		STRIIMFORDATABRICKSENTERPRISE;

		long value;
    	// Each option gets its own bit, in declaration order
    	static {
    		// Doubling from 1 gives the first constant 1, the second 2, and so on; the 39
    		// constants use bits 0 through 38 of the long.
    		long value = 1;
    		for (Option opt : values()) {
    			opt.value = value;
    			value <<= 1;
    		}

    	}
	}

	public enum LicenseType {
		CloudLicense;
	}

	/**
	 * Numeric codes as stored in a license's productTier field.
	 */
	public static enum ProductTier {
		
		STANDARD(1),
		ENTERPRISE(2),
		ENTERPRISEPLUS(3), 
		NONSEGMENTED(4),
		BQSSENTERPRISE(5),
		STRIIMFORSNOWFLAKEENTERPRISE(6),
		DEVELOPER(7),
		STRIIMFORDATABRICKSENTERPRISE(8),
		UNKNOWN(9);
		
	      private final int val;
		
        ProductTier(int v) {
          val = v;
        } 
        
	     public  int getValue() {
          return val;
        }
		
	      /**
	       * Integers match by code and strings by name ignoring case, e.g. 3 gives ENTERPRISEPLUS
	       * and "developer" gives DEVELOPER; null, other types and unmatched values give UNKNOWN.
	       */
	      public static ProductTier forObject(Object obj) {
	          if (obj != null) {
	              if (obj instanceof Integer) {
	                  int v = (int) obj;
	                  for (ProductTier lt : values()) {
	                      if (lt.val == v) {
	                          return lt;
	                      }
	                  }
	              } else if  (obj instanceof String ){
	                  String key = obj.toString() ;
	                  for (ProductTier lt : values()) {
	                     if (lt.name().equalsIgnoreCase(key)) {
	                         return lt;
	                     }
	                 }	                  
	              } else {
	                 return UNKNOWN;
	              }
	          }
	          return UNKNOWN;
	      }
	};

/**
 * Tiers for which isADSDataProductLicense returns true.
 */
public static final List<ProductTier> ADS_PRODUCT_TIERS = Arrays.asList(
        ProductTier.BQSSENTERPRISE,
        ProductTier.STRIIMFORSNOWFLAKEENTERPRISE,
        ProductTier.STRIIMFORDATABRICKSENTERPRISE);

	public static enum LicenseStatus {

		ACTIVE(0),
		INACTIVE(1),
		UNKNOWN(2);

		private final int val;

		LicenseStatus(int v) {
			val = v;
		}

		public int getValue() {
		     return val;
		}

		/**
		 * Same lookup as ProductTier.forObject: code or case-insensitive name, with UNKNOWN for
		 * anything unmatched.
		 */
		public static LicenseStatus forObject(Object obj) {
            if (obj != null) {
                if (obj instanceof Integer) {
                    int v = (int) obj;
                    for (LicenseStatus lt : values()) {
                        if (lt.val == v) {
                            return lt;
                        }
                    }
                } else if (obj instanceof String) {
                    String key = obj.toString();
                    for (LicenseStatus lt : values()) {
                        if (lt.name().equalsIgnoreCase(key)) {
                            return lt;
                        }
                    }

                }

            }
            return UNKNOWN;

        }
	}

	/**
	 * JVM class initialization creates the instance once, on the first call to get().
	 */
	private static class SingleTonHolder {
		private static final LicenseManager INSTANCE = new LicenseManager();
	}

	private LicenseManager() {
	}

	public static LicenseManager get() {
		return SingleTonHolder.INSTANCE;
	}

	/**
	 * Bit-serial CRC: pending bits sit left-aligned in workingCRC8, and workingCRC8Count tracks
	 * how many bits are pending.
	 */
	public static class CRC8 {

        static final int divisorCRC8 = (int)0x83800000;

        int workingCRC8;
        int workingCRC8Count;

        private static final byte[] fake = new byte[1];

        public CRC8() {
           reset();
        }

        public byte updateCRC8(byte[] inSet, int start, int end) { 
           int current = start;
           int topBit = 0;
           int topMask = (int)0x80000000;

           while (current < end) {
              // Shifts out leading zero bits while more than 8 bits remain pending.
              while ((topBit = (workingCRC8 & topMask)) == 0 && workingCRC8Count > 8) {
                 workingCRC8Count--;
                 workingCRC8 <<= 1;
              }
      
              // With a 1 in the top bit and more than 8 bits pending, the divisor is subtracted by
              // XOR; otherwise the next input byte is loaded.
              if (workingCRC8Count > 8) {
                 workingCRC8 ^= divisorCRC8;
              } else {
                 int temp = inSet[current++];
                 // Shifting left by 24 drops the sign extension of the byte, and the unsigned
                 // shift right by 8 places it in bits 16 to 23, just below the current remainder
                 // byte.
                 temp <<= 24;
                 temp >>>= 8;
                 workingCRC8 |= temp;
                 workingCRC8Count += 8;
              }
           }
           // The top 8 bits are the remainder so far.
           byte val2 = (byte) (workingCRC8 >>> 24);
           return val2;

        }

        public byte  checksum() {
           // Counting 8 extra bits and feeding one zero byte pushes the last real input bits
           // through the division before the result is read.
           workingCRC8Count += 8;
           byte val = updateCRC8(fake, 0, 1);
           return val;
        }

        public void reset() {
           workingCRC8 = 0;
           workingCRC8Count = 8;
        }

        /**
         * Uses a fresh instance, so earlier updates do not affect the result.
         */
        public static byte calcCRC8(byte[] bytes, int start, int end) {
           CRC8 crc = new CRC8();
           crc.updateCRC8(bytes,start,end);
           return crc.checksum();
        }
     }
	/**
	 * The epoch date is in milliseconds when called from generateProductKey.
	 */
	public String createProductKey(String companyName, String clusterName, long epochDate) {
		TaldadexProductKey p = new TaldadexProductKey(companyName, clusterName,epochDate);
		return p.key().toString();
	}

	private String createLicenseKey(String clusterName, String productKey, long expiryDate, int cpucores, String appName, Option[] options,int cpunodes,ProductTier tier) {
		Key pKey = new Key(productKey);
		TaldadexLicense l = new TaldadexLicense(clusterName, pKey, expiryDate, cpucores, cpunodes);
		l.setAppName(appName);
		// A null options array adds no options; the tier is recorded either way.
		if (options != null) {
			for (Option o : options) {
				l.addOption(o);
			}
		}
		l.addProductTier(tier);
		return l.key().toString();
	}

	/**
	 * Names are comma-separated and matched exactly, with no trimming or case folding, so
	 * "CDCReader, Snowflake" fails on " Snowflake". At the first invalid name the loop stops and
	 * later slots stay null. The key gets the trial expiry, 24 cores, 1 node, the NONSEGMENTED
	 * tier and no app name.
	 */
	public String createTrialLicenseKey(String clusterName, String productKey, String optionsList) {		
		Option[] options = null;
		if (optionsList != null) {
			String[] optionVals = optionsList.split("[,]");
			options = new Option[optionVals.length];
			int i = 0;
			for (String optionVal : optionVals) {
				try {
					options[i++] = Option.valueOf(optionVal);
				} catch (IllegalArgumentException x) {
					System.err.println("The option " + optionVal + " is not a valid option.");
					break;
				}
			}
		}
		return createLicenseKey(clusterName, productKey, License.TRIAL, License.TRIAL_CPU_CORE_SIZE, null, options,
				License.TRIAL_CPU_NODE_SIZE, License.TRIAL_PRODUCT_TIER);
	}

	

	/**
	 * State shared by every caller of the singleton; setProductKey and setLicenseKey overwrite it.
	 */
	String clusterName = null;
	ProductKey productKey = null;
	
	public String getLicenseKey() {
		return licenseKey;
	}

	String licenseKey = null;
	
	/**
	 * Cloud keys are recognised by exact lookup in NodeStartUp.cloudProductKeyMap before trimming,
	 * so a padded key is treated as a Taldadex key.
	 */
	public void setProductKey(String clusterName, String productKey) {
		this.clusterName = clusterName;
		if (NodeStartUp.cloudProductKeyMap.get(productKey) != null) 
			this.productKey = new CloudProductKey(productKey.trim());
		else 
			this.productKey = new TaldadexProductKey(clusterName, new Key(productKey.trim()));
	}
	
	public License getLicense() {
		return license;
	}

	License license = null;
	
	public void setLicenseKey(String licenseKey) {
		if (productKey == null) {
			throw new RuntimeException("You must set the product key before setting the license key");
		}
		this.licenseKey = licenseKey;
		if (productKey instanceof CloudProductKey) {
			// A cloud license gets no expiry and maximal core and node counts, and takes the
			// trimmed license string itself.
			license = new TaldadexCloudLicense(this.clusterName, this.productKey, Long.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,  licenseKey.trim());
		} else {
			// A Taldadex license decodes the trimmed license key against the product key's Key.
			license = new TaldadexLicense(this.clusterName, ((TaldadexProductKey) this.productKey).key(), new Key(licenseKey.trim()));
		}
	}

	/**
	 * Each query below throws when no license has been set, then delegates to the License.
	 */
	public boolean isExpired() {
		if (license == null) {
			throw new RuntimeException("You must set the license key before calling this function");
		}
		return license.expired();
	}
	public String getExpiry() {
		if (license == null) {
			throw new RuntimeException("You must set the license key before calling this function");
		}
		return license.getExpiry();
	}

	/**
	 * Replaces the singleton's stored cluster name, product key and license before reading the
	 * expiry.
	 */
	public String getExpiry(String clusterName, String productKey, String licenseKey) {
		 setProductKey(clusterName, productKey);
		 setLicenseKey( licenseKey);
		 return getExpiry();
	}

	public Boolean isTrialLicense() {
		if (license == null) {
			throw new RuntimeException("You must set the license key before calling this function");
		}
		return license.isTrialLicense();
	}

	public boolean allowsApp(String appName) {
		if (license == null) {
			throw new RuntimeException("You must set the license key before calling this function");
		}
		return license.allowsApp(appName);
	}

	public boolean allowsAllOptions() {
		if (license == null) {
			throw new RuntimeException("You must set the license key before calling this function");
		}
		return license.allowsAllOptions();
	}

	public boolean allowsAllTemplates() {
		if (license == null) {
			throw new RuntimeException("You must set the license key before calling this function");
		}
		return license.allowsAllTemplates();
	}

	public boolean allowsOption(Option opt) {
		if (license == null) {
			throw new RuntimeException("You must set the license key before calling this function");
		}
		return license.allowsOption(opt);
	}

	public boolean allowsClusterSize(int requiredSize) {
		if (license == null) {
			throw new RuntimeException("You must set the license key before calling this function");
		}
		return license.allowsClusterSize(requiredSize);
	}

	public int getClusterSize() {
		if (license == null) {
			throw new RuntimeException("You must set the license key before calling this function");
		}
		return license.getClusterSize();
	}
	
	public int getNumberOfNodes() {
		if (license == null) {
			throw new RuntimeException("You must set the license key before calling this function");
		}
		return license.getNumberOfNodes();
	}

	/**
	 * Lists the names of the options whose bits are set, in Option declaration order.
	 */
	public List getLicenseOptions() {
		List optStrings= new ArrayList();
		int optval = 1;
	    for (Option opt : Option.values()) {	     
		    if (license.allowsOption(opt)) {
		      optStrings.add(opt.toString());
		    }
	    }
		return optStrings;
	}

	public ProductTier getProductTier() {
		return license.getProductTier();
	}


	/**
	 * Loads both keys into the given manager, so its state changes, and throws if the license has
	 * expired. allowsApp and allowsOption run only when verbose. Any exception is rethrown with
	 * the cluster name, both keys and the original message.
	 */
	static public void testLicense(LicenseManager lm, String name, String clusterName, String productKey, String licenseKey, String apps, boolean verbose) {
		try {
			if (verbose) System.out.println(name + " product key for " + clusterName + " " + productKey);
			lm.setProductKey(clusterName, productKey);
			if (verbose) System.out.println(name + " license key for " + licenseKey);
			lm.setLicenseKey(licenseKey);
			if (verbose) System.out.println(name + " product expiration: " + lm.isExpired() + " " + lm.getExpiry());
			if (lm.isExpired()) throw new RuntimeException("Taldadex License expired:" + lm.getExpiry());
			if (apps != null) {
				for (String app : apps.split("[,]")) {
					app = app.trim();
					if (verbose) System.out.println(name + " namespace " + app + " " + lm.allowsApp(app));
				}
			}
			for (Option o : Option.values()) {
				if (verbose) System.out.println(name + " option " + o + " " + lm.allowsOption(o));
			}
			if (verbose) System.out.println(name + " cluster size " + lm.getClusterSize());
		} catch (Exception t) {
			throw new RuntimeException("Problem with license for " + clusterName + " product key " + productKey + " license " + licenseKey + ": " + t.getMessage());
		}
	}

	
	/**
	 * Stamps the product key with the current time in milliseconds.
	 */
	private static void generateProductKey(String companyName, String clusterName) {
		if (companyName == null) {
			System.err.println("You must specify company-name when creating a product key");
			return;
		}
		if (clusterName == null) {
			System.err.println("You must specify cluster-name when creating a product key");
			return;
		}
		long dateVal = (new Date()).getTime();
		LicenseManager lm = LicenseManager.get();
		System.out.println(lm.createProductKey(companyName, clusterName,dateVal));
	}

	private static void generateTrialLicense(String clusterName, String productKey, String optionList) {
		if (clusterName == null) {
			System.err.println("You must specify cluster-name when creating a trial license");
			return;
		}
		if (productKey == null) {
			System.err.println("You must specify a product key when creating a trial license");
			return;
		}

		LicenseManager lm = LicenseManager.get();
		System.out.println(lm.createTrialLicenseKey(clusterName, productKey, optionList));
	}

	
	/**
	 * Clears the license and product key, but getLicenseKey still returns the last license key and
	 * clusterName keeps its value.
	 */
	public void reset() {
		
		this.license =  null;
		this.productKey =  null;
	}

	public boolean isADSDataProductLicense() {
		return ADS_PRODUCT_TIERS.contains(getProductTier());
	}

	/**
	 * Flags are -n company, -c cluster, -p product key and -o option list, matched ignoring case;
	 * each flag consumes the next argument. Without -p it prints a new product key; with -p it
	 * prints a trial license key, e.g. "-c prod -p KEY -o CDCReader". An unknown flag prints an
	 * error and stops before anything is generated.
	 */
	public static void main(String[] args) {
		String companyName = null;
		String clusterName = null;
		String productKey = null;
		String options = null;
		for (int i = 0; i < args.length; ++i) {
			switch (args[i].toLowerCase()) {
			case "-n":
				companyName = args[++i];
				break;
			case "-c":
				clusterName = args[++i];
				break;
			case "-p":
				productKey = args[++i];
				break;
			case "-o":
				options = args[++i];
				break;
			default:
				System.err.println("Invalid option " + args[i]);
				return;
			}
		}
		if (productKey == null) {
			generateProductKey(companyName, clusterName);
		}


		if (productKey != null) {
			generateTrialLicense(clusterName, productKey, options);
		}
	}
}

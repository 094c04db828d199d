/*
 * Keeps the current thread's application name in an inheritable thread-local, so threads created
 * later copy the value set at their creation. Each set and clear is mirrored into the Log4j
 * ThreadContext key AppName. Threads that never set a name, or cleared it, read the sentinel
 * NULL_APPNAME.
 */
package com.alrivo.runtime;

import org.apache.logging.log4j.ThreadContext;

public class AppThreadLocal
{
   private static final String NULL_APPNAME = "NULL_APPNAME";

   // track the appName of the current thread
   private static final ThreadLocal<String> appNameThreadLocal =
         new InheritableThreadLocal<String>()
         {
            @Override
            protected String initialValue()
            {
               return NULL_APPNAME;
            }
         };

   public static String getAppName()
   {
      if (appNameThreadLocal.get() == NULL_APPNAME)
         appNameThreadLocal.get();
      return appNameThreadLocal.get();
   }

   public static void setAppName(String appName)
   {
      appNameThreadLocal.set(appName);
      ThreadContext.put("AppName", appName);
   }

   public static void clearAppName()
   {
      appNameThreadLocal.remove();
      ThreadContext.remove("AppName");
   }

   public static boolean isNullAppName(String appName)
   {
      return (appName == null) ? false : appName.equals(NULL_APPNAME);
   }
}

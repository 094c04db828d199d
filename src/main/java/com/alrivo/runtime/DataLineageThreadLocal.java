/*
 * Keeps five per-thread lineage values, each in its own inheritable thread-local with its own
 * sentinel default: starting user name, app name, app UUID, CQ name and open-processor name. Each
 * setter also writes its value into the Log4j ThreadContext under a matching key, and each clear
 * removes that key, so log output carries the same context. The isNull methods return true only
 * for their own sentinel and false for null.
 */
package com.alrivo.runtime;

import org.apache.logging.log4j.ThreadContext;

public class DataLineageThreadLocal
{
   private static final String NULL_STARTING_USER_NAME = "NULL_STARTING_USER_NAME";

   /**
    * Builds an InheritableThreadLocal whose default is the given sentinel. A child thread copies
    * the parent's value when the child is created and does not see later changes.
    */
   private static ThreadLocal<String> inheritable(String initial)
   {
      return new InheritableThreadLocal<String>()
      {
         @Override
         protected String initialValue()
         {
            return initial;
         }
      };
   }

   // Track the starting username on a thread
   private static final ThreadLocal<String> userNameThreadLocal =
         inheritable(NULL_STARTING_USER_NAME);

   public static String getStartingUserName()
   {
      // Returns the sentinel until a setter runs on this thread or a value is inherited. After
      // setStartingUserName(null) it returns null, which isNullStartingUserName reports as false.
      return userNameThreadLocal.get();
   }

   public static void setStartingUserName(String userName)
   {
      // Log4j's ThreadContext keeps its own per-thread map, so the two copies stay in step only
      // through these setters and clears.
      userNameThreadLocal.set(userName);
      ThreadContext.put("UserName", userName);
   }

   public static void clearStartingUserName()
   {
      // remove() drops the entry, so the next get falls back to the sentinel through initialValue.
      userNameThreadLocal.remove();
      ThreadContext.remove("UserName");
   }

   public static boolean isNullStartingUserName(String userName)
   {
      return (userName == null) ? false : userName.equals(NULL_STARTING_USER_NAME);
   }

   /**
    * This sentinel is spelled differently from AppThreadLocal's NULL_APPNAME, so each class's
    * isNullAppName recognizes only its own sentinel.
    */
   private static final String NULL_APP_NAME = "NULL_APP_NAME";

   // track the appName on a thread
   private static final ThreadLocal<String> appNameThreadLocal =
         inheritable(NULL_APP_NAME);

   public static String getAppName()
   {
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
      // AppThreadLocal uses the same AppName key, so clearing here also removes a ThreadContext
      // value set by that class, and the reverse.
      ThreadContext.remove("AppName");
   }

   public static boolean isNullAppName(String appName)
   {
      return (appName == null) ? false : appName.equals(NULL_APP_NAME);
   }

   private static final String NULL_APP_UUID = "NULL_APP_UUID";

   // track the appUUID on a thread
   private static final ThreadLocal<String> appUUIDThreadLocal =
         inheritable(NULL_APP_UUID);

   public static String getAppUUID()
   {
      return appUUIDThreadLocal.get();
   }

   public static void setAppUUID(String appUUID)
   {
      appUUIDThreadLocal.set(appUUID);
      ThreadContext.put("AppUUID", appUUID);
   }

   public static void clearAppUUID()
   {
      appUUIDThreadLocal.remove();
      ThreadContext.remove("AppUUID");
   }

   public static boolean isNullAppUUID(String appUUID)
   {
      return (appUUID == null) ? false : appUUID.equals(NULL_APP_UUID);
   }

   private static final String NULL_CQ_NAME = "NULL_CQ_NAME";

   // track the current CQName on a thread
   private static final ThreadLocal<String> cqNameThreadLocal =
         inheritable(NULL_CQ_NAME);

   public static String getCQName()
   {
      return cqNameThreadLocal.get();
   }

   public static void setCQName(String cqName)
   {
      cqNameThreadLocal.set(cqName);
      ThreadContext.put("CQName", cqName);
   }

   public static void clearCQName()
   {
      cqNameThreadLocal.remove();
      ThreadContext.remove("CQName");
   }

   public static boolean isNullCQName(String cqName)
   {
      return (cqName == null) ? false : cqName.equals(NULL_CQ_NAME);
   }

   private static final String NULL_OPEN_PROCESSOR_NAME = "NULL_OPEN_PROCESSOR_NAME";

   // track the current OP name on a thread
   private static final ThreadLocal<String> openProcessorNameThreadLocal =
           inheritable(NULL_OPEN_PROCESSOR_NAME);

   public static String getOpenProcessorName()
   {
      return openProcessorNameThreadLocal.get();
   }

   public static void setOpenProcessorName(String openProcessorName)
   {
      openProcessorNameThreadLocal.set(openProcessorName);
      ThreadContext.put("OpenProcessorName", openProcessorName);
   }

   public static void clearOpenProcessorName()
   {
      openProcessorNameThreadLocal.remove();
      ThreadContext.remove("OpenProcessorName");
   }

   public static boolean isNullOpenProcessorName(String openProcessorName)
   {
      return (openProcessorName == null) ? false : openProcessorName.equals(NULL_OPEN_PROCESSOR_NAME);
   }
}

package com.alrivo.security;

import java.security.AccessControlException;
import java.util.Arrays;
import java.util.List;

public class PermissionCheckerForUDFnOP {
	
	//Put the fully qualified class name of the class which is allowed in the call stack here
	private static final List<String> allowedInCallStack = Arrays.asList("com.alrivo.runtime.BuiltInFunc");
	//Put the fully qualified class name of the class which is allowed in the direct call here
	private static final List<String> allowedInDirectCall = Arrays.asList("com.alrivo.ser.EncryptDecrypt");
	
	/**
	 * Only enforces when expectedCallerClasses appears in the current stack (matched ignoring
	 * case); otherwise returns without checking.
	 */
	public static void checkPermission(Class expectedCallerClasses){		
		StackTraceElement[] callerTrace = Thread.currentThread().getStackTrace();
		for (int i = 0; i < callerTrace.length; i++) {
			if (callerTrace[i].getClassName().equalsIgnoreCase(expectedCallerClasses.getName())){
				// Passes if an allowed class appears anywhere in the stack or the caller at stack
				// level 3 is allowed.
				if(!checkIfCallerTraceContainsAnyAllowedClasses(callerTrace) && !checkPermissionInDirectCall(callerTrace)){
					throw new AccessControlException("This operation is not allowed");
				}else{
					// Stops after the first match so the stack is checked once.
					break;
				}
			}
		}
	}
	
	private static boolean checkPermissionInDirectCall(StackTraceElement[] callerTrace){
		// Index 3 counts getStackTrace itself at 0, then this method and checkPermission.
		int levelOfDirectCaller = 3;
		// A stack of exactly 3 entries passes this check yet indexing 3 then throws
		// ArrayIndexOutOfBounds.
		if(callerTrace.length >= levelOfDirectCaller){
			String className = callerTrace[levelOfDirectCaller].getClassName();
			if (allowedInDirectCall.contains(className)){
				return true;
			}		
		}		
		return false;
	}
	
	private static boolean checkIfCallerTraceContainsAnyAllowedClasses(StackTraceElement[] callerTrace){
		for (int i = 0; i < callerTrace.length; i++) {
			String className = callerTrace[i].getClassName();
			if (allowedInCallStack.contains(className)){
				return true;
			}		
		}
		return false;
	}

}

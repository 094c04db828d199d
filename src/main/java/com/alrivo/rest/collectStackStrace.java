/*
 * Runs on each cluster member as a remote call and returns that member's thread dump as one text
 * block, which the stack servlet concatenates with the others.
 */
package com.alrivo.rest;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.RemoteCall;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

class collectStackStrace implements RemoteCall<String> { 
	/**
	 * Dumps all threads of the local member as plain text, headed by the member's address.
	 */
	@Override
	public String call() throws Exception {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		StringBuilder plainTextPayLoad = new StringBuilder();
		plainTextPayLoad.append("Staring Server Stacktrace: " + HazelcastSingleton.get().getCluster().getLocalMember().getAddress() + System.lineSeparator());
		// With both flags false, locked monitor and synchronizer details are skipped, so each
		// thread contributes only its name, its state and one indented line per stack frame.
		for (ThreadInfo threadInfo : threadMXBean.dumpAllThreads(false,false)) {
			StackTraceElement[] stElems = threadInfo.getStackTrace();
			 plainTextPayLoad.append(threadInfo.getThreadName()+ " " + threadInfo.getThreadState() + System.lineSeparator());
			 int stActualDepth = stElems.length;
			 for(int i=0; i <= stActualDepth-1; i++){
			 	plainTextPayLoad.append("    " + stElems[i].toString() + System.lineSeparator());
			 }
		}
		plainTextPayLoad.append("Stack Trace End" + System.lineSeparator());
		return plainTextPayLoad.toString();
	}
}

/*
 * Two empty nested classes, CDC and Others, with no state or behaviour.
 */
package com.alrivo.proc.monitor.objects;

public class MonView
{
	public static class CDC{}
	public static class Others{}
}

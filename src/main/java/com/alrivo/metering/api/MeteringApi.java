/*
 * Empty abstract base for MeteringWebApi, declaring no members of its own.
 */
package com.alrivo.metering.api;

public abstract class MeteringApi {
}

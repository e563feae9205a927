/*
 * Thrown on HTTP 409; serverRevision holds the revision the server reported.
 */
package com.normeno.finance.data

class RemoteConflict(val serverRevision: Long) : Exception()

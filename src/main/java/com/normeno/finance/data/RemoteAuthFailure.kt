/*
 * Thrown by RemoteBookClient when the server answers HTTP 401.
 */
package com.normeno.finance.data

class RemoteAuthFailure : Exception()

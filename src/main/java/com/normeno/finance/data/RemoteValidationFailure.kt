package com.normeno.finance.data

/**
 * The server refused the request; the message is the server's own text, shown to the user.
 */
class RemoteValidationFailure(message: String) : Exception(message)

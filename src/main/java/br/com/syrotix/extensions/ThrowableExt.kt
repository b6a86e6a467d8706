/*
 * Gives an error text for display: the localized message, or the class's simple name when that is
 * null.
 */
package br.com.syrotix.extensions

val Throwable.errorMessage: String
    get() = localizedMessage ?: javaClass.simpleName

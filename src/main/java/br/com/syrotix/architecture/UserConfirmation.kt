/*
 * The user's yes-or-no answer to a confirmation request.
 */
package br.com.syrotix.architecture

enum class UserConfirmation { YES, NO }

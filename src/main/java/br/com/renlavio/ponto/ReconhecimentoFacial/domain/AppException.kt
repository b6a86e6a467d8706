/*
 * An exception carrying an ErrorCode, whose name becomes the message.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain

class AppException(val errorCode: ErrorCode) : Exception(errorCode.name)

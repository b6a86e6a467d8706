/*
 * A person's record; personID is simply idFuncionario.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.data

data class PersonRecord(
    val idFuncionario: Long,
    val nomeFuncionario: String,
    val data: Long
) {
    val personID: Long
        get() = idFuncionario
}

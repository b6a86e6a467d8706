/*
 * Adds a person through PersonDB, stamping the record with the current epoch milliseconds, and
 * returns what PersonDB returns.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.domain

import br.com.renlavio.ponto.ReconhecimentoFacial.data.PersonDB
import br.com.renlavio.ponto.ReconhecimentoFacial.data.PersonRecord

class PersonUseCase(private val personDB: PersonDB) {
    fun addPerson(personID: Long, personName: String): Long =
        personDB.addPerson(PersonRecord(personID, personName, System.currentTimeMillis()))
}

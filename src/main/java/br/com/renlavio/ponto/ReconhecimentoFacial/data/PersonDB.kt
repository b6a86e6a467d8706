/*
 * A thin data-access class that passes a person record to DataReconFacialObject and returns its
 * Long.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.data

class PersonDB {
    fun addPerson(person: PersonRecord): Long = DataReconFacialObject.addPerson(person)
}

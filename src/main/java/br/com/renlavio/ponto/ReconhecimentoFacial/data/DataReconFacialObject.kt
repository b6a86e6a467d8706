/*
 * Keeps the persons and face-embedding records in memory, shared across threads. Each write runs
 * under dataLock and swaps in a whole new list, so readers of the volatile properties get a
 * complete snapshot without locking.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.data

import br.com.renlavio.ponto.Cadastro.Repn

object DataReconFacialObject {

    /**
     * Serializes read-modify-write on both lists; without it two concurrent adds could each build
     * from the same old list and one would be lost.
     */
    private val dataLock = Any()

    @Volatile
    var persons: List<PersonRecord> = emptyList()
        private set

    @Volatile
    var images: List<FaceImageRecord> = emptyList()
        private set

    fun imageRemoveAll() = synchronized(dataLock) { images = emptyList() }

    fun personRemoveAll() = synchronized(dataLock) { persons = emptyList() }
    
    fun replaceAll(newPersons: List<PersonRecord>, newImages: List<FaceImageRecord>) {
        synchronized(dataLock) {
            // toList copies the inputs, so later changes to the caller's lists do not reach the
            // stored snapshot.
            persons = newPersons.toList()
            images = newImages.toList()
        }
    }

    fun getPerson(id: Long): PersonRecord? =
        persons.firstOrNull { it.personID == id }

    fun addPerson(id: Long, name: String, numImages: Long) {
        synchronized(dataLock) {
            // The timestamp comes from the current clock; duplicate ids are not checked, and
            // getPerson then returns the first one added.
            persons = persons + PersonRecord(id, name, System.currentTimeMillis())
        }
    }

    fun insertImage(
        personID: Long,
        personName: String,
        embeddingID: Long,
        embedding: FloatArray,
        embeddingModel: Repn.RepModeloReconFacial = Repn.RepModeloReconFacial.FACENET512
    ) {
        synchronized(dataLock) {
            images = images + FaceImageRecord(
                recordID = embeddingID,
                personID = personID,
                personName = personName,
                embeddingModel = embeddingModel,
                constructorEmbedding = embedding
            )
        }
    }

    fun getImages(personID: Long): List<FaceImageRecord> =
        images.filter { it.personID == personID }

    fun removeFaceRecordsWithPersonID(personID: Long) {
        synchronized(dataLock) {
            // Only image records are dropped; the person entry stays until removePerson is called.
            images = images.filter { it.personID != personID }
        }
    }

    fun addFaceImageRecord(record: FaceImageRecord) {
        synchronized(dataLock) { images = images + record }
    }

    fun addPerson(person: PersonRecord): Long {
        synchronized(dataLock) { persons = persons + person }
        return person.personID
    }

    fun removePerson(personID: Long) {
        synchronized(dataLock) {
            persons = persons.filter { it.personID != personID }
        }
    }

    val personCount: Long
        get() = persons.size.toLong()
}

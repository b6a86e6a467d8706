/*
 * Finds the stored face record whose embedding is closest to a query vector by cosine similarity,
 * and passes add, remove and list calls straight through to the shared DataReconFacialObject
 * store. getNearestEmbeddingPersonName calls getBestEmbeddingPersonName, which scores only records
 * of the requested model, then drops a best match whose score is under the threshold.
 */
package br.com.renlavio.ponto.ReconhecimentoFacial.data

import android.util.Log

import br.com.renlavio.ponto.Cadastro.Repn

class ImagesVectorDB {
    fun addFaceImageRecord(record: FaceImageRecord) {
        DataReconFacialObject.addFaceImageRecord(record)
    }

    // cosine similarity
    fun getNearestEmbeddingPersonName(
        faceEmbeddings: FloatArray,
        threshold: Float = 0.70f,
        modeloAtual: Repn.RepModeloReconFacial = Repn.RepModeloReconFacial.FACENET512
    ): FaceImageRecord? {
        val bestMatch = getBestEmbeddingPersonName(faceEmbeddings, modeloAtual)

        // With the default 0.70 threshold, a best score of 0.68 gives null, while 0.72 returns the
        // record carrying score 0.72.
        return if (bestMatch == null || bestMatch.score < threshold) {
            null
        } else {
            bestMatch
        }
    }

    fun getBestEmbeddingPersonName(
        embedding: FloatArray,
        embeddingModel: Repn.RepModeloReconFacial = Repn.RepModeloReconFacial.FACENET512
    ): FaceImageRecord? {
        return try {
            // Only records made by the same embedding model are compared, so a FaceNet512 query
            // never scores against InsightFace vectors.
            val images = DataReconFacialObject.images.filter { it.embeddingModel == embeddingModel }
            // If the query cannot be normalized, there is no match.
            val normalizedQuery = FaceMathUtils.normalizeVector(embedding) ?: return null

            var bestRecord: FaceImageRecord? = null
            // Starts at -1, the lowest cosine value, so any record scoring above it replaces the
            // initial state; with no records for this model the result stays null.
            var bestScore = -1f

            for (record in images) {
                val score = FaceMathUtils.cosineSimilarityNormalized(normalizedQuery, record.faceEmbedding)
                if (score > bestScore) {
                    bestRecord = record
                    bestScore = score
                }
            }

            Log.d("CosineSimilarity", "${bestRecord?.personName} - $bestScore")
            // Return a new record carrying the score and a copy of the embedding
            bestRecord?.let { best ->
                FaceImageRecord(
                    best.recordID,
                    best.personID,
                    best.personName,
                    bestScore,
                    best.embeddingModel,
                    best.faceEmbedding?.copyOf()
                )
            }
        } catch (e: Exception) {
           // Any failure during the scan returns null, the same as no match, so callers cannot
           // tell an error from an unknown face.
           null
        }
    }

    fun removeFaceRecordsWithPersonID(personID: Long) {
        DataReconFacialObject.removeFaceRecordsWithPersonID(personID)
    }

    fun removeAll() {
        DataReconFacialObject.imageRemoveAll()
    }

    fun getImages(personID: Long): List<FaceImageRecord> {
       return  DataReconFacialObject.getImages(personID)
    }
}

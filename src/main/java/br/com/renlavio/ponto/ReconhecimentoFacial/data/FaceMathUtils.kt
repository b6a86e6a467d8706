package br.com.renlavio.ponto.ReconhecimentoFacial.data

import kotlin.math.sqrt

object FaceMathUtils {
    /**
     * Unit-length copy of the vector, or null when its norm is zero or not finite.
     */
    fun normalizeVector(vector: FloatArray): FloatArray? {
        var sumSq = 0.0
        for (value in vector) sumSq += value.toDouble() * value
        val norm = sqrt(sumSq)
        if (!norm.isFinite() || norm < 1e-6) return null
        return FloatArray(vector.size) { (vector[it] / norm).toFloat() }
    }

    /**
     * Dot product of two unit vectors; -1 (no likeness) when the other vector is missing or of
     * another size.
     */
    fun cosineSimilarityNormalized(a: FloatArray, b: FloatArray?): Float {
        if (b == null || a.size != b.size) return -1f
        var dot = 0f
        for (i in a.indices) dot += a[i] * b[i]
        return dot
    }
}

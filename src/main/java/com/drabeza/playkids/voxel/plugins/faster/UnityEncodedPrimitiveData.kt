/*
 * Holds a value sent from Unity as a type name plus a text payload, and converts the payload to
 * the matching Kotlin type.
 */
package com.drabeza.playkids.voxel.plugins.faster

data class UnityEncodedPrimitiveData(val type: String, val data: String) {
    enum class PrimitiveType {
        String,
        Bool,
        Number,
        Unknown
    }

    fun getPrimitiveType() =
        when (type) {
            PrimitiveType.String.name -> PrimitiveType.String
            PrimitiveType.Bool.name -> PrimitiveType.Bool
            PrimitiveType.Number.name -> PrimitiveType.Number
            else -> PrimitiveType.Unknown
        }

    /**
     * A dot selects Float, otherwise Int: "2.5" gives 2.5f and "3" gives 3.
     */
    fun getDataAsNumber(): Number {
        if (data.contains('.')) {
            return data.toFloat()
        }

        return data.toInt()
    }

    fun getDataAsString(): String {
        return data
    }

    fun getDataAsBoolean(): Boolean {
        return data.toBoolean()
    }
}

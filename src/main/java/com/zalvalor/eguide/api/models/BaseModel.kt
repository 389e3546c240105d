/*
 * Gives API models an id and order, with equality and hashing decided by id alone.
 */
package com.zalvalor.eguide.api.models

abstract class BaseModel(val id: Int, val order: Int) {
    override fun hashCode(): Int = id
    /**
     * Any two BaseModel subclasses with the same id compare equal.
     */
    override fun equals(other: Any?): Boolean = other is BaseModel && id == other.id
    override fun toString(): String = "${javaClass.simpleName} $id"
}

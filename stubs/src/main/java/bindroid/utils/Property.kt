/*
 * Stand-in for bindroid.utils.Property of the repackaged bindroid data-binding library (not
 * served): a property made of a getter and a setter given as functions by a subclass.
 */
package bindroid.utils

open class Property<T> {
    var propertyType: Class<*>? = null
    var getter: (() -> T?)? = null
    var setter: ((T?) -> Unit)? = null
    var errorShow: (() -> Unit)? = null
}

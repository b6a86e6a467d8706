/*
 * Exposes a NumericInput as a bindroid Float property, so bindings can read and write the widget's
 * number as a Float. The getter reads the widget and registers the reader with a shared Trackable.
 * The setter writes to the widget and fires that Trackable. Value-change events and loss of focus
 * on the widget also fire it. After the widget is garbage-collected, reads and writes fall back to
 * the last value seen.
 */
package br.com.syrotix.architecture

import bindroid.trackable.Trackable
import bindroid.utils.Property
import br.com.syrotix.widget.NumericInput
import br.com.syrotix.widget.NumericInputValueListener
import java.lang.ref.WeakReference

class NumericInputPropertyFloat(numericInput : NumericInput) : Property<Float>() {

    private val notifier = Trackable()

    /**
     * Held weakly so the property does not keep the widget alive; once it is cleared, the getter
     * returns lastValue and the setter only records into it.
     */
    private val weakTarget = WeakReference<NumericInput>(numericInput)

    private var lastValue : Float? = null

    init {

        propertyType = Float::class.java

        getter = {

            val target = weakTarget.get()

            if ( target != null ) {

                // Calling track() inside the getter is what makes the reading binding re-run when
                // updateTrackers() fires later.
                notifier.track()
                val floatValue = target.numericValueDouble.toFloat()
                lastValue = floatValue
                floatValue
            }
            else {
                lastValue
            }
        }

        setter = {
            val target = weakTarget.get()

            val value : Float
            if ( it != null ) {
                value = it
            }
            else {
                // A null write is stored as 0.0f.
                value = 0.0f
            }

            if ( target != null ) {

                // Compares at Float precision, so writing 1.5f while the widget holds 1.5 skips
                // both the write and the notification.
                if ( target.numericValueDouble.toFloat() != value ) {
                    target.numericValueDouble = value.toDouble()
                    lastValue = value
                    notifier.updateTrackers()
                }
            }
            else {
                lastValue = value
            }
        }

        errorShow = { }

        // Registered once, at construction; if the widget is already gone, no listener is
        // attached.
        weakTarget.get()?.setListener(object : NumericInputValueListener {

            override fun onChangeValue() {
                notifier.updateTrackers()
            }
        })

        // Notify trackers once the input loses focus
        weakTarget.get()?.setOnFocusChanged {
            if ( ! it ) {
                notifier.updateTrackers()
            }
        }
    }
}

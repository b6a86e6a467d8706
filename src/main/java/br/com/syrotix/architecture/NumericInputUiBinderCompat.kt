/*
 * Ties a NumericInput to a pair of getter and setter lambdas. Each method first copies the
 * getter's value into the input. It then registers a value-change listener that passes the input's
 * current value to the setter. The Float variants convert between Double and Float at both steps.
 * bindFloatTwoWay also gives onEntityChanged a callback, so changes on the model side are written
 * back into the input.
 */
package br.com.syrotix.architecture

import br.com.syrotix.widget.NumericInput

object NumericInputUiBinderCompat {

    @JvmStatic
    fun bindDouble( numericInput : NumericInput , propGetter: () -> Double , propSetter: (Double) -> Unit ) {

        numericInput.numericValueDouble = propGetter.invoke()

        numericInput.setOnValueChangeListener {
            propSetter.invoke( numericInput.numericValueDouble )
        }
    }

    @JvmStatic
    fun bindFloat( numericInput : NumericInput , propGetter: () -> Float , propSetter: (Float) -> Unit ) {

        // Widening a Float to a Double keeps the Float's rounding: 0.1f becomes
        // 0.10000000149011612, not 0.1.
        numericInput.numericValueDouble = propGetter.invoke().toDouble()

        numericInput.setOnValueChangeListener {
            propSetter.invoke( numericInput.numericValueDouble.toFloat() )
        }
    }

    @JvmStatic
    fun bindString( numericInput : NumericInput , propGetter: () -> String , propSetter: (String) -> Unit ) {

        numericInput.numericValueString = propGetter.invoke()

        numericInput.setOnValueChangeListener {
            propSetter.invoke( numericInput.numericValueString )
        }
    }


    @JvmStatic
    fun bindFloatTwoWay( numericInput : NumericInput , propGetter: () -> Float , propSetter: (Float) -> Unit , onEntityChanged: ((NumericInput) -> Unit) -> Unit ) {

        numericInput.numericValueDouble = propGetter.invoke().toDouble()

        numericInput.setOnValueChangeListener {
            propSetter.invoke( numericInput.numericValueDouble.toFloat() )
        }

        // When the entity changes, push its value back into the input if it differs
        onEntityChanged.invoke ( {

            // Despite its name, oldValue is the model's current value. It is compared with the
            // input's value, and any inputValue that is not a Double counts as 0.0.
            val oldValue = propGetter.invoke().toDouble()
            val newValue = it.inputValue as? Double ?: 0.0

            // The write only happens when the two values differ. For example, a model value of 2.5
            // against an input holding 2.5 leaves the input untouched.
            if ( oldValue != newValue ) {
                it.numericValueDouble = oldValue
            }
        })
    }
}

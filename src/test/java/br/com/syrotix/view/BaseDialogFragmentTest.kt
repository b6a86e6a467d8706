/*
 * Tests that BaseDialogFragment turns events posted to LiveData into AlertDialogs and passes each
 * button choice back to the waiting caller. setUp shows the fragment and runs the looper before
 * observing a fresh Events object. Each test posts SuspendableEvents whose continuations append
 * their result to answers, presses buttons, and then compares answers in order.
 */
package br.com.syrotix.view

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import br.com.syrotix.architecture.BaseUserObservableEvents
import br.com.syrotix.architecture.Event
import br.com.syrotix.architecture.SuspendableCallback
import br.com.syrotix.architecture.SuspendableEvent
import br.com.syrotix.architecture.UserConfirmation
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class BaseDialogFragmentTest {

    /**
     * Plain holders with one MutableLiveData per event, so the test can set a value directly and
     * have the fragment react.
     */
    class Events : BaseUserObservableEvents {
        override val infoEvent = MutableLiveData<Event<String>>()
        override val errorEvent = MutableLiveData<Event<Throwable>>()
        override val awaitableInfoEvent = MutableLiveData<SuspendableEvent<String, Unit>>()
        override val awaitableErrorEvent = MutableLiveData<SuspendableEvent<Throwable, Unit>>()
        override val fatalErrorEvent = MutableLiveData<SuspendableEvent<Throwable, Unit>>()
        override val confirmationEvent = MutableLiveData<SuspendableEvent<String, UserConfirmation>>()
        override val inputQueryEvent = MutableLiveData<SuspendableEvent<String, String?>>()
        override val optionSelectionEvent = MutableLiveData<SuspendableEvent<List<String>, Int?>>()
        override val closeEvent = MutableLiveData<Event<Unit>>()
    }

    private val events = Events()
    private val answers = mutableListOf<Any?>()

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val host = BaseDialogFragment()
        host.show(activity.supportFragmentManager)
        // Runs the transaction started by show, so the fragment is added before
        // observeBaseUserEvents is called.
        idle()
        host.observeBaseUserEvents(events)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A caller waiting for the answer. */
    private fun <T> caller() = SuspendableCallback(Continuation<T>(EmptyCoroutineContext) { answers.add(it.getOrNull()) })

    /** Posts the event and returns the dialog it opened. */
    private fun <T> post(data: MutableLiveData<T>, event: T): AlertDialog {
        data.value = event
        // Setting the value runs the observer, and idling runs what it posts, so the dialog is
        // shown before getLatestDialog is read.
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Title and message are read by id; each is null if that view is absent.
     */
    private fun AlertDialog.texts() = listOf(
        findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString(),
        findViewById<TextView>(android.R.id.message)?.text?.toString())

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        idle()
    }

    /**
     * A depth-first search for the first EditText in the tree, since the input dialog's field is
     * not looked up by id.
     */
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    @Test
    fun alertAndConfirmationShowTitleAndMessageAndAnswer() {
        val alert = post(events.awaitableInfoEvent, SuspendableEvent("Pedido salvo", caller()))
        // The info alert has an empty title; the confirmation and error dialogs are titled
        // "Confirmação" and "Erro".
        assertEquals(listOf("", "Pedido salvo"), alert.texts())
        alert.press(DialogInterface.BUTTON_POSITIVE)

        val pergunta = post(events.confirmationEvent, SuspendableEvent("Cancelar o pedido?", caller()))
        assertEquals(listOf("Confirmação", "Cancelar o pedido?"), pergunta.texts())
        pergunta.press(DialogInterface.BUTTON_NEGATIVE)
        // A second confirmation answered YES, so answers hold NO then YES in posting order.
        post(events.confirmationEvent, SuspendableEvent("Cancelar o pedido?", caller())).press(DialogInterface.BUTTON_POSITIVE)

        assertEquals(listOf(Unit, UserConfirmation.NO, UserConfirmation.YES), answers)
    }

    @Test
    fun errorInputAndOptionDialogsAnswer() {
        val erro = post(events.awaitableErrorEvent, SuspendableEvent(IllegalStateException("Sem estoque"), caller()))
        assertEquals(listOf("Erro", "Sem estoque"), erro.texts())
        erro.press(DialogInterface.BUTTON_POSITIVE)

        val texto = post(events.inputQueryEvent, SuspendableEvent("Observação", caller()))
        assertEquals("Observação", texto.texts()[1])
        texto.window!!.decorView.editText()!!.setText("Entregar à tarde")
        texto.press(DialogInterface.BUTTON_POSITIVE)

        val opcoes = post(events.optionSelectionEvent, SuspendableEvent(listOf("Dinheiro", "Cartão"), caller()))
        // Clicking position 1 picks "Cartão", and the answer is its index, 1, not the text.
        opcoes.listView.performItemClick(null, 1, 1)
        idle()
        // Cancelling an input query answers null rather than the empty text.
        post(events.inputQueryEvent, SuspendableEvent("Observação", caller())).press(DialogInterface.BUTTON_NEGATIVE)

        assertEquals(listOf(Unit, "Entregar à tarde", 1, null), answers)
    }
}

// Stand-in for the Anko library (org.jetbrains.anko), which no registry serves: only the members
// the app calls, handing on to Android's AlertDialog and ProgressDialog and a background thread.
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val background = Executors.newCachedThreadPool()

/**
 * With no handler passed, a failing task is dropped silently in this stub, whereas Anko's default
 * handler prints the stack trace.
 */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: () -> Unit): Future<*> = background.submit {
    try {
        task()
    } catch (e: Throwable) {
        exceptionHandler?.invoke(e)
    }
}

class AlertBuilder(private val context: Context, private val message: CharSequence) {
    var title: CharSequence? = null
    private val buttons = ArrayList<(AlertDialog.Builder) -> Unit>()

    fun positiveButton(text: CharSequence, onClicked: () -> Unit) {
        buttons.add { it.setPositiveButton(text) { _, _ -> onClicked() } }
    }

    fun negativeButton(text: CharSequence, onClicked: () -> Unit) {
        buttons.add { it.setNegativeButton(text) { _, _ -> onClicked() } }
    }

    fun negativeButton(textResource: Int, onClicked: () -> Unit) = negativeButton(context.getText(textResource), onClicked)

    fun show(): AlertDialog {
        val builder = AlertDialog.Builder(context).setMessage(message).setTitle(title)
        buttons.forEach { it(builder) }
        return builder.show()
    }
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: AlertBuilder.() -> Unit): AlertBuilder {
    val builder = AlertBuilder(this, message)
    builder.title = title
    builder.init()
    return builder
}

fun Context.indeterminateProgressDialog(message: CharSequence): ProgressDialog {
    val dialog = ProgressDialog(this)
    dialog.isIndeterminate = true
    dialog.setMessage(message)
    return dialog
}

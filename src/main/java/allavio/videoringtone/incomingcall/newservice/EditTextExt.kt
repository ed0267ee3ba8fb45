/*
 * Appends one typed character to the end of an EditText's text.
 */
package allavio.videoringtone.incomingcall.newservice

import android.widget.EditText

fun EditText.addCharacter(char: Char) {
    append(char.toString())
}

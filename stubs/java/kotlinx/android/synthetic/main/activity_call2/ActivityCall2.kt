/*
 * Stand-in for the view accessors the Kotlin Android Extensions plugin generates for layout
 * activity_call2 (kotlinx.android.synthetic.main.activity_call2), because that plugin does not run
 * under Maven. Each is a findViewById of its id on the activity, for the ids CallActivity2 uses
 * by name, typed as CallActivity2 uses them.
 */
package kotlinx.android.synthetic.main.activity_call2

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.widget.AppCompatImageView

import allavio.videoringtone.incomingcall.R

/**
 * Extension properties on Activity for the views of layout activity_call2, each looked up by id.
 * Every read calls findViewById again, whereas the Kotlin Android Extensions plugin's own
 * accessors cache the views they find for each activity, so repeated reads here repeat the lookup.
 */
val Activity.blackLayout: View get() = findViewById(R.id.blackLayout)
val Activity.call_accept: ImageView get() = findViewById(R.id.call_accept)
val Activity.call_decline: ImageView get() = findViewById(R.id.call_decline)
val Activity.call_dialpad: View get() = findViewById(R.id.call_dialpad)
val Activity.call_end: View get() = findViewById(R.id.call_end)
val Activity.call_status_label: TextView get() = findViewById(R.id.call_status_label)
val Activity.call_toggle_microphone: AppCompatImageView get() = findViewById(R.id.call_toggle_microphone)
val Activity.call_toggle_speaker: ImageView get() = findViewById(R.id.call_toggle_speaker)
val Activity.close_dialpad123: ImageView get() = findViewById(R.id.close_dialpad123)
val Activity.dialpad_0_holder: View get() = findViewById(R.id.dialpad_0_holder)
val Activity.dialpad_1: View get() = findViewById(R.id.dialpad_1)
val Activity.dialpad_2: View get() = findViewById(R.id.dialpad_2)
val Activity.dialpad_3: View get() = findViewById(R.id.dialpad_3)
val Activity.dialpad_4: View get() = findViewById(R.id.dialpad_4)
val Activity.dialpad_5: View get() = findViewById(R.id.dialpad_5)
val Activity.dialpad_6: View get() = findViewById(R.id.dialpad_6)
val Activity.dialpad_7: View get() = findViewById(R.id.dialpad_7)
val Activity.dialpad_8: View get() = findViewById(R.id.dialpad_8)
val Activity.dialpad_9: View get() = findViewById(R.id.dialpad_9)
val Activity.dialpad_asterisk: View get() = findViewById(R.id.dialpad_asterisk)
val Activity.dialpad_hashtag: View get() = findViewById(R.id.dialpad_hashtag)
val Activity.dialpad_input: EditText get() = findViewById(R.id.dialpad_input)
val Activity.dialpad_wrapper: View get() = findViewById(R.id.dialpad_wrapper)
val Activity.incoming_call_holder: View get() = findViewById(R.id.incoming_call_holder)
val Activity.name: TextView get() = findViewById(R.id.name)
val Activity.ongoing_call_holder: View get() = findViewById(R.id.ongoing_call_holder)
val Activity.secondCallerAccept: ImageView get() = findViewById(R.id.secondCallerAccept)
val Activity.secondCallerReject: ImageView get() = findViewById(R.id.secondCallerReject)
val Activity.video_view: VideoView get() = findViewById(R.id.video_view)

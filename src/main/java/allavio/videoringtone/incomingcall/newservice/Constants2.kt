package allavio.videoringtone.incomingcall.newservice

object Constants2 {
    /**
     * The preferences file the theme screens store "uri_path" in.
     */
    const val myPref = "MyPref"
}

/*
 * Callbacks that VideoDownloader fires: start and success get the file path, and error gets a
 * message.
 */
package allavio.videoringtone.incomingcall.firebase;

public interface DownloadTaskListener {

    void start(String path);

    void success(String path);

    void error(String msg);

}

package allavio.videoringtone.incomingcall.firebase;

/**
 * One theme video. isOnline is true while it is only on the server (path is then its URL) and
 * false once it is local (path is a file or, with size "raw", a bundled asset).
 */
public class Video {

    private String title;
    private String path;
    private String size;
    private boolean isOnline;

    public Video() {
    }

    public Video(String title, String path, String size, boolean isOnline) {
        this.title = title;
        this.path = path;
        this.size = size;
        this.isOnline = isOnline;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }
}

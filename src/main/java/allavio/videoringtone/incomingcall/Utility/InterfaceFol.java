package allavio.videoringtone.incomingcall.Utility;

public class InterfaceFol {

    /**
     * Row actions of a list: the position and the item at it.
     */
    public interface OnMyCommonItem {
        void OnMyClick1(int position, Object item);

        void OnMyClick2(int position, Object item);
    }
}

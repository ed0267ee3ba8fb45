/*
 * Holds two static string lists and three boolean flags that any class can read or set through
 * static access.
 */
package allavio.videoringtone.incomingcall.appicon;

import java.util.ArrayList;

public class Java_Grid_Utils {

    public static ArrayList<String> packArr;

    public static boolean packageisLoad = false;
    public static boolean load=false;
    public static ArrayList<String> packArr2;

    public static boolean packageisLoad2 = false;

}

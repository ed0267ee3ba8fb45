/*
 * Provides the phone side for the call tests: add, update and remove are how Telecom talks to
 * CallService, and windows() reads the app's overlays back. The constructor must run first in each
 * test. It clears the static call slots of CallService, CallManager, CallServiceForPieOrHigher and
 * ColorCallUtil, installs camera "0" and a contacts provider, creates CallService and puts a Phone
 * built on the recording adapter into its mPhone field. add builds a Call through reflection,
 * applies its first state through update, then hands it to the service. update and remove end by
 * idling the main looper, so callers can assert right after.
 */
package allavio.videoringtone.incomingcall.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.ParcelableCall;
import android.telecom.Phone;
import android.view.View;
import android.view.WindowManager;

import com.android.internal.telecom.IInCallAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import allavio.videoringtone.incomingcall.newservice.CallManager;
import allavio.videoringtone.incomingcall.newservice.CallServiceForPieOrHigher;
import allavio.videoringtone.incomingcall.vUtils.ColorCallUtil;

/**
 * Plays the phone for the call tests: Telecom binds CallService to an in-call adapter that records
 * each request the app makes ("answerCall 1 0", "rejectCall 1 false null", "playDtmfTone 1 5") and
 * hands it real Call objects; the phone has a camera with a flash and a contacts provider.
 */
public class Telecom {
    /**
     * One line per adapter call: the method name, then each argument's toString after a space; the
     * tests match these exact strings.
     */
    public final List<String> requests = new ArrayList<>();
    /**
     * Number to display name; the contacts query returns a row only when its URI's last path
     * segment is a key here.
     */
    public final Map<String, String> contacts = new HashMap<>();
    /**
     * update reads the number from here to build the tel: handle, so a call must come through add
     * before update is used on it.
     */
    private final Map<Call, String> numbers = new HashMap<>();
    public final CallService service;
    private final InCallAdapter adapter;
    private final Phone phone;

    public Telecom() {
        // These statics survive from test to test in one process, so each new Telecom starts with
        // no calls in any slot.
        CallService.call1 = CallService.call2 = CallService.call3 = null;
        CallManager.setCall(null);
        CallServiceForPieOrHigher.INSTANCE.setFirstCall(null);
        CallServiceForPieOrHigher.setSecondCall(null);
        // The field is cleared through reflection, by name.
        ReflectionHelpers.setStaticField(ColorCallUtil.class, "waitingWindow", null);
        ColorCallUtil.afterCall = null;
        Application app = RuntimeEnvironment.getApplication();
        // The provider below throws SecurityException unless this permission is granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Camera "0" with default characteristics; its torch mode is what the tests read.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Registered under the ContactsContract authority, so contact lookups from the app reach
        // this query.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
                if (app.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("READ_CONTACTS");
                }
                // The cursor takes the caller's projection, but a row holds only the name, so a
                // query must project exactly one column; an unknown number returns an empty
                // cursor.
                MatrixCursor cursor = new MatrixCursor(projection);
                String name = contacts.get(uri.getLastPathSegment());
                if (name != null) cursor.addRow(new Object[]{name});
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        // A dynamic proxy implements every IInCallAdapter method. asBinder returns null; every
        // other call is recorded as text and returns null. For example rejectCall with "1", false,
        // null is recorded as "rejectCall 1 false null".
        IInCallAdapter binder = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return null;
                    StringBuilder line = new StringBuilder(method.getName());
                    // Methods with no parameters get null args and are recorded as the name alone.
                    for (Object arg : args == null ? new Object[0] : args) line.append(' ').append(arg);
                    requests.add(line.toString());
                    return null;
                });
        adapter = new InCallAdapter(binder);
        // create() runs the service's onCreate before its Phone is set.
        service = Robolectric.buildService(CallService.class).create().get();
        // The Phone is built on the recording adapter and put into the service's mPhone field, so
        // the service's Phone is the one built here.
        phone = ReflectionHelpers.callConstructor(Phone.class, ClassParameter.from(InCallAdapter.class, adapter),
                ClassParameter.from(String.class, service.getPackageName()), ClassParameter.from(int.class, 35));
        ReflectionHelpers.setField(service, "mPhone", phone);
    }

    /** A new call from or to number in the given state, handed to CallService. */
    public Call add(String id, String number, int state) {
        // The Call shares the same Phone and adapter, so each request the app makes on it lands in
        // requests.
        Call call = ReflectionHelpers.callConstructor(Call.class, ClassParameter.from(Phone.class, phone),
                ClassParameter.from(String.class, id), ClassParameter.from(InCallAdapter.class, adapter),
                ClassParameter.from(int.class, state), ClassParameter.from(String.class, service.getPackageName()),
                ClassParameter.from(int.class, 35));
        // Stored before update, which needs the number for the handle.
        numbers.put(call, number);
        // The first state and the handle are applied before the service is told of the call.
        update(call, state);
        // Added to the shadow's call list before onCallAdded runs.
        shadowOf(service).addCall(call);
        service.onCallAdded(call);
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    /** Telecom reports the call's new state; callbacks run on the main looper. */
    public void update(Call call, int state) {
        // The call id comes from the Call itself; the state and the tel: handle built from the
        // stored number are what the app sees, and the connect time is the current time.
        ParcelableCall parcel = new ParcelableCall.ParcelableCallBuilder()
                .setId(ReflectionHelpers.callInstanceMethod(call, "internalGetCallId"))
                .setState(state)
                .setHandle(Uri.fromParts("tel", numbers.get(call), null))
                .setConnectTimeMillis(System.currentTimeMillis())
                .setCannedSmsResponses(new ArrayList<>())
                .setChildCallIds(new ArrayList<>())
                .setConferenceableCallIds(new ArrayList<>())
                .createParcelableCall();
        // Applied through internalUpdate, with an empty id-to-Call map.
        ReflectionHelpers.callInstanceMethod(call, "internalUpdate", ClassParameter.from(ParcelableCall.class, parcel),
                ClassParameter.from(Map.class, new HashMap<String, Call>()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call ends and Telecom removes it. */
    public void remove(Call call) {
        // The call becomes DISCONNECTED first, then leaves the service's list, then onCallRemoved
        // runs.
        update(call, Call.STATE_DISCONNECTED);
        shadowOf(service).removeCall(call);
        service.onCallRemoved(call);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlay windows the app has up (waiting call, after-call dialog). */
    public List<View> windows() {
        // Reads every view added to the window manager and keeps only application overlays, so
        // activity windows are left out; each view's layout params are cast to
        // WindowManager.LayoutParams.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }
}

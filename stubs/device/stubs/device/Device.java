/*
 * Stand-in for the device (stubs/, see README): the system services that the app talks to (the
 * auth service, the monitor service, the SDK service and the auth app's ACL side), the host's part
 * of Android that Robolectric leaves out (services started, the clock running), and the servers
 * of stubs/. It does the device's part only; the app's classes do the work.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.velralio.advop.personalization.Manifest;
import jp.co.velralio.advop.personalization.acl.ApplicationACLDatabaseHelper;
import jp.co.velralio.advop.personalization.receiver.ConnectionStateReceiver;
import jp.co.velralio.advop.personalization.receiver.WimRequestReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

public class Device {
    public static final String AUTH = "jp.co.velralio.advop.auth.";
    public static final String MONITOR = "jp.co.velralio.advop.monitorservice.";
    public static final String SDK = "jp.co.velralio.isdk.sdkservice.system.";
    public static final String APP_EVENT_PERMISSION = ConnectionStateReceiver.PERMISSION_APP_EVENT;
    public static final String USER_INFO_EVENT_PERMISSION = WimRequestReceiver.PERMISSION_RICOH_APP_EVENT;

    /** limit_func_sys: every bit set is a limited function; LIMIT_AUTH_U set is authentication on. */
    public static final int ALL_LIMITED = 0x1FF;
    public static final int LIMIT_ADMIN_M = 0x0001;
    public static final int LIMIT_AUTH_U = 0x0010;

    public final Application app = RuntimeEnvironment.getApplication();
    public final Gateway gateway = new Gateway();
    public final CloudServer cloud = new CloudServer();
    public final LdapServer ldap = new LdapServer();

    // the auth service: the certification setting and state, and the logged-in user
    private volatile Bundle mCerSetting = cerBundle(ALL_LIMITED, 0, -1);
    private volatile Bundle mCerState = mCerSetting;
    private volatile String mUser;
    private volatile String mPassword;
    private final boolean mAuthServiceUp;
    // the monitor service
    public volatile boolean hddAvailable = true;
    /** The auth app's applications: component name to ACTIVITY_NAME, ACL_SETTING, DEFAULT_USABLE. */
    public volatile HashMap<String, HashMap<String, String>> aclList = new HashMap<>();
    /** Whether the auth app answers one ask without a request id and one of another request first. */
    public volatile boolean othersAnsweredFirst;

    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId = 0;
    private long mLastTick = System.currentTimeMillis();

    public Device() {
        this(true);
    }

    /** authServiceUp: whether the auth service answers the app's asks. */
    public Device(boolean authServiceUp) {
        mAuthServiceUp = authServiceUp;
        if (System.getenv("STUBS_LOG") != null) {
            ShadowLog.stream = System.out;
        }
        // the device's folders: the HDD's, the app's internal storage and the ACL database's
        for (String folder : new String[] {"/mnt/hdd/jp.co.velralio.advop.personalization/backup",
                "/mnt/hdd/jp.co.velralio.advop.personalization/restore",
                "/data/data/jp.co.velralio.advop.personalization/files", aclDatabaseFolder(app).getPath()}) {
            new File(folder).mkdirs();
        }
        // the system services hold the permissions they send with
        shadowOf(app).grantPermissions(APP_EVENT_PERMISSION, USER_INFO_EVENT_PERMISSION,
                Manifest.permission.TREAT_PERSONALIZED_DATA);
        // one receiver an action: Robolectric keeps one pending result a receiver
        for (String action : new String[] {AUTH + "CER_STATE_ASK", AUTH + "CER_SETTING_ASK", AUTH + "GET_AUTH_INFO",
                AUTH + "GET_ACL_LIST", AUTH + "SET_ACL_LIST", MONITOR + "GET_CTL_HDD_AVAILABILITY",
                SDK + "AsyncAddressbookEvent.RECEIVE_ADDRESSBOOK_EVENT"}) {
            IntentFilter filter = new IntentFilter(action);
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    serve(this, intent);
                }
            }, filter);
        }
        gateway.start();
        cloud.start();
        ldap.start();
        // the process starts with the app's providers
        try {
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder of the ACL database, as the app names it. */
    public static File aclDatabaseFolder(Context context) {
        return new File(new ApplicationACLDatabaseHelper(context).getDatabaseName()).getParentFile();
    }

    /** Stops the servers. */
    public void shutdown() {
        gateway.stop();
        cloud.stop();
        ldap.stop();
    }

    /** The system services' answers. */
    private void serve(BroadcastReceiver receiver, Intent intent) {
        String action = intent.getAction();
        if (!mAuthServiceUp && action.startsWith(AUTH)) {
            return;
        } else if (action.equals(AUTH + "CER_STATE_ASK")) {
            receiver.getResultExtras(true).putAll(mCerState);
        } else if (action.equals(AUTH + "CER_SETTING_ASK")) {
            receiver.getResultExtras(true).putAll(mCerSetting);
        } else if (action.equals(AUTH + "GET_AUTH_INFO")) {
            Intent answer = new Intent(AUTH + "RES_GET_AUTH_INFO");
            answer.putExtra("req_mod_name", intent.getStringExtra("req_mod_name"));
            answer.putExtra("result", mUser != null);
            answer.putExtra("user_name", mUser);
            answer.putExtra("password", mPassword);
            app.sendBroadcast(answer);
        } else if (action.equals(MONITOR + "GET_CTL_HDD_AVAILABILITY")) {
            receiver.getResultExtras(true).putBoolean("is_available", hddAvailable);
        } else if (action.equals(SDK + "AsyncAddressbookEvent.RECEIVE_ADDRESSBOOK_EVENT")) {
            receiver.getResultExtras(true).putBoolean("RESULT", true);
        } else if (action.equals(AUTH + "GET_ACL_LIST")) {
            answerOthers(AUTH + "GET_ACL_LIST_RESULT");
            Intent answer = new Intent(AUTH + "GET_ACL_LIST_RESULT");
            answer.putExtra("REQUEST_ID", intent.getStringExtra("REQUEST_ID"));
            answer.putExtra("ACL_INFO", aclList);
            app.sendBroadcast(answer);
        } else if (action.equals(AUTH + "SET_ACL_LIST")) {
            answerOthers(AUTH + "SET_ACL_LIST_RESULT");
            setAclList(intent);
        }
    }

    private void answerOthers(String action) {
        if (othersAnsweredFirst) {
            app.sendBroadcast(new Intent(action));
            Intent other = new Intent(action);
            other.putExtra("REQUEST_ID", "another");
            other.putExtra("RESULT", 0);
            app.sendBroadcast(other);
        }
    }

    /** As the auth app does: the applications go into the ACL provider's aplInfo, then the answer. */
    @SuppressWarnings("unchecked")
    private void setAclList(Intent intent) {
        HashMap<String, HashMap<String, String>> list =
                (HashMap<String, HashMap<String, String>>) intent.getSerializableExtra("ACL_INFO");
        putApps(list);
        Intent answer = new Intent(AUTH + "SET_ACL_LIST_RESULT");
        answer.putExtra("REQUEST_ID", intent.getStringExtra("REQUEST_ID"));
        answer.putExtra("RESULT", 0);
        answer.putExtra("ACL_INFO", list);
        app.sendBroadcast(answer);
    }

    /** The auth app's applications, put into the ACL provider's aplInfo with their default usability. */
    public void putApps(HashMap<String, HashMap<String, String>> list) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, HashMap<String, String>> app : list.entrySet()) {
            String usable = app.getValue().get("DEFAULT_USABLE");
            values.put(app.getKey(), usable == null ? 0 : Integer.parseInt(usable));
        }
        if (values.size() > 0) {
            app.getContentResolver().insert(Uri.parse("content://jp.co.velralio.advop.personalization.acl/aplInfo"), values);
        }
        aclList = list;
    }

    // ---- the auth service

    /** A user logs in: CER_STATE with the user's entry id and ticket. */
    public void login(long entryId, String user, String password, boolean machineAdmin) {
        int sys = ALL_LIMITED & ~LIMIT_AUTH_U & (machineAdmin ? ~LIMIT_ADMIN_M : ALL_LIMITED);
        mUser = user;
        mPassword = password;
        setCerState(cerBundle(sys, 1, entryId));
    }

    /** Nobody logged in: the state equals the setting, without a ticket. */
    public void guest() {
        mUser = null;
        mPassword = null;
        setCerState(mCerSetting);
    }

    private void setCerState(Bundle state) {
        mCerState = state;
        Intent intent = new Intent(AUTH + "CER_STATE");
        intent.putExtras(state);
        send(intent);
    }

    private static Bundle cerBundle(int sys, int ticket, long entryId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", true);
        for (String function : new String[] {"copy", "scan", "fax", "printer", "docbox", "browser"}) {
            bundle.putInt("limit_func_" + function, 0);
        }
        bundle.putInt("limit_func_sys", sys);
        bundle.putInt("ticket_info_exist", ticket);
        bundle.putDouble("ticket_info_entryid", entryId);
        return bundle;
    }

    // ---- the monitor service

    /** CTL_HDD_AVAILABILITY: the HDD mounted or unmounted. */
    public void setHdd(boolean available) {
        hddAvailable = available;
        Intent intent = new Intent(MONITOR + "CTL_HDD_AVAILABILITY");
        intent.putExtra("is_available", available);
        send(intent);
    }

    // ---- the SDK service

    /** CONNECT_STATE: the address book connection is up. */
    public void connect() {
        Intent intent = new Intent(SDK + "AsyncAddressbookConnection.CONNECT_STATE");
        intent.putExtra("STATE", true);
        sendAppEvent(intent);
    }

    /** ADDRESSBOOK_EVENT: the address book changed to the gateway's generation. */
    public void addressBookChanged() {
        Intent intent = new Intent(SDK + "AsyncAddressbookEvent.ADDRESSBOOK_EVENT");
        intent.putExtra("ADDRESSBOOK_EVENT", "{\"event\":\"addressbook_change\",\"data\":{\"generationInfo\":\""
                + gateway.generationNum + "\",\"allChangeInfo\":\"" + gateway.allChangeNum + "\"}}");
        sendAppEvent(intent);
    }

    /** EXT_USER_INFO_INTERNAL_EVENT for each event's JSON, one after the other. */
    public void extUserInfoEvent(String... events) {
        for (String json : events) {
            Intent intent = new Intent(SDK + "AsyncUserInfoEvent.EXT_USER_INFO_INTERNAL_EVENT");
            intent.putExtra("EXT_USER_INFO_INTERNAL_EVENT", json);
            app.sendBroadcast(intent, USER_INFO_EVENT_PERMISSION);
        }
        run(100);
    }

    /** The auth service's NOTIFY_ACL_SETTING_ENABLE. */
    public void aclEnable(boolean enable) {
        Intent intent = new Intent(AUTH + "NOTIFY_ACL_SETTING_ENABLE");
        intent.putExtra("ENABLE", enable);
        send(intent);
    }

    /** The SDK service's NETWORK_CONNECTED. */
    public void networkConnected(boolean connected) {
        Intent intent = new Intent(SDK + "SystemManager.NETWORK_CONNECTED");
        intent.putExtra("CONNECTED", connected);
        sendAppEvent(intent);
    }

    /** The monitor service's CONTROLLER_REBOOTED. */
    public void controllerRebooted() {
        sendAppEvent(new Intent(MONITOR + "CONTROLLER_REBOOTED"));
    }

    /** An app event: sent with the SDK service's app-event permission. */
    public void sendAppEvent(Intent intent) {
        app.sendBroadcast(intent, APP_EVENT_PERMISSION);
        run(100);
    }

    // ---- broadcasts, as the device sends them

    public void send(Intent intent) {
        app.sendBroadcast(intent);
        run(100);
    }

    /**
     * The final result of an ordered broadcast. Robolectric skips the final receiver of an aborted
     * broadcast, so an aborted one has no code nor extras.
     */
    public static class Answer {
        public boolean aborted;
        public int code;
        public Bundle extras;
    }

    public Answer ask(Intent intent) {
        final Answer answer = new Answer();
        final boolean[] done = new boolean[1];
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer.code = getResultCode();
                answer.extras = getResultExtras(true);
                done[0] = true;
            }
        }, null, 0, null, new Bundle());
        answer.aborted = !runUntil(() -> done[0], 2000);
        return answer;
    }

    // ---- installed apps and their processes

    /** Installs one of the device's system modules. */
    public void install(String pkg) {
        install(pkg, true);
    }

    /** Installs pkg: a system module, or an app installed later. */
    public void install(String pkg, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = System.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.metaData = new Bundle();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public void uninstall(String pkg) {
        shadowOf(app.getPackageManager()).deletePackage(pkg);
    }

    /** Makes pkg the process that calls the app (Binder's calling pid is this process). */
    public void callAs(String pkg) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        list.add(new ActivityManager.RunningAppProcessInfo(pkg, Process.myPid(), new String[] {pkg}));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
    }

    // ---- the host: the main looper, the started services and the clock

    /** Runs the device for ms milliseconds. */
    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs the device until done, at most timeoutMs; whether done. */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            tick();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - mLastTick)));
        mLastTick = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
    }

    /** The system destroys a started service; the app's next start creates it again. */
    public void destroyService(Class<? extends Service> service) {
        ServiceController<? extends Service> controller = mServices.remove(service.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = mServices.get(name);
        try {
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                mServices.put(name, service);
            } else {
                service.withIntent(intent);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service.startCommand(0, ++mStartId);
    }
}

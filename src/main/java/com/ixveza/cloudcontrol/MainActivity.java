package com.ixveza.cloudcontrol;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.ixveza.cloudcontrol.MessageQueueService.ConnectionState;
import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;
import com.ixveza.cloudcontrol.utilities.networking.UDPBroadcastTask;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connect screen: takes a connection code, starts and binds MessageQueueService and shows its
 * progress and connection information. It also propagates the autoconnect code to other devices
 * and listens for one while this device has no credentials.
 */
public class MainActivity extends Activity {
    private static final long BROADCAST_INTERVAL_MILLIS = 5000;

    private EditText connectCode;
    private android.widget.Button connectButton;
    private ProgressBar connectionProgress;
    private ProgressBar propagationProgress;
    private TextView connectionProgressText;
    private TextView connectionInformationText;

    private MessageQueueService service;
    private boolean bound = false;
    private boolean listening = false;
    private String information = "";
    private String lastMessage = "";
    private final TaskRunner broadcastRunner = new TaskRunner();
    private final TaskRunner listenRunner = new TaskRunner();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Observer<ConnectionState> stateObserver = this::showState;

    private final Observer<MessageQueueService.ConnectionInformation> informationObserver = info -> {
        information = getString(R.string.connection_information, info.host, info.teosManageVersion,
                info.deviceName, TextUtils.join(", ", info.deviceGroupNames), TextUtils.join(", ", info.delegatedDeviceNames));
        showInformation();
    };

    private final Observer<Date> heartbeatObserver = date -> {
        lastMessage = getString(R.string.last_message, DateFormat.getTimeInstance().format(date));
        showInformation();
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof MessageQueueService.MessageQueueServiceBinder)) {
                return;
            }
            service = ((MessageQueueService.MessageQueueServiceBinder) binder).getService();
            service.connectionState.observeForever(stateObserver);
            service.connectionInformation.observeForever(informationObserver);
            service.heartbeat.observeForever(heartbeatObserver);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * While the service is connected and has an autoconnect code, the code is broadcast to the
     * devices around, and the share of its lifetime that is left is shown.
     */
    private final Runnable propagation = new Runnable() {
        @Override
        public void run() {
            int percentage = 0;
            if (service != null && service.connectionState.getValue() == ConnectionState.CONNECTED) {
                String code = service.getAutoConnectCode();
                if (code != null) {
                    try {
                        JSONObject message = new JSONObject().put("autoconnect_code", code);
                        broadcastRunner.executeAsync(new UDPBroadcastTask(message.toString()), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    percentage = service.getPropagationTimeLeftPercentage();
                }
            }
            propagationProgress.setProgress(percentage);
            handler.postDelayed(this, BROADCAST_INTERVAL_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        connectCode = findViewById(R.id.connect_code);
        connectButton = findViewById(R.id.connect_button);
        connectionProgress = findViewById(R.id.connection_progress);
        propagationProgress = findViewById(R.id.propagation_progress);
        connectionProgressText = findViewById(R.id.connection_progress_text);
        connectionInformationText = findViewById(R.id.connection_information);

        connectCode.addTextChangedListener(new ConnectionCodeTextWatcher(connectCode, connectButton));
        connectButton.setOnClickListener(view -> connect(connectCode.getText().toString().replaceAll("\\D+", "")));
        findViewById(R.id.cancel_button).setOnClickListener(view -> {
            if (service != null) {
                service.cancelConnecting();
            }
        });

        if (BrokerMessaging.brokerCredentialsSaved(this)) {
            // Background start with the saved credentials
            startAndBind(new Intent(this, MessageQueueService.class));
        } else {
            listenForAutoConnectCode();
        }
        handler.post(propagation);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(propagation);
        unbind();
        super.onDestroy();
    }

    private void connect(String code) {
        startAndBind(new Intent(this, MessageQueueService.class).putExtra("connect_code", code));
    }

    private void startAndBind(Intent intent) {
        startService(intent);
        if (!bound) {
            bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbind() {
        if (service != null) {
            service.connectionState.removeObserver(stateObserver);
            service.connectionInformation.removeObserver(informationObserver);
            service.heartbeat.removeObserver(heartbeatObserver);
            service = null;
        }
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Waits for an autoconnect code broadcast by a connected device, and connects with it.
     */
    private void listenForAutoConnectCode() {
        if (listening) {
            return;
        }
        listening = true;
        listenRunner.executeAsync(new BrokerMessaging.ListenForUDPMessageTask("autoconnect_code"), message -> {
            listening = false;
            if (message == null || bound || isDestroyed()) {
                return;
            }
            try {
                connect(new JSONObject(message).getString("autoconnect_code"));
            } catch (JSONException e) {
                listenForAutoConnectCode();
            }
        });
    }

    private void showState(ConnectionState state) {
        connectionProgress.setProgress(BrokerMessaging.connectionProgressPercentage(state));
        String description = BrokerMessaging.connectionProgressDescription(state);
        switch (state) {
            case FAILED_TO_CONNECT:
                description = getString(R.string.failed_to_connect,
                        BrokerMessaging.connectionProgressDescription(service.getStateBeforeFailure()));
                break;
            case CREDENTIALS_REVOKED:
                description = getString(R.string.credentials_revoked);
                break;
            case DISCONNECTED:
                description = getString(R.string.disconnected);
                break;
        }
        connectionProgressText.setText(description);
        if (state == ConnectionState.FAILED_TO_CONNECT || state == ConnectionState.CREDENTIALS_REVOKED
                || state == ConnectionState.DISCONNECTED) {
            // The service has stopped itself; let it go, so a new connect starts a new one.
            unbind();
            information = "";
            lastMessage = "";
            showInformation();
            if (!BrokerMessaging.brokerCredentialsSaved(this)) {
                listenForAutoConnectCode();
            }
        }
    }

    private void showInformation() {
        connectionInformationText.setText(lastMessage.isEmpty() ? information : information + "\n" + lastMessage);
    }
}

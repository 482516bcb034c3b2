/*
 * Lets a user type the AP gateway and GoPlus test server addresses, stores them in AppConfig and
 * then switches MainActivity to view 0. Stored values are prefilled when the view is built. When a
 * field is empty, a warning is sent through handler and shown as an alert.
 */
package com.SK.cfp.testurl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.SK.cfp.MainActivity;
import com.SK.cfp.R;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.news.AppUtils;

public class SetTestUrlFragment extends Fragment {

    private View rootView;
    private EditText apGatewayUrlInput;
    private EditText goplusUrlInput;
    private Button goToTestButton;
    private AppConfig settings;

    /**
     * Message 2001 carries the alert text in obj and passes arg1 as the alert's first argument.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 2001:
                    AppUtils.showAlertDialog(msg.arg1, null, (String) msg.obj, getActivity());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment SetTestUrlFragment.
     */
    public static SetTestUrlFragment newInstance() {
        SetTestUrlFragment fragment = new SetTestUrlFragment();
        return fragment;
    }

    public SetTestUrlFragment() {
        settings = AppConfig.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_set_test_url, container, false);

        bindViews();
        setupListeners();

        return rootView;
    }

    private void bindViews() {
        apGatewayUrlInput = rootView.findViewById(R.id.editText_set_APGateway_URL);
        goplusUrlInput = rootView.findViewById(R.id.editText_set_GOPLUS_URL);
        goToTestButton = rootView.findViewById(R.id.button_go_to_Test);

        // Only non-empty stored addresses are prefilled, so an empty field shows the layout's own
        // default.
        if (settings.getApGatewayUrl() != null && !settings.getApGatewayUrl().equals("")) {
            apGatewayUrlInput.setText(settings.getApGatewayUrl());
        }

        if (settings.getGoplusUrl() != null && !settings.getGoplusUrl().equals("")) {
            goplusUrlInput.setText(settings.getGoplusUrl());
        }
    }

    private void setupListeners() {
        goToTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inputs are trimmed before the check and before saving, so whitespace alone
                // counts as empty.
                if (!apGatewayUrlInput.getText().toString().trim().equals("")) {
                    // The gateway address is saved before GoPlus is checked, so it stays stored
                    // even when the GoPlus field is empty and the screen does not change.
                    settings.getInstance().setApGatewayUrl(apGatewayUrlInput.getText().toString().trim());

                    if (!goplusUrlInput.getText().toString().trim().equals("")) {
                        settings.getInstance().setGoplusUrl(goplusUrlInput.getText().toString().trim());

                        ((MainActivity) getActivity()).displayView(0);
                    } else {
                        Message msg = handler.obtainMessage(2001, 0, 0, "請輸入GoPlus測試區網址");
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = handler.obtainMessage(2001, 0, 0, "請輸入APGatway測試區網址");
                    handler.sendMessage(msg);
                }
            }
        });
    }
}

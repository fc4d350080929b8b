/*
 * An Android fragment that inflates the services_browser3 layout, binds its widgets to public
 * fields, and forwards each button or arc tap to a DeviceActivity method. onCreateView publishes
 * the fragment through the static mInstance, so outside code can update the bound widgets
 * directly. setStatus, setError and setBusy restyle the status line. setBatteryVolt turns a
 * voltage into a whole-number percentage label.
 */
package com.mitalor.ble.slotcar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.mitalor.util.Conversion;

import java.text.DecimalFormat;

public class DeviceView3 extends Fragment {

	private static final String TAG = "DeviceView3";
	/**
	 * Static handle assigned in onCreateView. It stays null until the first view is created and is
	 * overwritten each time the view is recreated.
	 */
	public static DeviceView3 mInstance;

    private DeviceActivity mActivity;
    private TextView mStatus;



    /**
     * These are public so outside code can write readings into them. They are null until
     * onCreateView has run.
     */
    public TextView tvBatt, tvVoltage, tvCurrent, tvRGM, tvProg,  strElapsed, arc_lib;
    public RelativeLayout Volt, Voltfull, Amp, Ampfull, Pwr, Pwrfull, Prog, Progfull;
    public ImageButton btnStop, btnSart;
    public View rRed, rOrange, rGreen;
    private DecimalFormat decimal = new DecimalFormat("+0.00;-0.00");
    public ArcProgress arc_progress;
    public Button btnProgCheck, btnProgSimu;

    private static final double PA_PER_METER = 12.0;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG,"§§ onCreateView() >>>>> ");
		mInstance = this;
		// The cast throws ClassCastException if the host is not a DeviceActivity. It must come
		// first because the click listeners and status methods all call through mActivity.
		mActivity = (DeviceActivity) getActivity();
		View rootView = inflater.inflate(R.layout.services_browser3, container, false);
		mStatus = rootView.findViewById(R.id.status);

		// The activity receives the root view before the widget fields below are looked up. During
		// this call mInstance is already set, but those fields may still be null.
		mActivity.onViewInflated(rootView);
		tvBatt = rootView.findViewById(R.id.tvBatt);
        tvVoltage = rootView.findViewById(R.id.tvVoltage);
        Volt = rootView.findViewById(R.id.Volt);
        Voltfull = rootView.findViewById(R.id.Voltfull);
        tvCurrent = rootView.findViewById(R.id.tvCurrent);
        Amp = rootView.findViewById(R.id.Amp);
        Ampfull = rootView.findViewById(R.id.Ampfull);
        tvRGM = rootView.findViewById(R.id.tvRGM);
        Pwr = rootView.findViewById(R.id.Pwr);
        Pwrfull = rootView.findViewById(R.id.Pwrfull);
        strElapsed = rootView.findViewById(R.id.strElapsed);
        tvProg = rootView.findViewById(R.id.tvProg);

        Prog = rootView.findViewById(R.id.Prog);
        Progfull = rootView.findViewById(R.id.Progfull);


        arc_progress = rootView.findViewById(R.id.arc_progress);
        rRed = rootView.findViewById(R.id.rRed);
        rOrange = rootView.findViewById(R.id.rOrange);
        rGreen = rootView.findViewById(R.id.rGreen);

        btnProgCheck = rootView.findViewById(R.id.btnProgCheck);
        btnProgSimu = rootView.findViewById(R.id.btnProgSimu);

        // Each listener only delegates to the activity and keeps no state here. Tapping the arc
        // calls ParamRPM.
        arc_progress.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mActivity.ParamRPM();
            }
        });
        
        arc_lib = rootView.findViewById(R.id.arc_lib);
        
        
        btnProgCheck.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mActivity.SetProgChk();
            }
        });

        btnProgSimu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.SetProgSimu();
            }
        });

        btnStop = rootView.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mActivity.SetStop();
            }
        });

        btnSart = rootView.findViewById(R.id.btnSart);
        btnSart.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mActivity.SetStart();
            }
        });

        // Only the red indicator gets a drawable at creation. The orange and green views keep
        // whatever the layout gives them.
        rRed.setBackground(  getResources().getDrawable(R.drawable.circleshapered));
        // The flag is set after every field is bound, so the activity can test mIsLoad3 before
        // touching these widgets.
        mActivity.mIsLoad3=true;
        Log.i(TAG,"§§ onCreateView() <<<<< ");
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();

	}
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * This and the next two methods need onCreateView to have run, or mStatus is null. setStatus
	 * and setError replace the text and style together, while setBusy changes only the style.
	 */
	void setStatus(String status) {
		mStatus.setText(status);
		mStatus.setTextAppearance(mActivity, R.style.statusStyle_Success);
	}

	void setError(String status) {
		mStatus.setText(status);
		mStatus.setTextAppearance(mActivity, R.style.statusStyle_Failure);
	}

	void setBusy(boolean busy) {
		if (busy) {
			mStatus.setTextAppearance(mActivity, R.style.statusStyle_Busy);
		} else {
			mStatus.setTextAppearance(mActivity, R.style.statusStyle);
		}
	}

	public void setPersoData(){
		Log.i(TAG, "SetPersoData");
	}
    void setBatteryVolt (double volt)
    {
        // The result is shown with no decimals. For example, 73.6 formats as "74%" under the
        // default locale's number format.
        double pct = Conversion.Pourcentage(volt, 9.0, 12.6);
        tvBatt.setText(String.format("%.0f", pct)+"%");

    }


}

/*
 * Fragment that inflates the device screen, keeps its widgets in fields and lets the user choose a
 * level from 0 to 100 with a seek bar, a full-level button or a stop button. Each of these
 * controls first asks the host activity's SetProgManualControl whether input is blocked. If not,
 * it stores the level in mProgress, moves the floating label seekbarc along the track seekbarp and
 * passes the level to SetRegime. The host must be a DeviceActivity; onCreateView publishes the
 * fragment through the static mInstance, sets the activity's mIsLoad1 flag and hands it the root
 * view. Package-private setters update the status line's text and style and the battery
 * percentage.
 */
package com.mitalor.ble.slotcar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.mitalor.util.Conversion;

import java.text.DecimalFormat;

public class DeviceView extends Fragment  {
    private static final String TAG = "DeviceView";

    /**
     * Holds the most recent instance created by onCreateView and stays null until the first view
     * is built.
     */
    public static DeviceView mInstance;
    private DeviceActivity mActivity;
    private TextView mStatus;
    public TextView tvBatt;
    public TextView tvVoltage;
    public TextView tvCurrent;
    public TextView tvRGM;

    public TextView strElapsed;
    public TextView arc_lib;

    public RelativeLayout Pwr;
    public RelativeLayout Volt;
    public RelativeLayout Amp;

    public RelativeLayout Pwrfull;
    public RelativeLayout Voltfull;
    public RelativeLayout Ampfull;

    /**
     * Track whose current pixel width sets the scale used to place the floating label.
     */
    public RelativeLayout seekbarp;

    public RelativeLayout seekbarc;

    public TextView seekbarfloattxt;

    public RelativeLayout seekbar_RelativeLayout;

    private static final double PA_PER_METER = 12.0;

    private DecimalFormat decimal = new DecimalFormat("+0.00;-0.00");

    public ArcProgress arc_progress;

    public View rRed;
    public View rOrange;
    public View rGreen;

    Button btn100p;
    Button btnStop;

    /**
     * Recomputed from the track width on every control event, so these starting values only hold
     * until the first event.
     */
    public float step = 1;
    public float max = 100;
    public float min = 0;

    float dX, dY;
    /**
     * Last level sent to SetRegime, always 0, 100 or a seek bar value from 5 to 95.
     */
    int mProgress = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "§§ onCreateView() >>>>> ");
        mInstance = this;
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        mActivity = (DeviceActivity) getActivity(); //Get controller so we can communicate with it
        View rootView = inflater.inflate(R.layout.services_browser, container, false);

        seekbarp = rootView.findViewById(R.id.seekbarp);
        seekbarc = rootView.findViewById(R.id.seekbarc);
        seekbarfloattxt = rootView.findViewById(R.id.seekbarfloattxt);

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

        arc_progress = rootView.findViewById(R.id.arc_progress);
        arc_progress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the arc gauge forwards to the activity's ParamRPM.
                mActivity.ParamRPM();
            }
        });

        arc_lib = rootView.findViewById(R.id.arc_lib);

        rRed = rootView.findViewById(R.id.rRed);
        rOrange = rootView.findViewById(R.id.rOrange);
        rGreen = rootView.findViewById(R.id.rGreen);

        btn100p = rootView.findViewById(R.id.btn100p);
        btn100p.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A true result means manual control is not allowed now, so the click changes
                // nothing.
                if (mActivity.SetProgManualControl()) return;

                mProgress = 100;

                // Reading the width at click time keeps the label correct after layout changes;
                // before layout the width is 0 and the label lands at -8.
                max = seekbarp.getWidth();

                step = max / 100;

                // Shifts the label 8 pixels left of the computed point.
                min = -8;

                seekbarfloattxt.setText("" + mProgress + "");

                // Move the floating label along the seek bar track
                float value = min + mProgress * step;

                {
                    seekbarc.setX(value);
                    mActivity.SetRegime(mProgress);
                }
            }
        });

        btnStop = rootView.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mActivity.SetProgManualControl()) return;

                mProgress = 0;
                // Unlike the full-level button, stopping also resets the activity's counter.
                mActivity.counter = 0;

                max = seekbarp.getWidth();

                step = max / 100;

                min = -8;

                seekbarfloattxt.setText("" + mProgress + "");

                float value = min + mProgress * step;

                {
                    seekbarc.setX(value);
                    mActivity.SetRegime(mProgress);
                }

            }
        });

        final SeekBar seekbar = rootView.findViewById(R.id.seekBar);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for programmatic changes as well as user drags, since fromUser is not
                // checked.
                if (mActivity.SetProgManualControl()) return;

                float value;

                // Values near the ends snap: 0–4 become 0 and 96–100 become 100, so a drag to 3
                // sends 0 and puts the label at -8.
                if (progress < 5) {
                    mProgress = 0;
                    mActivity.counter = 0;

                    max = seekbarp.getWidth();

                    step = max / 100;

                    min = -8;

                    seekbarfloattxt.setText("" + mProgress + "");

                    value = min + mProgress * step;

                    System.out.println("onProgressChanged < 5 progress " + mProgress);
                    System.out.println("onProgressChanged < 5 value " + value);

                    seekbarc.setX(value);
                    mActivity.SetRegime(mProgress);

                    // At either end the red indicator is lit and orange and green are set gray;
                    // the middle band leaves the indicators as they were.
                    rRed.setBackground(getResources().getDrawable(R.drawable.circleshapered));
                    rOrange.setBackground(getResources().getDrawable(R.drawable.circleshapegray));
                    rGreen.setBackground(getResources().getDrawable(R.drawable.circleshapegray));

                } else if (progress > 95) {
                    mProgress = 100;

                    max = seekbarp.getWidth();

                    step = max / 100;

                    min = -8;

                    seekbarfloattxt.setText("" + mProgress + "");

                    value = min + mProgress * step;

                    seekbarc.setX(value);
                    mActivity.SetRegime(mProgress);

                    rRed.setBackground(getResources().getDrawable(R.drawable.circleshapered));
                    rOrange.setBackground(getResources().getDrawable(R.drawable.circleshapegray));
                    rGreen.setBackground(getResources().getDrawable(R.drawable.circleshapegray));
                } else {
                    // With a 400-pixel track and progress 50, step is 4 and the label moves to -8
                    // + 200 = 192.
                    max = seekbarp.getWidth();

                    mProgress = progress;

                    step = max / 100;

                    min = -8;

                    seekbarfloattxt.setText("" + mProgress + "");

                    value = min + mProgress * step;

                    seekbarc.setX(value);
                    mActivity.SetRegime(mProgress);
                }

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set only after every widget and listener is in place, so the activity can use the views
        // as soon as onViewInflated runs.
        mActivity.mIsLoad1 = true;
        mStatus = rootView.findViewById(R.id.status);
        mActivity.onViewInflated(rootView);
        Log.i(TAG, "§§ onCreateView() <<<<<<  startClock()");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the red indicator each time the fragment returns to the foreground.
        rRed.setBackground(getResources().getDrawable(R.drawable.circleshapered));
    }

    @Override
    public void onPause() {
        Log.i(TAG, "§§ onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "§§ onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "§§ onDestroy()");
        super.onDestroy();
    }

    /**
     * Requires onCreateView to have run, because mStatus is null until then.
     */
    void setStatus(String txt) {
        mStatus.setText(txt);
        mStatus.setTextAppearance(mActivity, R.style.statusStyle_Success);
    }

    void setError(String txt) {
        mStatus.setText(txt);
        mStatus.setTextAppearance(mActivity, R.style.statusStyle_Failure);
    }

    /**
     * Changes only the style; the current text stays.
     */
    void setBusy(boolean busy) {
        if (busy) {
            mStatus.setTextAppearance(mActivity, R.style.statusStyle_Busy);
        } else {
            mStatus.setTextAppearance(mActivity, R.style.statusStyle);
        }
    }

    void setBatteryVolt(double voltage) {
        // Converts the voltage with 9.0 and 12.6 as the other arguments, and "%.0f" rounds the
        // result to a whole number before the percent sign is added.
        double batt_percent = Conversion.Pourcentage(voltage, 9.0, 12.6);
        tvBatt.setText(String.format("%.0f", batt_percent) + "%");
    }
}

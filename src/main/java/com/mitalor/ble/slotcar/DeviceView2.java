/*
 * Inflates the device control screen as a support Fragment, binds its gauges, buttons and a
 * GraphView, and forwards user actions to the owning DeviceActivity. The fragment publishes itself
 * through a static instance field and keeps its widgets in public fields, so the activity can
 * update readings directly. Each program button first checks the activity's state strings aCst and
 * aCpg and resets the graph. It then runs an AsyncTask that shows a progress dialog and calls the
 * matching activity method on a worker thread. Only the personal-program task has work after that:
 * its onPostExecute redraws the curve from shared preferences.
 */
package com.mitalor.ble.slotcar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.mitalor.util.Conversion;

import java.text.DecimalFormat;

public  class  DeviceView2 extends Fragment {

	private static final String TAG = "DeviceView2";
	private static final double PA_PER_METER = 12;

	/**
	 * Holds the most recently created view instance; it stays null until the first onCreateView
	 * runs.
	 */
	public static DeviceView2 mInstance =  null;

	private DeviceActivity mActivity;
	private TextView mStatus = null;

	public TextView tvBatt;
	public TextView tvVoltage;
	public TextView tvCurrent;
	public TextView tvRGM;
	public TextView strElapsed;
	public TextView tvProg;
	public Button btnProgCourt;
	public Button btnProgComplet;
	public  Button btnPerso;

	public RelativeLayout RelativeLayoutgraph;

	public RelativeLayout Volt;
	public RelativeLayout Voltfull;
	public RelativeLayout Amp;
	public RelativeLayout Ampfull;
	public RelativeLayout Pwr;
	public RelativeLayout Pwrfull;
	public RelativeLayout Prog;
	public RelativeLayout Progfull;

	public  ImageButton btnStop;
	public  ImageButton btnSart;

	public ArcProgress arc_progress;
	public TextView arc_lib;

	public View rRed;
	public View rOrange;
	public View rGreen;

	/**
	 * Shared by all three tasks; each onPreExecute overwrites it, so only the newest dialog is
	 * reachable through this field.
	 */
	public ProgressDialog progressDialog;

	GraphView graph;

	/**
	 * The pattern always shows a sign and two decimals, for example 1.5 becomes "+1.50" and -0.2
	 * becomes "-0.20".
	 */
	private DecimalFormat decimal = new DecimalFormat("+0.00;-0.00");

	/**
	 * 1 for the short program, 2 for the complete one, 3 for the personal one; the click handlers
	 * only test for 3, which gates the editor.
	 */
	int typeGraph = 1;

	/**
	 * Nine points with X in equal 3.75 steps from 0 to 30, matching the 0 to 30 X range
	 * SetGraphShort sets.
	 */
	LineGraphSeries<DataPoint> seriesShort = new LineGraphSeries<>(new DataPoint[]
			{
					new DataPoint(0, 0),
					new DataPoint(3.75, 10),
					new DataPoint(7.5, 20),
					new DataPoint(11.25, 30),
					new DataPoint(15, 40),
					new DataPoint(18.75, 50),
					new DataPoint(22.5, 60),
					new DataPoint(26.25, 80),
					new DataPoint(30, 100)
			});

	/**
	 * Fifteen points spaced 25.7 apart, so the last X is 359.8, just inside the 0 to 360 range
	 * SetGraphLong sets.
	 */
	LineGraphSeries<DataPoint> seriesLong = new LineGraphSeries<>(new DataPoint[]
			{
					new DataPoint(0, 0),
					new DataPoint(25.7, 10),
					new DataPoint(51.4, 15),
					new DataPoint(77.1, 20),
					new DataPoint(102.8, 25),
					new DataPoint(128.5, 30),
					new DataPoint(154.2, 35),
					new DataPoint(179.9, 40),
					new DataPoint(205.6, 45),
					new DataPoint(231.3, 50),
					new DataPoint(257.0, 55),
					new DataPoint(282.7, 60),
					new DataPoint(308.4, 70),
					new DataPoint(334.1, 85),
					new DataPoint(359.8, 100)
			});

	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "§§ onCreateView() >>>>> ");

		// Published before anything else, so the activity can reach this fragment while the view
		// is still being built.
		DeviceView2.mInstance = this;
		mActivity = (DeviceActivity) getActivity();
		view = inflater.inflate(R.layout.services_browser2, container, false);
		mStatus = view.findViewById(R.id.status);
		// The activity gets the inflated view before this fragment looks up its own widgets.
		mActivity.onViewInflated(view);

		graph = view.findViewById(R.id.graph);

		// Initial 0 to 100 range on both axes; the manual-bounds flags are only switched on by the
		// SetGraph methods.
		graph.getViewport().setMinY(0);
		graph.getViewport().setMaxY(100);
		graph.getViewport().setMinX(0);
		graph.getViewport().setMaxX(100);

		tvBatt =  view.findViewById(R.id.tvBatt);

		tvVoltage = view.findViewById(R.id.tvVoltage);
		Volt =  view.findViewById(R.id.Volt);
		Voltfull =  view.findViewById(R.id.Voltfull);

		tvCurrent = view.findViewById(R.id.tvCurrent);
		Amp =  view.findViewById(R.id.Amp);
		Ampfull=  view.findViewById(R.id.Ampfull);

		tvRGM=view.findViewById(R.id.tvRGM);
		Pwr =  view.findViewById(R.id.Pwr);
		Pwrfull=  view.findViewById(R.id.Pwrfull);
		strElapsed=view.findViewById(R.id.strElapsed);
		tvProg = view.findViewById(R.id.tvProg);
		Prog =  view.findViewById(R.id.Prog);
		Progfull =  view.findViewById(R.id.Progfull);

		arc_progress = view.findViewById(R.id.arc_progress);

		rRed = view.findViewById(R.id.rRed);
		rOrange = view.findViewById(R.id.rOrange);
        rGreen = view.findViewById(R.id.rGreen);

		btnProgCourt =view.findViewById(R.id.btnProgCourt);
		btnProgComplet = view.findViewById(R.id.btnProgComplet);
		 btnPerso = view.findViewById(R.id.btnPerso);

		arc_progress.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v1) {
				mActivity.ParamRPM();

			}
		});

		arc_lib = view.findViewById(R.id.arc_lib);



		btnProgCourt.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v1) {
				// The click is ignored while aCst is "2" or "3", and also when aCpg already equals
				// "2".
				if (mActivity.aCst.equals("2") || (mActivity.aCst.equals("3"))) return;

				if (mActivity.aCpg.equals("2")) return;

				seriesShort.appendData(new DataPoint(359.8, 100), true, 40);

				graph.removeAllSeries();
				graph.getViewport().setMinY(0);
				graph.getViewport().setMaxY(100);
				graph.getViewport().setMinX(0);
				graph.getViewport().setMaxX(100);
				// Hides the X labels; of the drawing methods here, only SetGraph sets them back to
				// black.
				graph.getGridLabelRenderer().setHorizontalLabelsColor(Color.TRANSPARENT);
				typeGraph = 1;

				// The task shows a dialog on the UI thread, then calls the activity's
				// short-program method on a worker thread.
				new Asynch_SetProgCourt().execute();


			}});

		btnProgComplet.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v1) {
				if (mActivity.aCst.equals("2") || (mActivity.aCst.equals("3")))
					return;

				// Same aCst guard as the short program, but this one skips the reload when aCpg
				// equals "3".
				if (mActivity.aCpg.equals("3")) return;

				typeGraph = 2;

				graph.removeAllSeries();
				graph.getViewport().setMinY(0);
				graph.getViewport().setMaxY(100);
				graph.getViewport().setMinX(0);
				graph.getViewport().setMaxX(100);
				graph.getGridLabelRenderer().setHorizontalLabelsColor(Color.TRANSPARENT);
				new Asynch_SetProgComplet().execute();
							}
		});



		btnPerso.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v1) {
				// No aCpg check here, so every allowed click reloads and redraws the personal
				// curve.
				if (mActivity.aCst.equals("2") || (mActivity.aCst.equals("3"))) return;

				typeGraph = 3;


				new Asynch_SetProgPerso().execute();
			}});

		btnStop = view.findViewById(R.id.btnStop);
		btnStop.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v1) {

				mActivity.SetStop();
			}
		});

		btnSart = view.findViewById(R.id.btnSart);
		btnSart.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v1) {

				mActivity.SetStart();
			}
		});

		RelativeLayoutgraph =  view.findViewById(R.id.RelativeLayoutgraph);

		RelativeLayoutgraph.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v11) {
				Log.d(TAG, "§§§ RelativeLayoutgraph "+ mActivity.aCst);
				// The editor opens only when the personal program is selected and aCst is exactly
				// "1"; the graph itself has the same handler below.
				if ((typeGraph == 3) && (mActivity.aCst.equals("1"))) {
					OpenPersoEditor();
				}
		}});

		graph.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "§§§ RelativeLayoutgraph "+ mActivity.aCst);
				if ((typeGraph == 3) && (mActivity.aCst.equals("1"))) {
					OpenPersoEditor();
				}
			}});

		rRed.setBackground(getResources().getDrawable(R.drawable.circleshapered));
		typeGraph = 1;
		// Set last, once every widget field has been bound.
		mActivity.mIsLoad2 = true;
		Log.i(TAG, "&& onCreateView <<");
		return view;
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
	 * pTime is in seconds and the X axis is in minutes, so pTime 1800 gives an X range of 0 to 30.
	 */
	public void SetGraph(LineGraphSeries<DataPoint> pserie, int pTime)
	{
		graph.removeAllSeries();
		graph.addSeries(pserie);

		graph.getViewport().setMinY(0);
		graph.getViewport().setMaxY(100);
		graph.getViewport().setMinX(0);
		graph.getViewport().setMaxX(pTime/60.0);
		graph.getViewport().setYAxisBoundsManual(true);
		graph.getViewport().setXAxisBoundsManual(true);
		graph.getGridLabelRenderer().setGridColor(Color.LTGRAY);


		graph.getGridLabelRenderer().setHorizontalLabelsColor(Color.BLACK);

	}


	/**
	 * Uses fixed X bounds of 0 to 30 rather than deriving them from the series.
	 */
	void SetGraphShort()
	{

		graph.removeAllSeries();
		graph.addSeries(seriesShort);

		graph.getViewport().setMinY(0);
		graph.getViewport().setMaxY(100);
		graph.getViewport().setMinX(0);
		graph.getViewport().setMaxX(30);
		graph.getViewport().setYAxisBoundsManual(true);
		graph.getViewport().setXAxisBoundsManual(true);
		graph.getGridLabelRenderer().setGridColor(Color.LTGRAY);

	}

	/**
	 * Fixed X bounds of 0 to 360 cover the long series, whose last point is at 359.8.
	 */
	void SetGraphLong()
	{

		graph.removeAllSeries();

		graph.addSeries(seriesLong);
		graph.getViewport().setMinX(0);
		graph.getViewport().setMaxX( 360);
		graph.getViewport().setMinY(0);
		graph.getViewport().setMaxY(100);
		graph.getViewport().setYAxisBoundsManual(true);
		graph.getViewport().setXAxisBoundsManual(true);
		graph.getGridLabelRenderer().setGridColor(Color.LTGRAY);



	}

	/**
	 * The new activity is started with the device activity as its context.
	 */
	void OpenPersoEditor()
	{
		Log.i(TAG, ">OpenPersoEditor");

		startActivity(new Intent(mActivity, Perso_Activity.class));
		Log.i(TAG, "<OpenPersoEditor");


	}

	/**
	 * The text and the success style are applied together; setError and setBusy use the same
	 * status view.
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
	 * Changes only the style; the current text stays as it is.
	 */
	void setBusy(boolean iSBusy) {
		if (iSBusy)
			mStatus.setTextAppearance(mActivity, R.style.statusStyle_Busy);
		else
			mStatus.setTextAppearance(mActivity, R.style.statusStyle);
	}
	public void setPersoData() {
		Log.i(TAG, "SetPersoData");
	}

	/**
	 * String.format("%.0f") rounds to a whole number in the default locale, so a result of 57.4 is
	 * shown as "57%".
	 */
	void setBatteryVolt(double Voltage) {
		double Value = Conversion.Pourcentage(Voltage, 9,12.6);
		tvBatt.setText( String.format("%.0f", Value)+"%");
	}

	private class Asynch_SetProgPerso  extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured when the task is constructed, so the dialog is attached to the activity that
		 * existed at that moment.
		 */
		Context context = mActivity;


		@Override
		protected void onPreExecute()
		{

			progressDialog = ProgressDialog.show(context,
					"Envoie séquence en cours", "Chargement du mode perso ...");

		}

		@Override
		protected Void doInBackground(Void... params) {

			// Runs off the UI thread; drawing waits for onPostExecute, which runs on the UI thread
			// after this returns.
			mActivity.SetPerso(false);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Redraws the curve and closes the dialog opened in onPreExecute.
			SetGraphPerso();
		}
	}

	private class Asynch_SetProgComplet extends AsyncTask<Void, Void, Void> {
		Context context = mActivity;


		@Override
		protected void onPreExecute()
		{

			progressDialog = ProgressDialog.show(context,
					"Lecture séquence en cours", "Chargement du mode complet ...");

		}

		@Override
		protected Void doInBackground(Void... params) {

			// The activity call runs on the worker thread, and this task's onPostExecute is empty.
			mActivity.SetProgComplet();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {


		}
	}

	private class Asynch_SetProgCourt extends AsyncTask<Void, Void, Void> {
		Context context = mActivity;


		@Override
		protected void onPreExecute()
		{

			progressDialog = ProgressDialog.show(context,
					"Lecture séquence en cours", "Chargement du mode court ...");

		}

		@Override
		protected Void doInBackground(Void... params) {

			// Like the complete-program task, the activity call runs off the UI thread and nothing
			// follows in onPostExecute.
			mActivity.SetProgCourt();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {


		}
	}

	void SetGraphPerso() {
		// Reads the application-wide default preferences, so any values saved there under the em,
		// es and ep keys shape the curve.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());

		// cumulative end time of each step, in seconds
		double t1 = pref.getInt("em1", 3) * 60 + pref.getInt("es1", 45);
		// Each step adds its minutes times 60 plus its seconds; with all defaults a step is
		// 3*60+45 = 225 s, so t12 reaches 12*225 = 2700 s.
		double t2 = t1 + pref.getInt("em2", 3) * 60 + pref.getInt("es2", 45);
		double t3 = t2 + pref.getInt("em3", 3) * 60 + pref.getInt("es3", 45);
		double t4 = t3 + pref.getInt("em4", 3) * 60 + pref.getInt("es4", 45);
		double t5 = t4 + pref.getInt("em5", 3) * 60 + pref.getInt("es5", 45);
		double t6 = t5 + pref.getInt("em6", 3) * 60 + pref.getInt("es6", 45);
		double t7 = t6 + pref.getInt("em7", 3) * 60 + pref.getInt("es7", 45);
		double t8 = t7 + pref.getInt("em8", 3) * 60 + pref.getInt("es8", 45);
		double t9 = t8 + pref.getInt("em9", 3) * 60 + pref.getInt("es9", 45);
		double t10 = t9 + pref.getInt("em10", 3) * 60 + pref.getInt("es10", 45);
		double t11 = t10 + pref.getInt("em11", 3) * 60 + pref.getInt("es11", 45);
		double t12 = t11 + pref.getInt("em12", 3) * 60 + pref.getInt("es12", 45);

		// Thirteen points: the origin, then one per step at its end time in minutes, with a height
		// read from that step's ep key (default 10).
		LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>(new DataPoint[]
				{
						new DataPoint(0, 0),
						new DataPoint(t1 / 60.0, pref.getInt("ep1", 10)),
						new DataPoint(t2 / 60.0, pref.getInt("ep2", 10)),
						new DataPoint(t3 / 60.0, pref.getInt("ep3", 10)),
						new DataPoint(t4 / 60.0, pref.getInt("ep4", 10)),
						new DataPoint(t5 / 60.0, pref.getInt("ep5", 10)),
						new DataPoint(t6 / 60.0, pref.getInt("ep6", 10)),
						new DataPoint(t7 / 60.0, pref.getInt("ep7", 10)),
						new DataPoint(t8 / 60.0, pref.getInt("ep8", 10)),
						new DataPoint(t9 / 60.0, pref.getInt("ep9", 10)),
						new DataPoint(t10 / 60.0, pref.getInt("ep10", 10)),
						new DataPoint(t11 / 60.0, pref.getInt("ep11", 10)),
						new DataPoint(t12 / 60.0, pref.getInt("ep12", 10))
				});

		series.setTitle("courbe1");
		series.setColor(Color.parseColor("#72ac48"));

		graph.removeAllSeries();
		graph.addSeries(series);
		graph.getViewport().setMinY(0);
		graph.getViewport().setMaxY(100);
		graph.getViewport().setMinX(0);
		// The X range ends at the last step, so with all defaults it runs from 0 to 2700/60 = 45.
		graph.getViewport().setMaxX(t12 / 60.0);
		graph.getViewport().setYAxisBoundsManual(true);
		graph.getViewport().setXAxisBoundsManual(true);
		graph.getGridLabelRenderer().setGridColor(Color.LTGRAY);



		// This dismisses the dialog opened in Asynch_SetProgPerso.onPreExecute, which calls this
		// method from onPostExecute.
		progressDialog.dismiss();
	}
	}

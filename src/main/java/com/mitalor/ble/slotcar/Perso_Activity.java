/*
 * Shows a form of twelve rows, each with an ep, an em and an es number field, fills it from the
 * app's default SharedPreferences and writes it back when OK is pressed. onCreate binds the 36
 * EditText views, puts each stored int (or its default) into them as text, and gives every field
 * the same focus listener: on entry it copies the text into the matching mem_ string and blanks
 * the field if the value passes its range check, and on exit it puts the copy back if the field
 * was left empty. The CrtlEP, CrtlEM and CrtlES range checks are shared by those listeners and by
 * onClickokButton. That method refills blank fields from the mem_ copies, checks all 36 fields row
 * by row and stops at the first one out of range; otherwise it commits every value under a key
 * equal to the field name and closes the activity.
 */
package com.mitalor.ble.slotcar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Row n is the triple epn, emn, esn, and the same index appears in the view id, the preference key
 * and the mem_ field name. Adding or removing a row therefore means editing the field list, the
 * findViewById block, the load block, a trio of listeners, and the refill, check and save blocks
 * in onClickokButton.
 */
public class Perso_Activity extends Activity {
    /**
     * Tag for the single Log.i call made just before saving; it is taken from the class name, so
     * it follows a rename.
     */
    private final static String TAG = Perso_Activity.class.getSimpleName();

    /**
     * Filled by findViewById in onCreate and null before that, so the check methods and
     * onClickokButton can only run once onCreate has bound them.
     */
    public EditText ep1, em1, es1, ep2, em2, es2, ep3, em3, es3;
    public EditText ep4, em4, es4, ep5, em5, es5, ep6, em6, es6;
    public EditText ep7, em7, es7, ep8, em8, es8, ep9, em9, es9;
    public EditText ep10, em10, es10, ep11, em11, es11, ep12, em12, es12;

    /**
     * Each mem_ string holds the field's text as it was when the field last gained focus. That
     * copy is written back when the field is left, or submitted, with nothing in it. The string
     * starts empty and only gets a value once its field has had focus.
     */
    String mem_em1 = "";
    String mem_ep1 = "";
    String mem_es1 = "";

    /**
     * Row 2 copies. Only row 2's own listeners write them, and those listeners and onClickokButton
     * read them. The same holds for each later row.
     */
    String mem_em2 = "";
    String mem_ep2 = "";
    String mem_es2 = "";

    String mem_em3 = "";
    String mem_ep3 = "";
    String mem_es3 = "";

    String mem_em4 = "";
    String mem_ep4 = "";
    String mem_es4 = "";

    String mem_em5 = "";
    String mem_ep5 = "";
    String mem_es5 = "";

    String mem_em6 = "";
    String mem_ep6 = "";
    String mem_es6 = "";

    String mem_em7 = "";
    String mem_ep7 = "";
    String mem_es7 = "";

    String mem_em8 = "";
    String mem_ep8 = "";
    String mem_es8 = "";

    String mem_em9 = "";
    String mem_ep9 = "";
    String mem_es9 = "";

    String mem_em10 = "";
    String mem_ep10 = "";
    String mem_es10 = "";

    String mem_em11 = "";
    String mem_ep11 = "";
    String mem_es11 = "";

    String mem_em12 = "";
    String mem_ep12 = "";
    String mem_es12 = "";


    /**
     * Sets the screen up in a fixed order: window flag and title feature, layout, view lookup,
     * loading stored values, then listeners and the OK button. The stored values are in the fields
     * before any listener is attached, so the first copy a listener takes is the loaded value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is showing. The flag belongs to this activity's
        // window, so it ends when the activity is closed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to come before setContentView. The framework throws if a
        // feature is requested after content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // After this call the layout's views exist, so the findViewById calls below can find them.
        setContentView(R.layout.activity_perso);


        // Each lookup is assigned straight to an EditText field. An id that is missing from
        // activity_perso leaves its field null, and the first setText on that field below would
        // fail.
        ep1 = findViewById(R.id.ep1);
        em1 = findViewById(R.id.em1);
        es1 = findViewById(R.id.es1);

        ep2 = findViewById(R.id.ep2);
        em2 = findViewById(R.id.em2);
        es2 = findViewById(R.id.es2);

        ep3 = findViewById(R.id.ep3);
        em3 = findViewById(R.id.em3);
        es3 = findViewById(R.id.es3);

        ep4 = findViewById(R.id.ep4);
        em4 = findViewById(R.id.em4);
        es4 = findViewById(R.id.es4);

        ep5 = findViewById(R.id.ep5);
        em5 = findViewById(R.id.em5);
        es5 = findViewById(R.id.es5);

        ep6 = findViewById(R.id.ep6);
        em6 = findViewById(R.id.em6);
        es6 = findViewById(R.id.es6);

        ep7 = findViewById(R.id.ep7);
        em7 = findViewById(R.id.em7);
        es7 = findViewById(R.id.es7);

        ep8 = findViewById(R.id.ep8);
        em8 = findViewById(R.id.em8);
        es8 = findViewById(R.id.es8);

        ep9 = findViewById(R.id.ep9);
        em9 = findViewById(R.id.em9);
        es9 = findViewById(R.id.es9);

        ep10 = findViewById(R.id.ep10);
        em10 = findViewById(R.id.em10);
        es10 = findViewById(R.id.es10);

        ep11 = findViewById(R.id.ep11);
        em11 = findViewById(R.id.em11);
        es11 = findViewById(R.id.es11);

        ep12 = findViewById(R.id.ep12);
        em12 = findViewById(R.id.em12);
        es12 = findViewById(R.id.es12);

        // The application context's default preferences are the same store that onClickokButton
        // writes to. Values saved there appear here the next time the screen opens.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // getInt returns the given default when the key is absent, so on a first run row 1 shows
        // ep 10, em 3 and es 35. String.valueOf turns the int into text for the field, and the
        // checks parse it back later.
        ep1.setText(String.valueOf(sharedPref.getInt("ep1", 10)));
        em1.setText(String.valueOf(sharedPref.getInt("em1", 3)));
        es1.setText(String.valueOf(sharedPref.getInt("es1", 35)));

        // The ep defaults rise by ten per row: row 2 gets 20 and row 5 gets 50. Every row's em
        // default is 3 and every es default is 35.
        ep2.setText(String.valueOf(sharedPref.getInt("ep2", 20)));
        em2.setText(String.valueOf(sharedPref.getInt("em2", 3)));
        es2.setText(String.valueOf(sharedPref.getInt("es2", 35)));

        ep3.setText(String.valueOf(sharedPref.getInt("ep3", 30)));
        em3.setText(String.valueOf(sharedPref.getInt("em3", 3)));
        es3.setText(String.valueOf(sharedPref.getInt("es3", 35)));

        ep4.setText(String.valueOf(sharedPref.getInt("ep4", 40)));
        em4.setText(String.valueOf(sharedPref.getInt("em4", 3)));
        es4.setText(String.valueOf(sharedPref.getInt("es4", 35)));

        ep5.setText(String.valueOf(sharedPref.getInt("ep5", 50)));
        em5.setText(String.valueOf(sharedPref.getInt("em5", 3)));
        es5.setText(String.valueOf(sharedPref.getInt("es5", 35)));

        ep6.setText(String.valueOf(sharedPref.getInt("ep6", 60)));
        em6.setText(String.valueOf(sharedPref.getInt("em6", 3)));
        es6.setText(String.valueOf(sharedPref.getInt("es6", 35)));

        ep7.setText(String.valueOf(sharedPref.getInt("ep7", 70)));
        em7.setText(String.valueOf(sharedPref.getInt("em7", 3)));
        es7.setText(String.valueOf(sharedPref.getInt("es7", 35)));

        ep8.setText(String.valueOf(sharedPref.getInt("ep8", 80)));
        em8.setText(String.valueOf(sharedPref.getInt("em8", 3)));
        es8.setText(String.valueOf(sharedPref.getInt("es8", 35)));

        ep9.setText(String.valueOf(sharedPref.getInt("ep9", 90)));
        em9.setText(String.valueOf(sharedPref.getInt("em9", 3)));
        es9.setText(String.valueOf(sharedPref.getInt("es9", 35)));

        // Row 10's ep default of 100 is the top of the range that CrtlEP accepts.
        ep10.setText(String.valueOf(sharedPref.getInt("ep10", 100)));
        em10.setText(String.valueOf(sharedPref.getInt("em10", 3)));
        es10.setText(String.valueOf(sharedPref.getInt("es10", 35)));

        // Rows 11 and 12 also default to 100. A default above 100 would show up here but be
        // rejected by CrtlEP on the first OK press.
        ep11.setText(String.valueOf(sharedPref.getInt("ep11", 100)));
        em11.setText(String.valueOf(sharedPref.getInt("em11", 3)));
        es11.setText(String.valueOf(sharedPref.getInt("es11", 35)));

        ep12.setText(String.valueOf(sharedPref.getInt("ep12", 100)));
        em12.setText(String.valueOf(sharedPref.getInt("em12", 3)));
        es12.setText(String.valueOf(sharedPref.getInt("es12", 35)));


        // On focus: remember the value and clear a valid field; on leaving an empty field: restore it
        ep1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the text is copied before any check. So even a value that fails
                // CrtlEP is what gets restored later.
                if (hasFocus) {
                    mem_ep1 = ep1.getText().toString();
                    // Only a value in range is blanked for fresh typing. With ep1 at 10, CrtlEP
                    // accepts it, the field empties and mem_ep1 holds "10". With 150, CrtlEP shows
                    // the Saisie_invalide toast and returns false, so 150 stays visible to be
                    // corrected.
                    if (CrtlEP(ep1)) {
                        ep1.setText("");
                    }
                } else {
                    // Losing focus runs no range check; it only undoes the blanking. Moving on
                    // without typing restores "10" from the example above, while any typed text is
                    // kept whether or not it is in range.
                    if (ep1.getText().toString().equals("")) {
                        ep1.setText(mem_ep1);
                    }
                }
            }
        });
        // Given once the listener is attached, so that ep1 remembers its text like every other field.
        ep1.requestFocus();

        // Same pattern as ep1, but the check is CrtlEM with the range 0 to 120. With the default 3
        // the field blanks on entry and mem_em1 keeps "3".
        em1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_em1 = em1.getText().toString();
                    if (CrtlEM(em1)) {
                        em1.setText("");
                    }
                } else {
                    if (em1.getText().toString().equals("")) {
                        em1.setText(mem_em1);
                    }
                }
            }
        });

        // Checked by CrtlES with the range 0 to 59. A stored 35 is blanked on entry, while 60
        // would stay in the field and raise the toast.
        es1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_es1 = es1.getText().toString();
                    if (CrtlES(es1)) {
                        es1.setText("");
                    }
                } else {
                    if (es1.getText().toString().equals("")) {
                        es1.setText(mem_es1);
                    }
                }
            }
        });

        // Each later row repeats the ep, em, es trio with its own index. A listener touches only
        // its own field and its own mem_ variable, so a change to this pattern must be made in all
        // 36 listeners.
        ep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_ep2 = ep2.getText().toString();
                    if (CrtlEP(ep2)) {
                        ep2.setText("");
                    }
                } else {
                    if (ep2.getText().toString().equals("")) {
                        ep2.setText(mem_ep2);
                    }
                }
            }
        });

        em2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_em2 = em2.getText().toString();
                    if (CrtlEM(em2)) {
                        em2.setText("");
                    }
                } else {
                    if (em2.getText().toString().equals("")) {
                        em2.setText(mem_em2);
                    }
                }
            }
        });

        es2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_es2 = es2.getText().toString();
                    if (CrtlES(es2)) {
                        es2.setText("");
                    }
                } else {
                    if (es2.getText().toString().equals("")) {
                        es2.setText(mem_es2);
                    }
                }
            }
        });

        ep3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_ep3 = ep3.getText().toString();
                    if (CrtlEP(ep3)) {
                        ep3.setText("");
                    }
                } else {
                    if (ep3.getText().toString().equals("")) {
                        ep3.setText(mem_ep3);
                    }
                }
            }
        });

        em3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_em3 = em3.getText().toString();
                    if (CrtlEM(em3)) {
                        em3.setText("");
                    }
                } else {
                    if (em3.getText().toString().equals("")) {
                        em3.setText(mem_em3);
                    }
                }
            }
        });

        es3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_es3 = es3.getText().toString();
                    if (CrtlES(es3)) {
                        es3.setText("");
                    }
                } else {
                    if (es3.getText().toString().equals("")) {
                        es3.setText(mem_es3);
                    }
                }
            }
        });

        ep4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_ep4 = ep4.getText().toString();
                    if (CrtlEP(ep4)) {
                        ep4.setText("");
                    }
                } else {
                    if (ep4.getText().toString().equals("")) {
                        ep4.setText(mem_ep4);
                    }
                }
            }
        });

        em4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_em4 = em4.getText().toString();
                    if (CrtlEM(em4)) {
                        em4.setText("");
                    }
                } else {
                    if (em4.getText().toString().equals("")) {
                        em4.setText(mem_em4);
                    }
                }
            }
        });

        es4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_es4 = es4.getText().toString();
                    if (CrtlES(es4)) {
                        es4.setText("");
                    }
                } else {
                    if (es4.getText().toString().equals("")) {
                        es4.setText(mem_es4);
                    }
                }
            }
        });

        ep5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_ep5 = ep5.getText().toString();
                    if (CrtlEP(ep5)) {
                        ep5.setText("");
                    }
                } else {
                    if (ep5.getText().toString().equals("")) {
                        ep5.setText(mem_ep5);
                    }
                }
            }
        });

        em5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_em5 = em5.getText().toString();
                    if (CrtlEM(em5)) {
                        em5.setText("");
                    }
                } else {
                    if (em5.getText().toString().equals("")) {
                        em5.setText(mem_em5);
                    }
                }
            }
        });

        es5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_es5 = es5.getText().toString();
                    if (CrtlES(es5)) {
                        es5.setText("");
                    }
                } else {
                    if (es5.getText().toString().equals("")) {
                        es5.setText(mem_es5);
                    }
                }
            }
        });

        // Row 6's default ep of 60 passes CrtlEP, so the field blanks on entry; leaving it empty
        // writes "60" back.
        ep6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_ep6 = ep6.getText().toString();
                    if (CrtlEP(ep6)) {
                        ep6.setText("");
                    }
                } else {
                    if (ep6.getText().toString().equals("")) {
                        ep6.setText(mem_ep6);
                    }
                }
            }
        });

        em6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_em6 = em6.getText().toString();
                    if (CrtlEM(em6)) {
                        em6.setText("");
                    }
                } else {
                    if (em6.getText().toString().equals("")) {
                        em6.setText(mem_em6);
                    }
                }
            }
        });

        es6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_es6 = es6.getText().toString();
                    if (CrtlES(es6)) {
                        es6.setText("");
                    }
                } else {
                    if (es6.getText().toString().equals("")) {
                        es6.setText(mem_es6);
                    }
                }
            }
        });

        ep7.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_ep7 = ep7.getText().toString();
                    if (CrtlEP(ep7)) {
                        ep7.setText("");
                    }
                } else {
                    if (ep7.getText().toString().equals("")) {
                        ep7.setText(mem_ep7);
                    }
                }
            }
        });

        em7.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_em7 = em7.getText().toString();
                    if (CrtlEM(em7)) {
                        em7.setText("");
                    }
                } else {
                    if (em7.getText().toString().equals("")) {
                        em7.setText(mem_em7);
                    }
                }
            }
        });

        es7.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_es7 = es7.getText().toString();
                    if (CrtlES(es7)) {
                        es7.setText("");
                    }
                } else {
                    if (es7.getText().toString().equals("")) {
                        es7.setText(mem_es7);
                    }
                }
            }
        });

        ep8.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_ep8 = ep8.getText().toString();
                    if (CrtlEP(ep8)) {
                        ep8.setText("");
                    }
                } else {
                    if (ep8.getText().toString().equals("")) {
                        ep8.setText(mem_ep8);
                    }
                }
            }
        });

        em8.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_em8 = em8.getText().toString();
                    if (CrtlEM(em8)) {
                        em8.setText("");
                    }
                } else {
                    if (em8.getText().toString().equals("")) {
                        em8.setText(mem_em8);
                    }
                }
            }
        });

        es8.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_es8 = es8.getText().toString();
                    if (CrtlES(es8)) {
                        es8.setText("");
                    }
                } else {
                    if (es8.getText().toString().equals("")) {
                        es8.setText(mem_es8);
                    }
                }
            }
        });

        ep9.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_ep9 = ep9.getText().toString();
                    if (CrtlEP(ep9)) {
                        ep9.setText("");
                    }
                } else {
                    if (ep9.getText().toString().equals("")) {
                        ep9.setText(mem_ep9);
                    }
                }
            }
        });

        em9.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_em9 = em9.getText().toString();
                    if (CrtlEM(em9)) {
                        em9.setText("");
                    }
                } else {
                    if (em9.getText().toString().equals("")) {
                        em9.setText(mem_em9);
                    }
                }
            }
        });

        es9.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_es9 = es9.getText().toString();
                    if (CrtlES(es9)) {
                        es9.setText("");
                    }
                } else {
                    if (es9.getText().toString().equals("")) {
                        es9.setText(mem_es9);
                    }
                }
            }
        });

        ep10.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_ep10 = ep10.getText().toString();
                    if (CrtlEP(ep10)) {
                        ep10.setText("");
                    }
                } else {
                    if (ep10.getText().toString().equals("")) {
                        ep10.setText(mem_ep10);
                    }
                }
            }
        });

        em10.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_em10 = em10.getText().toString();
                    if (CrtlEM(em10)) {
                        em10.setText("");
                    }
                } else {
                    if (em10.getText().toString().equals("")) {
                        em10.setText(mem_em10);
                    }
                }
            }
        });

        es10.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_es10 = es10.getText().toString();
                    if (CrtlES(es10)) {
                        es10.setText("");
                    }
                } else {
                    if (es10.getText().toString().equals("")) {
                        es10.setText(mem_es10);
                    }
                }
            }
        });

        // Row 11's ep defaults to 100, which is still inside CrtlEP's inclusive bound, so it is
        // blanked on entry like the others.
        ep11.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_ep11 = ep11.getText().toString();
                    if (CrtlEP(ep11)) {
                        ep11.setText("");
                    }
                } else {
                    if (ep11.getText().toString().equals("")) {
                        ep11.setText(mem_ep11);
                    }
                }
            }
        });

        em11.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_em11 = em11.getText().toString();
                    if (CrtlEM(em11)) {
                        em11.setText("");
                    }
                } else {
                    if (em11.getText().toString().equals("")) {
                        em11.setText(mem_em11);
                    }
                }
            }
        });

        es11.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_es11 = es11.getText().toString();
                    if (CrtlES(es11)) {
                        es11.setText("");
                    }
                } else {
                    if (es11.getText().toString().equals("")) {
                        es11.setText(mem_es11);
                    }
                }
            }
        });

        ep12.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_ep12 = ep12.getText().toString();
                    if (CrtlEP(ep12)) {
                        ep12.setText("");
                    }
                } else {
                    if (ep12.getText().toString().equals("")) {
                        ep12.setText(mem_ep12);
                    }
                }
            }
        });

        em12.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_em12 = em12.getText().toString();
                    if (CrtlEM(em12)) {
                        em12.setText("");
                    }
                } else {
                    if (em12.getText().toString().equals("")) {
                        em12.setText(mem_em12);
                    }
                }
            }
        });

        // Last of the 36 listeners; after it, only the OK button remains to be wired.
        es12.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mem_es12 = es12.getText().toString();
                    if (CrtlES(es12)) {
                        es12.setText("");
                    }
                } else {
                    if (es12.getText().toString().equals("")) {
                        es12.setText(mem_es12);
                    }
                }
            }
        });


        // The values are saved only through this button's click; no other code in this class
        // writes the preferences.
        Button okButton = findViewById(R.id.buttonOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to onClickokButton, which returns early and leaves the screen open if
                // any field fails its check.
                onClickokButton();
            }
        });
    }


    /**
     * Parses the field text as an int and accepts 0 to 100 inclusive. Outside that range it shows
     * the Saisie_invalide toast, puts focus on the field and returns false. For example, 0 and 100
     * return true, while -1 and 101 return false. The text is parsed once for each bound. Callers
     * must pass a field holding digits, which is why onClickokButton refills blank fields before
     * it calls this.
     */
    public boolean CrtlEP(EditText ep) {
        if (Integer.parseInt(String.valueOf(ep.getText())) < 0 || Integer.parseInt(String.valueOf(ep.getText())) > 100) {
            showToast(R.string.Saisie_invalide);
            // When a focus listener calls this, the field already has focus. When onClickokButton
            // calls it, focus moves to the first field that failed, and the focus listeners of the
            // field losing focus and the field gaining it both run.
            ep.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same contract as CrtlEP but with the range 0 to 120 inclusive: 120 passes and 121 fails.
     */
    public boolean CrtlEM(EditText em) {
        if (Integer.parseInt(String.valueOf(em.getText())) < 0 || Integer.parseInt(String.valueOf(em.getText())) > 120) {
            showToast(R.string.Saisie_invalide);
            em.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same contract with the range 0 to 59 inclusive: 59 passes, while 60 and any negative value
     * such as -1 fail.
     */
    public boolean CrtlES(EditText es) {
        if (Integer.parseInt(String.valueOf(es.getText())) < 0 || Integer.parseInt(String.valueOf(es.getText())) > 59) {
            showToast(R.string.Saisie_invalide);
            es.requestFocus();
            return false;
        } else {
            return true;
        }
    }


    /**
     * Shows a short toast with literal text rather than a resource.
     */
    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The resource-id overload, used by all three checks. Toast looks up the text from the given
     * id.
     */
    private void showToast(final int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }


    /**
     * Works in three steps in a fixed order: refill blank fields from their copies, check every
     * field, then save and close. The refill comes first because the checks and the save both
     * parse every field as an int. The field being edited may still be blank after it was cleared
     * on entry, since its restore on losing focus has not run yet.
     */
    public void onClickokButton() {

        // Example: the user enters ep1, which holds 10, so the field empties, and then presses OK
        // without typing. Here ep1 gets "10" back, so it passes CrtlEP and 10 is saved.
        if (ep1.getText().toString().equals("")) {
            ep1.setText(mem_ep1);
        }
        if (ep2.getText().toString().equals("")) {
            ep2.setText(mem_ep2);
        }
        if (ep3.getText().toString().equals("")) {
            ep3.setText(mem_ep3);
        }
        if (ep4.getText().toString().equals("")) {
            ep4.setText(mem_ep4);
        }
        if (ep5.getText().toString().equals("")) {
            ep5.setText(mem_ep5);
        }
        if (ep6.getText().toString().equals("")) {
            ep6.setText(mem_ep6);
        }
        if (ep7.getText().toString().equals("")) {
            ep7.setText(mem_ep7);
        }
        if (ep8.getText().toString().equals("")) {
            ep8.setText(mem_ep8);
        }
        if (ep9.getText().toString().equals("")) {
            ep9.setText(mem_ep9);
        }
        if (ep10.getText().toString().equals("")) {
            ep10.setText(mem_ep10);
        }
        if (ep11.getText().toString().equals("")) {
            ep11.setText(mem_ep11);
        }
        if (ep12.getText().toString().equals("")) {
            ep12.setText(mem_ep12);
        }


        // The em fields are refilled the same way from their mem_em copies.
        if (em1.getText().toString().equals("")) {
            em1.setText(mem_em1);
        }
        if (em2.getText().toString().equals("")) {
            em2.setText(mem_em2);
        }
        if (em3.getText().toString().equals("")) {
            em3.setText(mem_em3);
        }
        if (em4.getText().toString().equals("")) {
            em4.setText(mem_em4);
        }
        if (em5.getText().toString().equals("")) {
            em5.setText(mem_em5);
        }
        if (em6.getText().toString().equals("")) {
            em6.setText(mem_em6);
        }
        if (em7.getText().toString().equals("")) {
            em7.setText(mem_em7);
        }
        if (em8.getText().toString().equals("")) {
            em8.setText(mem_em8);
        }
        if (em9.getText().toString().equals("")) {
            em9.setText(mem_em9);
        }
        if (em10.getText().toString().equals("")) {
            em10.setText(mem_em10);
        }
        if (em11.getText().toString().equals("")) {
            em11.setText(mem_em11);
        }
        if (em12.getText().toString().equals("")) {
            em12.setText(mem_em12);
        }

        // The es fields are refilled the same way from their mem_es copies.
        if (es1.getText().toString().equals("")) {
            es1.setText(mem_es1);
        }
        if (es2.getText().toString().equals("")) {
            es2.setText(mem_es2);
        }
        if (es3.getText().toString().equals("")) {
            es3.setText(mem_es3);
        }
        if (es4.getText().toString().equals("")) {
            es4.setText(mem_es4);
        }
        if (es5.getText().toString().equals("")) {
            es5.setText(mem_es5);
        }
        if (es6.getText().toString().equals("")) {
            es6.setText(mem_es6);
        }
        if (es7.getText().toString().equals("")) {
            es7.setText(mem_es7);
        }
        if (es8.getText().toString().equals("")) {
            es8.setText(mem_es8);
        }
        if (es9.getText().toString().equals("")) {
            es9.setText(mem_es9);
        }
        if (es10.getText().toString().equals("")) {
            es10.setText(mem_es10);
        }
        if (es11.getText().toString().equals("")) {
            es11.setText(mem_es11);
        }
        if (es12.getText().toString().equals("")) {
            es12.setText(mem_es12);
        }

        // Checks run row by row, ep then em then es, and the first failure returns at once.
        // Example: with em2 at 130 and es5 at 70, only em2 gets the toast and focus, nothing is
        // saved and the screen stays open. es5 is reported on the next OK press, once em2 is in
        // range.
        if (!CrtlEP(ep1)) {
            return;
        }
        if (!CrtlEM(em1)) {
            return;
        }
        if (!CrtlES(es1)) {
            return;
        }

        if (!CrtlEP(ep2)) {
            return;
        }
        if (!CrtlEM(em2)) {
            return;
        }
        if (!CrtlES(es2)) {
            return;
        }

        if (!CrtlEP(ep3)) {
            return;
        }
        if (!CrtlEM(em3)) {
            return;
        }
        if (!CrtlES(es3)) {
            return;
        }

        if (!CrtlEP(ep4)) {
            return;
        }
        if (!CrtlEM(em4)) {
            return;
        }
        if (!CrtlES(es4)) {
            return;
        }

        if (!CrtlEP(ep5)) {
            return;
        }
        if (!CrtlEM(em5)) {
            return;
        }
        if (!CrtlES(es5)) {
            return;
        }

        if (!CrtlEP(ep6)) {
            return;
        }
        if (!CrtlEM(em6)) {
            return;
        }
        if (!CrtlES(es6)) {
            return;
        }

        if (!CrtlEP(ep7)) {
            return;
        }
        if (!CrtlEM(em7)) {
            return;
        }
        if (!CrtlES(es7)) {
            return;
        }

        if (!CrtlEP(ep8)) {
            return;
        }
        if (!CrtlEM(em8)) {
            return;
        }
        if (!CrtlES(es8)) {
            return;
        }

        if (!CrtlEP(ep9)) {
            return;
        }
        if (!CrtlEM(em9)) {
            return;
        }
        if (!CrtlES(es9)) {
            return;
        }

        if (!CrtlEP(ep10)) {
            return;
        }
        if (!CrtlEM(em10)) {
            return;
        }
        if (!CrtlES(es10)) {
            return;
        }

        if (!CrtlEP(ep11)) {
            return;
        }
        if (!CrtlEM(em11)) {
            return;
        }
        if (!CrtlES(es11)) {
            return;
        }

        // Row 12 is the last check. Getting past it means all 36 fields parsed and were in range,
        // which the save below relies on.
        if (!CrtlEP(ep12)) {
            return;
        }
        if (!CrtlEM(em12)) {
            return;
        }
        if (!CrtlES(es12)) {
            return;
        }


        // The same default preferences store that onCreate reads from.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Logs only ep1's text, at info level under TAG, before the editor is opened.
        Log.i(TAG, "ep1.getText() " + ep1.getText());

        // All 36 values go into one editor and are written together by the single commit below. If
        // any check above failed, none of them is written.
        SharedPreferences.Editor editor = sharedPref.edit();

        // Keys match the field names and the keys read in onCreate; renaming a key on only one
        // side makes that field fall back to its default on the next open. These parses cannot
        // meet blank text, because the checks above already parsed the same text.
        editor.putInt("ep1", Integer.parseInt(String.valueOf(ep1.getText())));
        editor.putInt("em1", Integer.parseInt(String.valueOf(em1.getText())));
        editor.putInt("es1", Integer.parseInt(String.valueOf(es1.getText())));

        editor.putInt("ep2", Integer.parseInt(String.valueOf(ep2.getText())));
        editor.putInt("em2", Integer.parseInt(String.valueOf(em2.getText())));
        editor.putInt("es2", Integer.parseInt(String.valueOf(es2.getText())));

        editor.putInt("ep3", Integer.parseInt(String.valueOf(ep3.getText())));
        editor.putInt("em3", Integer.parseInt(String.valueOf(em3.getText())));
        editor.putInt("es3", Integer.parseInt(String.valueOf(es3.getText())));

        editor.putInt("ep4", Integer.parseInt(String.valueOf(ep4.getText())));
        editor.putInt("em4", Integer.parseInt(String.valueOf(em4.getText())));
        editor.putInt("es4", Integer.parseInt(String.valueOf(es4.getText())));

        editor.putInt("ep5", Integer.parseInt(String.valueOf(ep5.getText())));
        editor.putInt("em5", Integer.parseInt(String.valueOf(em5.getText())));
        editor.putInt("es5", Integer.parseInt(String.valueOf(es5.getText())));

        editor.putInt("ep6", Integer.parseInt(String.valueOf(ep6.getText())));
        editor.putInt("em6", Integer.parseInt(String.valueOf(em6.getText())));
        editor.putInt("es6", Integer.parseInt(String.valueOf(es6.getText())));

        editor.putInt("ep7", Integer.parseInt(String.valueOf(ep7.getText())));
        editor.putInt("em7", Integer.parseInt(String.valueOf(em7.getText())));
        editor.putInt("es7", Integer.parseInt(String.valueOf(es7.getText())));

        editor.putInt("ep8", Integer.parseInt(String.valueOf(ep8.getText())));
        editor.putInt("em8", Integer.parseInt(String.valueOf(em8.getText())));
        editor.putInt("es8", Integer.parseInt(String.valueOf(es8.getText())));

        editor.putInt("ep9", Integer.parseInt(String.valueOf(ep9.getText())));
        editor.putInt("em9", Integer.parseInt(String.valueOf(em9.getText())));
        editor.putInt("es9", Integer.parseInt(String.valueOf(es9.getText())));

        editor.putInt("ep10", Integer.parseInt(String.valueOf(ep10.getText())));
        editor.putInt("em10", Integer.parseInt(String.valueOf(em10.getText())));
        editor.putInt("es10", Integer.parseInt(String.valueOf(es10.getText())));

        editor.putInt("ep11", Integer.parseInt(String.valueOf(ep11.getText())));
        editor.putInt("em11", Integer.parseInt(String.valueOf(em11.getText())));
        editor.putInt("es11", Integer.parseInt(String.valueOf(es11.getText())));

        // Row 12 is the last of the 36 values placed in the editor before the commit.
        editor.putInt("ep12", Integer.parseInt(String.valueOf(ep12.getText())));
        editor.putInt("em12", Integer.parseInt(String.valueOf(em12.getText())));
        editor.putInt("es12", Integer.parseInt(String.valueOf(es12.getText())));


        // commit writes to storage synchronously before returning, so the values are already
        // stored when finish closes the screen.
        editor.commit();

        // Close this screen
        finish();
    }


}

/*
 * Runs one screen that links over a Bluetooth serial connection to a paired device whose name
 * starts with "TURASISK", sends it the satellite index the user picks, and shows the status frames
 * it streams back. Start-up flows through onCreate, checkBTState, getDevices and connectToDevice,
 * which opens the link. The library's data listener then passes each received message to
 * readMessages. That method keeps text in a shared buffer and reacts to one-letter state messages,
 * or parses a 14-character frame into the temperature, speed and signal views. Mode flags record
 * which animation is showing so the image is swapped only when the state changes, and static
 * progress dialogs let any incoming frame close them.
 */
package com.jalrivio.turasis;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.akexorcist.roundcornerprogressbar.IconRoundCornerProgressBar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends AppCompatActivity {

    private GifImageView gifView;
    private byte[] incomingData;
    private TextView sicaklik, hiz, sinyalGucu;
    private Button uyduIsmi;
    private IconRoundCornerProgressBar progressBar;
    /**
     * Starts true so the first received data is answered with "K". readMessages sets it true again
     * after an "OK" or "SYS_OK" reply, so the next data sends "K" once more.
     */
    private boolean firstK = true;
    /**
     * These are static, so one reference is shared by every instance of the screen.
     * dismissAllDialogs closes whichever of them is showing.
     */
    static ProgressDialog progressDialogUpdate, progressDialogGettingData, progressDialogConnect;
    /**
     * Kept static so the OK-button listeners built in showPopup can dismiss the dialog that is
     * currently open.
     */
    static Dialog dialog;
    /**
     * -1 means nothing has been picked yet. The state branches of readMessages look this value up
     * in satelliteMap through String.valueOf.
     */
    private int selectedSatellite = -1;
    /**
     * Filled in lockstep with pairedDevicesListAddresses by getDevices, so the same index names
     * and addresses one device. connectToDevice relies on this when it maps a chooser position to
     * an address.
     */
    private List<String> pairedDevicesListNames = new ArrayList<>();
    private List<String> pairedDevicesListAddresses = new ArrayList<>();
    /**
     * After any state message exactly one of these is true, because each state branch in
     * readMessages sets its own flag and clears the other four. A branch reloads the GIF only when
     * its flag was false.
     */
    private boolean lFlag=false, sFlag=false, nFlag=false, qFlag=false, biggerOrSmallerFlag=false;
    /**
     * Collects message text across callbacks, so a frame that arrives in several pieces can still
     * reach the 14 characters readMessages needs.
     */
    private StringBuilder incomingString = new StringBuilder();
    /**
     * Insertion order is kept, so values() lists the names for keys "0" to "9" in order. The
     * picker's position therefore equals the key, e.g. position 3 is "ASTRA 1KR".
     */
    private LinkedHashMap<String, String> satelliteMap = new LinkedHashMap<>();
    /**
     * Tracks incomingString.length() and is updated after every change to the buffer.
     */
    int length = 0;

    private BluetoothSPP bt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The keys are digit strings because both the picker index and the satellite field of a
        // frame are turned into text before the lookup.
        satelliteMap.put("0","TURKSAT 4A");
        satelliteMap.put("1","HOTBIRD 13B");
        satelliteMap.put("2","EUTELSAT 7B");
        satelliteMap.put("3","ASTRA 1KR");
        satelliteMap.put("4","HELLAS-SAT 2");
        satelliteMap.put("5","AZERSPACE 1");
        satelliteMap.put("6","THOR 7");
        satelliteMap.put("7","EUTELSAT 16A");
        satelliteMap.put("8","BADR 5");
        satelliteMap.put("9","EUTELSAT 9B");

        bt = new BluetoothSPP(this);

        progressBar = findViewById(R.id.progressBar);
        uyduIsmi = findViewById(R.id.btnUydu);
        sicaklik = findViewById(R.id.textViewSicaklik);
        hiz = findViewById(R.id.textViewHiz);
        sinyalGucu = findViewById(R.id.textViewSinyalGucu);
        gifView = findViewById(R.id.gifView);

        TextView myTextView = findViewById(R.id.textView2);
        Typeface typeFace =  Typeface.createFromAsset(getAssets(),"fonts/comicbd.ttf");
        myTextView.setTypeface(typeFace);
        uyduIsmi.setTypeface(typeFace);
        sinyalGucu.setTypeface(typeFace);

        // A maximum of 100 makes setBarColor's quarter thresholds 25, 50 and 75.
        progressBar.setMax(100);
        incomingData = new byte[68];

        uyduIsmi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
                builderSingle.setIcon(R.mipmap.ic_launcher);
                builderSingle.setTitle("Lütfen listeden uydu seçiniz.");

                // The adapter is filled from satelliteMap in key order, so the `which` value
                // passed to the click handler below is the satellite index.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.select_dialog_singlechoice);
                for (String s : satelliteMap.values()) {
                    arrayAdapter.add(s);
                }
                builderSingle.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is sent only when the choice changes. Picking position 3 sends
                        // "3", and picking the same entry again sends nothing but still redraws
                        // the label.
                        if (selectedSatellite != which) {
                            bt.send(String.valueOf(which), false);
                            // The bar is cleared until a frame for the new satellite arrives.
                            progressBar.setProgress(0);
                        }
                        selectedSatellite = which;
                        uyduIsmi.setText(satelliteMap.get(String.valueOf(which)));
                        // Dark gray marks a chosen but unconfirmed satellite. A parsed S or L
                        // frame turns the label green.
                        uyduIsmi.setTextColor(Color.DKGRAY);
                    }
                });
                builderSingle.show();
            }
        });

        checkBTState();

        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
            }

            // OK retries connectToDevice with the device lists already gathered; getDevices is not
            // rerun.
            public void onDeviceDisconnected() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Bağlantı Hatası")
                        .setMessage("Bluetooth bağlantısı koptu.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                connectToDevice();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }

            public void onDeviceConnectionFailed() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Bağlantı Hatası")
                        .setMessage("Bağlantı kurulmaya çalışılırken bir hata oluştu.\nLütfen tekrar deneyiniz.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // showProgressDialogWithTitleConnect creates a new dialog and
                                // overwrites this static reference. Without this dismiss, the old
                                // spinner would stay on screen with nothing left pointing at it.
                                if (progressDialogConnect != null && progressDialogConnect.isShowing()) {
                                    progressDialogConnect.dismiss();
                                }
                                connectToDevice();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {

                // Only the first data after start-up, or after readMessages resets firstK, is
                // answered with "K".
                if(firstK){
                    bt.send("K",false);
                    firstK=false;
                }

                // Only the text form of the data is used; the raw bytes are ignored.
                readMessages(message);
            }
        });

    }

    /**
     * Makes sure the adapter is on and the serial service is started before paired devices are
     * listed. If the device has no Bluetooth, a toast is shown and the chain stops.
     */
    private void checkBTState() {
        if (!bt.isBluetoothAvailable()) {
            Toast.makeText(getBaseContext(), "Bu cihaz bluetooth desteklemiyor.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!bt.isBluetoothEnabled()) {
            // Fixed delays of 1500 ms and then 1000 ms space out enabling the adapter, starting
            // the service and listing devices, instead of waiting on a state callback.
            bt.enable();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!bt.isServiceAvailable()) {
                        bt.setupService();
                        bt.startService(false);
                        final Handler handler2 = new Handler();
                        handler2.postDelayed(new Runnable() {
                            public void run() {
                                getDevices();
                            }
                        }, 1000);
                    }
                }
            }, 1500);
        } else if (!bt.isServiceAvailable()) {
            // The adapter is already on, so the service is started and devices are listed right
            // away.
            bt.setupService();
            bt.startService(false);
            getDevices();
        } else {
            getDevices();
        }
    }

    /**
     * Keeps only bonded devices whose name starts with "TURASISK" and then hands over to
     * connectToDevice. When devices are bonded but none match, the lists stay empty, and
     * connectToDevice shows the same "not found" alert as the else branch here.
     */
    public void getDevices() {
        Set<BluetoothDevice> pairedDevices = bt.getBluetoothAdapter().getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName().startsWith("TURASISK")) {

                    pairedDevicesListNames.add(device.getName());
                    pairedDevicesListAddresses.add(device.getAddress());
                    Log.d("cihaz adi: ", device.getName());
                }
            }

            // This is called once after the loop, whether or not anything matched.
            connectToDevice();
        } else {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Cihaz Bulunamadı")
                    .setMessage("Eşleşmiş cihazlarınız arasında TURASIS'e ait cihaz bulunamadı.\nBir TURASIS cihazı ile eşleşmiş olduğunuzdan emin olunuz.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Settings is opened with request code 1, so returning from it reaches
                            // onActivityResult, which calls getDevices again.
                            openBluetoothSettings();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
        }
    }

    /**
     * Chooses the connection path by how many matching devices were found. With one match it
     * connects straight away. With several, it shows a chooser that cannot be cancelled. With
     * none, it points the user to Bluetooth settings.
     */
    public void connectToDevice() {
        if (pairedDevicesListNames.size() == 1) {
            // The spinner stays up until a frame of 14 or more characters reaches
            // dismissAllDialogs, or until the failure handler closes it.
            showProgressDialogWithTitleConnect();
            bt.connect(pairedDevicesListAddresses.get(0));
        } else if (pairedDevicesListNames.size() > 1) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
            builderSingle.setIcon(R.mipmap.ic_launcher);
            builderSingle.setTitle("Lütfen eşleşmiş cihazlardan birini seçiniz.");
            builderSingle.setCancelable(false);

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.select_dialog_singlechoice);
            for (String s : pairedDevicesListNames)
                arrayAdapter.add(s);

            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgressDialogWithTitleConnect();
                    // `which` is the position in the name list, and it indexes the address list
                    // filled in the same order.
                    bt.connect(pairedDevicesListAddresses.get(which));
                }
            });
            builderSingle.show();
        } else if (pairedDevicesListNames.size() < 1) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Cihaz Bulunamadı")
                    .setMessage("Eşleşmiş cihazlarınız arasında TURASIS'e ait cihaz bulunamadı.\nBir TURASIS cihazı ile eşleşmiş olduğunuzdan emin olunuz.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openBluetoothSettings();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
        }
    }

    /**
     * Appends the new chunk to the buffer and handles it in two stages. First it checks the chunk
     * itself for the state letters N, "<", ">" and Q, or the whole buffer for the "SYS_OK" and
     * "OK" replies. Then, once the buffer holds at least 14 characters, it parses or trims it as a
     * data frame.
     */
    public void readMessages(String message) {

        incomingString.append(message);
        length = incomingString.length();
        // Spaces are logged as '0', which is how the frame checks below read padded fields.
        Log.d("Check", "Message : " + incomingString.toString().replace(" ", "0"));

        // The state tests look at the latest chunk, not the buffer. Each one blanks the readings
        // and empties the buffer, which throws away any partial frame.
        if (message.startsWith("N")) {
            if(!nFlag)
                gifView.setImageResource(R.mipmap.n);
            lFlag = false;
            sFlag = false;
            qFlag = false;
            biggerOrSmallerFlag = false;
            nFlag=true;

            uyduIsmi.setText(satelliteMap.get(String.valueOf(selectedSatellite)));
            uyduIsmi.setTextColor(Color.DKGRAY);
            progressBar.setProgress(0);
            sicaklik.setText("-");
            hiz.setText("-");
            sinyalGucu.setText("");

            incomingString.delete(0, incomingString.length());
            length = 0;
        } else if (message.startsWith("<") || message.startsWith(">")) {
            if(!biggerOrSmallerFlag)
                gifView.setImageResource(R.mipmap.gif1);
            lFlag = false;
            sFlag = false;
            qFlag = false;
            biggerOrSmallerFlag=true;
            nFlag=false;

            uyduIsmi.setText(satelliteMap.get(String.valueOf(selectedSatellite)));
            uyduIsmi.setTextColor(Color.DKGRAY);
            sicaklik.setText("-");
            progressBar.setProgress(0);
            hiz.setText("-");
            sinyalGucu.setText("");

            incomingString.delete(0, incomingString.length());
            length = 0;
        }else if(message.startsWith("Q") || message.getBytes()[0] == 0x51){
            // A Q is answered with "R" every time it arrives, unlike "K", which firstK limits to
            // once.
            bt.send("R",false);

            if(!qFlag)
                gifView.setImageResource(R.mipmap.q);
            lFlag = false;
            sFlag = false;
            qFlag = true;
            biggerOrSmallerFlag=false;
            nFlag=false;

            uyduIsmi.setText(satelliteMap.get(String.valueOf(selectedSatellite)));
            uyduIsmi.setTextColor(Color.DKGRAY);
            progressBar.setProgress(0);
            sicaklik.setText("-");
            hiz.setText("-");
            sinyalGucu.setText("");

            incomingString.delete(0, incomingString.length());
            length = 0;
        } else if (incomingString.toString().contains("SYS_OK")) {
            firstK=true;
            bt.send("K", false);

            if (progressDialogUpdate != null && progressDialogUpdate.isShowing())
                progressDialogUpdate.dismiss();
        } else if (incomingString.toString().contains("OK")) {
            firstK=true;
        }

        // Frame layout: [0] type, [2..4) satellite, [4..7) temperature, [7..10) speed, [10..13) signal, [13] 'R'
        if (length >= 14) {

            // Any buffer of 14 or more characters closes every spinner, even if it then fails to
            // parse.
            dismissAllDialogs();

            // A frame counts only if it starts with 'S' and has 'R' at index 13, reading spaces as
            // '0'. Otherwise the else branch drops one leading character per call, so the buffer
            // slides forward until a frame lines up.
            if (incomingString.toString().replace(" ", "0").startsWith("S") && ((incomingString.toString().replace(" ", "0").charAt(13)) == 'R')) {
                try {
                    if(!sFlag)
                        gifView.setImageResource(R.mipmap.s);
                    lFlag = false;
                    sFlag = true;
                    qFlag = false;
                    biggerOrSmallerFlag=false;
                    nFlag=false;

                    // "03" and " 3" both parse to 3 and become the key "3" for "ASTRA 1KR". Green
                    // marks the satellite as confirmed by the device.
                    uyduIsmi.setText(satelliteMap.get(Integer.valueOf(incomingString.substring(2,4).trim()).toString()));
                    uyduIsmi.setTextColor(Color.GREEN);
                    // The temperature field is read as an unsigned byte. "250" is above 127, so it
                    // is shown as 250 − 256 = −6. " 25" compares as 25 and is shown unchanged as "
                    // 25".
                    sicaklik.setText((Integer.parseInt(incomingString.substring(4, 7).replace(" ", "0"))) > 127 ? String.valueOf(Integer.parseInt(incomingString.substring(4, 7).trim()) - 256) : incomingString.substring(4, 7));
                    sicaklik.setText(sicaklik.getText().toString() + "°C");
                    hiz.setText(incomingString.substring(7, 10));
                    sinyalGucu.setText(getString(R.string.signalPower) + incomingString.substring(10, 13));
                    // The three signal characters become the bar value, e.g. " 80" gives 80, which
                    // setBarColor shows as green.
                    progressBar.setProgress(Integer.valueOf(incomingString.substring(10, 13).trim()));
                    setBarColor();

                    incomingString.delete(0, incomingString.length());
                    length = 0;
                } catch (Exception ignored) {
                    incomingString.delete(0, incomingString.length());
                    length = 0;
                }
            } else if (incomingString.toString().replace(" ", "0").startsWith("L") && ((incomingString.toString().replace(" ", "0").charAt(13)) == 'R')) {
                try {
                    if(!lFlag)
                        gifView.setImageResource(R.mipmap.l);
                    lFlag = true;
                    sFlag = false;
                    qFlag = false;
                    biggerOrSmallerFlag=false;
                    nFlag=false;

                    uyduIsmi.setText(satelliteMap.get(Integer.valueOf(incomingString.substring(2,4).trim()).toString()));
                    uyduIsmi.setTextColor(Color.GREEN);
                    sicaklik.setText((Integer.parseInt(incomingString.substring(4, 7).replace(" ", "0"))) > 127 ? String.valueOf(Integer.parseInt(incomingString.substring(4, 7).trim()) - 256) : incomingString.substring(4, 7));
                    sicaklik.setText(sicaklik.getText().toString() + "°C");
                    hiz.setText(incomingString.substring(7, 10));
                    sinyalGucu.setText(getString(R.string.signalPower) + incomingString.substring(10, 13));
                    progressBar.setProgress(Integer.valueOf(incomingString.substring(10, 13).trim()));
                    setBarColor();

                    incomingString.delete(0, incomingString.length());
                    length = 0;
                } catch (Exception ignored) {
                    incomingString.delete(0, incomingString.length());
                    length = 0;
                }
            } else {
                // This also covers a buffer that starts with 'S' or 'L' but has no 'R' at index
                // 13.
                incomingString.deleteCharAt(0);
                length = incomingString.length();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 is the request code used by openBluetoothSettings, so coming back from settings always
        // rescans bonded devices, whatever the result code.
        if (requestCode == 1) {
            getDevices();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The link belongs to this screen; a recreated screen opens its own.
        bt.stopService();
    }

    public void openBluetoothSettings() {
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivityForResult(intentOpenBluetoothSettings, 1);
    }

    private void showProgressDialogWithTitleConnect() {
        // A new dialog is built on every call and replaces the static reference. Any earlier one
        // is not closed here.
        progressDialogConnect = new ProgressDialog(MainActivity.this);
        progressDialogConnect.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialogConnect.setCancelable(false);
        progressDialogConnect.setTitle("Lütfen bekleyiniz..");
        progressDialogConnect.setMessage("Bağlantı kurulmaya çalışılıyor...");
        progressDialogConnect.show();
    }

    private void showProgressDialogWithTitleGettingData() {
        // Opened by the SUCCESS popup's OK button, and closed by dismissAllDialogs when the next
        // full frame arrives.
        progressDialogGettingData = new ProgressDialog(MainActivity.this);
        progressDialogGettingData.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialogGettingData.setCancelable(false);
        progressDialogGettingData.setTitle("Lütfen bekleyiniz..");
        progressDialogGettingData.setMessage("Bilgiler alınıyor...");
        progressDialogGettingData.show();
    }

    /**
     * Builds a custom dialog that cannot be cancelled, then colors its header layer and background
     * by type and sets what OK does. ERROR disconnects and finishes every activity in the task.
     * SUCCESS opens the data spinner. INFO hides the button, so that popup stays until code
     * dismisses the static dialog.
     */
    public void showPopup(POPUP_TYPES type, Context context, String title, String msg) {

        dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_popup);
        LinearLayout linearLayout = dialog.findViewById(R.id.layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button dialogButtonOk = dialog.findViewById(R.id.dlgBtnOk);
        TextView popup_header = dialog.findViewById(R.id.popup_header);
        TextView popup_message = dialog.findViewById(R.id.popup_message);
        // The header background must be a LayerDrawable with a GradientDrawable layer whose id is
        // title_bg; otherwise these casts throw.
        LayerDrawable box = (LayerDrawable) popup_header.getBackground();
        GradientDrawable shape = (GradientDrawable) box.findDrawableByLayerId(R.id.title_bg);

        popup_header.setText(title);
        popup_message.setText(msg);

        dialog.setCancelable(false);

        switch (type) {
            case ERROR: {
                shape.setColor(ContextCompat.getColor(context, R.color.popup_error));
                linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_diaog_error));

                dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        bt.disconnect();
                        finishAffinity();
                    }
                });
                break;
            }
            case SUCCESS: {
                shape.setColor(ContextCompat.getColor(context, R.color.popup_success));
                linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_diaog_success));

                dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showProgressDialogWithTitleGettingData();
                    }
                });
                break;
            }
            case INFO: {
                shape.setColor(ContextCompat.getColor(context, R.color.popup_info));
                linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_diaog_info));

                dialogButtonOk.setVisibility(View.GONE);
                dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
            }
        }
        dialog.show();
    }

    /**
     * Colors the bar by quarter of its maximum of 100: below 25 is red, 25 to 49 is orange, 50 to
     * 74 is yellow, and 75 or more is green, so a value of 60 is yellow.
     */
    private void setBarColor() {
        if (progressBar.getProgress() < (progressBar.getMax() / 4f))
            progressBar.setProgressColor(ContextCompat.getColor(this, R.color.signalRed));
        else if (progressBar.getProgress() < (progressBar.getMax() / 2f))
            progressBar.setProgressColor(ContextCompat.getColor(this, R.color.signalOrange));
        else if (progressBar.getProgress() < ((progressBar.getMax() / 4f) * 3f))
            progressBar.setProgressColor(ContextCompat.getColor(this, R.color.signalYellow));
        else
            progressBar.setProgressColor(ContextCompat.getColor(this, R.color.signalGreen));
    }

    /**
     * Chooses the color scheme and the OK-button action in showPopup.
     */
    public enum POPUP_TYPES {
        INFO, ERROR, SUCCESS
    }

    /**
     * Each dialog is checked for null because it may never have been created on this run.
     */
    private void dismissAllDialogs(){
        if (progressDialogGettingData != null && progressDialogGettingData.isShowing())
            progressDialogGettingData.dismiss();
        if (progressDialogUpdate != null && progressDialogUpdate.isShowing())
            progressDialogUpdate.dismiss();
        if (progressDialogConnect != null && progressDialogConnect.isShowing())
            progressDialogConnect.dismiss();
    }
}

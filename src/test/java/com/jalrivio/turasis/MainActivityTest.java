/*
 * Robolectric tests that drive MainActivity against a simulated Bluetooth adapter and a played
 * RFCOMM socket, checking what the screen shows and what the app sends. Bytes written to the
 * socket's input feeder are read by the link's background reader thread, posted to the main
 * looper, and handled there once a helper runs that looper. What the app writes collects in the
 * socket's output sink, which sent() drains. MainActivity keeps its dialogs in static fields that
 * survive from one test to the next, so setUp clears them before each test.
 */
package com.jalrivio.turasis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.IconRoundCornerProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Dialog titles are compared verbatim against the title view of the support AlertDialog.
     */
    private static final String NOT_FOUND = "Cihaz Bulunamadı";
    private static final String LINK_ERROR = "Bağlantı Hatası";

    private BluetoothAdapter adapter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The played socket the app links through; only startConnected sets it.
     */
    private BluetoothSocket socket;

    @Before
    public void setUp() {
        // Without this reset, a dialog left over from an earlier test in the same JVM could
        // satisfy or break the assertions of this one.
        MainActivity.progressDialogUpdate = null;
        MainActivity.progressDialogGettingData = null;
        MainActivity.progressDialogConnect = null;
        MainActivity.dialog = null;
        // The played socket is shared by all devices and would outlive the test.
        ShadowBluetoothDevice.reset();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter lets start go straight to looking at paired devices; one test turns
        // it off again to cover the enabling path.
        shadowOf(adapter).setEnabled(true);
    }

    // --- helpers: the played device ---

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The name is what the app's device matching sees; tests use TURASISK names for the device
        // and Kulaklik for one it must ignore.
        shadowOf(device).setName(name);
        return device;
    }

    private void pair(BluetoothDevice... devices) {
        // Replaces the whole bonded set; being a HashSet, its order is not fixed, which the
        // chooser test allows for.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the app paired with one device and waits until the app's link to it is up. */
    private void startConnected() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", "TURASISK-01");
        pair(device);
        start();
        // Per the note in setUp, this is the same played socket the app's connect call gets, so
        // the test can watch and feed the app's link.
        socket = device.createRfcommSocketToServiceRecord(Constants.getBTMODULEUUID());
        // The link is made on a background thread, so its state has to be polled rather than read
        // once.
        waitUntil(socket::isConnected);
        // Runs the connected callback that the reader thread posted to the main handler.
        settle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the app's reader thread posts to the main looper right after it reads. */
    private static void settle() throws InterruptedException {
        // Five rounds of a 10 ms sleep and a looper drain, about 50 ms in all, give the reader
        // thread time to post what it read; each idle runs what has been posted so far.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Polls the condition while the app's reader thread works; the main looper is left alone. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 500 tries of 10 ms, about 5 s; the assertion after the loop fails the test if
        // the condition never held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Runs the main looper until the link error dialog shows, and returns it. */
    private static Dialog linkErrorDialog() throws Exception {
        waitUntil(() -> {
            // The dialog is shown from a task the reader thread posts, such as the disconnected or
            // failed callback, so the looper must be drained inside the poll.
            idle();
            return latestDialog() instanceof AlertDialog && LINK_ERROR.equals(title(latestDialog()));
        });
        return latestDialog();
    }

    /** The device sends one chunk; returns once the app has handled it. */
    private void receive(String chunk) throws Exception {
        // Runs pending main-thread work first, so output caused by earlier steps lands before this
        // chunk is handled.
        idle();
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write(chunk.getBytes());
        feeder.flush();
        InputStream appSide = socket.getInputStream();
        // An empty input stream means the reader thread has taken the whole chunk; its handling on
        // the main thread still needs the settle after this.
        waitUntil(() -> appSide.available() == 0);
        settle();
    }

    /** What the app has sent to the device since the last call. */
    private String sent() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Reads only what is available, so each call returns just the bytes written since the
        // previous call; calls whose result is dropped serve to clear earlier output.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int gif() {
        // Gives the resource id the drawable was loaded from, which tests compare with R.mipmap
        // ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.gifView)).getDrawable()).getCreatedFromResId();
    }

    private IconRoundCornerProgressBar bar() {
        return activity.findViewById(R.id.progressBar);
    }

    private int color(int id) {
        return ContextCompat.getColor(activity, id);
    }

    private static void clickOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void clickItem(Dialog dialog, int position) {
        ListView list = ((AlertDialog) dialog).getListView();
        // Clicking with the adapter's own view fires the dialog's item listener as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    // --- start ---

    @Test
    public void startShowsTheScreenWithTheFontAndABarOfMax100() {
        start();
        Typeface font = ((TextView) activity.findViewById(R.id.textView2)).getTypeface();
        // Identity checks with == show the three views share one Typeface instance, not just equal
        // fonts.
        assertNotSame(Typeface.DEFAULT, font);
        assertTrue(font == ((TextView) activity.findViewById(R.id.btnUydu)).getTypeface());
        assertTrue(font == ((TextView) activity.findViewById(R.id.textViewSinyalGucu)).getTypeface());
        assertEquals(100f, bar().getMax(), 0f);
    }

    // --- Bluetooth check ---

    @Test
    public void withoutBluetoothOnlyAToastIsShown() {
        // With no adapter, the app shows only a toast and no dialog.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertEquals("Bu cihaz bluetooth desteklemiyor.", ShadowToast.getTextOfLatestToast());
        assertNull(latestDialog());
    }

    @Test
    public void adapterOffIsEnabledAndScannedAfterBothDelays() {
        shadowOf(adapter).setEnabled(false);
        start();
        assertTrue(adapter.isEnabled());
        // Enabling and then scanning are delayed: no dialog at 2400 ms, the not-found dialog by
        // 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(latestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(NOT_FOUND, title(latestDialog()));
    }

    // --- paired devices ---

    @Test
    public void oneTurasisDeviceIsConnectedWithASpinner() throws Exception {
        // Created but never paired, so only TURASISK-01 is bonded and the app connects to it
        // without a chooser.
        device("0A:0A:0A:0A:0A:0A", "Kulaklik");
        startConnected();
        assertTrue(MainActivity.progressDialogConnect.isShowing());
        assertEquals("Bağlantı kurulmaya çalışılıyor...",
                shadowOf(MainActivity.progressDialogConnect).getMessage().toString());
    }

    @Test
    public void severalTurasisDevicesOpenAChooserThatConnectsToTheChosenOne() throws Exception {
        BluetoothDevice a = device("00:00:00:00:00:01", "TURASISK-A");
        BluetoothDevice b = device("00:00:00:00:00:02", "TURASISK-B");
        pair(a, b, device("00:00:00:00:00:03", "Kulaklik"));
        start();
        Dialog chooser = latestDialog();
        assertFalse(shadowOf(chooser).isCancelable());
        ListView list = ((AlertDialog) chooser).getListView();
        // Two entries: only the TURASISK devices are listed, not the headset.
        assertEquals(2, list.getAdapter().getCount());
        // The bonded set has no fixed order, so the test finds which device sits at position 1
        // before clicking it.
        boolean bSecond = list.getAdapter().getItem(1).equals("TURASISK-B");
        // Linking to the first one listed now throws, so a link comes up only for the second.
        shadowOf(bSecond ? a : b).setShouldThrowSecurityExceptions(true);
        clickItem(chooser, 1);
        assertTrue(MainActivity.progressDialogConnect.isShowing());
        BluetoothSocket link = (bSecond ? b : a).createRfcommSocketToServiceRecord(Constants.getBTMODULEUUID());
        waitUntil(link::isConnected);
    }

    @Test
    public void noTurasisDeviceOpensBluetoothSettingsAndRescansOnReturn() {
        pair(device("00:00:00:00:00:03", "Kulaklik"));
        start();
        Dialog notFound = latestDialog();
        assertEquals(NOT_FOUND, title(notFound));
        assertFalse(shadowOf(notFound).isCancelable());
        clickOk(notFound);
        // Pressing OK on the not-found dialog opens Bluetooth settings for a result, with request
        // code 1.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());
        assertEquals(1, settings.requestCode);

        pair(device("00:11:22:33:44:55", "TURASISK-01"));
        // Returning from settings makes the app scan again, and it now finds the newly paired
        // device.
        shadowOf(activity).receiveResult(settings.intent, 0, new Intent());
        assertTrue(MainActivity.progressDialogConnect.isShowing());
    }

    // --- link events ---

    @Test
    public void lostLinkDialogReconnects() throws Exception {
        startConnected();
        // Closing the feeder ends the input stream, so the reader thread's read returns -1 and the
        // disconnected callback is posted.
        shadowOf(socket).getInputStreamFeeder().close();
        Dialog linkError = linkErrorDialog();
        ProgressDialog before = MainActivity.progressDialogConnect;
        clickOk(linkError);
        // OK on the link error starts a fresh connect spinner, a new instance rather than the old
        // one reshown.
        assertNotSame(before, MainActivity.progressDialogConnect);
        assertTrue(MainActivity.progressDialogConnect.isShowing());
    }

    @Test
    public void failedLinkDialogDismissesTheSpinnerAndRetries() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", "TURASISK-01");
        BluetoothSocket refusing = device.createRfcommSocketToServiceRecord(Constants.getBTMODULEUUID());
        // The device's socket refuses to connect, so connect posts the failed callback.
        shadowOf(refusing).setConnectException(new IOException("refused"));
        refusing.close();
        pair(device);
        start();
        Dialog linkError = linkErrorDialog();
        ProgressDialog before = MainActivity.progressDialogConnect;
        clickOk(linkError);
        assertFalse(before.isShowing());
        assertTrue(MainActivity.progressDialogConnect.isShowing());
    }

    @Test
    public void destroyingTheScreenClosesItsLinkUnreported() throws Exception {
        startConnected();
        controller.pause().stop().destroy();
        assertFalse(socket.isConnected());
        settle();
        // The connect spinner is still the latest dialog, so closing the link on destroy raised no
        // link error dialog.
        assertSame(MainActivity.progressDialogConnect, latestDialog());
    }

    // --- satellite choice ---

    @Test
    public void choosingASatelliteSendsItsIndexOnlyWhenItChanges() throws Exception {
        startConnected();
        // Receiving a frame for satellite 01 first, then draining sent(), leaves a known choice
        // and an empty sink.
        receive("S 01030010080R");
        sent();
        activity.findViewById(R.id.btnUydu).performClick();
        Dialog chooser = latestDialog();
        // The chooser lists ten satellites; item 3 is ASTRA 1KR, the same name a frame with index
        // 03 shows.
        assertEquals(10, ((AlertDialog) chooser).getListView().getAdapter().getCount());
        clickItem(chooser, 3);
        assertEquals("3", sent());
        assertEquals(0f, bar().getProgress(), 0f);
        assertEquals("ASTRA 1KR", text(R.id.btnUydu));

        activity.findViewById(R.id.btnUydu).performClick();
        clickItem(latestDialog(), 3);
        // Picking the satellite already chosen sends nothing.
        assertEquals("", sent());
    }

    // --- handshake ---

    @Test
    public void handshakeSendsKOnTheFirstChunkAndAfterOkAndSysOk() throws Exception {
        startConnected();
        // The first chunk of any content draws a K; a later chunk draws nothing until one arrives
        // after OK.
        receive("ab");
        assertEquals("K", sent());
        receive("cd");
        assertEquals("", sent());
        receive("OK");
        assertEquals("", sent());
        receive("e");
        assertEquals("K", sent());

        receive("N");
        sent();
        MainActivity.progressDialogUpdate = new ProgressDialog(activity);
        MainActivity.progressDialogUpdate.show();
        // SYS_OK also draws a K and dismisses the update dialog.
        receive("SYS_OK");
        assertEquals("K", sent());
        assertFalse(MainActivity.progressDialogUpdate.isShowing());
    }

    // --- device states ---

    @Test
    public void stateMessagesSwitchTheGifAndClearTheFields() throws Exception {
        startConnected();
        receive("S 01030010080R");
        // The N state resets the fields to dashes, empties the signal text and zeroes the bar.
        receive("N");
        assertEquals(R.mipmap.n, gif());
        assertEquals("-", text(R.id.textViewSicaklik));
        assertEquals("-", text(R.id.textViewHiz));
        assertEquals("", text(R.id.textViewSinyalGucu));
        assertEquals(0f, bar().getProgress(), 0f);
        receive("<");
        assertEquals(R.mipmap.gif1, gif());
        receive("N");
        receive(">");
        // A > after N leaves the gif set by <.
        assertEquals(R.mipmap.gif1, gif());
        sent();
        receive("Q");
        assertEquals(R.mipmap.q, gif());
        // A Q sets its gif and makes the app send something ending in R.
        assertTrue(sent().endsWith("R"));
    }

    // --- status frames ---

    @Test
    public void statusFrameSplitOverChunksIsShown() throws Exception {
        startConnected();
        // A frame reads as S, a space, a two-digit satellite index, three three-digit fields and a
        // closing R; split across two chunks, it is buffered and shown once complete.
        receive("S 03250");
        receive("045080R");
        assertEquals(R.mipmap.s, gif());
        assertEquals("ASTRA 1KR", text(R.id.btnUydu));
        assertEquals(Color.GREEN, ((TextView) activity.findViewById(R.id.btnUydu)).getCurrentTextColor());
        // The temperature field 250 is shown as -6°C, while 030 in the next frame is shown
        // unchanged as 030°C.
        assertEquals("-6°C", text(R.id.textViewSicaklik));
        assertEquals("045", text(R.id.textViewHiz));
        // The third field is the signal strength, shown after the signalPower string and set as
        // the bar progress.
        assertEquals(activity.getString(R.string.signalPower) + "080", text(R.id.textViewSinyalGucu));
        assertEquals(80f, bar().getProgress(), 0f);

        receive("L 09030000024R");
        assertEquals(R.mipmap.l, gif());
        assertEquals("EUTELSAT 9B", text(R.id.btnUydu));
        assertEquals("030°C", text(R.id.textViewSicaklik));
    }

    @Test
    public void barColourFollowsTheQuarters() throws Exception {
        startConnected();
        // Tests the thresholds at 25 and 75: 24 is red, 25 orange, 74 yellow, 75 green.
        int[][] cases = {{24, R.color.signalRed}, {25, R.color.signalOrange},
                {74, R.color.signalYellow}, {75, R.color.signalGreen}};
        for (int[] c : cases) {
            // %03d pads each value to three digits, so 24 gives S 01030010024R.
            receive(String.format("S 01030010%03dR", c[0]));
            assertEquals(color(c[1]), bar().getProgressColor());
        }
    }

    @Test
    public void strayCharactersAreDroppedOnePerChunkAndAMalformedFrameWhole() throws Exception {
        startConnected();
        receive("xy");
        receive("S 02030010050R");
        receive("z");
        // With the strays still ahead of it, the frame is not yet shown after the z chunk.
        assertEquals(0f, bar().getProgress(), 0f);
        receive("w");
        assertEquals("EUTELSAT 7B", text(R.id.btnUydu));
        assertEquals(50f, bar().getProgress(), 0f);

        // Letters in a numeric field make the frame malformed; it is dropped whole, and the later
        // valid frame for index 04 shows.
        receive("wS 03abc045080R");
        receive("w");
        receive("S 04030010060R");
        assertEquals(60f, bar().getProgress(), 0f);
        assertEquals("HELLAS-SAT 2", text(R.id.btnUydu));
    }

    // --- popups ---

    @Test
    public void popupsShowTheirColoursAndButtons() throws Exception {
        startConnected();
        activity.showPopup(MainActivity.POPUP_TYPES.INFO, activity, "Bilgi", "Mesaj");
        assertEquals(color(R.color.popup_info), headerColour());
        // An INFO popup hides its OK button.
        assertEquals(View.GONE, MainActivity.dialog.findViewById(R.id.dlgBtnOk).getVisibility());

        activity.showPopup(MainActivity.POPUP_TYPES.SUCCESS, activity, "Tamam", "Mesaj");
        assertEquals(color(R.color.popup_success), headerColour());
        MainActivity.dialog.findViewById(R.id.dlgBtnOk).performClick();
        // OK on a SUCCESS popup opens the getting-data spinner, which the next status frame
        // dismisses.
        assertEquals("Bilgiler alınıyor...",
                shadowOf(MainActivity.progressDialogGettingData).getMessage().toString());
        receive("S 01030010080R");
        assertFalse(MainActivity.progressDialogGettingData.isShowing());

        activity.showPopup(MainActivity.POPUP_TYPES.ERROR, activity, "Hata", "Mesaj");
        assertEquals(color(R.color.popup_error), headerColour());
        MainActivity.dialog.findViewById(R.id.dlgBtnOk).performClick();
        // OK on an ERROR popup finishes the activity and closes the link.
        assertTrue(activity.isFinishing());
        assertFalse(socket.isConnected());
    }

    private static int headerColour() {
        TextView header = MainActivity.dialog.findViewById(R.id.popup_header);
        LayerDrawable box = (LayerDrawable) header.getBackground();
        // The header's background is a layer list whose title_bg layer is a GradientDrawable; its
        // colour list's default is the popup type's colour.
        return ((GradientDrawable) box.findDrawableByLayerId(R.id.title_bg)).getColor().getDefaultColor();
    }
}

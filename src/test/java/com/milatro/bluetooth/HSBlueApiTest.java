/*
 * Drives HSBlueApi against ShadowCardReader, which answers every RFCOMM socket that is opened, so
 * each test sets the reader's static card, SAM, finger and power flag and then checks return
 * codes. The tests pin these codes: connect gives 0 or -1. GetBlueState gives 0 when linked, 1
 * after unInit, 2 when asleep and 3 after a failed connect. Authenticate gives 1 with a card, 0
 * without one or after unInit, and -1 when the reader stays silent. Read_Card gives 1, -1 without
 * a card, and 0 after unInit.
 */
package com.milatro.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.milatro.stubs.ShadowCardReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class HSBlueApiTest {
    /**
     * The shadow answers on any device address, so this one only needs to be well formed.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * The reader packs this into five numbers split at dots and dashes, and Get_SAM must rebuild
     * the same text.
     */
    private static final String SAM = "05.01-20101208-0012345678-1234567890";
    private static final String[] CARD_1 = {"张三", "1", "01", "19900101", "北京市东城区东华门街道1号",
            "110101199001011234", "北京市公安局东城分局", "20100101", "20300101", ""};
    /**
     * Sex 2 and nation 98 reach the other mapping branches, while the X-ended ID, the word end
     * date and the newest address exercise non-digit and non-empty fields.
     */
    private static final String[] CARD_2 = {"阿依古丽", "2", "98", "19851231", "新疆乌鲁木齐市天山区解放路2号",
            "65010219851231002X", "乌鲁木齐市公安局天山分局", "20150601", "长期", "新疆乌鲁木齐市沙依巴克区"};

    private HSBlueApi api;

    @Before
    public void setUp() {
        // ShadowCardReader's state is static and shared by all tests, so each test restarts from a
        // card present, no finger and power on.
        ShadowCardReader.cardText = CARD_1;
        ShadowCardReader.sam = SAM;
        ShadowCardReader.finger = null;
        ShadowCardReader.off = false;
        api = new HSBlueApi(RuntimeEnvironment.getApplication(), "/tmp");
        assertEquals(0, api.init());
    }

    @After
    public void tearDown() {
        api.unInit();
    }

    /**
     * HSBlueApi picks devices by name, as connectFindsBondedReaderByName shows, so each device
     * gets one.
     */
    private static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void connectByMacThenSamNumber() {
        assertEquals(0, api.connect(MAC));
        assertEquals(0, api.GetBlueState());
        assertEquals(SAM, api.Get_SAM(500));
    }

    @Test
    public void autSendsCheckCommand() {
        api.connect(MAC);
        api.aut();
        // These bytes start with neither frame header, so the reader keeps them as lastUnknown,
        // and the test pins exactly what aut writes.
        assertArrayEquals(ByteUtlis.hexStrToBytes("DD4E4C00000001C200C3"), ShadowCardReader.lastUnknown);
    }

    @Test
    public void authenticateAndReadWithoutCard() {
        api.connect(MAC);
        assertEquals(1, api.Authenticate(1000));
        // With no card the reader's find and select replies carry other status bytes, giving 0
        // instead of 1, and Read_Card then gives -1.
        ShadowCardReader.cardText = null;
        assertEquals(0, api.Authenticate(1000));
        assertEquals(-1, api.Read_Card(new IDCardInfo(), 1000));
    }

    @Test
    public void readCardFillsEveryField() {
        api.connect(MAC);
        byte[] photo = new byte[1024];
        byte[] fingerprints = new byte[1024];
        for (String[] card : Arrays.asList(CARD_1, CARD_2)) {
            // The photo fill follows the name length, 2 and then 4, so a photo left from the first
            // round fails the second. The fingerprint fill is the birth date's last digit, which
            // is 1 in both rounds.
            Arrays.fill(photo, (byte) card[0].length());
            Arrays.fill(fingerprints, (byte) card[3].charAt(7));
            ShadowCardReader.cardText = card;
            ShadowCardReader.cardPhoto = photo;
            ShadowCardReader.cardFingerprints = fingerprints;
            IDCardInfo info = new IDCardInfo();
            // The reply carries 2310 data bytes, hence the longer timeout.
            assertEquals(1, api.Read_Card(info, 5000));
            // The reader pads each field with spaces to its width, while the expected values are
            // the bare card text, so info must come back trimmed and with its codes mapped.
            assertEquals(Arrays.asList(card[0], card == CARD_1 ? "男" : "女", card == CARD_1 ? "汉" : "外国血统中国籍人士",
                    card[3], card[4], card[5], card[6], card[7], card[8], card[9]),
                    Arrays.asList(info.getPeopleName(), info.getSex(), info.getPeople(), info.getBirthDay(),
                            info.getAddr(), info.getIDCard(), info.getDepartment(), info.getStrartDate(),
                            info.getEndDate(), info.getNewAddr()));
            assertArrayEquals(photo, info.getwltdata());
            assertArrayEquals(fingerprints, info.getFpDate());
        }
    }

    @Test
    public void reconnectsWhenReaderComesBack() throws InterruptedException {
        ShadowCardReader.off = true;
        assertEquals(-1, api.connect(MAC));
        assertEquals(3, api.GetBlueState());
        ShadowCardReader.off = false;
        // CPUThread checks the link after 13 s without a reply
        for (int i = 0; i < 200 && api.GetBlueState() != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, api.GetBlueState());
        assertEquals(SAM, api.Get_SAM(500));
    }

    @Test
    public void sleepThenWeak() {
        api.connect(MAC);
        api.sleep();
        // Once asleep the reader ignores every command except wake, so Authenticate gets no reply
        // and returns -1.
        assertEquals(-1, api.Authenticate(1000));
        assertEquals(2, api.GetBlueState());
        api.weak();
        assertEquals(0, api.GetBlueState());
        assertEquals(1, api.Authenticate(1000));
    }

    @Test
    public void connectFindsBondedReaderByName() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:66", "CVR-100A"))));
        // Only a device with the other name is bonded, so no link is made.
        assertEquals(-1, api.connect());
        adapter.setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:66", "CVR-100A"),
                device(MAC, "CVR-100B"))));
        assertEquals(0, api.connect());
        assertEquals(SAM, api.Get_SAM(500));
    }

    @Test
    public void scanfReportsBondedThenFound() {
        BluetoothDevice bonded = device(MAC, "CVR-100B");
        BluetoothDevice found = device("00:11:22:33:44:77", "CVR-100B");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        List<String> reports = new ArrayList<>();
        api.setmInterface(map -> reports.add(map.get("bind") + " " + map.get("notBind")));
        // scanf reports once with the bonded list and an empty found list, then again when
        // ACTION_FOUND is delivered on the main looper.
        api.scanf();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("[" + bonded + "] []", "[" + bonded + "] [" + found + "]"), reports);
        api.unInit();
        // unInit must unregister the discovery receiver.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    @Test
    public void fingerprintModule() {
        api.connect(MAC);
        assertTrue(api.ISFpConnect(1000));
        // The presence check succeeds without a finger, while the probe and the feature read fail
        // until finger is set.
        assertFalse(api.ISPorobeFinger(200));
        assertNull(api.GetFeature(1000));
        byte[] feature = new byte[200];
        Arrays.fill(feature, (byte) 0x5a);
        ShadowCardReader.finger = feature;
        assertTrue(api.ISPorobeFinger(200));
        // Only the first 200 bytes are compared, because the returned array may be longer.
        assertArrayEquals(feature, Arrays.copyOf(api.GetFeature(1000), 200));
    }

    @Test
    public void failuresAndUnInit() {
        assertEquals(-1, api.connect(""));
        api.connect(MAC);
        assertEquals(0, api.unInit());
        assertEquals(1, api.GetBlueState());
        // After unInit both calls return 0, which differs from the -1 of a silent reader.
        assertEquals(0, api.Authenticate(1000));
        assertEquals(0, api.Read_Card(new IDCardInfo(), 1000));
        ShadowCardReader.off = true;
        assertEquals(-1, api.connect(MAC));
        assertEquals(3, api.GetBlueState());
        assertEquals(0, api.unInit());
        assertEquals(1, api.GetBlueState());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(-1, new HSBlueApi(RuntimeEnvironment.getApplication(), "/tmp").init());
    }
}

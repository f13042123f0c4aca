package com.qihoo.antispam.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.qihoo.antispam.holmes.upload.EventDispatcher;
import com.qihoo.qpush.report.StatsAwait;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;

/** The device's sensors, rotation and cells, sampled as EventDispatcher.register starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CollectorsProcessTest {

    @Test
    public void registerSamplesSensorsRotationAndCells() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        for (int type : new int[] {9, 11, 3, 6}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperator("46000");
        shadowOf(telephony).setCellLocation(cell(4101, 20301));

        new EventDispatcher().register(app);
        DeviceCollector collector = DeviceCollector.getInstance(app);
        Sensor gravity = sensors.getDefaultSensor(9);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {1f, 2f, 9f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {3f, 3f, 3f}).build());
        ArrayList sampled = collector.getSensorCollector().drainSensorData();
        assertEquals(9, sampled.get(0)); // the type, then 3 values and the time: one sample in 10 minutes
        assertEquals(4, sampled.get(1));
        assertEquals(6, sampled.size());

        StatsAwait.idle(100);
        assertEquals("[1]", collector.getRotationCollector().drainRotations().toString()); // rotation 0, stored + 1
        RotationCollector noWindow = new RotationCollector(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.WINDOW_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        });
        noWindow.startSampling(20);
        StatsAwait.idle(100);
        assertEquals(0, noWindow.drainRotations().length()); // a failed read is not stored

        CellCollector.CellTracker cells = collector.getCellCollector().getTracker();
        JSONArray first = cells.drain();
        assertEquals("[{\"mnc\":0,\"lac\":4101,\"cid\":20301}]", first.toString());
        cells.startPolling(20);
        StatsAwait.idle(100);
        assertEquals(0, cells.drain().length()); // unchanged, and drained before
        shadowOf(telephony).setCellLocation(cell(4102, 20999));
        StatsAwait.idle(100);
        assertEquals("[{\"mnc\":0,\"lac\":4102,\"cid\":20999}]", cells.drain().toString());
        shadowOf(telephony).setNetworkOperator("46002");
        StatsAwait.idle(100);
        assertEquals("[{\"mnc\":2,\"lac\":4102,\"cid\":20999}]", cells.drain().toString());
    }

    private static GsmCellLocation cell(int lac, int cid) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        return location;
    }
}

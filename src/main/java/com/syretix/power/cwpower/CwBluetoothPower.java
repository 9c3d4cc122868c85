package com.syretix.power.cwpower;

import android.content.Context;

import com.teltator.bluetooth.BluetoothHub;
import com.syretix.power.callback.BlueToothCallback;
import com.syretix.power.model.BWCom;
import com.syretix.power.model.BWNotify;

@SuppressWarnings("unused")
public class CwBluetoothPower {
    /**
     * Created on first getInstance call. Synchronization keeps it to one instance across threads.
     */
    private static CwBluetoothPower instance;
    private BluetoothHub bluetoothHub;
    private DevicePowerControl devicePowerControl;

    /**
     * Return the singleton instance of CwBluetoothPower
     *
     * @return instance of CwBluetoothPower
     */
    public static synchronized CwBluetoothPower getInstance() {
        if (null == instance) {
            instance = new CwBluetoothPower();
        }
        return instance;
    }

    /**
     * Call init to initialize the bluetooth description in the device
     * @param context the current context of the device
     * @param callback the callback of initialize of the bluetooth
     * @param scanTime the scan time of bluetooth
     */
    @SuppressWarnings("WeakerAccess")
    public void init(Context context, BlueToothCallback callback,int scanTime) {
        // Must run before any other method here, because they all go through bluetoothHub, which
        // is null until then. Calling init again replaces the hub.
        bluetoothHub = new BluetoothHub();
        bluetoothHub.init(context, callback,scanTime);
    }

    /**
     * Return the instance of SyretixPowerControl
     * @return instance of SyretixPowerControl
     */
    public SyretixPowerControl getPowerControl(){
        return bluetoothHub.getPowerControl();
    }

    /**
     * Return the instance of DevicePowerControl
     * @return instance of DevicePowerControl
     */
    public DevicePowerControl getDevicePowerControl() {
        // Created once from the current hub's manager. A later init does not refresh it.
        if (devicePowerControl == null) {
            devicePowerControl = new DevicePowerControl(bluetoothHub.getBluetoothManager());
        }
        return devicePowerControl;
    }

    /**
     * Add a write entry
     * @param bwCom
     */
    public void addWrite(BWCom bwCom){
        bluetoothHub.addCommand(bwCom);
    }

    /**
     * Add a notify entry
     * @param bwNotify
     */
    public void addNotify(BWNotify bwNotify){
        bluetoothHub.addNotify(bwNotify);
    }

    /**
     * Release the resources held by the bluetooth hub
     */
    public void onDestroy(){
        bluetoothHub.release();
    }

}

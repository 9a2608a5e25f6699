// Stand-in plumbing for the BLE gimbal: Robolectric's BluetoothGatt shadow, with each write handed to the gimbal.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class GimbalGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        GimbalStandIn gimbal = GimbalStandIn.of(gatt);
        if (written && gimbal != null) {
            gimbal.onWrite(characteristic.getValue());
        }
        return written;
    }
}

/*
 * Orders Device objects by name with String.compareTo, which is case-sensitive and lexicographic.
 */
package com.belnenex.hwcar.tool;

import com.belnenex.api.bean.Device;

import java.util.Comparator;

public class DeviceComparator implements Comparator<Device> {
    @Override
    public int compare(Device device, Device t1) {
        return device.getName().compareTo(t1.getName());
    }
}

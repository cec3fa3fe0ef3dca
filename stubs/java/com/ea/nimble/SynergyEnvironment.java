// Stand-in for the EA Nimble SDK's SynergyEnvironment (outside code that can't be had, no Synergy
// server): the master sell id comes from the stand-in catalog, the ids are made once and kept.
package com.ea.nimble;

import com.ea.nimble.mtx.NimbleMTX;

import java.util.UUID;

public class SynergyEnvironment implements ISynergyEnvironment {

    private static final SynergyEnvironment sComponent = new SynergyEnvironment();
    private final String mHardwareId = UUID.randomUUID().toString();
    private final String mDeviceId = UUID.randomUUID().toString();

    public static ISynergyEnvironment getComponent() {
        return sComponent;
    }

    @Override
    public String getSellId() {
        return NimbleMTX.getMasterSellId();
    }

    @Override
    public String getEAHardwareId() {
        return mHardwareId;
    }

    @Override
    public String getEADeviceId() {
        return mDeviceId;
    }
}

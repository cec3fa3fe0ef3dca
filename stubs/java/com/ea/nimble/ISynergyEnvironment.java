// Stand-in for the EA Nimble SDK's Synergy environment interface (outside code that can't be had).
package com.ea.nimble;

public interface ISynergyEnvironment {
    String getSellId();

    String getEAHardwareId();

    String getEADeviceId();
}

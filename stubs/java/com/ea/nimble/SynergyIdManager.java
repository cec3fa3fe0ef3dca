// Stand-in for the EA Nimble SDK's SynergyIdManager (outside code that can't be had, no Synergy
// server): the ids are made once and kept.
package com.ea.nimble;

import java.util.UUID;

public class SynergyIdManager implements ISynergyIdManager {

    private static final SynergyIdManager sComponent = new SynergyIdManager();
    private final String mSynergyId = UUID.randomUUID().toString();
    private final String mAnonymousSynergyId = UUID.randomUUID().toString();

    public static ISynergyIdManager getComponent() {
        return sComponent;
    }

    @Override
    public String getSynergyId() {
        return mSynergyId;
    }

    @Override
    public String getAnonymousSynergyId() {
        return mAnonymousSynergyId;
    }
}

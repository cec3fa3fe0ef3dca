// Stand-in for the EA Nimble SDK's Synergy id manager interface (outside code that can't be had).
package com.ea.nimble;

public interface ISynergyIdManager {
    String getSynergyId();

    String getAnonymousSynergyId();
}

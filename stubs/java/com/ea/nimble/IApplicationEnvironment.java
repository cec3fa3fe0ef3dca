// Stand-in for the EA Nimble SDK's application environment interface (outside code that can't be had).
package com.ea.nimble;

import android.content.Context;

public interface IApplicationEnvironment {
    Context getApplicationContext();
}
